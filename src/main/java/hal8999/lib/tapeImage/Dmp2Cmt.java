package hal8999.lib.tapeImage;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * The Class Dmp2Cmt: turns a machine-code dump, a hex listing as typed in from print, into a
 * MONITOR tape.
 */
public final class Dmp2Cmt {

	/** The Constant VERSION. */
	private static final String VERSION = "Dmp2Cmt : Version 6.b.0";

	/** The Constant ErrAt. */
	private static final String ErrAt = "Dmp2Cmt";

	/** The Constant Err01. */
	private static final String Err01 = "No Data / File Not Found";

	/** The Constant Err30. */
	private static final String Err30 = "Bad DMP File";

	/** The Constant Err31. */
	private static final String Err31 = "Check Sum Error";

	/**
	 * Gets the version.
	 *
	 * @return the version
	 */
	public static final String getVersion() {
		return VERSION;
	}

	/**
	 * Execute.
	 *
	 * @param cassette the cassette
	 * @param log the log, or null
	 * @param check whether the sums of the lines are checked
	 * @param dmp the dump file
	 * @return the address range
	 * @throws Exception80 the exception 80
	 */
	public static String execute(final Cassette cassette, final BufferedWriter log, boolean check, final File dmp) throws Exception80 {
		if (dmp.length() == 0L) {
			throw new Exception80(ErrAt, Err01, dmp);
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(dmp), "SJIS"));
			return Dmp2Cmt.execute(cassette, log, check, reader, "//\t" + dmp.getName(), dmp.getParent());
		} catch (IOException e) {
			throw new Exception80(ErrAt, e, dmp);
		} catch (Exception80 e) {
			throw new Exception80(e, dmp);
		} finally {
			cassette.close();
			if (reader != null) {
				try { reader.close(); } catch (IOException e) { Utilities80.abend(e); }
			}
		}
	}

	/**
	 * Execute.
	 *
	 * @param cassette the cassette
	 * @param log the log, or null
	 * @param check whether the sums of the lines are checked
	 * @param reader the dump text
	 * @param title the title
	 * @param srcDir the source directory
	 * @return the address range
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws Exception80 the exception 80
	 */
	private static String execute(final Cassette cassette, final BufferedWriter log, boolean check, final BufferedReader reader, String title, String srcDir) throws IOException, Exception80 {
		// The bytes are handed to Bin2Cmt as a BIN file: start and end address, then the data.
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		bin.write(new byte[4]);
		int start = -1;
		int next = -1;
		int badSums = 0;
		int lineNo = 0;
		String line;
		while ((line = reader.readLine()) != null) {
			lineNo++;
			// A data line is "C000 01 02 ... 08 : 24": an address, the bytes and an optional sum.
			int colon = line.indexOf(':');
			StringTokenizer st = new StringTokenizer(colon < 0 ? line : line.substring(0, colon), " \t");
			if (!st.hasMoreTokens()) continue;
			int add = getHex(st.nextToken(), 4);
			// Titles, comments and column heads do not open with an address.
			if (add == -1) continue;
			String text = "Line(" + lineNo + ") : " + line;
			if (next != -1 && add != next) throw new Exception80(ErrAt, Err30, text);
			if (start == -1) start = add;
			int sum = 0;
			for (next = add; st.hasMoreTokens(); next++) {
				int data = getHex(st.nextToken(), 2);
				if (data == -1) throw new Exception80(ErrAt, Err30, text);
				bin.write(data);
				sum += data;
			}
			if (check && colon > -1) {
				int lineSum = getHex(line.substring(colon + 1).trim(), 2);
				if (lineSum == -1) throw new Exception80(ErrAt, Err30, text);
				if (lineSum != (sum & 255)) {
					badSums++;
					writeLog(log, text + "\n\tSum : " + Utilities80.toHex(sum, 1) + "\n");
				}
			}
		}
		// No data line, or none that holds a byte
		if (next == start) throw new Exception80(ErrAt, Err30);
		if (badSums > 0) throw new Exception80(ErrAt, Err31, "Count : " + badSums);
		byte[] image = bin.toByteArray();
		image[0] = (byte) start;
		image[1] = (byte) (start >>> 8);
		image[2] = (byte) next;
		image[3] = (byte) (next >>> 8);
		String range = Bin2Cmt.execute(cassette, new BufferedInputStream(new ByteArrayInputStream(image)), null, title, srcDir);
		writeLog(log, "MONITOR " + range + "\n");
		return range;
	}

	/**
	 * Reads a hex number of the given digits.
	 *
	 * @param text the text
	 * @param digits the digits
	 * @return the value, or -1 when text is not such a number
	 */
	private static int getHex(String text, int digits) {
		return (text.length() == digits && text.matches("[0-9A-Fa-f]+")) ? Integer.parseInt(text, 16) : -1;
	}

	/**
	 * Writes to the log, when there is one.
	 *
	 * @param log the log
	 * @param text the text
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static void writeLog(final BufferedWriter log, String text) throws IOException {
		if (log != null) {
			log.write(text);
		}
	}

	/**
	 * Instantiates a new dmp2 cmt.
	 */
	private Dmp2Cmt() { super(); }
}
