/*
 * Recognises the layout of a disk read through D88File and extracts each directory entry as a host
 * file. It also writes *TITLE, *BAS and *BIN lines for a build script to asm, and a trace to
 * standard output. getFormatID takes the caller's format ID or detects one by matching TEMPLATE
 * signatures. execute then routes to execMDB for the three FAT-style layouts, to execGameDOS for
 * heads 0 and 1, or to execCPM. Each reader gathers a file's sectors into an int array by
 * following a cluster chain or block list, then hands it to writeBas, writeBin or writeDat.
 */
package hal8999.tools80;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 各種FORMATのディレクトリ情報よりファイル群の抽出を試みる。
 */
public final class D882Dir {

  /** Version */
  private final static String VERSION = "D882Dir : Version 6.b.0";
  /** Exception情報 */
  private final static String  ErrAt = "D882Dir";
  /** エラー情報01 */
  private final static String Err01 = "No Data";
  /** エラー情報30 */
  private final static String Err30 = "Unknown Format(System)";


  /**
   * VERSION 情報を返す。
   * @return VERSION文字列
   */
  public final static String getVersion(){ return (VERSION); }


  /** FORMAT/MicroDiskBasic Ver1.2 */
  private final static int FMT_MDBv12 = 0;
  /** FORMAT/S-DOS80 Ver2.0 */
  private final static int FMT_SDOS80v2 = 1;
  /** FORMAT/S-DOS Ver1.1 */
  private final static int FMT_SDOSv11 = 2;
  /** FORMAT/GAME-DOS (SystemSoft New PC DOS.80 Ver2.0) */
  private final static int FMT_PCDOS80v2 = 3;
  /** FORMAT/56K CP/M Version 2.2 (for NEC PC-8001) */
  private final static int FMT_CPMv22 = 4;
  /** FORMAT NAME */
  private final static String[] FORMAT = {
    "MicroDiskBasic Ver1.2", "S-DOS80 Ver2.0", "S-DOS ver1.1 Ver1.1 (Sample)",
    "GAME-DOS (SystemSoft New PC DOS.80 Ver2.0)",
    "56K CP/M  Version 2.2  (for NEC PC-8001)"
  };
  /** FORMAT TEST PATTERN */
  private final static int[][] TEMPLATE = new int[][]{
    { -1, 000, 00, 02, 000,	// MicroDiskBasic Ver1.2
      'P', 'C', '-', '8', '0', '0', '1', ' ', 'M', 'i', 'c', 'r', 'o', ' ',
      'D', 'i', 's', 'k', ' ', 'B', 'a', 's', 'i', 'c', ' ', ' ',
      '2', 'W', ' ', 'V', 'e', 'r', ' ', '1', '.', '2'
    }, { -1, 000, 00, 03, '*',	// S-DOS80 Ver2.0
      'S', '-', 'D', 'O', 'S', '8', '0', ' ', 'V', 'e', 'r', 's', 'i', 'o', 'n',
      ' ', '2', '.', '0', ' ', ' ', 'f', 'o', 'r', ' ', 'N', '/', 'N', '8', '0',
      '-', 'B', 'A', 'S', 'I', 'C'
    }, { -1, 000, 000, 0x0e, 0xb4,	// S-DOS Ver1.1
      'S', '-', 'D', 'O', 'S', ' ', 'V', 'e', 'r', ' ', '1', '.', '1', ' ', 0x0d,
      0x0a, 'C', 'o', 'p', 'y', 'r', 'i', 'g', 'h', 't', ' ', '1', '9', '8', '3',
      ' ', '(', 'C', ')', ' ', 'b', 'y', ' ', 'K', '.', 'S', 'a', 'm', 'p', 'l',
      'e'
    }, { -1, 001, 000, 0x09, 0x63,	// GAME-DOS (SystemSoft New PC DOS.80 Ver2.0)
      'N', 'E', 'W', ' ', 'P', 'C', ' ', 'D', 'O', 'S', '.', '8', '0',
      ' ', '2', 'W', ' ', 'V', 'E', 'R', 'S', 'I', 'O', 'N', ' ',
      '2', '.', '0', 0x0a
    }, { 000, 000, 000, 02, 010,	// 56K CP/M Version 2.2  (for NEC PC-8001)
      '5', '6', 'K', ' ', 'C', 'P', '/', 'M', ' ', ' ', 'V', 'e', 'r', 's', 'i',
      'o', 'n', ' ', '2', '.', '2', ' ', ' ', '(', 'f', 'o', 'r', ' ', 'N', 'E',
      'C', ' ', 'P', 'C', '-', '8', '0', '0', '1', ')'
    }
  };
  /** FILE TYPE BAS */
  private final static int ID_BAS = 0;
  /** FILE TYPE BIN */
  private final static int ID_BIN = 1;
  /** FILE TYPE DAT */
  private final static int ID_DAT = 2;

  /**
   * FORMAT ID の特定。
   * @param disk ディスク情報ファイル
   * @param fid 0より小さいか指定されたFORMATが不正な場合に自動選択
   * @return FORMAT ID
   */
  public final static int getFormatID(D88File disk, int fid) throws Exception80 {
    int[] p;	// セクタ情報
    int d, i;	// ループカウンタ
    int pos;	// 比較位置

    // A valid caller ID is returned without reading the disk; a negative or out-of-range one
    // triggers detection.
    if (fid >= 0 && fid < TEMPLATE.length)
      return (fid);

    // FORMAT自動選択
    p = new int[256];
    // A TEMPLATE row holds the CP/M flag, then the sector given to setCHRN in elements 1 to 3,
    // then in element 4 the offset where the signature starts (octal 010 is 8), then the signature
    // bytes. The first matching row wins.
    for (d = 0; d < TEMPLATE.length; d ++) {
      disk.setCHRN(TEMPLATE[d][1], TEMPLATE[d][2], TEMPLATE[d][3], 1);
      pos = TEMPLATE[d][4];	// 位置
      disk.readCurrentSector(p, 0);
      for (i = 5; i < TEMPLATE[d].length; i ++) {
        // A mismatch leaves i short of the row length, which marks the row as failed.
        if (p[pos++] != TEMPLATE[d][i])
          break;
      }
      if (i == TEMPLATE[d].length)
        return (d);
    }
    // 唯一のエラー出力ポイント
    throw new Exception80(ErrAt, Err30);
  }

  /**
   * CP/Mか否かの判定。
   */
  public final static boolean isCPM(int fid){ return (TEMPLATE[fid][0] != -1); }


  /**
   * 指定されたFORMATとして読む。
   */
  public final static String execute(
    File dir,
    BufferedWriter asm,
    D88File disk,
    int fid
  ) throws Exception80 {
    try {
      // IOExceptions from writing the output are wrapped as Exception80.
      return (exec(dir, asm, disk, fid));
    } catch (IOException e) {
      throw new Exception80(ErrAt, e);
    }
  }

  /**
   * 指定されたFORMATとして読む。
   */
  private final static String exec(
    File dir,
    BufferedWriter asm,
    D88File disk,
    int fid
  ) throws IOException, Exception80 {
    String result;	// 処理結果

    result = "";
    System.out.print("\n");
    System.out.println(FORMAT[fid] + " --------------------");
    // The three FAT layouts differ only in the mask and value that flag a binary entry. GAME-DOS
    // has a directory on each head, so both heads are dumped.
    switch (fid) {
      case FMT_MDBv12:
        execMDB(dir, asm, disk, 0x80, 0x80);
        break;
      case FMT_SDOS80v2:
        execMDB(dir, asm, disk, 0xf, 0x1);
        break;
      case FMT_SDOSv11:
        execMDB(dir, asm, disk, 0xff, 0x0);
        break;
      case FMT_PCDOS80v2:
        execGameDOS(dir, asm, disk, 0);
        execGameDOS(dir, asm, disk, 1);
        break;
      case FMT_CPMv22:
        execCPM(dir, disk);
        break;
    }
    System.out.println(FORMAT[fid] + " --------------------");
    return (null);
  }

  /**
   * MicroDiskBasic Ver1.2 / S-DOS80 Ver2.0 / S-DOS Ver1.1。
   */
  private final static void execMDB(
    File dir,
    BufferedWriter asm,
    D88File disk,
    int bmask,
    int bmode
  ) throws IOException, Exception80 {
    int[] data;	// データ・セクタ
    int[] dirmap;	// ディレクトリ・セクタ
    int[] fatmap;	// FAT・セクタ
    int dindex;	// ディレクトリ・エントリ・インデクス
    String s;	// 一時ワーク
    String num;	// エントリ番号
    String name;	// ファイル名
    int type;	// ファイル種別
    int saddr;	// 書き込み開始アドレス（BINのみ）
    int eaddr;	// 格納終了アドレス（BINのみ）
    int exec;	// プログラム開始アドレス（BINのみ）
    int lenCnt;	// 総出力バイト数
    int lw;	// BINデータの開始位置
    int p, q;	// クラスタ番号

    data = new int[64<<10];
    dirmap = new int[256*12];
    fatmap = new int[256];

    // ディレクトリをマッパーに展開
    disk.setCHRN(18, 1, 1, 1);
    lenCnt = 0;
    // readCurrentSector returns the next fill index, so twelve calls place the directory sectors
    // end to end, giving 192 entries of 16 bytes.
    for (int i = 0; i < dirmap.length; i += 256)
      lenCnt = disk.readCurrentSector(dirmap, lenCnt);
    // FAT-Table
    disk.setCHRN(18, 1, 14, 1);
    // fatmap[p] gives the cluster that follows cluster p.
    disk.readCurrentSector(fatmap, 0);
    // 解析
    for (dindex = 0; dindex < dirmap.length; dindex += 16) {
      // A first byte of 0xff ends the directory, and 0 marks a deleted entry, which is listed but
      // not extracted. dindex >> 4 is the entry number used in file names.
      if (dirmap[dindex] == 0xff)
        break;	// ディレクトリ終了
      num = Utilities80.fillZero(dindex>>4, 8);
      System.out.print(num);
      if (dirmap[dindex] == 0) {
        // ファイル消去済み
        System.out.println("     : *** DELETED ***");
        continue;
      }
      // FILETYPE名を得る
      if (((dirmap[dindex + 9] == 0x80) || (dirmap[dindex + 9] == 0x90))
          && (dirmap[dindex + 11] == 0xff) && (dirmap[dindex + 12] == 0xff)) {
        // An entry is BASIC when byte 9 is 0x80 or 0x90 and bytes 11 and 12 are both 0xff.
        // Otherwise, byte 9 AND bmask equal to bmode means binary, and anything else is raw data.
        type = ID_BAS;
        System.out.print(" BAS : ");
      } else if ((dirmap[dindex + 9] & bmask) == bmode) {
        type = ID_BIN;
        System.out.print(" BIN : ");
      } else {
        type = ID_DAT;
        System.out.print(" ??? : ");
      }
      // 変換情報書き出し
      s = Utilities80.asc2str(dirmap, dindex, dindex + 9);
      asm.write("\n\t*TITLE\t" + s + "\n");
      System.out.print(s + " : ");
      // データ読み出し
      lenCnt = 0;
      // Byte 10 is the first cluster, and cluster p spans eight sectors from linear sector p*8. A
      // FAT value with high nibble 0xc ends the chain, and its low nibble counts the sectors used,
      // so fat[0x10]=0x11 and fat[0x11]=0xC3 read 8 + 3 = 11 sectors.
      p = dirmap[dindex + 10];
      System.out.print(Utilities80.toHex(p, 1));
      for (;;) {
        q = fatmap[p];
        disk.setCHRN(p<<3, 1);
        if ((q&0xf0) == 0xc0) {	// 最終クラスタ
          // セクタカウント
          System.out.print("(" + (q&0xf) + ")");
          // データ読み出し
          for (int i = 0; i < (q&0xf); i ++)
            lenCnt = disk.readCurrentSector(data, lenCnt);
          break;
        }
        // クラスタ全体を読み出し
        for (int i = 0; i < 8; i ++)
          lenCnt = disk.readCurrentSector(data, lenCnt);
        p = q;
        System.out.print(" " + Utilities80.toHex(p, 1));
      }
      // ファイル保存
      switch (type) {
        case ID_BAS:
          name = num + ".bas";
          s = writeBas(new File(dir, name), data, 0, lenCnt);
          asm.write("\t*BAS\t" + name + "\t//\tname=" + s + "\n");
          break;
        case ID_BIN:
          // Mode 0 takes a 6-byte big-endian header of start, length and entry point from the
          // data, so start 0xC000 with length 0x0800 ends at 0xC800. Mode 1 takes little-endian
          // start and end from 4 bytes. Mode 128 takes start and entry point from directory bytes
          // 11-14, and its end is the start plus the bytes read.
          name = num + ".bin";
          // AddressFix
          switch (bmode) {
            case 0:
              saddr = (data[0]<<8) | data[1];
              eaddr = ((data[2]<<8) | data[3]) + saddr;
              exec = ((data[4]<<8) | data[5]);
              lw = 6;
              break;
            case 1:
              saddr = (data[0]) | (data[1]<<8);
              eaddr = (data[2]) | (data[3]<<8);
              exec = 0;
              lw = 4;
              break;
            case 128:
              saddr = (dirmap[dindex+11]) | (dirmap[dindex+12]<<8);
              eaddr = saddr+lenCnt;
              exec = (dirmap[dindex+13]) | (dirmap[dindex+14]<<8);
              // An entry point of 0xffff means none.
              if (exec == 65535)
                exec = 0;
              lw = 0;
              break;
            default:
              saddr = 0;
              eaddr = 0;
              exec = 0;
              lw = 0;
              break;
          }
          // lw skips the header so only payload reaches writeBin; a non-zero entry point adds a
          // G:&h line first.
          if (exec > 0)
            asm.write("\t\t%%\tG:&h" + Utilities80.toHex(exec, 2) + "\n");
          s = writeBin(new File(dir, name), data, lw, lenCnt, saddr, eaddr, exec);
          asm.write("\t*BIN\t" + name + "\t// " + s + "\n");
          break;
        default:
          // Raw entries are saved, but asm only names them in a // line.
          name = num + ".dat";
          writeDat(new File(dir, name), data, 0, lenCnt);
          asm.write("//\t" + name + "\n");
          break;
      }
      System.out.print("\n");
    }
  }

  /**
   * GAME-DOS (SystemSoft New PC DOS.80 Ver2.0)。
   */
  private final static void execGameDOS(
    File dir,
    BufferedWriter asm,
    D88File disk,
    int head
  ) throws IOException, Exception80 {
    int dmax;	// ファイル最大数
    int fatt;	// 1クラスタのセクタ数
    int[] data;	// データ・セクタ
    int[] dirmap;	// ディレクトリ・セクタ
    int[] fatmap;	// FAT・セクタ
    int dindex;	// ディレクトリ・エントリ・インデクス
    String s;	// 一時ワーク
    String num;	// エントリ番号
    String name;	// ファイル名
    int ext;	// エントリ内のファイル番号
    int type;	// ファイル種別
    int saddr;	// 書き込み開始アドレス（BINのみ）
    int eaddr;	// 格納終了アドレス（BINのみ）
    int exec;	// プログラム開始アドレス（BINのみ）
    int lenCnt;	// 出力レングス
    int lw;	// リンク情報の位置
    int p, q;	// クラスタ番号

    System.out.println("[H = " + head + "]");
    // Each head holds up to 32 entries, with four sectors per cluster.
    dmax = 32;
    fatt = 4;
    data = new int[64<<10];
    dirmap = new int[256*4];
    fatmap = new int[256];

    // ディレクトリをマッパーに展開
    // 前半2セクタ（512bytes）がエントリ名、後半2セクタがリンク情報
    disk.setCHRN(17, head, 1, 1);
    // The directory starts at track 17, record 1 of this head, and the FAT is at record 5.
    lenCnt = 0;
    for (int i = 0; i < dirmap.length; i += 256)
      lenCnt = disk.readCurrentSector(dirmap, lenCnt);
    // FAT-Table
    disk.setCHRN(17, head, 5, 1);
    disk.readCurrentSector(fatmap, 0);
    // 解析
    for (dindex = 0; dindex < 16*dmax; dindex += 16) {
      // A zero link byte in this slot ends the directory. File names join the head, the entry
      // number and the part counter at fillZero widths 2, 3 and 3.
      if (dirmap[dindex+512] == 0)
        break;	// ディレクトリ終了
      // ヘッダマーク
      num = Utilities80.fillZero(head, 2);
      // ENTRY番号
      num += Utilities80.fillZero(dindex>>4, 3);
      System.out.print(num);
      if (dirmap[dindex] == 0) {
        // ファイル消去済み
        System.out.println(" *** DELETED ***");
        continue;
      }
      // ボリューム名、16文字固定長
      s = Utilities80.asc2str(dirmap, dindex, dindex + 15);
      asm.write("\n\t*TITLE\t" + s + "\n");
      System.out.print(" " + s + "\n");
      // データ読み出し
      lw = dindex + 512;
      ext = 0;
      for (;;) {
        lenCnt = 0;
        p = dirmap[lw];
        if (p == 0) {	// ファイル無し・Endmark
          exec = dirmap[lw+1]|(dirmap[lw+2]<<8);
          if (exec != 0x3dF4)	// システムファイルで無いとき
            asm.write("\t\t%%\tG:&h" + Utilities80.toHex(exec, 2) + "\n");
          break;
        }
        if (p == 1) {	// リンク
          lw += 3;
          continue;
        }
        // データ有り、先頭クラスタ番号
        System.out.print("      " + Utilities80.fillZero(ext, 3));
        // The bytes 0x20 and 0x8d after the cluster mark a BASIC part.
        if ((dirmap[lw+1] == 0x20) && (dirmap[lw+2] == 0x8d)) {
          type = ID_BAS;
          System.out.print(" BAS : ");
        } else {
          type = ID_BIN;
          System.out.print(" BIN : ");
        }
        System.out.print(Utilities80.toHex(p, 1));
        for (;;) {
          q = fatmap[p];
          // セクタ読み出し
          disk.setCHRN(p>>>2, head, (p&3)*fatt+1, 1);
          if ((q&0xf0) != 0xf0) {	// リンクあり
            // クラスタ全体を読み出し
            for (int i = 0; i < fatt; i ++)
              lenCnt = disk.readCurrentSector(data, lenCnt);
            p = q;
            System.out.print(" " + Utilities80.toHex(p, 1));
            continue;
          }
          // セクタカウント
          System.out.print("(" + (q&0xf) + ")");
          // データ読み出し
          for (int i = 0; i < (q&0xf); i ++)
            lenCnt = disk.readCurrentSector(data, lenCnt);
          break;
        }
        // ファイル保存
        name = num + Utilities80.fillZero(ext, 3);
        switch (type) {
          case ID_BAS:
            name += ".bas";
            // BASIC output starts at data[1], dropping the first byte read.
            lw += 3;
            s = writeBas(new File(dir, name), data, 1, lenCnt);
            asm.write("\t*BAS\t" + name + "\t//\tname=" + s + "\n");
            break;
          case ID_BIN:
          default:
            name += ".bin";
            // Start and end come from link bytes +1/+2 and +4/+5, and the write length follows
            // from them.
            saddr = dirmap[lw+1] | (dirmap[lw+2]<<8);
            eaddr = dirmap[lw+4] | (dirmap[lw+5]<<8);
            exec = 0;
            lw += 6;
            s = writeBin(new File(dir, name), data, 0, lenCnt, saddr, eaddr, exec);
            asm.write("\t*BIN\t" + name + "\t// " + s + "\n");
            break;
        }
        ext++;
        System.out.print("\n");
      }
    }
  }

  /**
   * 56K CP/M  Version 2.2  (for NEC PC-8001)。
   */
  private final static void execCPM(
    File dir,
    D88File disk
  ) throws IOException, Exception80 {
    int[] data;	// データ・セクタ
    int[] dirmap;	// ディレクトリ・セクタ
    int dindex;	// ディレクトリ・エントリ・インデクス
    int dcount;	// 残りセクタ数
    String s;	// 一時ワーク
    String n;	// ファイル名
    String e;	// 拡張子
    String fullName;	// フルファイル名
    int offset;	// ファイル内の書き込み開始位置
    int lenCnt;	// 総出力バイト数
    int lw, hi;	// ブロック情報位置、読み出し終了セクタ
    int p, q;	// データ位置
    int i;	// ポインタ

    // dirmap holds 16 sectors, or 128 entries of 32 bytes, read from track 2, head 0, record 1.
    data = new int[64<<11];
    dirmap = new int[256*16];

    // ディレクトリをマッピング
    disk.setCHRN(2, 0, 1, 1);
    lenCnt = 0;
    for (i = 0; i < dirmap.length; i += 256)
      lenCnt = disk.readCurrentSector(dirmap, lenCnt);
    // 解析
    for (dindex = 0; dindex < 32<<7; dindex += 32) {
      // A 0xe5 first byte is a free slot. Name bytes 1-8 and extension bytes 9-11 each stop at the
      // first space, and the dot is added only when there is an extension.
      if (dirmap[dindex] == 0xe5)
        continue;	// not used
      n = "";
      for (i = dindex + 1; i < dindex + 9; i ++) {
        if (dirmap[i] == 0x20)
          break;
        n += (char)dirmap[i];
      }
      e = "";
      for (i = dindex + 9; i < dindex + 12; i ++) {
        if (dirmap[i] == 0x20)
          break;
        e += (char)dirmap[i];
      }
      if (e.equals(""))
        fullName = n;
      else
        fullName = n + "." + e;
      // Extent系情報の計算
      dcount = ((dirmap[dindex + 12] & 1) * 128) + dirmap[dindex + 15];
      // Byte 12 is the extent and byte 15 the count of 128-byte records. The extent's low bit adds
      // 128 records, and halving with round-up gives 256-byte sectors: extent 1 with 16 records is
      // 144 records, or 72 sectors.
      dcount = (dcount + 1) >>> 1;
      // Extents 2 and 3 start at 2 * 0x4000 = 0x8000 in the host file, so each directory entry of
      // one file fills its own span.
      offset = (dirmap[dindex + 12] & 0xfe) * 0x4000;
      // Later parts print their number, extent / 2 + 1, instead of the name line.
      if (offset == 0)
        System.out.println(fullName + " <-");
      System.out.print("\t" + Utilities80.asc2str(dirmap, dindex + 1, dindex + 12));
      if (offset > 0)
        System.out.print(" (" + ((dirmap[dindex + 12]>>>1) + 1) + ") :");
      else if (dirmap[dindex + 15] == 128)
        System.out.print(" (1) :");
      else
        System.out.print("     :");
      // データ読み出し
      lenCnt = 0;
      // Bytes 16-31 list block numbers, ending early at 0. Block b begins at linear sector b*8 +
      // 64, and at most dcount of its eight sectors are read, so block 3 with 5 sectors left reads
      // sectors 88 to 92.
      for (lw = dindex + 16; lw < dindex + 16 + 16; lw ++) {
        if (dirmap[lw] == 0)
          break;
        // BLOCK番号を読み出し
        p = dirmap[lw]<<3;
        p += 64;	// ディレクトリ分のオフセット（/1block=8sec）
        if (dcount < 8)	// 残りセクタ計算
          hi = p + dcount;
        else
          hi = p + 8;
        dcount -= 8;
        s = Utilities80.toHex(dirmap[lw], 1);
        System.out.print(" " + s);
        // データ読み出し
        for (; p < hi; p ++) {
          disk.setCHRN(p, 1);
          lenCnt = disk.readCurrentSector(data, lenCnt);
        }
      }
      // The saved length is exact in records, so 144 records give 18432 bytes even though whole
      // sectors were read. The name taken from the disk passes through resolveIn first.
      q = 128 * ((128*(dirmap[dindex + 12]&1)) + dirmap[dindex + 15]);
      // ファイル保存
      writeDat(resolveIn(dir, fullName), offset, data, 0, q);
      System.out.print("\n");
    }
  }


  /**
   * 出力ディレクトリ直下のファイルを得る。
   */
  private final static File resolveIn(File dir, String name) throws IOException {
    // With a null dir the base is the working directory, which new File(null, name) is also
    // relative to.
    File base = (dir == null ? new File("") : dir).getCanonicalFile();
    File f = new File(dir, name);
    // A name whose canonical parent is not the base, such as '..' or 'a/b', is refused.
    File parent = f.getCanonicalFile().getParentFile();
    if (parent == null || !parent.equals(base))
      throw new IOException("Bad file name : " + name);
    return (f);
  }

  /**
   * BASICファイルの書き出し。
   */
  private final static String writeBas(
    File fn,
    int[] data,
    int head,
    int len
  ) throws IOException {
    BufferedOutputStream bs;	// 出力BASICデータストリーム
    int pbas;	// 書き出し位置
    int term;	// 連続する0の数

    bs = new BufferedOutputStream(new FileOutputStream(fn, false));
    // Copying stops right after the tenth consecutive zero, which is itself written; any non-zero
    // byte restarts the run.
    for (pbas = head, term = 0; pbas < len; pbas ++) {
      bs.write(data[pbas]);
      if (data[pbas] == 0) {
        if (++term == 10)
          break;
      } else {
        term = 0;
      }
    }
    bs.flush();
    bs.close();
    // The name= text in asm comes from here and is always empty.
    return ("");
  }

  /**
   * BINファイルの書き出し。
   */
  private final static String writeBin(
    File fn,
    int[] data,
    int head,
    int len,
    int saddr,
    int eaddr,
    int exec
  ) throws IOException {
    BufferedOutputStream bs;	// 出力データストリーム
    String s;	// 一時ワーク

    bs = new BufferedOutputStream(new FileOutputStream(fn, false));
    // The 4-byte little-endian header is written before the end is adjusted, so an end of 0 is
    // stored as 0 yet copies up to 0x10000.
    bs.write(saddr&0xff);
    bs.write(saddr>>>8);
    bs.write(eaddr&0xff);
    bs.write(eaddr>>>8);
    if (eaddr == 0)
      eaddr = 0xffff+1;
    // The byte count is eaddr - saddr, taken from data[head], so 0xC000 to 0xC800 writes 0x800
    // bytes.
    for (int i = head; i < eaddr-saddr+head; i++)
      bs.write(data[i]);
    bs.flush();
    bs.close();
    // The label shows the last address, end - 1, so the example gives C000 and C7FF in hex, plus
    // the entry point when it is non-zero.
    s = "[" + Utilities80.toHex(saddr, 2) + "," + Utilities80.toHex(eaddr - 1, 2);
    if (exec != 0)
      s += ":" + Utilities80.toHex(exec, 2);
    s += "]";
    return(s);
  }

  /**
   * 通常ファイルの書き出し。
   */
  private final static void writeDat(
    File fn,
    int[] data,
    int head,
    int len
  ) throws IOException {
    BufferedOutputStream bs;	// 出力データストリーム

    // Any existing file is truncated.
    bs = new BufferedOutputStream(new FileOutputStream(fn, false));
    for (int i = head; i < len; i ++)
      bs.write(data[i]);
    bs.flush();
    bs.close();
  }

  /**
   * 通常ファイルの書き出し。（CP/M）
   */
  private final static void writeDat(
    File fn,
    int offset,
    int[] data,
    int head,
    int len
  ) throws IOException {
    RandomAccessFile rs;	// 出力データファイル

    // rw mode neither truncates nor clears the file, so spans written earlier for other extents
    // stay, and this one lands at offset.
    rs = new RandomAccessFile(fn, "rw");
    rs.seek(offset);
    for (int i = head; i < len; i ++) {
      rs.write(data[i]);
    }
    rs.close();
  }


  /**
   * private consturctor。
   */
  private D882Dir(){}

}
