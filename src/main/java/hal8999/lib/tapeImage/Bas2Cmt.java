package hal8999.lib.tapeImage;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The Class Bas2Cmt.
 */
public final class Bas2Cmt {

	/** The Constant VERSION. */
	private static final String VERSION = "Bas2Cmt : Version 6.b.0";

	/** The Constant ErrAt. */
	private static final String ErrAt = "Bas2Cmt";

	/** The Constant Err01. */
	private static final String Err01 = "No Data / File Not Found";

	/** The Constant Err30. */
	private static final String Err30 = "Bad BAS File";

	/** The Constant Err31. */
	private static final String Err31 = "BASIC Link Error";

	/**
	 * Gets the version.
	 *
	 * @return the version
	 */
	public static final String getVersion() {
		return VERSION;
	}

	/**
	 * Throw80.
	 *
	 * @param errText the err text
	 * @throws Exception80 the exception 80
	 */
	private static void throw80(final String errText) throws Exception80 {
		throw new Exception80(ErrAt, errText);
	}

	/**
	 * Execute.
	 *
	 * @param cassette the cassette
	 * @param srcFile the source file
	 * @param name the name
	 * @param rem the rem
	 * @param removeEOF the remove EOF
	 * @return the string
	 * @throws Exception80 the exception 80
	 */
	public static String execute(final Cassette cassette, final File srcFile, String name, int rem, boolean removeEOF) throws Exception80 {
		// An empty source file is rejected before anything is opened. Without a name the label
		// becomes "j80". A rem of -1 blanks no line, because a line number is always 0 to 65535.
		if (srcFile.length() == 0L) {
			throw new Exception80(ErrAt, Err01, srcFile);
		}
		boolean autoName = (name == null || name.equals(""));
		if (autoName) {
			name = "j80";
		}
		int[] nameLabel = null;
		try {
			nameLabel = Utilities80.str2int(name, 6, 0);
		} catch (NumberFormatException e) {
			throw new Exception80(ErrAt, e);
		}
		String srcDir = srcFile.getParent();
		String title = "*BAS"
			+ '\t' + srcFile.getName()
			+ (autoName ? "" : ("\t-name=" + name))
			+ (rem == -1 ? "" : ("\t-rem=" + rem))
			+ (removeEOF ? "\t-all" : "")
			+ "\t//";
		BufferedInputStream srcStream = null;
		try {
			srcStream = new BufferedInputStream(new FileInputStream(srcFile));
			return Bas2Cmt.execute(cassette, srcStream, nameLabel, rem, removeEOF, title, srcDir);
		} catch (IOException e) {
			throw new Exception80(ErrAt, e, srcFile);
		} catch (Exception80 e) {
			throw new Exception80(e, srcFile);
		} finally {
			// The cassette is closed here on success and failure alike, after the inner method has
			// closed its own blocks.
			cassette.close();
			if (srcStream != null) {
				try { srcStream.close(); } catch (IOException e) { Utilities80.abend(e); }
			}
		}
	}

	/**
	 * Execute.
	 *
	 * @param cassette the cassette
	 * @param srcStream the source stream
	 * @param nameLabel the name label
	 * @param rem the rem
	 * @param removeEOF the remove EOF
	 * @param title the title
	 * @param srcDir the source directory
	 * @return the string
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws Exception80 the exception 80
	 */
	private static String execute(final Cassette cassette, final BufferedInputStream srcStream, int[] nameLabel, int rem, boolean removeEOF, String title, String srcDir) throws IOException, Exception80 {
		// Writes a header block of ten 0xD3 bytes and the six label bytes, then the program as one
		// body block. Each line is a little-endian link, a little-endian line number, then body
		// bytes ending in 0; a link of 0 ends the program.
		cassette.recSPACE(-1);
		cassette.recMARK(-1);
		cassette.writeUSART(-1);
		cassette.open(title, srcDir, 0L);
		String nameText = Utilities80.asc2str(nameLabel, 0);
		int nextByte;
		for (int i = 0; i < 10; i++) {
			cassette.write(0xD3);
		}
		for (int i = 0; i < 6; i++) {
			cassette.write(nameLabel[i]);
		}
		cassette.close("BASIC [" + nameText + "]");
		cassette.recMARK(960);
		cassette.open("//\t" + title, srcDir, 0L);
		int data1 = 0;
		int data2 = 0;
		int add = -1;
		int add2 = -1;
		int remCount = -1;
		int end = 0;
		for (;;) {
			// add is -1 while the next link still has to be read; the first-line scan reads it
			// ahead. Bytes 0x34 0x12 give add 0x1234.
			if (add == -1) {
				if ((data1 = srcStream.read()) == -1) throw80(Err30);
				if ((data2 = srcStream.read()) == -1) throw80(Err30);
				add = data1 | (data2 << 8);
			}
			cassette.write(data1);
			cassette.write(data2);
			if (add == 0) {
				// end counts zeros already at the tail: the last terminator plus the two link
				// bytes make 3. The pad always leaves 13 trailing zeros, e.g. 3 + 10 with nothing
				// copied, or 4 + 9 when the copy ends in four zeros.
				end = 3;
				// With removeEOF, bytes after the end link are copied too, until end of input or a
				// run of 10 zeros.
				while (removeEOF && (nextByte = srcStream.read()) != -1) {
					cassette.write(nextByte);
					if (nextByte != 0) {
						end = 0;
					} else if (++end == 10) {
						break;
					}
				}
				for (int i = 0; i < 13 - end; i++) {
					cassette.write(0);
				}
				cassette.close("BASIC(Body)");
				cassette.recMARK(-1);
				cassette.recSPACE(-1);
				cassette.recBLANK(-1);
				return "[" + nameText + "]";
			}
			// Links must rise strictly from line to line.
			if (add <= add2) throw80(Err31);
			if ((data1 = srcStream.read()) == -1) throw80(Err30);
			if ((data2 = srcStream.read()) == -1) throw80(Err30);
			int lineNo = data1 | (data2 << 8);
			cassette.write(data1);
			cassette.write(data2);
			if (add2 == -1) {
				// First line: its length is unknown, so scan for the next link address
				if ((data1 = srcStream.read()) == -1) throw80(Err30);
				// At most 256 bytes are scanned; if no terminator is found in that span, Err30 is
				// thrown.
				for (int i = 0; i < 256; i++) {
					if (data1 == 0) {
						if ((data2 = srcStream.read()) == -1) throw80(Err30);
						if ((data1 = srcStream.read()) == -1) throw80(Err30);
						i++;
						int next = data2 | (data1 << 8);
						int gap = next - add;
						// A zero is taken as the terminator only if the next two bytes form a link
						// that is 0 or 1 to 258 above add. Otherwise the zero is line data, and
						// the scan goes on with the byte already in data1.
						if (next == 0 || (gap > 0 && gap <= 258)) {
							cassette.write(0);
							add2 = add;
							add = next;
							// The top of the loop writes data1 then data2: low byte first.
							data1 = next & 255;
							data2 = next >>> 8;
							break;
						}
						int out1;
						int out2;
						if (lineNo == rem) {
							// The line numbered rem is blanked out as a remark
							if (remCount++ == -1) {
								out1 = 0x8F;
							} else {
								out1 = 0xEC;
							}
							out2 = 0xEC;
						} else {
							out1 = 0;
							out2 = data2;
						}
						cassette.write(out1);
						cassette.write(out2);
					} else {
						if (lineNo == rem) {
							if (remCount++ == -1) {
								data1 = 0x8F;
							} else {
								data1 = 0xEC;
							}
						}
						cassette.write(data1);
						if ((data1 = srcStream.read()) == -1) throw80(Err30);
					}
				}
				if (add2 == -1) throw80(Err30);
				continue;
			}
			// Skip the link and line number: the body runs from add2 + 4 to add - 1 and must end
			// in 0. A line at 0x8020 linking to 0x8030 has 12 body bytes, 0x8024 to 0x802F.
			add2 += 4;
			int first = add2;
			int last = add - 1;
			for (; add2 < add; add2++) {
				if ((data1 = srcStream.read()) == -1) throw80(Err30);
				// For the rem line the first body byte becomes 0x8F and the rest become 0xEC; the
				// terminator at last is kept.
				if (lineNo == rem) {
					if (add2 == first) {
						data1 = 0x8F;
					} else if (add2 < last) {
						data1 = 0xEC;
					}
				}
				cassette.write(data1);
			}
			if (data1 != 0) throw80(Err31);
			// add2 now equals the old add, which is the start of the next line.
			add = -1;
		}
	}

	/**
	 * Instantiates a new bas2 cmt.
	 */
	private Bas2Cmt() { super(); }
}
