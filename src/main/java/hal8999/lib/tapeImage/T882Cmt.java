/*
 * Reads a T88 tape image into the cassette. The public execute checks the file, clamps the byte
 * range [sta, quit) to it and reads the whole file. The private execute checks the 24-byte header,
 * then walks the tags in file order. Blank, space and mark tags become timed records using their
 * length in ticks. Data tags set the baud rate and pass their bytes to Dat2Cmt, whose block
 * remarks are collected as the result. The finally block closes the cassette whether the call
 * returns or throws.
 */
package hal8999.lib.tapeImage;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * T88テープイメージの内容を仮想カセットテープに読み込む
 */
public final class T882Cmt
{
    // バージョン情報
    private static final String VERSION = "T882Cmt : Version 6.b.0";
    public static final String getVersion()
    {
        return VERSION;
    }

    // エラーメッセージ定義
    private static final String ErrAt = "T882Cmt";
    private static final String Err01 = "No Data / File Not Found";
    private static final String Err20 = "Illegal Parameter";
    private static final String Err30 = "Bad T88 File";

    // T88 ヘッダ（0x00 終端の 24 バイト）
    private static final String HEADER = "PC-8801 Tape Image(T88)\0";

    // タグ識別子：各タグは識別子(2)、データ長(2)、データ。数値はリトルエンディアン、1tick = 1/4800秒
    private static final int TAG_END   = 0x0000; //  終端
    private static final int TAG_BLANK = 0x0100; //  ブランク  開始tick(4) 長さtick(4)
    private static final int TAG_DATA  = 0x0101; //  データ    開始tick(4) 長さtick(4) バイト数(2) 種別(2) データ
    private static final int TAG_SPACE = 0x0102; //  スペース  開始tick(4) 長さtick(4)
    private static final int TAG_MARK  = 0x0103; //  マーク    開始tick(4) 長さtick(4)

    /**
     * Raised without the file; the public execute adds the file when it rethrows.
     */
    private static void throw80(String msg) throws Exception80
    {
        throw new Exception80(ErrAt, msg);
    }

    /**
     * T88ファイル読込（T882Cmt処理）
     */
    public static String execute(Cassette cassette, File t88, long sta, long quit)
        throws Exception80
    {
        // ファイル存在チェック＋読込範囲設定（Dat2Cmt と同じ）
        long fileLen = t88.length();
        // A zero-length file is refused; File.length also gives 0 for a missing file.
        if(fileLen == 0L)
            throw new Exception80(ErrAt, Err01, t88);
        // -1 means no limit at that end, and an end past the file is cut back to the file's
        // length.
        if(sta == -1L)
            sta = 0L;
        if(quit == -1L)
            quit = fileLen;
        if(quit > fileLen)
            quit = fileLen;
        // An empty range is refused, and the message shows the last byte, quit - 1: sta 10 and
        // quit 10 reads "Start : 10" and "End : 9".
        if(quit <= sta)
            throw new Exception80(ErrAt, Err20, new StringBuffer().append("Start : ").append(sta).append("\nEnd : ").append(quit - 1L).toString(), t88);

        // IO処理
        FileInputStream src = null;
        try {
            src = new FileInputStream(t88);
            // The whole file is read, because tag offsets are tested against sta and quit rather
            // than the bytes being cut.
            return execute(cassette, src.readAllBytes(), sta, quit, t88.getName(), t88.getParent());
        } catch(IOException e) {
            throw new Exception80(ErrAt, e, t88);
        } catch(Exception80 e) {
            throw new Exception80(e, t88);
        } finally {
            //  Cassetteクローズ
            cassette.close();
            //  ソースファイルクローズ
            if(src != null) {
                try {
                    src.close();
                } catch(IOException e) {
                    Utilities80.abend(e);
                }
            }
        }
    }

    private static String execute(Cassette cassette, byte[] image, long sta, long quit, String name, String path)
        throws IOException, Exception80
    {
        // ヘッダチェック
        int head = HEADER.length();
        // Each byte maps to one char in ISO-8859-1, and the 24 bytes compared include the closing
        // zero.
        if(image.length < head || !HEADER.equals(new String(image, 0, head, "ISO-8859-1")))
            throw80(Err30);

        // タグ読込：[sta, quit) に収まるタグだけを記録する
        String result = "";
        int id;
        int pos = head;
        do {
            // A tag head needs four bytes, so a file that runs out before an end tag is refused.
            if(pos + 4 > image.length)
                throw80(Err30);
            id = getInt(image, pos, 2);
            int length = getInt(image, pos + 2, 2);
            int tag = pos;
            int data = pos + 4;
            // pos moves past the tag before the range test, so a skipped tag still advances the
            // walk.
            pos = data + length;
            if(pos > image.length)
                throw80(Err30);
            // Only tags lying wholly inside [sta, quit) are recorded. continue jumps to the while
            // test, so an end tag outside the range still ends the walk. Ids with no case below,
            // such as 0x0001, are passed over.
            if(tag < sta || pos > quit)
                continue;

            switch(id) {
            case TAG_BLANK :
            case TAG_SPACE :
            case TAG_MARK :
                if(length < 8)
                    throw80(Err30);
                // Only the length in ticks is used; the start tick at data is not read.
                int ticks = getInt(image, data + 4, 4);
                if(id == TAG_BLANK)
                    cassette.recBLANK(ticks);
                else if(id == TAG_SPACE)
                    cassette.recSPACE(ticks);
                else
                    cassette.recMARK(ticks);
                break;
            case TAG_DATA :
                // A data tag holds 12 bytes of fields before its bytes. A 12-byte tag whose count
                // says 4 fails, since 12 < 12 + 4.
                int size = (length < 12) ? -1 : getInt(image, data + 8, 2);
                if(size < 0 || length < 12 + size)
                    throw80(Err30);
                // 種別の 0x0100 が 1200baud、それ以外は 600baud
                cassette.writeUSART((getInt(image, data + 10, 2) & 0x0100) != 0 ? Cassette.BAUD_1200 : Cassette.BAUD_600);
                // A data tag with no bytes still sets the baud rate but records no block.
                if(size > 0) {
                    // データ片は Dat2Cmt と同じく記録し、備考（"NAME : " の後）を結果に加える
                    Dat2Cmt.execute(cassette, new BufferedInputStream(new ByteArrayInputStream(image)), data + 12, data + 12 + size, name, path);
                    // The new block's note reads "name : remark", so cutting name.length() + 3
                    // characters leaves the remark: "X.t88 : BASIC [PROG]" gives "BASIC [PROG]".
                    result = result + "\n" + cassette.getCmtNote(cassette.getBlockLength() - 1).substring(name.length() + 3);
                }
                break;
            }
        } while(id != TAG_END);

        // Each remark carries a leading newline, so the first one is dropped; with no data tag the
        // result is empty.
        return result.length() == 0 ? "" : result.substring(1);
    }

    /**
     * リトルエンディアンの数値取得
     */
    private static int getInt(byte[] image, int pos, int size)
    {
        int value = 0;
        // Bytes are taken from the highest down, so the first byte ends up lowest: 0x02 0x01 gives
        // 0x0102.
        for(int i = size - 1; i >= 0; i--)
            value = (value << 8) | (image[pos + i] & 0xff);
        return value;
    }

    /**
     * インスタンス生成不可
     */
    private T882Cmt()
    {
        // Private, so no instance is made; every member is static.
        return ;
    }
}
