/*
 * Converts a tab-separated text drawing of 8x8 glyphs into a binary font stream. The public
 * execute opens the file as Shift_JIS text and passes a reader to the private one. There, each
 * text line is one pixel row across eight glyphs. Every eighth row completes a band, whose glyphs
 * are then written in turn, eight bytes each. Reading stops after 256 glyphs or at a lone *EOF
 * line.
 */
package hal8999.tools80;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * CHRデータをFONTデータに変換する。
 */
public final class Chr2Fon {

  /** Version */
  private final static String VERSION = "Chr2Fon : Version 6.b.0";
  /** Exception情報 */
  private final static String  ErrAt = "Chr2Fon";
  /** エラー情報01 */
  private final static String Err01 = "No Data / File Not Found";
  /** エラー情報30 */
  private final static String Err30 = "Bad CHR File";


  /**
   * VERSION 情報の取得。
   * @return VERSION文字列
   */
  public final static String getVersion(){ return (VERSION); }


  /**
   * EXECUTE。
   * @param fon 作成先FONトストリーム
   * @param chr 入力CHRファイル
   * @return 処理情報
   */
  public final static String execute(
    BufferedOutputStream fon,
    File chr
  ) throws Exception80 {
    BufferedReader br;	// CHRトストリーム
    String result;	// 処理結果

    // File.length is also 0 for a missing file, so both cases are reported here before anything is
    // opened.
    if (chr.length() == 0L)
      throw new Exception80(ErrAt, Err01, chr);
    br = null;
    try {
      br = new BufferedReader(new InputStreamReader(new FileInputStream(chr), "SJIS"));
      result = execute(fon, br);
    } catch (IOException e) {
      throw new Exception80(ErrAt, e, chr);
    } catch (Exception80 e) {
      // Parser errors are rethrown with the file attached, and the reader is closed on every path.
      throw new Exception80(e, chr);
    } finally {
      if (br != null) {
        try { br.close(); } catch (IOException e) { Utilities80.abend(e); }
      }
    }
    return (result);
  }

  /**
   * CHRファイルより1文字分のデータを抜き出しながらFONファイルへ変換。
   * ここでのCHRファイルは各文字をタブ区切りにしたテキストファイル。
   */
  private final static String execute(
    BufferedOutputStream fon,
    BufferedReader chr
  ) throws IOException, Exception80 {
    int[][] b;	// 文字ビット列
    String line;	// 入力行
    StringTokenizer st;	// 入力行の分解情報
    int linecount;	// データ行のカウンタ
    int height;	// 文字の高さ
    String s;	// 一時ワーク
    int c;	// 文字情報
    int i;	// ループカウンタ
    int count;	// 文字数

    // b[c][row] builds the row bytes for glyph c of the current band, and height counts the rows
    // already done in that band.
    b = new int[8][8];
    count = 0;
    linecount = height = 0;
    loop:
    while ((line = chr.readLine()) != null) {
      linecount++;
      st = new StringTokenizer(line, "\t");
      switch (st.countTokens()) {
        case 0:
          break;	// 空行
        case 1:
          s = st.nextToken();
          if (s.equals("*EOF"))
            break loop;	// 強制終了
          break;
        default:
          // Any line with two or more tokens is a pixel row and needs at least eight cells; cells
          // past the eighth are ignored.
          if (st.countTokens() < 8)
            throw new Exception80(ErrAt, Err30, "Line(" + linecount + ") : " + line);
          // ビットを縦方向に並べる
          for (c = 0; c < 8; c ++) {
            s = st.nextToken();
            if (s.length() != 8)
              throw new Exception80(ErrAt, Err30, "Line(" + linecount + ") : " + line + "\nData : " + s);
            for (i = 0; i < 8; i ++) {
              // Cells are read left to right, '.' as 0 and anything else as 1, so "..XX.XX." gives
              // 0x36. Bits left over from the previous band sit above bit 7, and fon.write keeps
              // only the low eight.
              switch (s.charAt(i)) {
                case '.':
                  b[c][height] = b[c][height]<<1; break;
                default:
                  b[c][height] = (b[c][height]<<1)+1; break;
              }
            }
          }
          height++;
          if (height != 8)
            break;	// 文字終了まで継続
          for (c =0; c < 8; c ++) {
            for (i = 0; i < 8; i ++)
              fon.write(b[c][i]);
          }
          count += 8;
          height = 0;
          // 32 bands of 8 glyphs make 256 glyphs, or 2048 bytes, after which no more input is
          // read.
          if (count != 256)
            break;	// データ終了まで継続
          break loop;
      }
    }
    // Input that ends in the middle of a band fails here; otherwise the glyph count comes back in
    // brackets, such as [256].
    if (height > 0)
      throw new Exception80(ErrAt, Err30, "Height(" + height + ")");
    return ("[" + count + "]");
  }


  /**
   * private constructor
   */
  private Chr2Fon(){}

}
