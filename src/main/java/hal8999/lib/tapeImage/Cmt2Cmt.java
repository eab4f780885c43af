/*
 * Splits a cassette image file into recognised blocks and records them onto a Cassette, using
 * signal settings chosen per format. The public execute checks the byte range, then the private
 * execute asks getBlockList to scan the file through a RandomAccessFile. At each position the
 * TEMPLATE rows are tried in order, and the first row whose fixed bytes match and whose exec*
 * checker returns an end position becomes a block row. Leftover bytes between blocks are then
 * handed to a neighbouring block, so the rows cover the file without gaps from the start position
 * to its end. The private execute then reads those bytes once, in order, from a stream and writes
 * each block's header, body and footer parts with its format's USART row. It collects one NoError
 * line per block, which getMessage tidies.
 */
package hal8999.lib.tapeImage;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * カセット・テープ・イメージ・ファイルを解析し、
 * フォーマット毎のブロックに分けてカセットへ記録します。
 */
public final class Cmt2Cmt{

    /** バージョン */
    private static final String VERSION = "Cmt2Cmt : Version 6.b.2",
    /** エラー・メッセージ */
                                ErrAt = "Cmt2Cmt",
                                Err01 = "No Data / File Not Found",
                                Err20 = "Illegal Parameter";
    /**
     * バージョンを返します。
     * @return バージョンの文字列
     */
    public static final String getVersion(){
        return VERSION;
    }
    /** FORMATS */
    private final static int    FMT_UNKNOWN    =  0,
                                FMT_BASIC      =  1,
                                FMT_MONITOR    =  2,
                                FMT_MON88      =  3,
                                FMT_DATAFILE   =  4,
                                FMT_GAMEPC     =  5,
                                FMT_MAIPROT    =  6,
                                FMT_BONDSOFT   =  7,
                                FMT_YAMETE     =  8,
                                FMT_BRAINMEDIA =  9,
                                FMT_FUJIONKYO  = 10,
                                FMT_KINGFLAPPY = 11,
                                FMT_BAIKIN     = 12,
                                FMT_JUMPUP     = 13,
                                FMT_PACLAND    = 14,
                                FMT_MOMOHEAD   = 15,
                                FMT_MOMOBODY   = 16,
                                FMT_NONTAMA80A = 17,
                                FMT_NONTAMA80B = 18,
                                FMT_NONTAMA88A = 19,
                                FMT_NONTAMA88B = 20,
                                FMT_LUM1       = 21,
                                FMT_LUM2       = 22,
                                FMT_SPSLOAD    = 23,
                                FMT_SPSMAIN    = 24,
                                FMT_LRMAIN     = 25,
                                FMT_LRDATA     = 26,
                                FMT_TECNOSOFT  = 27,
                                FMT_YUKARAJJ   = 28,
                                FMT_WESTSIDE   = 29,
                                FMT_FANTASIAN1 = 30,
                                FMT_FANTASIAN2 = 31,
                                FMT_JE6LOAD    = 32,
                                FMT_JE6DATA    = 33;


    /**
     * Indexed by the FMT_ constants. Entry 0 names the block in the result line and in the label
     * of its first recorded part, and later entries label the following body or footer parts. A
     * format whose blocks have a header or footer therefore needs one entry per recorded part.
     */
    private final static String[][] FORMAT = {
        {"unknown format"},
        {"BASIC","BASIC"},
        {"MONITOR"},{"MONITOR","MONITOR"},
        {"DataFile"},
        {"ASCII<GAME-PC>"},
        {"ASCII<MAI/PROT>","MAI/PROT"},
        {"BondSoft<0xAA>"},
        {"BondSoft<YAMETE!!>","YAMETE!!"},
        {"BrainMedia"},
        {"FujiOnkyo<0x6E>"},
        {"dB-SOFT<KingFLAPPY>"},
        {"Dempa<BAIKIN>","BAIKIN:Data","BAIKIN:Footer"},
        {"Enix<JumpUP>"},
        {"Enix<PacLand>","PacLand"},
        {"Hudson<MOMO:Header>"},
        {"Hudson<MOMO:Body>"},
        {"Hudson<NONTAMA/80A>"},	// 17
        {"Hudson<NONTAMA/80B>"},	// 18
        {"Hudson<NONTAMA/88A>"},	// 19
        {"Hudson<NONTAMA/88B>"},	// 20
        {"MicroNet<LUM/Ver1>","LUM/Ver1"},
        {"MicroNet<LUM/Ver2>","LUM/Ver2"},
        {"SPS<Mei:Loader>"},
        {"SPS<Mei:Main>"},
        {"SystemSoft<LRMAIN>"},
        {"SystemSoft<LRDATA>","LRDATA"},
        {"TecnoSoft<0x3F>"},
        {"TokaiCreate<JJ>"},
        {"WestSide<0x3C+PE>"},
        {"XTAL<Fantasian:#1>"},
        {"XTAL<Fantasian:#2>"},
        {"CarryLab<JE6:Loader>"},
        {"CarryLab<JE6:Data>","JE6:Data","JE6:Data"},
    };



    /** フォーマット毎のカセットテープ制御データ
        usart0,usart1,前SPACE,前MARK,ヘッダ後MARK,フッタ前MARK,後MARK,後SPACE,後BLANK */
    private final static int[][] USART = {
        { 0, 0,-1,-1,   0, 0,-1,-1,-1},    //   0:  unknown format
        { 0, 0,-1,-1, 960, 0,-1,-1,-1},    //   1:  BASIC
        { 0, 0,-1,-1,   0, 0,-1,-1,-1},    //   2:  MONITOR
        { 0, 0,-1,-1, 480, 0,-1,-1,-1},    //   3:  MONITOR
        { 0, 0,-1,-1,   0, 0,-1,-1,-1},    //   4:  DataFile
        {32, 0,-1,-1,   0, 0,-1,-1,-1},    //   5:  ASCII<GAME-PC>
        {32, 0,-1,-1, 960, 0,-1,-1,-1},    //   6:  ASCII<MAI/PROT>
        { 0, 0,-1,-1,   0, 0,-1,-1,-1},    //   7:  BondSoft<0xAA>
        {32, 0,-1,-1, 480, 0,-1,-1,-1},    //   8:  BondSoft<YAMETE!!>
        {32, 0,-1,-1,   0, 0,-1,-1,-1},    //   9:  BrainMedia
        {32, 0,-1,-1,   0, 0,-1,-1,-1},    //  10:  FujiOnkyo<0x6E>
        {32, 0,-1,-1,   0, 0,-1,-1,-1},    //  11:  dB-SOFT<KingFLAPPY>
        {32, 0,-1,-1,1250,1250,-1,-1,-1},  //  12:  Dempa<BAIKIN>
        {32, 0,-1,-1,   0, 0,-1,-1,-1},    //  13:  Enix<JumpUP>
        {32, 0,-1,-1,17500,0,-1,-1,-1},    //  14:  Enix<PacLand>
        {32, 0,-1,-1,   0, 0,-1,-1,-1},    //  15:  Hudson<MOMO:Header>
        {32, 0,-1,-1,   0, 0,-1,-1,-1},    //  16:  Hudson<MOMO:Body>
        { 0, 0,-1,-1,   0, 0,-1,-1,-1},    //  17:  Hudson<NONTAMA/80A>
        { 0, 0,-1,-1,   0, 0,-1,-1,-1},    //  18:  Hudson<NONTAMA/80B>
        { 0, 0,-1,-1,   0, 0,-1,-1,-1},    //  19:  Hudson<NONTAMA/88A>
        { 0, 0,-1,-1,   0, 0,-1,-1,-1},    //  20:  Hudson<NONTAMA/88B>
        { 0, 0,-1,-1,5300, 0,-1,-1,-1},    //  21:  MicroNet<LUM/Ver1>
        { 0, 0,-1,-1,5300, 0,-1,-1,-1},    //  22:  MicroNet<LUM/Ver2>
        {32, 0,-1,-1,   0, 0,-1,-1,-1},    //  23:  SPS<Mei:Loader>
        {32, 0,-1,-1,   0, 0,-1,-1,-1},    //  24:  SPS<Mei:Main>
        {32, 0, 0,480,   0, 0,16800,0,0},  //  25:  SystemSoft<LRMAIN>
        {32, 0, 0,480, 480, 0,16800,0,0},  //  26:  SystemSoft<LRDATA>
        { 0, 0,-1,-1,   0, 0,-1,-1,-1},    //  27:  TecnoSoft<0x3F>
        {64, 0,-1,-1,   0, 0,-1,-1,-1},    //  28:  TokaiCreate<JJ>
        {32, 2,-1,-1,   0, 0,-1,-1,-1},    //  29:  WestSide<0x3C+PE>
        {32, 0,-1,-1,   0, 0,-1,-1,-1},    //  30:  XTAL<Fantasian:#1>
        {32, 0,-1,-1,   0, 0,-1,-1,-1},    //  31:  XTAL<Fantasian:#2>
        { 0, 0,-1,-1,   0, 0, 6000,0,0},   //  32:  CarryLab<JE6:Loader>
        { 0, 0, 0, 0, 220,270,  0,0,0}     //  33:  CarryLab<JE6:Data>
    };


    /* -bufferIndex */
    private final static int    BUF_FMTi =  0,      //   0:  フォーマットIndex(-1で終端)
                                BUF_POS0 =  1,      //   1:  開始位置
                                BUF_POS1 =  2,      //   2:  終了位置
                                BUF_APP0 =  3,      //   3:  先頭の余りバイト数
                                BUF_APP1 =  4,      //   4:  末尾の余りバイト数
                                BUF_HEAD =  5,      //   5:  ヘッダ部のバイト数
                                BUF_FOOT =  6,      //   6:  フッタ部のバイト数
                                BUF_OPT0 =  7,      //   7:  開始アドレス
                                BUF_OPT1 =  8,      //   8:  終了アドレス
                                BUF_OPT2 =  9,      //   9:
                                BUF_OPT3 = 10,      //  10:
                                BUF_TMP0 = 11,
                                BUF_TMP1 = 12,
                                BUF_TMP2 = 13,
                                BUF_TMP3 = 14,
                                BUF_CHR0 = 15;      //  15:  名前



    /** テンプレート中の取り込み位置(バッファのindex = -1 - 値) */
	private final static int	NUM0  =-12,
							    NUM1  =-13,
							    NUM2  =-14,
								NUM3  =-15,
								CHR0  =-16,
								CHR1  =-17,
								CHR2  =-18,
								CHR3  =-19,
								CHR4  =-20,
								CHR5  =-21,
								CHR6  =-22,
								CHR7  =-23,
								CHR8  =-24,
								CHR9  =-25,
								CHRA  =-26,
								CHRB  =-27,
								CHRC  =-28,
								CHRD  =-29,
								CHRE  =-30,
								CHRF  =-31,
								TMP_PACLAND  = 0,
								TMP_FFMOMO   = 1,
								TMP_MOMOMO   = 2,
								TMP_LRDATA   = 3,
								TMP_BASIC    = 4,
								TMP_YAMETE   = 5,
								TMP_MON88    = 6,
								TMP_MONITOR  = 7,
								TMP_FUJIONKYO= 8,
								TMP_BONDSOFT = 9,
								TMP_TECNOSOFT=10,
								TMP_WESTSIDE =11,
								TMP_LRMAIN   =12,
								TMP_FANTASIAN=13,
								TMP_GPCMAIPROT = 14,
								TMP_NONTAMA  = 15,
								TMP_MICRONET = 16,
								TMP_BAIKIN   = 17,
								TMP_BRAINMEDIA=18,
								TMP_DATAFILE = 19,
								TMP_JUMPUP   = 20,
								TMP_JE6DATA  = 21,
								TMP_KINGFLAPPY=22,
								TMP_JE6LOAD  = 23,
								TMP_YUKARAJJ = 24,
								TMP_SPSMAIN     = 25,
								TMP_SPSLOAD     = 26;

	/**
	 * Rows follow the TMP_ numbering and are tried in that order at each position. The first value
	 * is the lead byte, and other non-negative values must match exactly. A negative value stores
	 * the byte read into the block row at index -1 minus the value, so NUM0 (-12) lands in
	 * BUF_TMP0 (11) and CHR0 (-16) in BUF_CHR0 (15). TMP_PACLAND, TMP_MOMOMO and TMP_LRDATA come
	 * before TMP_BASIC, so their longer 0xd3 patterns are tried before the shorter BASIC one.
	 */
	private final static int[][] TEMPLATE = {
		/*   0:TMP_PACLAND */
		{  0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,
        0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,
        0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,
        0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xaa,
        CHR0,CHR1,CHR2,CHR3,CHR4,CHR5,
        0xb3,0xb3,0xb3,0xb3,0xb3,0xb3,0xb3,0xb3,
        0xb3,0xb3,0xb3,0xb3,0xb3,0xb3,0xb3,0xb3,
        0xb3,0xb3,0xb3,0xb3,0xb3,0xb3,0xb3,0xb3,
        0xb3,0xb3,0xb3,0xb3,0xb3,0xb3,0xaa,
		NUM0,NUM1,NUM2,NUM3},
		/*   1:TMP_FFMOMO */
		{  0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,
        0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,
        0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0x46},
		/*   2:TMP_MOMOMO */
		{  0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,
		0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0x46},
		/*   3:TMP_LRDATA */
		{  0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,
		0xd3,0xd3,CHR0,CHR1,CHR2,CHR3,CHR4,CHR5,0x3A},
		/*   4:TMP_BASIC */
		{  0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,
		0xd3,0xd3,CHR0,CHR1,CHR2,CHR3,CHR4,CHR5},
		/*   5:TMP_YAMETE */
		{  0x24,0x24,0x24,CHR0,CHR1,CHR2,CHR3,CHR4,CHR5,0x3A,
		0xfb,0xe8,0x1d,0x3a,0x0c,0xd4,0x20,0xd2,0x20,0xc3,0x20,
		0x20,0x20,0x21,0x20,0x21,0x20,0x69,0x3A,0x00,0x00,0x3A,NUM0,NUM1,NUM2,0x3A},
		/*   6:TMP_MON88 */
		{  0x24,0x24,0x24,CHR0,CHR1,CHR2,CHR3,CHR4,CHR5,0x3A,NUM0,NUM1,NUM2,0x3A},
		/*   7:TMP_MONITOR */
		{  0x3A,NUM0,NUM1,NUM2,0x3A},
		/*   8:TMP_FUJIONKYO */
		{  0x6E,NUM0,NUM1,NUM2,0x6E},
		/*   9:TMP_BONDSOFT */
		{  0xaa,NUM0,NUM1,NUM2,0xaa},
		/*  10:TMP_TECNOSOFT */
		{ 0x3F,NUM0,NUM1,NUM2,0x3F},
		/*  11:TMP_WESTSIDE */
		{ 0x3C,NUM0,NUM1,NUM2,0x3C},
		/*  12:TMP_LRMAIN */
		{ 0x3A},
		/*  13:TMP_FANTASIAN */
		{ 0x3A},
		/*  14:TMP_GPCMAIPROT */
		{ 0xB9,0xB9,0xB9,0xB9,0xB9,0xB9,0xB9,0xB9,0xB9,0xB9},
		/*  15:TMP_NONTAMA */
		{ 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0xff,
		0x4E,0x4F,0x4E,0x54,0x41,0x4D,0x41},
		/*  16:TMP_MICRONET */
		{ 0x4C,0x55,0x4D,0x3B,0x46,0x4F,0x55,0x4E,0x44,0x3A,
		CHR0,CHR1,CHR2,CHR3,CHR4,CHR5,CHR6,CHR7,CHR8,CHR9,CHRA,CHRB,CHRC,CHRD,0x3B,0x3B},
		/*  17:TMP_BAIKIN */
		{ 0x80,0x80,0x80,0x80,0x80,0x80,0x42,0x41,0x49,0x4B,0x49,0x4E},
		/*  18:TMP_BRAINMEDIA */
		{ 0x88,0x88,0x88,0x88,0x88},
		/*  19:TMP_DATAFILE */
		{ 0x9C,0x9C,0x9C,0x9C,0x9C,0x9C},
		/*  20:TMP_JUMPUP */
		{ 0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,
		0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,
		0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,
		0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,0x55},
		/*  21:TMP_JE6DATA */
		{0xff,0xff,0xff,0xff,CHR0,CHR1,CHR2,CHR3,CHR4,CHR5,CHR6,NUM0,NUM1,NUM2,NUM3},
		/*  22:TMP_KINGFLAPPY */
		{0x28,0x28,0x28,0x28,0x4e},
		/*  23:TMP_JE6LOAD */
		{0x4a,0x45,0x36},
		/*  24:TMP_YUKARAJJ */
		{0x4a,0x4a,0x4a,0x4a,0x4a,0x4a,0x4a,0x4a,0x4a,0x4a,
		0x4a,0x4a,0x4a,0x4a,0x4a,0x4a,0x4a,0x4a,0x4a,0x4a,0x3a,
		NUM0,NUM1,NUM2,NUM3},
		/*  25:TMP_SPSMAIN */
		{0x23,0x23,0x23,0x23,0x23,0x23,0x23,0x23,0x23,0x23,
		0x23,0x23,0x23,0x23,0x23,0x23,CHR0,CHR1,CHR2,CHR3,CHR4,CHR5,CHR6,CHR7,CHR8,CHR9,CHRA,
		NUM0,NUM1,NUM2,NUM3},
		/*  26:TMP_SPSLOAD */
		{0x23,NUM0,NUM1,NUM2,NUM3}
	};


	 /** ローダ検索用の部分文字列(SUBnは取り出し位置) */
	private final static int SUB0 = -1, SUB1 = -2, SUB2 = -3, SUB3 = -4, SUB4 = -5, SUB5 = -6, SUB6 = -7, SUB7 = -8;
	/**
	 * Searched for inside a preceding BASIC block. The SUB0 to SUB3 slots capture four characters
	 * into clock[0] to clock[3], which exec0x4C parses as one hexadecimal number. The trailing 0
	 * must match as a byte like the others.
	 */
	private final static int[] SUB_MICRONET = {
			174,1,132,32,67,51,44,49,56,44,48,50,44,
			 69,53,44,68,53,44,50,49,44,
			SUB2,SUB3,
			44,SUB0,SUB1,
			44,65,55,44,69,68,44,53,
			50,44,50,56,44,48,51,44,68,49,44,69,49,44,67,57,0
	};
	/**
	 * Row 0 captures two characters into clock[0] and clock[1], and row 1 into clock[2] and
	 * clock[3]. The Fantasian checker picks the row by whether the BASIC block is one or two rows
	 * back, and reads the pair at offset part*2 as a hexadecimal count of 256-byte records.
	 */
	private final static int[][] SUB_FANTASIAN = {
			{145,171,50,5,132,32,68,49,44,67,68,44,66,54,44,68,49,44,50,49,44,48,44,49,44,54,44,
				SUB0,SUB1,44,67,68,44,52,54,44,68,49,44,67,68,44,66,54,44,68,49,44,50,49,0},
			{196,171,60,5,132,32,48,44,68,53,44,54,44,SUB2,SUB3,44,67,
				68,44,52,54,44,68,49,44,
				67,68,44,66,54,44,68,49,44,50,49,44,48,44,69,67,44,51,69,44,53,67,44,49,49,0}
	};


    /** Baikin用アンカー文字列 */
    private final static int[] KEY_BAIKIN = {0xaf, 0x00, 0xff};

    /** LUMファイル検出用(ギャップ) */
    private final static int[] KEY_LUMGAP = {0x47, 0x41, 0x50};

    /** LUMファイル検出用(終端) */
    private final static int[] KEY_LUMEND = {0x45, 0x4E, 0x44};

    /*-- メソッド郡 --*/

    /**
     * カセット・テープ・ファイル(*.cmt)をテープ・イメージに変換します。
     * @param cassette テープの接続先
     * @param cmt カセット・テープ・ファイル
     * @param sta 開始位置
     * @param quit 終了位置
     * @return 実行結果のメッセージ列
     * @throws Exception80 実行エラー・入出力・変換・規約違反等など
     */
    public static String execute(	Cassette cassette,
        					        File cmt,long sta,long quit) throws Exception80{

        // File.length returns 0 both for an empty file and for a missing one, so both cases report
        // Err01.
        long fsize = cmt.length();
        if(fsize == 0L){
            throw new Exception80(ErrAt, Err01, cmt);
        }
        // -1 for either bound means the whole file: the start falls back to 0 and the end to the
        // file size, and an end past the file is clamped to it. Example: sta 100 and quit 100
        // leave an empty range and raise Err20, whose message prints the end as 99.
        if(sta == -1L)			sta = 0L;
        if(quit == -1L)		quit = fsize;
        if(quit > fsize)		quit = fsize;
        if(quit <= sta)			throw new Exception80(ErrAt, Err20,
                                                "Start : " + sta + "\n" +
                                                "End : " + (quit-1), cmt);

        String dir = cmt.getParent(), name = cmt.getName();
        BufferedInputStream cmtbis = null;
        try{
            cmtbis = new BufferedInputStream(new FileInputStream(cmt));
            // getMessage with true keeps the NoError lines, stripped of their prefix, ahead of any
            // other lines.
            return getMessage(execute(cassette, cmtbis, sta, quit, cmt, name, dir),true);

        }catch(IOException ioe){
            throw new Exception80(ErrAt, ioe, cmt);
        }catch(Exception80 e){
            // The conversion's own error is rethrown with its message passed through getMessage
            // with false, which drops every NoError line, so only the remaining lines and the file
            // path are reported.
            String mes = e.getMessage();
            throw new Exception80(getMessage(mes,false) + "\tFile : " + cmt.getPath());
        }finally{
            // The cassette is closed on every path, including failures, before the input stream is
            // closed.
            cassette.close();
            if(cmtbis != null) try{cmtbis.close();}catch(IOException ioe2){Utilities80.abend(ioe2);}
        }
    }



	/**
	 * 実行結果のメッセージ列を整理します。
	 * NoError行はフラグが立っている場合のみ先頭に残し、それ以外の行を後ろに続けます。
	 * @param mes 実行結果のメッセージ列
	 * @param err NoError行を残すかのフラグ
	 * @return 整理したメッセージ列
	 */
	private static String getMessage(String mes,boolean err){
		// Lines are taken off the front of mes one at a time, and the loop runs once more after
		// the last newline so the final line is also handled. Example: an empty line, then
		// "NoError : BASIC", then "Warn" with err true builds ok as newline+BASIC and others as
		// newline+Warn, and dropping the first newline returns "BASIC", newline, "Warn".
		int i; String ok = "", others = "";

		do{
			i = mes.indexOf("\n");
			String line;
			if(i > -1){line = mes.substring(0,i);mes = mes.substring(i+1);
				}else{ line = mes; }

			int j;
			// Only the text after the prefix is kept, so anything before it on that line is lost.
			// Empty lines are discarded in both branches.
			if((j = line.indexOf("NoError : ")) > -1){
				if(err)		ok = ok + "\n" + line.substring(j + 10);
				}else if(!line.equals("")){
					others = others + "\n" + line;
			}
		}while(i != -1);
		String mesg = ok + others;
		// With nothing collected the result is empty, and substring(1) would throw on an empty
		// string.
		if(mesg.length() == 0)	return "";
		return mesg.substring(1);
	}



    /**
     * カセット・テープ・ファイル変換の本体です。
     * @param cassette 記録先のカセット
     * @param buff カセット・テープ・ファイルの入力ストリーム
     * @param sta 開始位置
     * @param quit 終了位置
     * @param cmt カセット・テープ・ファイルのFileオブジェクト
     * @param name 参照するファイル名
     * @param dir 参照するディレクトリ
     * @return 変換結果のメッセージ列
     * @throws IOException 入出力エラー
     * @throws Exception80 変換エラー・規約違反
     */
    private static String execute(Cassette cassette,
            	BufferedInputStream buff, long sta,long quit,
                	File cmt,String name,String dir)
                        throws IOException,Exception80{

		String result = "";

        // The stream is moved to sta one byte at a time, because every later write takes the next
        // stream byte and the block positions start at sta.
        for(long start = 0;start < sta;start++)	buff.read();

        // The block rows come from a separate RandomAccessFile scan. They run contiguously from
        // sta to the end of the file, which is why each block below can be read straight from the
        // stream without seeking.
        int[][] bufferList = getBlockList(cmt,sta,quit);

        for(int i = 0;i < bufferList.length;i++){
            int[] buffer = bufferList[i];
            int fmt = buffer[BUF_FMTi];
            if(fmt == -1) break;
            // start already includes any leading leftover, because the gap step moved BUF_POS0
            // back over it.
            long start = buffer[BUF_POS0];
            // 末尾の余りが4バイト以上で次がJE6ローダでなければ、余りを別ブロックとして記録する
            int rest = 0;
            if(buffer[BUF_APP1] > 3 && bufferList.length > i+1 && bufferList[i+1][BUF_FMTi] != FMT_JE6LOAD){
                rest = buffer[BUF_APP1];
            }
            // Example: BUF_POS1 1000 with an 8-byte trailing leftover and a non-JE6 next block
            // gives rest 8, stop 992 and tail 0. Bytes 992 to 999 are then recorded below as their
            // own unknown-format block.
            long stop = buffer[BUF_POS1] - rest;
            // Leftover of three bytes or fewer stays inside stop, after the footer.
            int tail = buffer[BUF_APP1] - rest;
            int head = buffer[BUF_HEAD];
            int foot = buffer[BUF_FOOT];
            String[] names = FORMAT[fmt];
            String fileName = getFileName(buffer,BUF_CHR0);
            String address = getAddress(buffer);
            String debugMessage = getDebugMessage(buffer);
            // USART columns 2 and 3 drive the lead-in. A non-zero front SPACE is recorded as given
            // (the table uses -1), while 0 records an index instead. A front MARK is recorded only
            // when non-zero.
            int[] usart = USART[fmt];
            if(usart[2] != 0)	cassette.recSPACE(usart[2]);
            else				cassette.recINDEX(-1);
            if(usart[3] != 0)	cassette.recMARK(usart[3]);

            switch(fmt){
                // The 10-byte header is recorded as its own block with BAUD_600. The body is cut
                // after BUF_FOOT bytes and then after every further 255 bytes. Each cut writes one
                // byte as its own block with BAUD_600, while the chunks use the table setting. The
                // last three bytes (check byte and two 0xff), and any leftover after them, always
                // close the final chunk.
                case FMT_JE6DATA:{
                    cassette.writeUSART(Cassette.BAUD_600);
                    // headEnd includes the leading leftover, so bytes absorbed in front of the
                    // block are written together with the header.
                    long headEnd = start + buffer[BUF_APP0] + head;
                    cassette.open(name, dir, start);
                    for(long pos = start;pos < headEnd;pos++)	cassette.write(buff.read());
                    cassette.close(names[1] + fileName);
                    // count is the number of body bytes still to go before the next cut. It starts
                    // at BUF_FOOT, which exec0xE6 derives from the header check. Example: BUF_FOOT
                    // 5 puts 5 bytes in the first chunk and the 6th byte alone at 600 baud, and
                    // then 255-byte chunks follow.
                    int count = foot;
                    // A zero count is only reported on the console. The loop then cuts before the
                    // first body byte, so that byte is written alone.
                    if(count == 0)	System.out.println("JE6 : je6=0");
                    // size counts only the bytes of the current chunk, so each label reports that
                    // chunk and not the whole body.
                    int size = 0;
                    long bodyEnd = stop - tail - 3;
                    cassette.recMARK(usart[4]);
                    cassette.writeUSART(usart[0] | usart[1]);
                    cassette.open(name, dir, headEnd);
                    for(long pos = headEnd;pos < bodyEnd;pos++){
                        if(count == 0){
                            // 区切りの1バイトは別ブロックとして記録する
                            cassette.close(names[2] + " (" + size + "byte)");
                            size = 0;
                            cassette.recMARK(usart[4]);
                            cassette.writeUSART(Cassette.BAUD_600);
                            cassette.open(name, dir, pos);
                            cassette.write(buff.read());
                            cassette.close(names[2] + " (1byte) <600baud>");
                            cassette.recMARK(usart[4]);
                            cassette.writeUSART(usart[0] | usart[1]);
                            // The next chunk starts at pos+1 because the byte at pos was just
                            // written as its own block.
                            cassette.open(name, dir, pos + 1);
                            count = 255;
                        }else{
                            size++;
                            cassette.write(buff.read());
                            count--;
                        }
                    }
                    for(long pos = bodyEnd;pos < stop;pos++)	cassette.write(buff.read());
                    // The final label adds the closing bytes, three plus any kept tail, to the
                    // size of the last chunk.
                    cassette.close(names[1] + " (" + size + " + " + (stop - bodyEnd) + " byte)");
                    // For this format the pre-footer MARK column is recorded after the last chunk.
                    cassette.recMARK(usart[5]);
                    break;
                }
                default:{
                    // One USART value, the OR of the two table columns, serves the header, body
                    // and footer of the block.
                    cassette.writeUSART(usart[0] | usart[1]);
                    int part = 0;
                    // The leading leftover opens the header, or the body where there is none.
                    long headEnd = head > 0 ? start + buffer[BUF_APP0] + head : start;
                    // bodyEnd leaves out both the footer and the leftover kept inside stop, so
                    // that leftover is written after the footer. Example: stop 200, tail 2 and
                    // foot 3 end the body at 195, and the footer part holds bytes 195 to 199.
                    long bodyEnd = foot > 0 ? stop - tail - foot : stop;
                    // Example: start 100, BUF_APP0 4 and head 16 give a header part of bytes 100
                    // to 119, and the body starts at 120.
                    if(head > 0){
                        cassette.open(name, dir, start);
                        for(long pos = start;pos < headEnd;pos++)	cassette.write(buff.read());
                        // Only the first part carries the full label with name and address. Later
                        // parts show just their size.
                        cassette.close(names[part] + fileName + address + debugMessage);
                        if(usart[4] != 0)	cassette.recMARK(usart[4]);
                        part++;
                    }
                    cassette.open(name, dir, headEnd);
                    for(long pos = headEnd;pos < bodyEnd;pos++)	cassette.write(buff.read());
                    if(head > 0)	cassette.close(names[part] + " (" + (bodyEnd - headEnd) + "byte)");
                    else			cassette.close(names[part] + fileName + address + debugMessage);
                    part++;
                    if(foot > 0){
                        if(usart[5] != 0)	cassette.recMARK(usart[5]);
                        cassette.open(name, dir, bodyEnd);
                        for(long pos = bodyEnd;pos < stop;pos++)	cassette.write(buff.read());
                        cassette.close(names[part] + " (" + (stop - bodyEnd) + "byte)");
                    }
                    break;
                }
            }
            // The trailing MARK, SPACE and BLANK columns are skipped only when 0, so the -1
            // entries in the table are passed on as -1.
            if(usart[6] != 0)	cassette.recMARK(usart[6]);
            if(usart[7] != 0)	cassette.recSPACE(usart[7]);
            if(usart[8] != 0)	cassette.recBLANK(usart[8]);
            result = result + "\nNoError : " + names[0] + fileName + address + debugMessage;

            // A split-off leftover is written from stop to the block's original end as an
            // unknown-format block, framed by SPACE, MARK and BLANK calls that pass -1.
            if(rest > 0){
                String[] unknown = FORMAT[FMT_UNKNOWN];
                String size = " (" + rest + "byte)";
                long end = buffer[BUF_POS1];
                cassette.recSPACE(-1);
                cassette.recMARK(-1);
                cassette.open(name, dir, stop);
                for(long pos = stop;pos < end;pos++)	cassette.write(buff.read());
                cassette.close(unknown[0] + size);
                cassette.recMARK(-1);
                cassette.recSPACE(-1);
                cassette.recBLANK(-1);
                result = result + "\nNoError : " + unknown[0] + size;
            }
        }
		return result;
	}

    /**
     * Returns the captured name characters, converted by Utilities80.asc2str from offset onward,
     * in square brackets with a leading space, ready to be appended to a label.
     */
    private static String getFileName(int buf[],int offset){
        // -1 in BUF_CHR0 marks a block without a name.
        if(buf[BUF_CHR0] == -1) return "";
        return " [" + Utilities80.asc2str(buf,offset) + "]";
    }



    /**
     * Shows, in hexadecimal, the range from BUF_OPT0 to BUF_OPT1 minus one, because BUF_OPT1 holds
     * the first address past the data. A non-zero BUF_OPT3 adds the end plus that value, marked
     * with a question mark. Example: BUF_OPT0 0x8000 and BUF_OPT1 0x8100 show 8000 to 80FF. When
     * BUF_OPT0 is -1 the address text is empty.
     */
    private static String getAddress(int buf[]){
        if(buf[BUF_OPT0] == -1) return "";
        int start = buf[BUF_OPT0], end = buf[BUF_OPT1] - 1, ext = buf[BUF_OPT3];
        if(ext == 0)	return " [" +
        			Utilities80.toHex(start,2) + "-" + Utilities80.toHex(end,2) + "]";
        		else	return " [" +
        			Utilities80.toHex(start,2) + "-" + Utilities80.toHex(end,2) +
        		"(" + Utilities80.toHex(end+ext,2) + "?)]";

    }

    private static String getDebugMessage(int buf[]){
        return "";
    }


    /**
	 * カセットテープ・ファイル内のデータ構成を解析します。
	 * この解析の結果を以後の制御に使用します。
	 * @param cmt 対象のファイル
	 * @param sta 開始位置
	 * @param quit 終了位置
     * @return ブロック情報の配列(BUF_FMTi == -1で終端)
	 * @throws IOException 入出力エラー
     */
	private static int[][] getBlockList(File cmt,long sta,long quit) throws IOException{
		// The scan uses its own RandomAccessFile, separate from the stream the caller writes from,
		// and closes it just before the normal return.
		RandomAccessFile raf = new RandomAccessFile(cmt,"r");
		raf.seek(sta);

		long fsize = raf.length();
		long l_pos = sta;
		// Each row holds the BUF_ fields plus 32 slots for name characters. The row just after the
		// last block is later turned into the -1 terminator.
		int[][] bufferList = new int[32][BUF_CHR0+0x20];
		int buffArrayIn = 0, leadByte = -1;
		// clock receives characters that search captures inside earlier BASIC blocks. The MicroNet
		// and Fantasian checkers share it.
		int[] clock = new int[4];

		while(true){

			int[] buffer = bufferList[buffArrayIn];

			// Every template is tried in order at the current position. The lead byte is read
			// once, on the first template, and compared with template[0] of every row.
			typeSearch:for(int i = 0;i < TEMPLATE.length;i++){

				if(i == 0){
					raf.seek(l_pos);
					leadByte = raf.read();
					// End of file at the candidate position ends the scan, and the rows are turned
					// into the final list.
					if(leadByte == -1){
						// If no block was recognised, one unknown-format block spans the file
						// from sta.
						if(buffArrayIn == 0){
							buffer[BUF_POS0] = (int)sta;
							buffer[BUF_POS1] = (int)fsize;
							buffer[BUF_FMTi] = FMT_UNKNOWN;
							buffer[BUF_HEAD] = 0;
							buffer[BUF_FOOT] = 0;
							buffer[BUF_OPT0] =-1;
							buffer[BUF_OPT1] =-1;
							buffer[BUF_OPT2] = 0;
							buffer[BUF_OPT3] = 0;
							clearChrBuffer(buffer,-1);
							buffArrayIn++;
						}
						// The terminator row's BUF_POS0 is the file size, so the gap after the
						// last block is measured up to the end of the file.
						bufferList[buffArrayIn][BUF_POS0] = (int)fsize;
						bufferList[buffArrayIn][BUF_FMTi] = -1;

						// ブロック間の余りを前後のブロックに振り分ける
						for(int k = 0;k < bufferList.length;k++){
							int[] block = bufferList[k];
							int fmt = block[BUF_FMTi];
							if(fmt == -1) break;

							// Bytes from sta to the first block are absorbed into it as leading
							// leftover in BUF_APP0.
							if(k == 0 && block[BUF_POS0] > sta){
								block[BUF_APP0] = block[BUF_POS0] - (int)sta;
								block[BUF_POS0] = (int)sta;
							}

							// Scanning resumes at the end of the previous block, so the gap starts
							// at zero or more before the steps below share it out.
							int gap = bufferList[k+1][BUF_POS0] - block[BUF_POS1];
							// A MONITOR block ends before the byte that follows its zero-length
							// record, and exec0x3A keeps that byte in BUF_OPT2. When there is
							// room, that byte is taken into the block. When there is no room,
							// BUF_OPT2 becomes -1.
							if(fmt == FMT_MONITOR){
								if(gap > 0){
									if(block[BUF_OPT2] > -1){
										block[BUF_POS1] += 1; gap -= 1;
									}
								}else{
									block[BUF_OPT2] = -1;
								}
							}
							if(gap > 0 && (fmt == FMT_BASIC || fmt == FMT_NONTAMA80A || fmt == FMT_NONTAMA80B
									|| fmt == FMT_NONTAMA88A || fmt == FMT_NONTAMA88B)){
								// BUF_OPT2 counts the zero bytes already inside the block, and
								// BUF_TMP3 counts the further zeros that follow it. The block
								// grows by the smallest of the gap, those further zeros and the
								// room left up to 16. Example: a BASIC block with BUF_OPT2 10,
								// BUF_TMP3 20 and a gap of 30 grows by 6 to 16 zeros, leaving a
								// gap of 24.
								int size = block[BUF_TMP3];
								int end = 16 - block[BUF_OPT2];
								int max;
								if(gap <= size)	max = gap < end ? gap : end;
								else			max = size < end ? size : end;
								block[BUF_POS1] += max;
								block[BUF_OPT2] += max;
								gap -= max;
							}
							// Any gap still left goes to the front of a following NONTAMA,
							// PacLand, JumpUP or SPS block as its leading leftover. Otherwise it
							// becomes the trailing leftover of the current block.
							if(gap > 0 && k+1 < bufferList.length && (bufferList[k+1][BUF_FMTi] == FMT_NONTAMA80A
									|| bufferList[k+1][BUF_FMTi] == FMT_NONTAMA80B || bufferList[k+1][BUF_FMTi] == FMT_NONTAMA88A
									|| bufferList[k+1][BUF_FMTi] == FMT_NONTAMA88B || bufferList[k+1][BUF_FMTi] == FMT_PACLAND
									|| bufferList[k+1][BUF_FMTi] == FMT_JUMPUP || bufferList[k+1][BUF_FMTi] == FMT_SPSLOAD
									|| bufferList[k+1][BUF_FMTi] == FMT_SPSMAIN)){
								bufferList[k+1][BUF_POS0] -= gap;
								bufferList[k+1][BUF_APP0] += gap;
								gap = 0;
							}
							if(gap > 0){
								block[BUF_POS1] += gap;
								block[BUF_APP1] += gap;
							}
						}
						raf.close();
						return bufferList;
					}
				}

				int[] template = TEMPLATE[i];
				if(template[0] != leadByte) continue typeSearch;

				int type = i;
				long l_lastpos = l_pos + 1;
				raf.seek(l_lastpos);
				// Reading continues sequentially, so when the template is done the file pointer
				// and l_lastpos both sit just past it, where each checker starts reading.
				for(int j = 1;j < template.length;j++){
					int read = raf.read();
					if(read == -1){
						type = -1;
						break;
					}
					l_lastpos++;
					if(template[j] < 0){
						buffer[-1-template[j]] = read;
					}else if(template[j] != read){
						type = -1;
						break;
					}
				}
				// End of file inside the template rejects it in the same way as a mismatch.
				if(type == -1) continue typeSearch;

				switch(type){
					case TMP_PACLAND:
						l_lastpos = exec0xAA(raf, buffer, l_lastpos, fsize);
						break;
					case TMP_FFMOMO:
					case TMP_MOMOMO:
						// Checkers that depend on an earlier block receive the previous row, or
						// null when this is the first block.
						if(buffArrayIn == 0){
							l_lastpos = exec0xD3(raf, buffer, l_lastpos, fsize, null);
							break;
						}
						l_lastpos = exec0xD3(raf, buffer, l_lastpos, fsize, bufferList[buffArrayIn-1]);
						break;
					case TMP_LRDATA:
						l_lastpos = exec0x3A(raf, buffer, l_lastpos, fsize, type, FMT_LRDATA, 0x01, 16, 6);
						break;
					case TMP_BASIC:
						l_lastpos = exec0xD3(raf, buffer, l_lastpos, fsize);
						break;
					case TMP_YAMETE:
						l_lastpos = exec0x3A(raf, buffer, l_lastpos, fsize, type, FMT_YAMETE, 0x13, 9, -1);
						break;
					case TMP_MON88:
						l_lastpos = exec0x3A(raf, buffer, l_lastpos, fsize, type, FMT_MON88, 0x11, 9, 6);
						break;
					case TMP_MONITOR:
						l_lastpos = exec0x3A(raf, buffer, l_lastpos, fsize, type, FMT_MONITOR, 0x10, 0, -1);
						break;
					case TMP_FUJIONKYO:
						l_lastpos = exec0x3A(raf, buffer, l_lastpos, fsize, type, FMT_FUJIONKYO, 0x11, 0, -1);
						break;
					case TMP_BONDSOFT:
						l_lastpos = exec0x3A(raf, buffer, l_lastpos, fsize, type, FMT_BONDSOFT, 0x11, 0, -1);
						break;
					case TMP_TECNOSOFT:
						l_lastpos = exec0x3A(raf, buffer, l_lastpos, fsize, type, FMT_TECNOSOFT, 0x11, 0, -1);
						break;
					case TMP_WESTSIDE:
						l_lastpos = exec0x3A(raf, buffer, l_lastpos, fsize, type, FMT_WESTSIDE, 0x32, 0, -1);
						break;
					case TMP_LRMAIN:
						l_lastpos = exec0x3A(raf, buffer, l_lastpos, fsize, type, FMT_LRMAIN, 0x01, 0, -1);
						break;
					case TMP_FANTASIAN:
						// Fantasian data needs a BASIC block one or two rows back, whose text
						// supplies the record count. With neither, the template is rejected.
						if(buffArrayIn > 0 && bufferList[buffArrayIn-1][BUF_FMTi] == FMT_BASIC){
							l_lastpos = exec0x3A(raf, buffer, l_lastpos, fsize, bufferList[buffArrayIn-1], clock, 0);
							break;
						}
						if(buffArrayIn > 1 && bufferList[buffArrayIn-2][BUF_FMTi] == FMT_BASIC){
							l_lastpos = exec0x3A(raf, buffer, l_lastpos, fsize, bufferList[buffArrayIn-2], clock, 1);
							break;
						}
						l_lastpos = -1;
						break;
					case TMP_GPCMAIPROT:
						l_lastpos = exec0xB9(raf, buffer, l_lastpos, fsize);
						break;
					case TMP_NONTAMA:
						l_lastpos = exec0x00(raf, buffer, l_lastpos, fsize);
						break;
					case TMP_MICRONET:
						if(buffArrayIn == 0){
							l_lastpos = exec0x4C(raf, buffer, l_lastpos, fsize, null, clock);
							break;
						}
						l_lastpos = exec0x4C(raf, buffer, l_lastpos, fsize, bufferList[buffArrayIn-1], clock);
						break;
					case TMP_BAIKIN:
						l_lastpos = exec0x80(raf, buffer, l_lastpos, fsize);
						break;
					case TMP_BRAINMEDIA:
						l_lastpos = exec0x88(raf, buffer, l_lastpos, fsize);
						break;
					case TMP_DATAFILE:
						l_lastpos = exec0x9C(raf, buffer, l_lastpos, fsize);
						break;
					case TMP_JUMPUP:
						l_lastpos = exec0xFF(raf, buffer, l_lastpos, fsize);
						break;
					case TMP_JE6DATA:
						l_lastpos = exec0xE6(raf, buffer, l_lastpos, fsize);
						break;
					case TMP_KINGFLAPPY:
						l_lastpos = exec0x28(raf, buffer, l_lastpos, fsize);
						break;
					case TMP_JE6LOAD:
						l_lastpos = exec0x45(raf, buffer, l_lastpos, fsize);
						break;
					case TMP_YUKARAJJ:
						l_lastpos = exec0x4A(raf, buffer, l_lastpos, fsize);
						break;
					case TMP_SPSMAIN:
						l_lastpos = exec0x23x(raf, buffer, l_lastpos, fsize);
						break;
					case TMP_SPSLOAD:
						l_lastpos = exec0x23(raf, buffer, l_lastpos, fsize);
						break;
				}
				// A checker returns -1 to reject the block, and the next template is tried at the
				// same position.
				if(l_lastpos == -1) continue typeSearch;

				buffer[BUF_POS0] = (int)l_pos;
				buffer[BUF_POS1] = (int)l_lastpos;
				// When the last row is taken, the list is copied into one 32 rows longer and the
				// new rows are allocated. This ensures the row at buffArrayIn exists for the next
				// block or for the terminator.
				if(++buffArrayIn == bufferList.length){
					int[][] tmp = bufferList;
					bufferList = new int[buffArrayIn+0x20][];
					for(int i2 = 0;i2 < buffArrayIn;i2++){
						bufferList[i2] = tmp[i2];
					}
					for(int i2 = buffArrayIn;i2 < bufferList.length;i2++){
						bufferList[i2] = new int[BUF_CHR0+0x20];
					}
				}
				// Setting l_pos one below the block end lets the l_pos++ after the loop resume the
				// scan exactly at that end, so the next block starts at or after it.
				l_pos = l_lastpos - 1;
				break typeSearch;
			}

			// No template was accepted here, so the scan moves on by one byte.
			l_pos++;
		}
	}

    /**
     * 指定範囲からテンプレートにマッチする部分を探します。
     * @param raf 対象のファイル
	 * @param l_pos 検索開始位置
	 * @param quit 検索終了位置
	 * @param key_template 検索する文字列(負値は取り出し位置)
	 * @param clock 取り出した文字の格納先
     * @return マッチ
     * @throws IOException 入出力エラー
     */
    private static boolean search(RandomAccessFile raf,
    		long l_pos, long quit, int[] key_template, int[] clock) throws IOException{
        // last is the first offset at which the key would run past quit, so every window lies
        // inside l_pos to quit. Example: quit 100 and a 50-entry key try offsets up to 50.
        // Captured slots are overwritten on each attempt, so clock ends up holding the matching
        // window's values. On a match the file pointer is left after the window, and callers seek
        // before reading again.
        long last = quit - key_template.length + 1;

        for(;l_pos < last;l_pos++){
            boolean b_match = true;
            raf.seek(l_pos);

            for(int i = 0;i < key_template.length;i++){
                int valc = raf.read();
                if(key_template[i] < 0){
                    clock[-1-key_template[i]] = valc;
                }else if(valc != key_template[i]){
                    b_match = false;
                    break;
                }
            }

            if(b_match) return true;
        }
        return false;
    }

    /**
     * 指定文字が続く数を、最大maxSizeまで数えます。
     * @param raf 対象のファイル
     * @param valc 数える文字
     * @param maxSize 最大値
     * @return 実際のバイト数
     * @throws IOException 入出力エラー
     */
    private static int readKey(RandomAccessFile raf,int valc,int maxSize) throws IOException{
    	// The byte that ends the run is read but not counted, unless maxSize is reached first.
    	// Example: bytes 0, 0, 5 with maxSize 17 return 2 after reading three bytes.
    	int size = 0, i;
    	for(i=0;i<maxSize;size++,i++)
    		if(raf.read() != valc)	break;
    	return size;
    }

    /**
     * 指定文字が続く数を数えます。
     * @param raf 対象のファイル
     * @param valc 数える文字
     * @return 実際のバイト数
     * @throws IOException 入出力エラー
     */
    private static int readKey(RandomAccessFile raf,int valc) throws IOException{
    	// Stops at the first other byte, which is also consumed. With the values 0 and 0xff passed
    	// by the callers, end of file (-1) stops it too.
    	int size = 0;
    	while(raf.read() == valc){size++;}
    	return size;
    }


    private static boolean matchLabel(RandomAccessFile raf,
    		int[] msg) throws IOException{
    	// Reads from the current file position and stops at the first mismatch, so on failure the
    	// pointer can be left anywhere inside the label.
    	for(int i=0;i<msg.length;i++)	if(raf.read() != msg[i])	return false;
    	return true;
    }

    /**
     * ２バイトを読み込み返します(下位バイトが先)。
     * @param raf 対象のファイル
     * @return 2バイトの読み込み値・EOFの場合は-1
     * @throws IOException 入出力エラー
     */
    private static int readInt(RandomAccessFile raf) throws IOException{
    	// Example: bytes 0x34 then 0x12 give 0x1234. A complete read is always 0 to 0xffff, so -1
    	// signals only end of file.
    	int tmp0,tmp1;
		if((tmp0=raf.read())==-1)
		    return -1;
    	if ((tmp1=raf.read())==-1)
		    return -1;
    	return tmp0|(tmp1<<8);
    }

    /**
     * Reads two bytes high byte first, the reverse of readInt: 0x12 then 0x34 give 0x1234. End of
     * file on either byte returns -1.
     */
    private static int readInt2(RandomAccessFile raf) throws IOException{
    	int tmp0,tmp1;
		if((tmp0=raf.read())==-1)
		    return -1;
    	if ((tmp1=raf.read())==-1)
		    return -1;
    	return tmp1|(tmp0<<8);
    }

    /**
     * バッファの名前部を消去します。
     * @param buffer バッファ
     * @param k 名前部の消去開始位置(-1の場合は名前無し)
     */
    private static void clearChrBuffer(int[] buffer,int k){
        // With k of 0 or more, the slots from BUF_CHR0+k to the end of the row are zeroed, which
        // keeps the first k captured characters as the name. Example: k 6 keeps CHR0 to CHR5.
        if(k == -1){
            buffer[BUF_CHR0] = -1;
            return;
        }
        for(int i = k+BUF_CHR0;i < buffer.length;i++) buffer[i] = 0;
    }

    //TMP_BASIC (BASIC)
    private static long exec0xD3(RandomAccessFile raf,int[] buffer,long l_pos, long quit) throws IOException{
    	// Scans past the name byte by byte for ten zeros in a row, and any other byte restarts the
    	// count. The block ends just after the tenth zero, and BUF_TMP3 holds how many more zeros
    	// follow. BUF_OPT2 10 lets the gap step later pull in up to six of them. The 16-byte
    	// header is the ten 0xd3 bytes plus the six name characters.
    	int zeros = 0,tmp_ava;
        while(true){
            tmp_ava = raf.read();
            if(tmp_ava == -1)									return -1;
            l_pos++;
			switch(tmp_ava){
				case 0x0:
                    zeros++;
                    if(zeros == 10){
                        buffer[BUF_TMP3] = readKey(raf,0);
                        buffer[BUF_FMTi] = FMT_BASIC;
                        buffer[BUF_HEAD] = 16;
                        buffer[BUF_FOOT] = 0;
                        buffer[BUF_OPT0] =-1;	buffer[BUF_OPT1] =-1;
                        buffer[BUF_OPT2] = 10;
                        buffer[BUF_OPT3] = 0;
                        clearChrBuffer(buffer,6);
                        return l_pos;
                    }
					break;
				default:
					zeros = 0;
            }
        }
    }

    // TMP_LRDATA - TMP_YAMETE - TMP_MON88 - TMP_MONITOR - TMP_FUJIONKYO - TMP_BONDSOFT - TMP_TECNOSOFT - TMP_WESTSIDE - TMP_LRMAIN
    private static long exec0x3A(RandomAccessFile raf,int[] buffer,long l_pos, long quit,
    		int tmp_type,int fmt_type,int postCheckFlag,int headSize,int chrOffset) throws IOException{

        // 0x10: ヘッダのアドレスをチェックサムで確認する
        if((postCheckFlag&0x10)==0x10){
            // With flag 0x10, the captured address must match its check byte, the negated sum of
            // its two bytes: 0x80 and 0x00 need 0x80. BUF_OPT0 and BUF_OPT1 then both start at
            // that address, and BUF_OPT1 grows by each record length, so it ends one past the
            // data.
            if((-buffer[BUF_TMP0]-buffer[BUF_TMP1]&0xff)!=buffer[BUF_TMP2])
                return -1;
            buffer[BUF_OPT0]=buffer[BUF_OPT1]=(buffer[BUF_TMP0]<<8)|buffer[BUF_TMP1];
        }else{
            // Without an address both start at 0, so BUF_OPT1 still measures the data length for
            // the empty-block test.
            buffer[BUF_OPT1] = 0;
            buffer[BUF_OPT0] = 0;
        }
        // The record separator is the template's last byte, so this one loop handles records
        // framed by 0x3A, 0x6E, 0xAA, 0x3F or 0x3C.
        int separator = TEMPLATE[tmp_type][TEMPLATE[tmp_type].length-1];
        while(true){
            // Each record is a length byte, that many data bytes, a check byte and the separator.
            // A length of 0 ends the block.
            int num = raf.read();
            if(num == -1) return -1;
            long l_next = l_pos + 1;
            block:{
                if(num == 0){
                    // The byte after a zero length is kept in BUF_OPT2. When the flag's low nibble
                    // is 0 it stays outside the block; otherwise it is counted in. With a low
                    // nibble other than 1, a non-zero byte there means two more bytes and a new
                    // length follow, and the records go on.
                    int next = raf.read();
                    buffer[BUF_OPT2] = next;
                    if((postCheckFlag&0xf) != 0){
                        if(next == -1) return -1;
                        l_next++;
                        if((postCheckFlag&0xf) != 1 && next != 0){
                            if(readInt(raf) == -1) return -1;
                            num = raf.read();
                            if(num == -1) return -1;
                            l_next += 3;
                            break block;
                        }
                    }
                    // A block whose records added no data is rejected, because BUF_OPT1 still
                    // equals BUF_OPT0.
                    if(buffer[BUF_OPT1] == buffer[BUF_OPT0]) return -1;
                    if((postCheckFlag&0x10) == 0){
                        buffer[BUF_OPT0] = -1;
                        buffer[BUF_OPT1] = -1;
                    }
                    buffer[BUF_FMTi] = fmt_type;
                    buffer[BUF_HEAD] = headSize;
                    buffer[BUF_FOOT] = 0;
                    buffer[BUF_OPT3] = 0;
                    clearChrBuffer(buffer,chrOffset);
                    return l_next;
                }
            }
            int cs = 0;
            for(int i = 0;i < num;i++){
                int data = raf.read();
                if(data == -1) return -1;
                // The check byte is the low byte of the sum of the inverted data bytes. Example:
                // 0x01 and 0x02 give 0xfe + 0xfd = 0x1fb, which is checked as 0xfb.
                cs += data^0xff;
            }
            // 0x20: チェックサムの前に1バイト余分にある
            if((postCheckFlag&0x20)==0x20){
                if(raf.read() == -1) return -1;
                l_next++;
            }
            l_next += num;
            if(raf.read() != (cs&0xff))	return -1;
            l_next++;
            buffer[BUF_OPT1] += num;
            if(raf.read() != separator)	return -1;
            // l_next already counts the length, data and check bytes, so adding one for the
            // separator puts l_pos at the next length byte.
            l_pos = l_next + 1;
        }
    }

    //TMP_DATAFILE (DataFile)
    private static long exec0x9C(RandomAccessFile raf,int[] buffer,long l_pos, long quit) throws IOException{
    	// key starts as the template byte 0x9c, so the end is found only where a CR is directly
    	// followed by LF, and CR bytes are not stored. Characters fill the row from BUF_CHR0 until
    	// it is full and are still counted beyond that. Example: 'A', 'B', CR, LF stores two
    	// characters, sets post to 17 and ends the block just after the LF.
    	int key = 156,post = BUF_CHR0;
    	while(true){
    		int i = raf.read();
    		if(i == -1) return -1;
    		++l_pos;
    		if(key == 0xd && i == '\n'){
    			// A name longer than the 32 slots is marked by dots in its last three slots.
    			if(post > buffer.length){
    				buffer[buffer.length-3] = '.';
    				buffer[buffer.length-2] = '.';
    				buffer[buffer.length-1] = '.';
    			}
    			buffer[BUF_FMTi] = FMT_DATAFILE;
    			buffer[BUF_HEAD] = 0;
    			buffer[BUF_FOOT] = 0;
    			buffer[BUF_OPT0] =-1;
    			buffer[BUF_OPT1] =-1;
    			buffer[BUF_OPT2] = 0;
    			buffer[BUF_OPT3] = 0;
    			// Zeroes the slots after the name. When the row is full there is nothing left to
    			// clear.
    			clearChrBuffer(buffer,post-BUF_CHR0);
    			return l_pos;
    		}
			key = i;
    		if(key == 0xd)	continue;
			if(post < buffer.length){
				buffer[post] = i;
			}
			++post;
    	}
	}

	//TMP_BRAINMEDIA (BrainMedia)
    private static long exec0x88(RandomAccessFile raf,int[] buffer,long l_pos, long quit) throws IOException{
    	// The start and end addresses follow the template, low byte first, and the data is end
    	// minus start bytes. Example: 0x8000 and 0x8100 give 256 bytes, so the block ends 4 + 256
    	// bytes past the template. The last data byte must exist in the file.
    	int start = readInt(raf);
        if(start==-1)			return -1;
        buffer[BUF_OPT0] = start;
        int end = readInt(raf);
        if(end==-1)        return -1;
        buffer[BUF_OPT1] = end;
        int size = end - start;
        if(size<0)      return -1;
        long l_last = l_pos + 4 + (size - 1);
        raf.seek(l_last);
        if(raf.read()==-1)      return -1;
        buffer[BUF_FMTi] = FMT_BRAINMEDIA;
        buffer[BUF_HEAD] = 0;
        buffer[BUF_FOOT] = 0;
        buffer[BUF_OPT2] = 0;
        buffer[BUF_OPT3] = 0;
        clearChrBuffer(buffer,-1);
        return l_last + 1;
    }

    //TMP_NONTAMA (Hudson<NONTAMA>)
	private static long exec0x00(RandomAccessFile raf,int[] buffer,long l_pos, long quit) throws IOException{
    	// Three little-endian words follow the template: start, end and a third word. headSum adds
    	// all six bytes, and end minus start is the body size.
    	int word = readInt(raf);
        if(word==-1)    return -1;
        buffer[BUF_OPT0] = word;
        int headSum=(word & 0xff) + (word >>> 8);
        word=readInt(raf);
        if(word==-1)    return -1;
        buffer[BUF_OPT1] = word;
        headSum += (word & 0xff) + (word >>> 8);
        int size = word-buffer[BUF_OPT0];
        if(size<0)      return -1;
        if ((word=readInt(raf))==-1)    return -1;
        headSum += (word & 0xff) + (word >>> 8);
        long bodyStart = l_pos + 6;
        long l_end = bodyStart;

		// The body checks are tried in a fixed order: a one-record XOR body led by the header-sum
		// byte, 256-byte additive records, the XOR body without a lead byte, then additive records
		// of up to 0x10000 bytes. The first check that succeeds sets both the format and l_end.
		int fmt=-1;

		if(fmt==-1){
            if((l_end = checkNONTAMA80(raf,bodyStart,quit,size,headSum&0xff))!=-1)
                fmt=FMT_NONTAMA80B;
		}
		if(fmt==-1){
            if((l_end = checkNONTAMA88(raf,bodyStart,quit,size,0x100))!=-1)
                fmt=FMT_NONTAMA88A;
		}
		if(fmt==-1){
            if((l_end = checkNONTAMA80(raf,bodyStart,quit,size,-1))!=-1)
                fmt=FMT_NONTAMA80A;
		}
		if(fmt==-1){
            if((l_end = checkNONTAMA88(raf,bodyStart,quit,size,0x10000))!=-1)
                fmt=FMT_NONTAMA88B;
		}
        if(fmt==-1)
        	return -1;

		// Eight zero bytes must follow the body's last check byte. BUF_OPT2 8, together with the
		// further zeros counted in BUF_TMP3, lets the gap step add up to eight more.
		for(int i=0;i<8;i++){
			if(raf.read()!=0){
				return -1;
			}
		}
	    // l_end from the body check ends after the last check byte, so adding 8 covers the zeros
	    // just read.
	    l_end+=8;

	    buffer[BUF_TMP3] = readKey(raf,0);
	    buffer[BUF_FMTi] = fmt;
	    buffer[BUF_HEAD] = 0;
	    buffer[BUF_FOOT] = 0;
	    buffer[BUF_OPT2] = 8;
	    buffer[BUF_OPT3] = 0;
	    clearChrBuffer(buffer,-1);

        return l_end;
    }

    /**
     * Checks a body of size bytes cut into records of at most maxsize bytes, each followed by a
     * byte holding the low 8 bits of its sum. Returns the position just after the last check byte,
     * or -1. Example: size 300 with maxsize 256 reads 256 bytes and a check, then 44 bytes and a
     * check, and returns l_pos + 302.
     */
    private static long checkNONTAMA88(RandomAccessFile raf,long l_pos,long quit,int size,int maxsize) throws IOException{
    	raf.seek(l_pos);
    	do{
    		int sum = 0;
    		for(int i = 0;i < maxsize;i++){
    			int data = raf.read();
    			if(data == -1)	return -1;
    			sum+=data;
    			size--;
    			l_pos++;
    			if(size == 0)	break;
    		}
    		if(raf.read() != (sum&0xff))	return -1;
    		l_pos++;
    	}while(size != 0);
		return l_pos;
    }


    /**
     * The check is the sum of each byte XORed with its predecessor, with 0xa3 used before the
     * first byte; lead -1 skips the lead check byte. For example, 0x00, 0x05 give 0xa3 + 0x05 =
     * 0xa8.
     */
    private static long checkNONTAMA80(RandomAccessFile raf,long l_pos,long quit,int size,int lead) throws IOException{
        raf.seek(l_pos);
    	if(lead>-1 && raf.read()!=lead){
    		return -1;
    	}
    	// The returned position counts the lead byte when there is one, the body and the check
    	// byte. Example: size 2 with a lead gives l_pos + 4.
    	if(lead>-1)	l_pos++;
    	int sum = 0, prev = 0xa3, data;
    	for(int i=0;i<size;i++){
    		data=raf.read();
    		if(data == -1)	return -1;
    		sum+=data^prev;
    		prev=data;
    	}
    	l_pos+=size;
    	if(raf.read() != (sum&0xff))	{
    		return -1;
    	}
    	l_pos++;
        return l_pos;
    }

    //TMP_JUMPUP (JumpUP)
    private static long exec0xFF(RandomAccessFile raf,int[] buffer,long l_pos, long quit) throws IOException{
    	// Reads 256-byte records, each followed by an additive check byte and a flag byte. A
    	// non-zero flag means another record follows, so each record adds 258 bytes to the block.
    	// Example: two records end 516 bytes past the template, before the trailing zeros.
    	int i, data, check, zero;
        do{
        	check=0;
            for(i = 0;i < 256;i++){
                data = raf.read();
                if(data == -1)   return -1;
                check += data;
            }
            if(raf.read() != (check&0xff))
                return -1;
            l_pos += 257;
            if((data=raf.read()) == -1)
                return -1;
            l_pos++;
        }while(data != 0);
        // Up to 17 further zeros are counted into the block. BUF_OPT2 adds one to that count for
        // the zero flag byte.
        zero=readKey(raf,0,17);
        l_pos+=zero;

	    buffer[BUF_FMTi] = FMT_JUMPUP;
	    buffer[BUF_HEAD] =0;
	    buffer[BUF_FOOT] =0;
	    buffer[BUF_OPT0] =-1;
	    buffer[BUF_OPT1] =-1;
	    buffer[BUF_OPT2] =zero+1;
	    buffer[BUF_OPT3] =0;
	    clearChrBuffer(buffer,-1);
        return l_pos;
    }

    // TMP_KINGFLAPPY (KingFLAPPY)
    private static long exec0x28(RandomAccessFile raf,int[] buffer,long l_pos, long quit) throws IOException{
        // The 23 header bytes after the template are decoded and summed. Decoded bytes 17 and 18
        // give the body length and bytes 19 and 20 the load address, both low byte first.
        buffer[BUF_OPT0] = 0;
        int check=0,length=0,pos;
        for(int i=0;i<23;i++){
            if((pos=raf.read())==-1)
                return -1;
            // 反転して左に1ビット回転する
            pos=pos^0xff;
            // Example: 0xfe inverts to 0x01 and rotates to 0x02, while 0x7f inverts to 0x80 and
            // rotates to 0x01.
            pos=(pos<<1)&0xff|(pos>>>7);
            if(        i==17) length=pos;
            else if(i==18) length|=pos<<8;
            else if(i==19) buffer[BUF_OPT0]=pos;
            else if(i==20) buffer[BUF_OPT0]|=pos<<8;
            check+=pos;
        }

        if(raf.read() != (check&0xff))	return -1;

        // A 0x4e byte must follow the header check. l_pos then moves past the 23 bytes, the check
        // and that byte.
        if(raf.read()!=0x4e)
            return -1;
        buffer[BUF_OPT1]=buffer[BUF_OPT0]+length;

        int j;
        l_pos+=25;
        // The body is decoded the same way, in chunks of up to 1024 bytes, each followed by the
        // low byte of its decoded sum. Example: length 1500 reads 1024 bytes and a check, then 476
        // bytes and a check.
        do{
            pos=0;
            for(int i = 0;i < 1024;i++){
                if((j=raf.read()) == -1){
                    return -1;
                }
                j^=0xff;
                pos+=(j<<1)&0xff|(j>>>7);
                --length;
                ++l_pos;
                if(length == 0)
                    break;
            }
            if(raf.read()!=(pos&0xff))
                return -1;
            ++l_pos;
        }while(length != 0);
        buffer[BUF_FMTi] = FMT_KINGFLAPPY;
        buffer[BUF_HEAD] = 0;
        buffer[BUF_FOOT] = 0;
        buffer[BUF_OPT2] = 0;
        buffer[BUF_OPT3] = 0;
        clearChrBuffer(buffer,-1);
        return l_pos;
    }


    // TMP_YUKARAJJ (TokaiCreate<JJ>)
    private static long exec0x4A(RandomAccessFile raf,int[] buffer,long l_pos, long quit) throws IOException{
        // The template captures the first record's address and size, both low byte first. Only the
        // size is used to find the block end.
        int addr =buffer[BUF_TMP1]<<8|buffer[BUF_TMP0];
        int size =buffer[BUF_TMP3]<<8|buffer[BUF_TMP2];

        int check,data;
        while(true){
            check=0;
            // Each record is size bytes, a 16-bit sum stored low byte first, and one more byte.
            // That byte belongs to the block either way, and when it is a colon a new address and
            // size follow. Example: size 0x0100 spans 256 + 2 + 1 bytes.
            for(int i = 0;i < size;i++){
                data = raf.read();
                if(data == -1)      return -1;
                check += data;
            }
            l_pos+=size;
            if(readInt(raf)!=(check&0xffff))      return -1;
            l_pos+=2;
            if((data = raf.read()) == -1)
                return -1;
            l_pos++;
            // ':'が続けば次のブロック
            if(data != ':'){
                buffer[BUF_FMTi] = FMT_YUKARAJJ;
                buffer[BUF_HEAD] = 0;
                buffer[BUF_FOOT] = 0;
                buffer[BUF_OPT0] =-1;
                buffer[BUF_OPT1] =-1;
                buffer[BUF_OPT2] = 0;
                buffer[BUF_OPT3] = 0;
                clearChrBuffer(buffer,-1);
                return l_pos;
            }
            // startAdL
            readInt(raf);
            // data_size
            size = readInt(raf);
            l_pos+=4;
        }
    }


    // TMP_SPSMAIN (SPS<Mei:Main>)
    private static long exec0x23x(RandomAccessFile raf,int[] buffer,long l_pos, long quit) throws IOException{
        int check=0, pos;

        // The header check covers only the 11 captured name characters: the low byte of the sum of
        // their inverted values must follow the template.
        for(int i=0;i<11;i++) check+=buffer[BUF_CHR0+i]^0xff;
        if(raf.read() != (check&0xff))	return -1;

        l_pos++;

        // BUF_TMP1 plus one gives the number of 256-byte records. Each record is followed by the
        // negated sum of its bytes and adds 257 bytes to the block. Example: bytes summing to
        // 0x1234 need 0xcc.
        int records = buffer[BUF_TMP1]+1;
        for(int n = 0;n < records;n++){
            check=0;
            for(int i = 0;i < 256;i++){
                pos = raf.read();
                if(pos == -1)      return -1;
                check-=pos;
            }
            if(raf.read() != (check&0xff))  return -1;
            l_pos+=257;
        }
        buffer[BUF_FMTi] = FMT_SPSMAIN;
        buffer[BUF_HEAD] = 0;
        buffer[BUF_FOOT] = 0;
        buffer[BUF_OPT0] =-1;
        buffer[BUF_OPT1] =-1;
        buffer[BUF_OPT2] = 0;
        buffer[BUF_OPT3] = 0;
        clearChrBuffer(buffer,-1);
        return l_pos;
    }

    // TMP_SPSLOAD (SPS<Mei:Loader>)
    private static long exec0x23(RandomAccessFile raf,int[] buffer,long l_pos,long quit) throws IOException{
        // The byte after the four captured header bytes must be their negated sum. The first two
        // of those bytes give the data length, low byte first, and the data is followed by its own
        // negated sum and a zero byte.
        int check = -buffer[BUF_TMP0]-buffer[BUF_TMP1]-buffer[BUF_TMP2]-buffer[BUF_TMP3];
        if(raf.read() != (check&0xff))	return -1;
        l_pos++;
        int length = buffer[BUF_TMP1]<<8|buffer[BUF_TMP0];
        int pos;
        check=0;
        for(int i = 0;i < length;i++){
            pos = raf.read();
            if(pos == -1)      return -1;
            check-=pos;
        }
        l_pos+=length;
        if(raf.read() != (check&0xff))  return -1;
        ++l_pos;
        if(raf.read()!=0){
            return -1;
        }
        ++l_pos;
        // Further zeros are counted into the block and recorded in BUF_OPT2. The byte that ends
        // the run is read but not counted.
        int zero = readKey(raf,0);
        l_pos+=zero;
        buffer[BUF_FMTi] = FMT_SPSLOAD;
        buffer[BUF_HEAD] = 0;
        buffer[BUF_FOOT] = 0;
        buffer[BUF_OPT0] =-1;
        buffer[BUF_OPT1] =-1;
        buffer[BUF_OPT2] = zero;
        buffer[BUF_OPT3] = 0;
        clearChrBuffer(buffer,-1);
        return l_pos;
    }

    //TMP_GPCMAIPROT (ASCII<GAME-PC> / ASCII<MAI/PROT>)
	private static long exec0xB9(RandomAccessFile raf,int[] buffer,long l_pos, long quit) throws IOException{
		// First tries a named layout: 30 name bytes with no control code other than 0 (end of file
		// also counts as one), a big-endian size, and then size bytes ending in 0x0d and 0x00.
		// Example: size 0x10 ends the block 48 bytes past the template, with 0x0d and 0x00 at
		// offsets 46 and 47. The 40-byte header is the ten 0xb9 bytes plus the name.
		boolean named = true;
        for(int i = 0;i < 30;i++){
        	int r = raf.read();
        	if(r < 0x20 && r != 0){
        		named = false;
        		break;
        	}
        	buffer[BUF_CHR0+i] = r;
        }
        if(named){
        	int size = readInt2(raf);
        	if(size != -1){
        		raf.seek(l_pos + 32 + size - 2);
        		if(raf.read() == 0x0d && raf.read() == 0){
        			long l_end = l_pos + (32 + size);
        			buffer[BUF_FMTi] = FMT_MAIPROT;
        			buffer[BUF_HEAD] = 40;
        			buffer[BUF_FOOT] = 0;
        			buffer[BUF_OPT0] =-1;
        			buffer[BUF_OPT1] =-1;
        			buffer[BUF_OPT2] = 0;
        			buffer[BUF_OPT3] = 0;
        			clearChrBuffer(buffer,30);
        			return l_end;
        		}
        	}
        }
        // Otherwise the unnamed layout is used: a big-endian size right after the template, then
        // size bytes. Only the existence of the last byte is checked.
        raf.seek(l_pos);
        int size = readInt2(raf);
        if(size == -1)	return -1;
        long l_last = l_pos + (2 + size - 1);
        raf.seek(l_last);
        if(raf.read() == -1)	return -1;
        buffer[BUF_FMTi] = FMT_GAMEPC;
        buffer[BUF_HEAD] = 0;
        buffer[BUF_FOOT] = 0;
        buffer[BUF_OPT0] =-1;
        buffer[BUF_OPT1] =-1;
        buffer[BUF_OPT2] = 0;
        buffer[BUF_OPT3] = 0;
        clearChrBuffer(buffer,-1);
        return l_last + 1;
    }

	//TMP_PACLAND (PacLand)
	private static long exec0xAA(RandomAccessFile raf,int[] buffer,long l_pos, long quit) throws IOException{
        // The length is the first two captured count bytes, high byte first, measured from the end
        // of the template. Example: 0x12 and 0x34 end the block 0x1234 bytes after it, provided
        // that last byte exists. The 37-byte header is the first 0xd3 run with its 0xaa marker,
        // plus the six name characters.
        long l_pos2 = l_pos + (((buffer[BUF_TMP0]<<8)|buffer[BUF_TMP1])-1);
        raf.seek(l_pos2);
        if(raf.read() != -1)    ++l_pos2;
        else						return -1;
        buffer[BUF_FMTi] = FMT_PACLAND;
        buffer[BUF_HEAD] = 37;
        buffer[BUF_FOOT] = 0;
        buffer[BUF_OPT0] =-1;
        buffer[BUF_OPT1] =-1;
        buffer[BUF_OPT2] = 0;
        buffer[BUF_OPT3] = 0;
        clearChrBuffer(buffer,6);
        return l_pos2;
    }

    //TMP_MICRONET (MicroNet<LUM>)
    private static long exec0x4C(RandomAccessFile raf,int[] buffer,long l_pos, long quit,
            int[] prevBlock,int[] clock) throws IOException{
        long l_end;
        // When a BASIC block comes just before, its text is searched for the loader pattern, and
        // the captured hex digits give the data size. Otherwise the data is measured by its gap
        // labels.
        if (prevBlock == null || prevBlock[BUF_FMTi] != FMT_BASIC ||
                !search(raf,prevBlock[BUF_POS0],prevBlock[BUF_POS1],SUB_MICRONET,clock)){

            // 128バイト毎のGAPを読み飛ばす
            long chunk = l_pos;
            long next;
            while(true){
                // Without a loader, the data is read in 128-byte chunks, each followed by the
                // 3-byte gap label. The first chunk without a label must be followed by the end
                // label for LUM/Ver2, and the block then ends just past that label. Example: two
                // labelled chunks put the end label at l_pos + 2*131 + 128.
                next = chunk + 128;
                raf.seek(next);
                if(!matchLabel(raf,KEY_LUMGAP)) break;
                chunk = next + KEY_LUMGAP.length;
            }
            raf.seek(next);
            if(matchLabel(raf,KEY_LUMEND)){
                buffer[BUF_FMTi] = FMT_LUM2;
                buffer[BUF_HEAD] = 26;
                buffer[BUF_FOOT] = 0;
                buffer[BUF_OPT0] =-1;
                buffer[BUF_OPT1] =-1;
                buffer[BUF_OPT2] = 0;
                buffer[BUF_OPT3] = 0;
                clearChrBuffer(buffer,14);
                return next + KEY_LUMEND.length;
            }
            // When neither label is found, the block runs to the end of the file as LUM/Ver1, and
            // BUF_OPT3 keeps that size less 26.
            int size = (int)(quit - l_pos);
            l_end = quit;
            buffer[BUF_OPT1] =-1;
            buffer[BUF_OPT2] = 0;
            buffer[BUF_OPT3] = size - 26;
        }else{
            // ローダ中の終了アドレスからサイズを求める
            int endPos;
            try{
                // The four captured characters are read as one hexadecimal number, and 0x1000 is
                // subtracted to give the byte count after the template. Example: 2000 gives 0x1000
                // bytes. Zeros after the data are counted into the block.
                endPos = Integer.decode("0x"+Utilities80.asc2str(clock,0,4)).intValue()
                    -4096;
            }catch(NumberFormatException nfe){ return -1; }
            if(endPos < 0)		return -1;
            long l_last = l_pos + (endPos - 1);
            raf.seek(l_last);
            if(raf.read() == -1) return -1;
            int zeros = readKey(raf,0);
            l_end = l_last + 1 + zeros;
            buffer[BUF_OPT1] =endPos;
            buffer[BUF_OPT2] =zeros;
            buffer[BUF_OPT3] = 0;
        }
        buffer[BUF_FMTi] = FMT_LUM1;
        buffer[BUF_HEAD] =26;
        buffer[BUF_FOOT] = 0;
        buffer[BUF_OPT0] =-1;
        clearChrBuffer(buffer,14);
        return l_end;
    }

    //TMP_BAIKIN (Dempa<BAIKIN>)
    private static long exec0x80(RandomAccessFile raf,int[] buffer,long l_pos, long quit) throws IOException{
        // After the template come a big-endian word, which is skipped, and a big-endian size. The
        // block is then size data bytes followed by the three-byte anchor. The 16-byte header is
        // the template plus these four bytes, and the 3-byte footer is the anchor.
        if(readInt2(raf) == -1)	return -1;
        int size = readInt2(raf);
        if(size == -1)	return -1;
        long l_last = l_pos + 4 + (size - 1);
        raf.seek(l_last);
        if(raf.read() == -1)	return -1;
        if(!matchLabel(raf,KEY_BAIKIN))	return -1;
        buffer[BUF_FMTi] = FMT_BAIKIN;
        buffer[BUF_HEAD] = 16;
        buffer[BUF_FOOT] = 3;
        buffer[BUF_OPT0] =-1;
        buffer[BUF_OPT1] =-1;
        buffer[BUF_OPT2] = 0;
        buffer[BUF_OPT3] = 0;
        clearChrBuffer(buffer,-1);
        return l_last + 1 + KEY_BAIKIN.length;
    }

    //TMP_FFMOMO - TMP_MOMOMO (Hudson<MOMO>)
    private static long exec0xD3( RandomAccessFile raf,int[] buffer,long l_pos, long quit,int[] prevBlock) throws IOException{
        // The byte after the template picks the part: 1 is a 32-byte header whose bytes 18 and 19
        // give the body size, 2 is the body, and any other value is rejected. A header and a body
        // that follows one each end with an XOR check byte.
        int read = raf.read();
        if(read == -1)	return -1;
        long l_pos2 = l_pos + 1;
        if(read == 1){
            int size = 0, check = 0;
            for(int i = 0;i < 32;i++){
                int data = raf.read();
                if(data == -1)	return -1;
                if(i == 18)			size = data;
                else if(i == 19)	size |= data << 8;
                check ^= data;
            }
            if(raf.read() != (check&0xff))	return -1;
            // Zeros after the header are counted into the block. The body size goes to BUF_OPT1
            // for the body block that follows.
            int zero = readKey(raf,0);
            buffer[BUF_FMTi] = FMT_MOMOHEAD;
            buffer[BUF_HEAD] = 0;
            buffer[BUF_FOOT] = 0;
            buffer[BUF_OPT0] =-1;
            buffer[BUF_OPT1] = size;
            buffer[BUF_OPT2] = zero;
            buffer[BUF_OPT3] = 0;
            clearChrBuffer(buffer,-1);
            return l_pos2 + 32 + 1 + zero;
        }
        if(read == 2){
            long l_end;
            // A body right after a header uses the size stored in that header's row. Without such
            // a header the body takes the rest of the file and no check is made.
            if(prevBlock != null && prevBlock[BUF_FMTi] == FMT_MOMOHEAD){
                int size = prevBlock[BUF_OPT1];
                int check = 0;
                for(int i = 0;i < size;i++){
                    int data = raf.read();
                    if(data == -1)	return -1;
                    check ^= data;
                }
                if(raf.read() != (check&0xff))	return -1;
                l_end = l_pos2 + size + 1;
                buffer[BUF_OPT1] = size;
                buffer[BUF_OPT3] = 0;
            }else{
                int size = (int)(quit - l_pos2);
                l_end = quit;
                buffer[BUF_OPT1] =-1;
                buffer[BUF_OPT3] = size - 2;
            }
            buffer[BUF_FMTi] = FMT_MOMOBODY;
            buffer[BUF_HEAD] = 0;
            buffer[BUF_FOOT] = 0;
            buffer[BUF_OPT0] =-1;
            buffer[BUF_OPT2] = 0;
            clearChrBuffer(buffer,-1);
            return l_end;
        }
        return -1;
    }

    //TMP_FANTASIAN (XTAL<Fantasian>)
    private static long exec0x3A(RandomAccessFile raf,int[] buffer,long l_pos, long quit,
            int[] basicBlock,int[] clock,int part) throws IOException{
        // The record count comes from two hex characters in the preceding BASIC block's text. The
        // search moves the file pointer, so the data is read again from l_pos. Example: 04 gives
        // four records of 256 bytes plus a check, 1028 bytes in all.
        if(search(raf,basicBlock[BUF_POS0],basicBlock[BUF_POS1],SUB_FANTASIAN[part],clock)){
            // ローダ中のブロック数(256バイト単位)
            int blocks = Integer.decode("0x"+Utilities80.asc2str(clock,part<<1,(part<<1)+2)).intValue();
            raf.seek(l_pos);
            for(int n = 0;n < blocks;n++){
                int check = 0;
                for(int i = 0;i < 256;i++){
                    int data = raf.read();
                    if(data == -1)	return -1;
                    check += data;
                }
                if(raf.read() != (check&0xff))	return -1;
                l_pos += 257;
            }
            buffer[BUF_FMTi] = part == 0 ? FMT_FANTASIAN1 : FMT_FANTASIAN2;
            buffer[BUF_HEAD] = 0;
            buffer[BUF_FOOT] = 0;
            buffer[BUF_OPT0] =-1;
            buffer[BUF_OPT1] =-1;
            buffer[BUF_OPT2] = 0;
            buffer[BUF_OPT3] = 0;
            clearChrBuffer(buffer,-1);
            return l_pos;
        }
        return -1;
    }

    //TMP_JE6LOAD (JE6/LOAD)
    private static long exec0x45(RandomAccessFile raf,int[] buffer,long l_pos,long quit) throws IOException{
    	int zeros = 0;
    	while(true){
    		int r = raf.read();
    		if(r == -1)	return -1;
    		l_pos++;
    		if(r == 0){
    			zeros++;
    			continue;
    		}
    		// 7バイト以上の0x00に続く0xffの並びまでをローダとする
    		if(r == 0xff && zeros >= 7){
    			long l_mark = l_pos - 1;
    			int marks = readKey(raf,0xff) + 1;
    			long l_end;
    			// The last four 0xff bytes are left outside the loader because they open the JE6
    			// data template. With fewer than four, the loader ends just before the zero that
    			// precedes the first 0xff. Example: ten 0xff bytes end the loader six bytes past
    			// the first one.
    			if(marks < 4)	l_end = l_mark - 1;
    			else			l_end = l_mark + (marks - 4);
    			buffer[BUF_FMTi] = FMT_JE6LOAD;
    			buffer[BUF_HEAD] = 0;
    			buffer[BUF_FOOT] = 0;
    			buffer[BUF_OPT0] =-1;
    			buffer[BUF_OPT1] =-1;
    			buffer[BUF_OPT2] = 0;
    			buffer[BUF_OPT3] = 0;
    			clearChrBuffer(buffer,-1);
    			return l_end;
    		}
    		zeros = 0;
    	}
    }

    //TMP_JE6DATA (JE6/DATA)
    private static long exec0xE6(RandomAccessFile raf,int[] buffer,long l_pos,long quit) throws IOException{
        // A name starting with 0xff is rejected, so within a longer run of 0xff the template
        // matches only at the run's last four bytes.
        if(buffer[BUF_CHR0] == 0xff)	return -1;
        int id = buffer[BUF_CHR0+6];
        int size = buffer[BUF_TMP0]<<8 | buffer[BUF_TMP1];
        // The header check XORs the block number (the seventh captured character) with the four
        // count bytes. The data XOR continues from it, and the check byte must make the total
        // 0xff. The size is the first two count bytes, high byte first.
        int headCheck = id ^ buffer[BUF_TMP0] ^ buffer[BUF_TMP1] ^ buffer[BUF_TMP2] ^ buffer[BUF_TMP3];
        int check = headCheck;
        for(int i = 0;i < size;i++){
            int data = raf.read();
            if(data == -1)	return -1;
            check ^= data;
        }
        long l_end = l_pos + size;
        int sum = raf.read();
        if(sum == -1)	return -1;
        if((check ^ sum) != 0xff)	return -1;
        l_end++;
        if(raf.read() != 0xff)	return -1;
        if(raf.read() != 0xff)	return -1;
        l_end += 2;
        // 名前の後ろにブロック番号を付ける
        buffer[BUF_CHR0+6] = ' ';
        buffer[BUF_CHR0+7] = '#';
        // Example: block number 5 gives " #005".
        buffer[BUF_CHR0+8] = '0' + id / 100;
        buffer[BUF_CHR0+9] = '0' + id / 10 % 10;
        buffer[BUF_CHR0+10] = '0' + id % 10;
        buffer[BUF_FMTi] = FMT_JE6DATA;
        buffer[BUF_HEAD] = 10;
        // Here BUF_FOOT is not a footer size: the recorder uses it as the number of body bytes
        // before the first single-byte cut. Example: header check 0x3c gives 0x40.
        buffer[BUF_FOOT] = headCheck + 4 & 0xff;
        buffer[BUF_OPT0] =-1;
        buffer[BUF_OPT1] =-1;
        buffer[BUF_OPT2] = 0;
        buffer[BUF_OPT3] = 0;
        // Keeps 11 characters: the six name characters, the space, the hash and three digits.
        clearChrBuffer(buffer,11);
        return l_end;
    }

	private Cmt2Cmt(){}
}
