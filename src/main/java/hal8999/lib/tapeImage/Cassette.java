/*
 * Holds a virtual cassette tape as an ordered list of item records, each a pair of identifier and
 * value, plus side lists for labels, title details and data blocks that the record values index
 * into. Titles, labels, markers and USART commands are appended directly. Data blocks come either
 * whole through recBLOCK or byte by byte through open, write and close, which collect bytes in a
 * growing buffer. Playback keeps a cursor, headIdx, over the records; searchData walks forward,
 * wrapping to the start and raising status bits for each marker it passes, until it lands on a
 * data record. read, stop, play, next and prev move that cursor, getStatus hands out and clears
 * the gathered bits, and getINDEX renders a text listing from the same records.
 */
package hal8999.lib.tapeImage;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

/**
 * CMT データを管理する .
 */
public final class Cassette
{
    // エラーメッセージ定義

    private static final String ErrAt = "Cassette";
    private static final String Err01 = "No Data";
    private static final String Err02 = "Titlt/Data Not Found";

    /**
     * Always throws, wrapping the message with this class's ErrAt tag; play uses it for the
     * empty-tape case.
     */
    private static void throw80(String msg) throws Exception80
    {
        throw new Exception80(ErrAt, msg);
    }

    // CMT DATA レイアウト定義

    // アイテムレコード
    //     配列 0 : アイテム識別子
    //     配列 1 : アイテムデータ
    // アイテム識別子とアイテムレイアウト
    public static final int ID_LABEL = 0; //  ラベルデータ
    public static final int ID_TITLE = 1; //  タイトル
    public static final int ID_INDEX = 2; //  インデックス
    public static final int ID_BLANK = 3; //  ブランク
    public static final int ID_SPACE = 4; //  スペース
    public static final int ID_MARK  = 5; //  マークセンス
    public static final int ID_USART = 6; //  USART設定
    /**
     * ID_DATA is the only identifier at which the playback search stops, so the cursor always
     * rests on a data record after play, next, prev or the end of a block.
     */
    public static final int ID_DATA  = 7; //  データ
    //   ID_LABEL : データ一覧インデックス（ラベル一覧）, { 0, ラベル一覧インデックス }
    //   ID_TITLE : タイトル一覧インデックス（タイトル名）, { 1, タイトル一覧インデックス }
    //   ID_INDEX : ---
    //   ID_BLANK : ---
    //   ID_SPACE : ---
    //   ID_MARK  : マークセンス値
    //   ID_USART : USARTコマンド
    //   ID_DATA  : データ一覧インデックス（データ片一覧）, { 7, データ片一覧インデックス }

    // パリティ定義
    public static final int PBIT_NONE = 0x00; //  無
    public static final int PBIT_ODD  = 0x01; //  奇数
    public static final int PBIT_EVEN = 0x02; //  偶数

    // ボーレート定義
    public static final int BAUD_USER = 0x00; //  ユーザ設定
    public static final int BAUD_300  = 0x10; //  300Bd
    public static final int BAUD_600  = 0x20; //  600Bd
    public static final int BAUD_1200 = 0x40; //  1200Bd

    // 初期値
    public static final int DEFAULT = -1;

    //   ラベル／タイトル／データ詳細レイアウト
    //       ラベル1件毎に
    //           プログラム名  配列 IDX_TITLE
    //           説明文      配列 IDX_MEMO
    //           キーマップ  配列 IDX_KEYMAP
    //           パネルマップ  配列 IDX_PNLMAP
    public static final int IDX_TITLE = 0;  //  プログラム名
    public static final int IDX_MEMO  = 1;  //  説明文
    public static final int IDX_KEYMAP = 2;  //  キーマップ
    public static final int IDX_PNLMAP  = 3;  //  パネルマップ

    //   再生インデックスステータス
    //       Bit7 : Side0
    //       Bit6 : -
    //       Bit5 : Title
    //       Bit4 : Index
    //       Bit3 : Blank
    //       Bit2 : Space
    //       Bit1 : Mark/Rec
    //       Bit0 : Data
    public static final int CAS_SIDE0 = 0x80;
    /**
     * searchData and getINDEX OR these bits into a status word as they pass records; CAS_SIDE0 is
     * raised whenever playback passes record 0, and getINDEX starts its own status with it.
     */
    public static final int CAS_TITLE = 0x20;
    public static final int CAS_INDEX = 0x10;
    public static final int CAS_BLANK = 0x08;
    public static final int CAS_SPACE = 0x04;
    public static final int CAS_MARK  = 0x02;
    public static final int CAS_DATA  = 0x01;

    // アイテムレコード配列
    // 配列 0 : アイテム識別子
    // 配列 1 : アイテムデータ
    private int[][] record;
    /**
     * Number of used slots in record; the array grows in steps of 32, and slots at or past headRec
     * are empty.
     */
    private int headRec = 0;

    // エラーメッセージ
    private String error;

    // ラベルデータ一覧
    private String[] tapeLabel;
    /**
     * Count of stored labels; every ID_LABEL record value is an index below it.
     */
    private int labelRec = 0;

    // タイトル詳細データ一覧
    // 配列 0 : タイトル
    // 配列 1 : 説明文
    // 配列 2 : キーマップ
    // 配列 3 : パネルマップ
    private String[][] titleLabel;
    /**
     * Count of stored titles; ID_TITLE record values, and titleIdx once playback has passed a
     * title, are indexes below it.
     */
    private int titleRec = 0;

    // データ片データと付属情報
    private int[][] cmtData;      // データ / ID_DATA
    /**
     * Count of stored blocks; cmtData, cmtNote, srcName, srcPath and srcOffset all share this
     * index.
     */
    private int blockRec = 0;
    private String[] cmtNote;     // 備考   / ID_DATA
    private String[] srcName;     // 名前   / ID_DATA
    private String[] srcPath;     // ディレクトリ / ID_DATA
    private long[] srcOffset;     // オフセット   / ID_DATA

    // 記録用
    private int[] buffer;     // データ配列 / ID_DATA
    /**
     * -1 means no recording is open; from 0 upward it is both the next write slot in buffer and
     * the number of bytes recorded so far.
     */
    private int bufPos = -1;  //              / ID_DATA
    private String _srcName;      // 名前   / ID_DATA
    private String _srcPath;      // ディレクトリ / ID_DATA
    private long   _srcOffset;     // オフセット   / ID_DATA

    // 再生用
    private int headIdx = 0;   //  アイテムレコード位置
    private int labelIdx = 0;  //  ラベル
    private int titleIdx = 0;   //  タイトル
    private int blockIdx = 0;   //  データ片
    private int pos = 0;      //  データ片内位置（時間は pos/cmtData.lengthの割合）
    /**
     * Reset to 0 at each title record and raised at each data record, so the first block after a
     * title reads as 1.
     */
    private int subIndex = 0; //  データ片インデックス（タイトル中のデータ片No.）

    // 再生ステータス
    private int status;

    // インデックス表示
    private int indexMask;

    /**
     * コンストラクタ
     */
    public Cassette()
    {
        // 0xFF as the default mask means any raised status bit qualifies a block for getINDEX(-1).
        this(0xFF);
    }

    /**
     * コンストラクタ
     */
    public Cassette(int indexMask)
    {
        // 初期化
        bufPos = -1;         // データ未記録
        headIdx = titleRec = labelRec = headRec = 0;
        pos = subIndex = 0;
        blockIdx = titleIdx = labelIdx = 0;

        // 引数代入
        this.indexMask = indexMask;

        return;
    }

    /**
     * 再生レコード書き込み
     */
    private void updateRecord(int id, int data)
    {
        // The array is created on the first record and grown by 32 slots when full, copying the
        // old row references; each record is a fresh two-element array of identifier and value.
        if(headRec == 0)
            record = new int[32][];
        else if(headRec == record.length) {
            int[][] tmpRec = record;
            record = new int[record.length + 32][];
            for(int i = 0; i < tmpRec.length; i++)
                record [i] = tmpRec [i];
        }
        record[headRec] = new int[] { id, data } ;
        headRec++;
    }

    /**
     * タイトル書き込み
     *
     *     各インデックス 1 行。タイトル一覧インデックス
     */
    public void writeTITLE(String title)
    {
        // Same create-then-grow pattern in steps of 16; only the name slot is filled here, and
        // memo, key map and panel map stay null until the write methods below fill them.
        if(titleRec == 0)
            titleLabel = new String[16][];
        else if(titleRec == titleLabel.length) {
            String[][] tmpLabel = titleLabel;
            titleLabel = new String[titleLabel.length + 16][];
            for(int i = 0; i < tmpLabel.length; i++)
                titleLabel [i] = tmpLabel [i];
        }
        titleLabel[titleRec] = new String[4];
        titleLabel[titleRec][IDX_TITLE] = title;

        // The record value is the title's list index, which getINDEX prints as index plus 1 and
        // searchData copies into titleIdx.
        updateRecord(ID_TITLE, titleRec);
        titleRec++;
    }

    /**
     * 説明文書き込み
     */
    public void writeMEMO(String memo)
    {
        // Memo, key map and panel map always apply to the most recent title and are dropped before
        // any title exists; repeated memos are joined with no separator, while key map and panel
        // map are overwritten.
        if(titleRec == 0)
            return;
        else if(titleLabel[titleRec - 1][IDX_MEMO] == null)
            titleLabel[titleRec - 1][IDX_MEMO] = memo;
        else
            titleLabel[titleRec - 1][IDX_MEMO] = new StringBuffer().append(titleLabel [titleRec - 1][IDX_MEMO]).append(memo).toString();
        return;
    }

    /**
     * キーマップ書き込み
     */
    public void writeKEYMAP(String keymap)
    {
        // A later key map replaces an earlier one for the same title.
        if(titleRec == 0)
            return;
        else
            titleLabel[titleRec - 1][IDX_KEYMAP] = keymap;
        return;
    }

    /**
     * パネルマップ書き込み
     */
    public void writePNLMAP(String pnlmap)
    {
        // As with the key map, only the last panel map for a title is kept.
        if(titleRec == 0)
            return;
        else
            titleLabel[titleRec - 1][IDX_PNLMAP] = pnlmap;
        return;
    }

    /**
     * ラベルデータ書き込み
     *
     *     各インデックス 1 行。ラベルデータ一覧インデックス
     */
    public void writeLABEL(String label)
    {
        // Labels carry no detail fields, so a flat array grown in steps of 16 is enough.
        if(labelRec == 0)
            tapeLabel = new String[16];
        else if(labelRec == tapeLabel.length) {
            String[] tmpLabel = tapeLabel;
            tapeLabel = new String[tapeLabel.length + 16];
            for(int i = 0; i < tmpLabel.length; i++)
                tapeLabel [i] = tmpLabel [i];
        }
        tapeLabel[labelRec] = label;

        updateRecord(ID_LABEL, labelRec);
        labelRec++;
    }

    /**
     * エラーメッセージ書き込み
     */
    public void writeERROR(String msg)
    {
        // Messages accumulate, joined by newlines; getError returns null until the first call.
        if(error == null)
            error = msg;
        else
            error = new StringBuffer().append(error).append("\n").append(msg).toString();
        return;
    }

    /**
     * データ片記録
     */
    public void recBLOCK
    (   String name,
        String path,
        long offset,
        int[] cmt,
        String memo
    )
    {
        // データ未記録
        if(cmt.length == 0)
            return;

        // 配列生成
        if(blockRec == 0) {
            // The five parallel arrays are always created and resized together so that one
            // blockRec index addresses all of them.
            cmtData = new int[16][];
            cmtNote = new String[16];
            srcName = new String[16];
            srcPath = new String[16];
            srcOffset = new long[16];
        } else if(blockRec == cmtData.length) {
            int[][] _cmtData = cmtData;
            String[] _cmtNote = cmtNote;
            String[] _srcName = srcName;
            String[] _srcPath = srcPath;
            long[] _srcOffset = srcOffset;
            cmtData = new int[cmtData.length + 16][];
            cmtNote = new String[cmtNote.length + 16];
            srcName = new String[srcName.length + 16];
            srcPath = new String[srcPath.length + 16];
            srcOffset = new long[srcOffset.length + 16];
            // The old length equals blockRec at this point, so every stored block is carried into
            // the larger arrays.
            for(int i = 0; i < _cmtData.length; i++) {
                cmtData [i] = _cmtData [i];
                cmtNote [i] = _cmtNote [i];
                srcName [i] = _srcName [i];
                srcPath [i] = _srcPath [i];
                srcOffset [i] = _srcOffset [i];
            }
        }
        // The cmt array is kept by reference, so getCmtData returns the same array the caller
        // passed.
        cmtData[blockRec] = cmt;
        cmtNote[blockRec] = memo;
        srcName[blockRec] = name;
        srcPath[blockRec] = path;
        // 同じパス文字列は既存のインスタンスを共有する
        if(path != null)
            for(int i = 0; i < blockRec; i++)
                if(path == srcPath [i])
                    break;
                else if(path.equals(srcPath [i])) {
                    // Example: block 0 has path "a" and a new block passes an equal but separate
                    // "a" string, so srcPath[1] now holds the same instance as srcPath[0]; meeting
                    // an identical reference ends the scan with nothing to change.
                    srcPath[blockRec] = srcPath [i];
                    break;
                }
        srcOffset[blockRec]=offset;

        // 再生レコード書き込み
        updateRecord(ID_DATA, blockRec);
        // blockRec is raised only after updateRecord, so the ID_DATA record holds this block's own
        // index.
        blockRec++;

        return;
    }

    /**
     * データ片記録
     */
    public void recBLOCK
    (   String name,
        String path,
        long offset,
        int[] cmt,
        int length,
        String memo
    )
    {
        // 未オープン
        if(bufPos == -1)
            return;
        // データ未記録
        else if(length == 0)
            return;
        // データ実行範囲抽出
        int[] tmpCmt = new int[length];
        // Only the first length entries are copied into an exactly sized array, trimming the
        // recording buffer; e.g. a 0x10000-entry buffer with bufPos 200 stores a 200-entry block.
        // The bufPos check above makes this overload act only while a recording is open.
        for(int i = 0; i < length; i++)
            tmpCmt[i] = cmt[i];

        // データ片記録
        recBLOCK(name, path, offset, tmpCmt, memo);

        return;
    }

    /**
     * CMTファイルオープン
     */
    public void open(String name, String path, long offset)
    {
        // 記録中
        if(bufPos > -1)
            return;

        // 記録位置初期化
        bufPos = 0;

        // ファイル情報更新
        _srcName = name;
        // Name, path and offset are held until close passes them to recBLOCK as the block's source
        // details; a second open before close is ignored, keeping the first values.
        _srcPath = path;
        _srcOffset = offset;

        return;
    }

    /**
     * データ書込
     */
    public void write(int b)
    {
        // 未OPEN
        if(bufPos == -1)
            return;
        else if(buffer == null)
            buffer = new int[0x10000];
        else if(bufPos == buffer.length) {
            // The buffer starts at 0x10000 entries on the first write and grows by 0x8000 whenever
            // bufPos reaches its end; writes made before open are dropped.
            int[] tmpBuf = buffer;
            buffer = new int[buffer.length + 0x8000];
            for(int i = 0; i < tmpBuf.length; i++)
                buffer [i] = tmpBuf [i];
        }

        // データ記録
        buffer[bufPos++] = b;

    	return;
    }

    /**
     * CMTファイルクローズ＋再生レコード書き込み
     */
    public void close(String memo)
    {
        // 未オープン
        if(bufPos == -1)
            return;

        // データ片記録
        recBLOCK(_srcName, _srcPath, _srcOffset, buffer, bufPos, memo);

        // 記録位置初期化
        bufPos = -1;
        // recBLOCK has to run before bufPos is reset, since its trimming overload ignores calls
        // while bufPos is -1; dropping the buffer makes the next write allocate a fresh one, and
        // the stored block is a trimmed copy, not this array.
        buffer = null;

        return;
    }

    /**
     * close
     */
    public void close()
    {
        // Closing with a null memo leaves the block's note null.
        close(null);
    }

    /**
     * インデックス書き込み
     */
    public void recINDEX(int mark)
    {
        // The value is stored as given; searchData and getINDEX act only on the identifier,
        // raising CAS_INDEX.
        updateRecord(ID_INDEX, mark);
        return;
    }

    /**
     * ブランク書き込み
     */
    public void recBLANK(int bit)
    {
        // As with indexes, only the identifier matters to playback and listing, which raise
        // CAS_BLANK.
        updateRecord(ID_BLANK, bit);
        return;
    }

    /**
     * スペース書き込み
     */
    public void recSPACE(int bit)
    {
        // Raises CAS_SPACE when passed; the stored bit is not read by playback.
        updateRecord(ID_SPACE, bit);
        return;
    }

    /**
     * マークセンス設定
     */
    public void recMARK(int mode)
    {
        // Raises CAS_MARK when passed during playback or listing.
        updateRecord(ID_MARK, mode);
        return;
    }

    /**
     * USART設定書き込み
     */
    public void writeUSART(int command)
    {
        // USART records raise no status bit and are passed over by both searchData and getINDEX.
        updateRecord(ID_USART, command);
        return;
    }

    /**
     * インデックス一覧取得
     *
     *     target=-1 ならラベルを含む全一覧
     */
    public String getINDEX(int mask, int target)
    {
        // With target -1 every record is listed, labels included. With target 0 or more only the
        // records from title index target up to the next title are listed; titleNo starts at -1,
        // so records before the first title are skipped.
        String index = new String();
        int titleNo = -1;//インデックス処理用
        // The listing's status starts with CAS_SIDE0, so a block before any marker is listed
        // whenever mask includes that bit.
        int status = CAS_SIDE0;

        // インデックス
        for(int i = 0; i < headRec; i++) {
            int data = record[i][1];
            if(target > -1) {
                if(record[i][0] == ID_TITLE) {
                    titleNo = data;
                    if(titleNo > target)
                        break;
                }
                if(titleNo < target)
                    continue;
            }

            switch(record[i][0]) {
            // ラベルデータ
            case ID_LABEL :
                if(target == -1)
                    index = new StringBuffer().append(index).append(tapeLabel [data]).append("\n").toString();
                break;

            // タイトル
            // #No : タイトル<\n> + Memo
            case ID_TITLE :
                // Titles are numbered from 1, e.g. list index 0 prints as "#1 : name"; the memo is
                // appended, via Utilities80.blockquote with a tab, only for the target title.
                index = new StringBuffer().append(index).append("#").append(data + 1).append(" : ").append(titleLabel [data][IDX_TITLE]).append("\n").toString();
                if(data == target && titleLabel[data][IDX_MEMO] != null)
                    index = new StringBuffer().append(index).append(Utilities80.blockquote(titleLabel [data][IDX_MEMO], "\t")).append("\n").toString();
                status |= CAS_TITLE;
                break;

            // インデックス
            case ID_INDEX :
                status |= CAS_INDEX;
                break;

            // ブランク
            case ID_BLANK :
                status |= CAS_BLANK;
                break;

            // スペース
            case ID_SPACE :
                status |= CAS_SPACE;
                break;

            // マークセンス設定
            case ID_MARK :
                status |= CAS_MARK;
                break;

            // データ
            // ①ステータスチェック＆リセット、②NOTEに加工
            case ID_DATA :
                // A block is printed as its tab-indented note only if a bit in mask was raised
                // since the previous block; status then restarts at CAS_DATA, so with mask
                // CAS_TITLE only the first block after each title is listed, while a mask
                // including CAS_DATA lists every block.
                if((status & mask) > 0)
                    index = new StringBuffer().append(index).append("\t").append(cmtNote [data]).append("\n").toString();
                status = CAS_DATA;
                break;
            }
        }

        return index;
    }

    /**
     * インデックス一覧取得
     */
    public String getINDEX(int mask)
    {
        // -1 selects the mask given to the constructor.
        if(mask == -1)
            mask = indexMask;
        return getINDEX(mask, -1);
    }

    /**
     * インデックス一覧取得
     */
    public String[] getINDEXlist()
    {
        // Holds only the title names, in list order, one entry per stored title.
        String[] indexList = new String[titleRec];
        for(int i = 0; i < titleRec; i++)
            indexList[i] = titleLabel[i][IDX_TITLE];

        return indexList;
    }

    /**
     * データインデックス数
     */
    public int getHeadLength()
    {
        return headRec;
    }

    /**
     * データ片数
     */
    public int getBlockLength()
    {
        return blockRec;
    }

    /**
     * エラーメッセージ取得
     */
    public String getError()
    {
        return error;
    }

    /**
     * インデックス識別子取得
     */
    public int getRecordID(int headIndex)
    {
        return record[headIndex][0];
    }

    /**
     * インデックスデータ取得
     *
     *     配列→一覧ポインタ変換
     */
    public int getRecordData(int headIndex)
    {
        // For ID_LABEL, ID_TITLE and ID_DATA records the value indexes the label, title or block
        // lists; for the other identifiers it is the argument passed when the record was written.
        return record[headIndex][1];
    }

    /**
     * ラベルデータ一覧取得
     */
    public String getTapeLabel(int labelIndex)
    {
        return tapeLabel[labelIndex];
    }

    /**
     * タイトルデータ取得
     */
    public String getTitleLabel(int titleIndex, int dataIndex)
    {
        return titleLabel[titleIndex][dataIndex];
    }

    /**
     * データ片ポインタ取得
     */
    public int[] getCmtData(int blockIndex)
    {
        return cmtData[blockIndex];
    }

    /**
     * データ片サイズ取得
     */
    public int getCmtLength(int blockIndex)
    {
        return cmtData[blockIndex].length;
    }

    /**
     * データ片の備考取得
     */
    public String getCmtNote(int blockIndex)
    {
        return cmtNote[blockIndex];
    }

    /**
     * データ片生成元ファイル名取得
     */
    public String getSrcName(int blockIndex)
    {
        return srcName[blockIndex];
    }

    /**
     * データ片生成元ディレクトリ取得
     */
    public String getSrcPath(int blockIndex)
    {
        return srcPath[blockIndex];
    }

    /**
     * データ片生成元ファイルオフセット取得
     */
    public long getSrcOffset(int blockIndex)
    {
        return srcOffset[blockIndex];
    }

    /**
     * タイトル取得
     */
    public String readTITLE()
    {
        return readTitle(titleIdx, IDX_TITLE);
    }

    /**
     * 説明文取得
     */
    public String readMEMO()
    {
        return readTitle(titleIdx, IDX_MEMO);
    }

    /**
     * キーマップ取得
     */
    public String readKEYMAP()
    {
        return readTitle(titleIdx, IDX_KEYMAP);
    }

    /**
     * パネルマップ取得
     */
    public String readPNLMAP()
    {
        return readTitle(titleIdx, IDX_PNLMAP);
    }

    /**
     * タイトル関連データ取得
     */
    private String readTitle(int titleIdx, int datType)
    {
        // An index at or past the end is clamped to the last title.
        if(titleIdx >= titleRec)
            titleIdx = titleRec - 1;
        return titleLabel[titleIdx][datType];
    }

    /**
     * タイトル番号取得
     */
    public int readTITLEidx()
    {
        // One-based, matching the "#n" numbering of getINDEX and the argument of play.
        return titleIdx + 1;
    }

    /**
     * タイトル中のデータ片番号取得
     */
    public int readBLOCKidx()
    {
        return subIndex;
    }

    /**
     * カウンター取得
     */
    public int readCOUNTER()
    {
        int counter;

        // Percentage through the current block, with 0 and 100 kept for exactly the start and the
        // end: e.g. pos 1 of 300 gives 0 by integer division and is shown as 1, and pos 299 of 300
        // gives 99.
        if(pos == 0)
            counter = 0;
        else if(pos == cmtData[blockIdx].length)
            counter = 100;
        else {
            counter = pos * 100 / cmtData[blockIdx].length;
            if(counter == 0)
                counter = 1;
            else if(counter == 100)
                counter = 99;
        }

        return counter;
    }

    /**
     * ＣＭＴデータ説明文取得
     *
     *     データ片の備考取得
     */
    public String readNOTE()
    {
        return cmtNote[blockIdx];
    }

    /**
     * データ読み出し
     */
    public int read()
    {
        // データ取得
        int data = cmtData[blockIdx][pos];

        // インクリメント
        pos++;

        // データ終了
        if(pos == cmtData[blockIdx].length)
            searchData(headIdx + 1);

        // When this byte was the block's last, the cursor has already moved to the next data
        // record, wrapping to the tape start if needed, so the next call begins that block at pos
        // 0.
        return data;
    }

    /**
     * 再生ステータス取得
     */
    public int getStatus()
    {
        // Read-and-clear: bits gathered by cursor moves are returned once, and status then starts
        // again from 0.
        int tmpStat = status;
        status = 0;
        return tmpStat;
    }

    /**
     * 再生開始設定＋再生モード設定
     */
    public void play(int title) throws Exception80
    {
        // A tape with no data block is rejected before any search.
        if(blockRec == 0)
            throw80(Err01);
        headIdx = 0;
        // The argument is one-based; e.g. play(3) looks for the first ID_TITLE record whose list
        // index is 2 or more.
        title--;
        while(headIdx < headRec) {
            if(record[headIdx][0] == ID_TITLE && record[headIdx][1] >= title)
                break;
            headIdx++;
        }
        // From that title record searchData() steps forward to the first data record, raising
        // status bits on the way; unlike searchData(int) this loop never wraps, so running off the
        // end, or finding no such title, reports Err02.
        while(headIdx < headRec) {
            if(searchData())
                break;
            headIdx++;
        }
        if(headIdx == headRec)
            throw new Exception80(ErrAt, Err02, new StringBuffer().append("Title No.").append(title + 1).toString());

        return;
    }

    /**
     * 停止設定＋カーソル位置
     *     0   ：停止不可
     *     -値 ：停止可（未停止時）
     *     +値 ：停止可（データ境界時）
     */
    public int stop()
    {
        // At the very start of a block a stop is refused with 0. More than 15 bytes from the end
        // it returns the negated counter and leaves the cursor in place; within the last 15 it
        // skips to the next block and returns the bytes left, e.g. pos 290 of 300 returns 10.
        int pos2end = cmtData[blockIdx].length - pos;

        if(pos == 0)
            return 0;
        else if(pos2end > 15)
            return - readCOUNTER();
        else {
            searchData(headIdx + 1);
            return pos2end;
        }
    }

    /**
     * 次へ再生開始， mode = インデックスモード
     */
    public void next(int mode)
    {
        // The loop advances until a passed record has raised a status bit in mode. Bits already in
        // status count, and at least one step is always taken. A tape with no such record stops
        // after one lap, back at the block it started from.
        int _titleIdx = titleIdx, _headIdx = headIdx;
        do {
            searchData(headIdx + 1);
        } while((status & mode) <= 0 && headIdx != _headIdx);

        // Still in the same title: the result is made to report an index hit, not a title change,
        // by setting CAS_INDEX and clearing CAS_TITLE.
        if(titleIdx == _titleIdx)
            status = (status | CAS_TITLE | CAS_INDEX) ^ CAS_TITLE;
        return;
    }

    /**
     * 前へ再生開始
     */
    public void prev()
    {
        int titleNo, _titleIdx = titleIdx;

        // At the first block of a title with no byte read yet, prev steps back one title, wrapping
        // from the first title to the last; otherwise it returns to the start of the current
        // title.
        if(subIndex == 1 && pos == 0) {
            titleNo = titleIdx - 1;
            if(titleNo < 0)
                titleNo = titleRec - 1;
        } else
            titleNo = titleIdx;

        int searchIdx;
        // Finds the ID_TITLE record for titleNo; searchData then moves forward from it to that
        // title's first block.
        for(searchIdx = 0; searchIdx < headRec; searchIdx++)
            if(record[searchIdx][0] != ID_TITLE || record[searchIdx][1] != titleNo)
                continue;
            else
                break;

        titleIdx = titleNo;
        subIndex = 0;
        searchData(searchIdx);

        // searchData normally raised CAS_TITLE while passing the title record, so the XOR clears
        // it while CAS_INDEX is set, reporting a return within the same title.
        if(titleIdx == _titleIdx)
            status = (status | CAS_INDEX) ^ CAS_TITLE;
        return;
    }

    /**
     * 再生ポインタ位置検索
     *     有効データ（ID_DATA）のレコードまで進める
     *     終端に達したら先頭へ戻る
     */
    private void searchData(int searchIdx)
    {
        // 再生ポインタ開始位置

        headIdx = searchIdx;

        // データ検索
        for(;;) {
            // EOT
            if(headIdx == headRec)
                headIdx = 0;
            // SOT
            if(headIdx == 0) {
                // Passing record 0, by wrapping or by starting there, rewinds title, block and
                // sub-index to 0 and raises CAS_SIDE0.
                titleIdx = subIndex = blockIdx = 0;
                status |= CAS_SIDE0;
            }
            // ポインタチェック
            if(searchData())
                break;
            // The loop ends only on a data record; because it wraps, the search may pass the tape
            // end and restart from record 0.
            headIdx++;
        }
    }

    /**
     * 再生ポインタ位置設定
     */
    private boolean searchData()
    {
        // Applies the record at headIdx to playback state and reports whether it is a data record,
        // leaving the caller to advance headIdx. A title sets titleIdx and restarts subIndex; a
        // data record selects its block, rewinds pos to 0 and counts itself in subIndex; label and
        // USART records change nothing.
        int data = record[headIdx][1];

        boolean hit = false;
        switch(record[headIdx][0]) {
        case ID_TITLE :
            titleIdx = data;
            subIndex = 0;
            status |= CAS_TITLE;
            break;
        case ID_INDEX :
            status |= CAS_INDEX;
            break;
        case ID_BLANK :
            status |= CAS_BLANK;
            break;
        case ID_SPACE :
            status |= CAS_SPACE;
            break;
        case ID_MARK :
            status |= CAS_MARK;
            break;
        case ID_DATA :
            subIndex++;
            blockIdx = data;
            pos = 0;
            status |= CAS_DATA;
            hit = true;
        }

        return hit;
    }
}
