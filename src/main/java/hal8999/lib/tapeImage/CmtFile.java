/*
 * Writes all data blocks of a Cassette, in block order, to a file as raw bytes, replacing any
 * existing content; titles, labels, markers and notes are not written.
 */
package hal8999.lib.tapeImage;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * CMTファイルクラス
 */
public final class CmtFile
{
    // エラーメッセージ定義
    private static final String ErrAt = "CmtFile";

    /**
     * CMTファイル作成
     */
    public static void createCmtFile(File cmtFile, Cassette cassette)
        throws Exception80
    {
        // 事前設定
        int dataLength = cassette.getBlockLength();

        // IO処理
        BufferedOutputStream out = null;
        try {
            // CMTファイルオープン
            out = new BufferedOutputStream(new FileOutputStream(cmtFile, false));

            // ファイルコピー
            for(int i = 0; i < dataLength; i++) {
                // BufferedOutputStream.write(int) keeps only the low 8 bits of each value.
                int[] buf = cassette.getCmtData(i);
                for(int k = 0; k < buf.length; k++)
                    out.write(buf[k]);
            }
        } catch(IOException e) {
            // CMTファイル作成エラー
            throw new Exception80(ErrAt, e);
        } finally {
            // CMTファイルクローズ
            if(out != null) {
                // Flush and close run even after a failed write; an IOException here goes to
                // Utilities80.abend instead of being thrown.
                try {
                    out.flush();
                    out.close();
                } catch(IOException e) {
                    Utilities80.abend(e);
                }
            }
        }

        return;
    }

    /**
     * コンストラクタ（未使用）
     */
    private CmtFile()
    {
        return ;
    }
}
