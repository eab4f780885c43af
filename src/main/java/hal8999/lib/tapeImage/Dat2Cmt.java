/*
 * Copies a byte range of a file into a Cassette as one data block whose note is the file name
 * followed by a format note from CmtUtil. The public execute checks the range and opens the file,
 * and the package-level execute copies bytes through the cassette's open, write and close while
 * keeping the first bytes for format detection. The cassette is closed again in finally, so no
 * recording stays open after an error; after success that call is ignored because the recording is
 * already closed.
 */
package hal8999.lib.tapeImage;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * データファイルの内容を仮想カセットテープに読み込む
 */
public final class Dat2Cmt
{
    // バージョン情報
    private static final String VERSION = "Dat2Cmt : Version 6.b.0";
    private static final String[] VERLIST = { VERSION, CmtUtil.getVersion() };
    public static final String getVersion()
    {
        return VERSION;
    }
    public static final String[] getVerList()
    {
        return VERLIST;
    }

    // エラーメッセージ定義
    private static final String ErrAt = "Dat2Cmt";
    private static final String Err01 = "No Data / File Not Found";
    private static final String Err20 = "Illegal Parameter";

    private static void throw80(String msg) throws Exception80
    {
        throw new Exception80(ErrAt, msg);
    }

    /**
     * データファイル読込（Dat2Cmt処理）
     */
    public static String execute(Cassette cassette, File srcFile, long off0, long off1)
        throws Exception80
    {
        // ファイル存在チェック＋コピー範囲設定
        long fileLen = srcFile.length();
        // File.length returns 0 for a missing file too, so a missing file and an empty one both
        // end here.
        if(fileLen == 0L)
            throw new Exception80(ErrAt, Err01, srcFile);
        // -1 selects the file start or end, and an end past the file is cut to its length; e.g. -1
        // and -1 on a 500-byte file copy bytes 0 to 499.
        if(off0 == -1L)
            off0 = 0L;
        if(off1 == -1L)
            off1 = fileLen;
        if(off1 > fileLen)
            off1 = fileLen;
        // Empty or reversed ranges are rejected; the message shows the inclusive last byte, off1 -
        // 1.
        if(off1 <= off0)
            throw new Exception80(ErrAt, Err20, new StringBuffer().append("Start : ").append(off0).append("\nEnd : ").append(off1 - 1L).toString(), srcFile);

        // NOTE用データ
        String path = srcFile.getParent();
        String name = srcFile.getName();

        // IO処理
        BufferedInputStream src = null;
        try {
            // ソースファイルオープン
            src = new BufferedInputStream(new FileInputStream(srcFile));
            return execute(cassette, src, off0, off1, name, path);
        } catch(IOException e) {
            // データ読込エラー
            throw new Exception80(ErrAt, e, srcFile);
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
    /**
     * Bytes before off0 are read and discarded one at a time, then every byte up to off1 is
     * written to the cassette; the returned string is always empty.
     */
    static String execute(Cassette cassette, BufferedInputStream src, long off0, long off1, String name, String path)
        throws IOException
    {
        // データ取込準備
        cassette.open(name, path, off0);

        // スキップ処理
        for(long i = 0; i < off0; i++)
            src.read();

        // NOTEデータ用配列
        int[] block = CmtUtil.getBuffer();
        int blockPos = 0;

        // ファイルコピー
        for(long i = off0; i < off1; i++) {
            int b = src.read();
            cassette.write(b);
            // Only the first 37 bytes, the getBuffer size, are kept for getNote, while the size
            // passed is the whole range, e.g. 4000 for a 4000-byte range that matches no format.
            if(blockPos < block.length)
                block[blockPos++] = b;
        }

        // CMT備考取得
        cassette.close(new StringBuffer().append(name).append(" : ").append(CmtUtil.getNote(block, blockPos, (int) (off1 - off0))).toString());

        return "";
    }

    /**
     * インスタンス生成不可
     */
    private Dat2Cmt()
    {
        return ;
    }
}
