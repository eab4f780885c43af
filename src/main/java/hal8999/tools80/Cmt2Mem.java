/*
 * Pulls the payload bytes out of a cassette monitor image into a memory-image stream. The public
 * execute checks and opens the file. The private execute then skips a 4-byte header and walks the
 * colon-marked records, copying each payload in order until it meets a zero-length record. Any
 * early end of input, or a record that does not start with ':', aborts through throw80 with Err20.
 */
package hal8999.tools80;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * CMTイメージ(MONITORイメージ)としてのMEMイメージ作成。
 * システムエリアなどは出力しない。
 */
public final class Cmt2Mem {

  /** Version */
  private final static String VERSION = "Cmt2Mem : Version 6.b.0";
  /** Exception情報 */
  private final static String   ErrAt = "Cmt2Mem";
  /** エラー情報01 */
  private final static String  Err01 = "No Data / File Not Found";
  /** エラー情報20 */
  private final static String  Err20 = "Bad CMT-Monitor File";


  /**
   * VERSION 情報の取得。
   * @return VERSION文字列
   */
  public final static String getVersion(){ return (VERSION); }


  /**
   * ERROR ABORT。
   * @param msg エラーメッセージ
   */
  private final static void throw80(String msg) throws Exception80 {
    throw new Exception80(ErrAt, msg);
  }


  /**
   * EXECUTE。
   * @param mem 作成先MEMトストリーム
   * @param cmt 入力CMTファイル
   * @return 処理情報
   */
  public final static String execute(
    BufferedOutputStream mem,
    File cmt
  ) throws Exception80 {
    BufferedInputStream bs;	// 入力CMTデータストリーム
    String result;	// 処理結果

    // A missing file also has length 0, so it is caught here too.
    if (cmt.length() == 0L)
      throw new Exception80(ErrAt, Err01, cmt);
    bs = null;
    try {
      bs = new BufferedInputStream(new FileInputStream(cmt));
      result = execute(mem, bs);
    } catch (IOException e) {
      throw new Exception80(ErrAt, e, cmt);
    } catch (Exception80 e) {
      throw new Exception80(e, cmt);
    } finally {
      if (bs != null) {
        try { bs.close(); } catch (IOException e) { Utilities80.abend(e); }
      }
    }
    return (result);
  }

  /**
   * CMTファイルよりコードを抜き出す。
   */
  private final static String execute(
    BufferedOutputStream mem,
    BufferedInputStream bs
  ) throws IOException, Exception80 {
    String result;	// 処理結果
    int i, l, c;	// 入力バイト長

    // MONITORヘッダ読み飛ばし
    result = "";
    // The header bytes only have to exist; their values are not used.
    for (i = 0; i < 4; i ++) {
      if (bs.read() == -1)
        throw80(Err20);
    }
    // レコード
    for(;;) {
      // A record is ':', then a length byte, that many data bytes and one checksum byte, which is
      // skipped without being checked.
      c = -1;
      if (bs.read() != ':')
        throw80(Err20);
      // レコード長
      if ((l = bs.read()) == -1)
        throw80(Err20);
      // A zero length ends the image, and no checksum byte is read after it.
      if (l == 0)
        break;	// 終了
      // データ代入
      for (i = 0; i < l; i ++) {
        if ((c = bs.read()) == -1)
          throw80(Err20);
        // Only payload bytes reach mem, back to back: for ':' 03 A B C sum, the bytes A B C are
        // written.
        mem.write(c);
      }
      if (c == -1)	// 最後の入力
        throw80(Err20);
      // チェックサム読み飛ばし
      if (bs.read() == -1)
        throw80(Err20);
    }
    // The result string is always empty.
    return (result);
  }


  /**
   * private constructor
   */
  private Cmt2Mem(){}

}
