/*
 * Identifies the format of a tape data block by matching its leading bytes against a table of byte
 * templates, and builds a short note naming the format, in some cases with name characters or a
 * hex value taken from the data. getBuffer supplies the array callers fill with a block's first
 * bytes, sized to the longest template, and getNote scans it.
 */
package hal8999.lib.tapeImage;

import hal8999.util.Utilities80;

/**
 * CMT関連情報
 */
final public class CmtUtil
{
    // バージョン情報
    private static final String VERSION = "CmtUtil : Version 6.b.0";
    public static final String getVersion()
    {
        return VERSION;
    }

    // フォーマット定義
    //     [0] フォーマット名 [1] MONITOR ヘッド判定用
    private static final String[][] FORMAT = {
        {
            "Enix<PacLand>",
            "Hudson<MOMO>",
            "BASIC",
            null,
            "YAMETE!!(Body)",
            "MONITOR",
            "FujiOnkyo<0x6E>",
            "BondSoft<0xAA>",
            "TecnoSoft<0x3F>",
            "WestSide<0x3C>",
            "DataFile",
        },
        {
            "MONITOR",
            "BondSoft<YAMETE!!>",
        }
    };

    // フォーマット処理番号定義
    private static final int FMT_PACLAND = 0;
    /**
     * Each FMT_ number is both a TEMPLATE row and a name slot in FORMAT[0]; FMT_MONHEAD has a null
     * name there because its text comes from FORMAT[1].
     */
    private static final int FMT_MOMO = 1;
    private static final int FMT_BASIC = 2;
    private static final int FMT_MONHEAD = 3;
    private static final int FMT_YAMETE = 4;
    private static final int FMT_MONITOR = 5;
    private static final int FMT_FUJIONKYO = 6;
    private static final int FMT_BONDSOFT = 7;
    private static final int FMT_TECNOSOFT = 8;
    private static final int FMT_WESTSIDE = 9;
    private static final int FMT_DATAFILE = 10;

    // フォーマット配列定義
    //     負値 : 属性取得位置（-1-値 が属性配列の番号）
    //     その他 : 一致すべきバイト値
    private static final int[][] TEMPLATE = {
        { 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 
          0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xAA, -1, 
          -2, -3, -4, -5, -6, },
        { 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, },
        { 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, -1, -2, -3, -4, -5, -6, },
        { 0x24, 0x24, 0x24, -1, -2, -3, -4, -5, -6, },
        { 0x3A, -1, -2, -3, 0x3A, 0x0C, 0xD4, 0x20, 0xD2, 0x20, 0xC3, 0x20, 0x20, 0x20, 0x21, 0x20, 
          0x21, 0x20, 0x69, 0x3A, 0x00, 0x00, 0x3A, },
        { 0x3A, -1, -2, -3, 0x3A, },
        { 0x6E, -1, -2, -3, 0x6E, },
        { 0xAA, -1, -2, -3, 0xAA, },
        { 0x3F, -1, -2, -3, 0x3F, },
        { 0x3C, -1, -2, -3, 0x3C, },
        { 0x9C, 0x9C, 0x9C, 0x9C, 0x9C, 0x9C, },
    };

    /**
     * ブロック生成
     */
    public static int[] getBuffer()
    {
        // 36 + 1 is the length of the longest TEMPLATE row, so that row can match in full.
        return new int[36 + 1];
    }

    /**
     * CMT備考取得
     */
    public static String getNote(int[] datBlock, int blockLen, int size)
    {
        // fmtAttr receives the values at negative template slots: slot -1 fills fmtAttr[0], slot
        // -2 fills fmtAttr[1], and so on up to six.
        int fmtNo = -1;
        int[] fmtAttr = new int[6];

        // Each start offset is tried in turn, and at each offset the templates in table order; the
        // first row that matches and is accepted by the switch decides the note. When none does,
        // the note is only the size, e.g. "(512byte)".
        for(int headPos = 0; headPos < blockLen; headPos++) {
            int searchLen = blockLen - headPos;
            for(int j = 0; j < TEMPLATE.length; j++) {
                int[] itemDef = TEMPLATE[j];
                // Rows longer than the bytes left are skipped; e.g. at headPos 30 of 37 stored
                // bytes only rows of up to 7 entries can match.
                if(searchLen < itemDef.length)
                    continue;

                // フォーマット判定
                fmtNo = j;
                int itemPos = headPos;
                // A fixed slot must equal the data byte, while a negative slot takes the byte
                // whatever its value; a mismatch drops this row.
                for(int k = 0; k < itemDef.length; k++)
                    if(itemDef[k] < 0)
                        fmtAttr[-1 - itemDef[k]] = datBlock[itemPos++];
                    else if(itemDef[k] == datBlock[itemPos])
                        itemPos++;
                    else {
                        fmtNo = -1;
                        break;
                    }

                // フォーマット確定
                if(fmtNo == -1)
                    continue;

                // フォーマットメッセージ
                switch(fmtNo) {
                case FMT_PACLAND :
                case FMT_BASIC :
                    // The collected attributes are turned into text by Utilities80.asc2str and
                    // shown in brackets after the format name.
                    return new StringBuffer().append(FORMAT[0][fmtNo]).append(" [").append(Utilities80.asc2str(fmtAttr, 0)).append("]").toString();
                case FMT_MONHEAD :
                    // 制御文字を含む場合は BondSoft<YAMETE!!>
                    for(int k = 0; k < fmtAttr.length; k++)
                        if(fmtAttr[k] > 0 && fmtAttr[k] < 32)
                            return FORMAT[1][1];
                    // A control value, between 1 and 31, in any attribute selects the second
                    // FORMAT[1] name with no attributes; otherwise the first name is shown with
                    // the attribute text.
                    return new StringBuffer().append(FORMAT[1][0]).append(" [").append(Utilities80.asc2str(fmtAttr, 0)).append("]").toString();
                case FMT_MONITOR :
                case FMT_FUJIONKYO :
                case FMT_BONDSOFT :
                case FMT_TECNOSOFT :
                case FMT_WESTSIDE :
                    // The third attribute must equal the negated sum of the first two, masked to 8
                    // bits; e.g. 0x12 and 0x34 need 0xBA. On success the first two form a 16-bit
                    // value, high byte first, printed in hex; on failure the next template is
                    // tried.
                    if(((- fmtAttr[0] - fmtAttr[1]) & 0xff) == fmtAttr[2])
                        return new StringBuffer().append(FORMAT[0][fmtNo]).append(" [").append(Utilities80.toHex(fmtAttr[0] << 8 | fmtAttr[1], 2)).append("-").append("????").append("]").toString();
                    else
                        continue;
                default :
                    // The remaining formats return the name alone.
                    return FORMAT[0][fmtNo];
                }
            }
        }

        // フォーマット不明
        return new StringBuffer().append("(").append(size).append("byte)").toString();
    }

    /**
     * コンストラクタ（未使用）
     */
    private CmtUtil()
    {
        return ;
    }
}
