package hal8999.lib.tapeImage;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

/**
 * The Class Ipl2Cmt: puts the loader name block of a MONITOR tape ahead of what follows on it.
 */
public final class Ipl2Cmt {

	/** The Constant VERSION. */
	private static final String VERSION = "Ipl2Cmt : Version 6.b.0";

	/** The Constant ErrAt. */
	private static final String ErrAt = "Ipl2Cmt";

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
	 * @param name the loader name, six characters padded with spaces
	 * @return the string
	 * @throws Exception80 the exception 80
	 */
	public static String execute(final Cassette cassette, final String name) throws Exception80 {
		int[] nameLabel = null;
		try {
			nameLabel = Utilities80.str2int(name, 6, 0x20);
		} catch (NumberFormatException e) {
			throw new Exception80(ErrAt, e);
		}
		// The same lead records as Bin2Cmt; the block is named as the job line that makes it.
		cassette.recSPACE(-1);
		cassette.recMARK(-1);
		cassette.writeUSART(-1);
		cassette.open("*IPL\t" + name + "\t//", null, 0L);
		Bin2Cmt.writeName(cassette, nameLabel);
		return "[" + name + "]";
	}

	/**
	 * Instantiates a new ipl2 cmt.
	 */
	private Ipl2Cmt() { super(); }
}
