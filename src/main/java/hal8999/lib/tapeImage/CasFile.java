package hal8999.lib.tapeImage;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * The Class CasFile.
 */
public final class CasFile {

	/** The Constant ErrAt. */
	private static final String ErrAt = "CasFile";

	/** The Constant ENC_DEFAULT. */
	public static final String ENC_DEFAULT = "SJIS";

	/** The Constant HEADER. */
	public static final String HEADER = "##\t"
		+ "------------------------------------------------\n";

	/** The Constant SPACER. */
	public static final String SPACER = "//\t"
		+ "------------------------------------------------\n";

	/**
	 * Creates the cas file.
	 *
	 * @param destFile the destination file
	 * @param cassette the cassette
	 * @param cmtFile the CMT file that holds the blocks, or null
	 * @param contextDir the context directory
	 * @throws Exception80 the exception 80
	 */
	public static void createCasFile(final File destFile, final Cassette cassette, final File cmtFile, final String contextDir) throws Exception80 {
		CasFile.createCasFile(destFile, cassette, cmtFile, contextDir, null);
	}

	/**
	 * Creates the cas file.
	 *
	 * @param destFile the dest file
	 * @param cassette the cassette
	 * @param cmtFile the CMT file that holds the blocks, or null
	 * @param contextDir the context dir
	 * @param encoding the encoding
	 * @throws Exception80 the exception 80
	 */
	public static void createCasFile(final File destFile, final Cassette cassette, final File cmtFile, final String contextDir, String encoding) throws Exception80 {
		BufferedWriter writer = null;
		try {
			if (encoding == null) {
				encoding = ENC_DEFAULT;
			}
			// The file is truncated, and its first line records the encoding, which is SJIS unless
			// one is given.
			writer = new BufferedWriter(
				new OutputStreamWriter(
					new FileOutputStream(destFile, false), encoding));
			writer.write("//\t*encoding\t" + encoding + "\n\n");
			CasFile.exportCasData(writer, cassette, cmtFile, contextDir);
		} catch (IOException e) {
			throw new Exception80(ErrAt, e);
		} finally {
			if (writer != null) {
				try {
					// Flush and close run even when the export failed, so text written so far is
					// kept.
					writer.flush();
					writer.close();
				} catch (IOException e) {
					Utilities80.abend(e);
				}
			}
		}
	}

	/**
	 * Export cas data.
	 *
	 * @param writer the writer
	 * @param cassette the cassette
	 * @param cmtFile the CMT file that holds the blocks, or null
	 * @param contextDir the context directory
	 * @throws Exception80 the exception 80
	 */
	public static void exportCasData(final BufferedWriter writer, final Cassette cassette, final File cmtFile, String contextDir) throws Exception80 {
		// Writes text lines in record order. With cmtFile null, each data block names its own
		// source file and offset range, and a *SRC line appears when the source path changes.
		// Otherwise every block is a range of one file, counted from 0.
		int end = cassette.getHeadLength();
		int maxId = cassette.getBlockLength();
		boolean useSrc = false;
		String baseDir = null;
		String srcLabel = null;
		boolean extraLn = false;
		try {
			int data;
			if (cmtFile == null) {
				useSrc = true;
				int i;
				if (contextDir != null) {
					for (i = 0; i < maxId; i++) {
						String srcPath = cassette.getSrcPath(i);
						if (contextDir == srcPath) {
							break;
						} else if (contextDir.equals(srcPath)) {
							// Use the cassette's own instance so identity checks below match
							contextDir = srcPath;
							break;
						}
					}
				}
				// baseDir is the first non-null source path. It is dropped when it is already the
				// context, because no *SRC line is needed then.
				for (i = 0; i < maxId; i++) {
					baseDir = cassette.getSrcPath(i);
					if (baseDir != null) break;
				}
				if ((baseDir != null) && (contextDir != null) && (baseDir == contextDir)) {
					baseDir = null;
				}
			} else { 
				baseDir = cmtFile.getParent();
				srcLabel = "\t" + cmtFile.getName() + '\t';
				// As in the other branch, no *SRC line is written when the file's directory is
				// already the context.
				if ((contextDir != null) && baseDir.equals(contextDir)) {
					baseDir = null;
				}
			}
			int offset = 0;
			for (int i = 0; i < end; i++) {
				data = cassette.getRecordData(i);
				switch (cassette.getRecordID(i)) {
					case Cassette.ID_LABEL:
						writer.write("##\t" + cassette.getTapeLabel(data) + "\n");
						// extraLn records that a blank line is owed before the next title or index
						// record.
						extraLn = true;
						break;
					case Cassette.ID_TITLE:
						if (extraLn) writer.write("\n");
						extraLn = false;
						// The base directory is written once, before the first title, and then
						// becomes the context.
						if (baseDir != null) {
							writer.write("\t*SRC\t" + baseDir + "\n\n");
							contextDir = baseDir;
							baseDir = null;
						}
						writer.write("\t*TITLE\t" + cassette.getTitleLabel(data, 0) + '\n');
						String titleText;
						// Title fields 1 to 3 are optional and are skipped when null.
						if ((titleText = cassette.getTitleLabel(data, 1)) != null) {
							titleText = Utilities80.blockquote(titleText, "\t%%\t") + '\n';
							writer.write(titleText);
						}
						if ((titleText = cassette.getTitleLabel(data, 2)) != null) {
							writer.write("\t*KEY\t" + titleText + '\n');
						}
						if ((titleText = cassette.getTitleLabel(data, 3)) != null) {
							writer.write("\t*PNL\t" + titleText + '\n');
						}
						writer.write("\n");
						break;
					case Cassette.ID_INDEX:
						if (extraLn) writer.write("\n");
						writer.write("\t*INDEX");
						if (data > -1) {
							writer.write("\t" + data);
						}
						writer.write("\n\n");
						extraLn = false;
						break;
					case Cassette.ID_BLANK:
						writer.write("\t*BLANK");
						if (data > -1) {
							writer.write("\t" + data + "tick");
						}
						writer.write("\n\n");
						extraLn = false;
						break;
					case Cassette.ID_SPACE:
						writer.write("\t*SPACE");
						if (data > -1) {
							writer.write("\t" + data + "tick");
						}
						writer.write("\n");
						if (extraLn) {
							writer.write("\n");
						}
						extraLn = false;
						break;
					case Cassette.ID_MARK:
						writer.write("\t*MARK");
						if (data > -1) {
							writer.write("\t" + data + "tick");
						}
						writer.write("\n");
						break;
					case Cassette.ID_USART:
						// A negative setting is treated as 0, which writes *USART with no options.
						// The high nibble picks 300, 600 or 1200 and the low nibble odd or even
						// parity; other values add nothing. 0x42 gives -1200 -even.
						if (data <= -1) {
							data = 0;
						}
						writer.write("\t*USART");
						switch (data & 0x00f0) {
							case Cassette.BAUD_300:
								writer.write("\t-300");
								break;
							case Cassette.BAUD_600:
								writer.write("\t-600");
								break;
							case Cassette.BAUD_1200:
								writer.write("\t-1200");
								break;
						}
						switch (data & 0x000f) {
							case Cassette.PBIT_ODD:
								writer.write("\t-odd");
							break;
							case Cassette.PBIT_EVEN:
								writer.write("\t-even");
							break;
						} 
						writer.write("\n");
						break;
					case Cassette.ID_DATA:
						// offset accumulates block lengths, so ranges without source paths are
						// consecutive: lengths 0x30 and 0x10 give 0x0-0x2F and 0x30-0x3F.
						int next = offset + cassette.getCmtLength(data);
						if (useSrc) {
							String srcPath = cassette.getSrcPath(data);
							// This is a reference comparison: *SRC is written only when the
							// block's path instance differs from the current context.
							if ((srcPath != null) && (srcPath != contextDir)) {
								contextDir = srcPath;
								writer.write("\t*SRC\t" + contextDir + '\n');
							}
							// The range is taken within the source file: offset 0x100 with length
							// 0x20 gives 0x100 to 0x11F.
							long srcOffset = cassette.getSrcOffset(data);
							writer.write(
								"\t" + cassette.getSrcName(data)
								+ "\t0x" + Long.toHexString(srcOffset).toUpperCase()
								+ "\t0x" + Long.toHexString(srcOffset + next - offset - 1L).toUpperCase());
						} else {
							writer.write(srcLabel
								+ "0x" + Integer.toHexString(offset).toUpperCase()
								+ "\t0x" + Integer.toHexString(next - 1).toUpperCase());
						}
						writer.write("\t// " + cassette.getCmtNote(data));
						writer.write("\n");
						offset = next;
						extraLn = true;
						break;
				}
			}
		} catch (IOException e) {
			throw new Exception80(ErrAt, e);
		} finally {
			if (writer != null) {
				try {
					// Any error held by the cassette is appended, even when the export threw.
					String errText = cassette.getError();
					if (errText != null) {
						CasFile.writeError(writer, errText);
					}
				} catch (IOException e) {
					Utilities80.abend(e);
				}
			}
		}
	}

	/**
	 * Write error message to writer.
	 *
	 * @param writer the writer
	 * @param errText the error message
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void writeError(final BufferedWriter writer, final String errText) throws IOException {
		// The message is passed through blockquote with the //\t prefix.
		writer.write(Utilities80.blockquote(errText, "//\t") + "\n");
	}

	/**
	 * Instantiates a new cas file.
	 */
	private CasFile() { super(); }
}
