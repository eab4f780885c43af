package hal8999.lib.tapeImage;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The Class Bin2Cmt.
 */
public final class Bin2Cmt {

	/** The Constant VERSION. */
	private static final String VERSION = "Bin2Cmt : Version 6.b.0";

	/** The Constant ErrAt. */
	private static final String ErrAt = "Bin2Cmt";

	/** The Constant Err01. */
	private static final String Err01 = "No Data / File Not Found";

	/** The Constant Err30. */
	private static final String Err30 = "Bad BIN File";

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
	 * @return the string
	 * @throws Exception80 the exception 80
	 */
	public static String execute(final Cassette cassette, final File srcFile, String name) throws Exception80 {
		// An empty file is rejected. A name is optional; without one, no name block is written.
		if (srcFile.length() == 0L) {
			throw new Exception80(ErrAt, Err01, srcFile);
		}
		boolean autoName = (name == null || name.equals(""));
		int[] nameLabel = null;
		if (!autoName) {
			try {
				nameLabel = Utilities80.str2int(name, 6, 0x20);
			} catch (NumberFormatException e) {
				throw new Exception80(ErrAt, e);
			}
		}
		String srcDir = srcFile.getParent();
		String title = "*BIN"
			+ '\t' + srcFile.getName()
			+ (autoName ? "" : ("\t-name=" + name))
			+ "\t//";
		BufferedInputStream srcStream = null;
		try {
			srcStream = new BufferedInputStream(new FileInputStream(srcFile));
			return Bin2Cmt.execute(cassette, srcStream, nameLabel, title, srcDir);
		} catch (IOException e) {
			throw new Exception80(ErrAt, e, srcFile);
		} catch (Exception80 e) {
			throw new Exception80(e, srcFile);
		} finally {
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
	 * @param title the title
	 * @param srcDir the source directory
	 * @return the string
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws Exception80 the exception 80
	 */
	static String execute(final Cassette cassette, final BufferedInputStream srcStream, int[] nameLabel, String title, String srcDir) throws IOException, Exception80 {
		int chunk = 0;
		int data = 0;
		// The file opens with start and end addresses, each little-endian, and the end is
		// exclusive. 00 80 00 90 gives start 0x8000, endAddr 0x9000 and 0x1000 data bytes.
		if ((data = srcStream.read()) == -1) throw80(Err30);
		int start = data;
		if ((data = srcStream.read()) == -1) throw80(Err30);
		start |= data << 8;
		if ((data = srcStream.read()) == -1) throw80(Err30);
		int endAddr = data;
		if ((data = srcStream.read()) == -1) throw80(Err30);
		endAddr |= data << 8;
		cassette.recSPACE(-1);
		cassette.recMARK(-1);
		cassette.writeUSART(-1);
		cassette.open(title, srcDir, 0L);
		// The optional name block is three 0x24 bytes and six label bytes, with recMARK(480)
		// before the data block.
		if (nameLabel != null) {
			writeName(cassette, nameLabel);
			cassette.open("//\t" + title, srcDir, 0L);
		}
		// Start address record: high byte, low byte, checksum
		cassette.write(':');
		cassette.write(start >>> 8);
		cassette.write(start & 255);
		// The checksum makes both address bytes plus itself sum to 0 mod 256. Start 0x8000 gives
		// 0x80 0x00 0x80.
		cassette.write((0 - ((start >>> 8) + (start & 255))) & 255);
		int add = start;
		// Data goes out in records of at most 255 bytes, so 600 bytes give 255, 255 and 90. If
		// endAddr is not above start, no data record is written.
		while (add < endAddr) {
			data = endAddr - add;
			chunk = data > 255 ? 255 : data;
			cassette.write(':');
			cassette.write(chunk);
			int sum = 0;
			for (int i = 0; i < chunk; i++) {
				// A file shorter than the address range fails with Err30. Bytes beyond the range
				// are ignored.
				if ((data = srcStream.read()) == -1) throw80(Err30);
				// Unlike the start record, this checksum is the sum of the complemented bytes, mod
				// 256.
				sum += (data ^ 0x00ff);
				cassette.write(data);
			}
			cassette.write(sum & 255);
			add += chunk;
		}
		// A record of length 0 ends the data.
		cassette.write(':');
		cassette.write(0);
		cassette.write(0);
		String addressRange = Utilities80.toHex(start, 2) 
		+ '-' 
		+ Utilities80.toHex(endAddr - 1, 2);
		String rangeText = "[" + addressRange + "]";
		cassette.close("MONITOR " + rangeText);
		cassette.recMARK(-1);
		cassette.recSPACE(-1);
		cassette.recBLANK(-1);
		return rangeText;
	}

	/**
	 * Writes the MONITOR name block into the open block and closes it.
	 *
	 * @param cassette the cassette
	 * @param nameLabel the name label
	 */
	static void writeName(final Cassette cassette, final int[] nameLabel) {
		String nameText = Utilities80.asc2str(nameLabel, 0);
		for (int i = 0; i < 3; i++) {
			cassette.write(0x24);
		}
		for (int i = 0; i < 6; i++) {
			cassette.write(nameLabel[i]);
		}
		cassette.close("MONITOR [" + nameText + "]");
		cassette.recMARK(480);
	}

	/**
	 * Instantiates a new bin2 cmt.
	 */
	private Bin2Cmt() { super(); }
}
