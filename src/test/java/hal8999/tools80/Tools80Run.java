package hal8999.tools80;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs tools80 as a user does, in a child JVM (main ends with System.exit), and makes the small
 * input files of the tests.
 */
final class Tools80Run {
	final int status;
	final String out;

	private Tools80Run(int status, String out) {
		this.status = status;
		this.out = out;
	}

	/** java -cp (the test classpath) hal8999.tools80.tools80 args... */
	static Tools80Run tools80(String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("hal8999.tools80.tools80");
		for (String arg : args) {
			cmd.add(arg);
		}
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), Charset.defaultCharset());
		return new Tools80Run(p.waitFor(), out);
	}

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	static byte[] repeat(int value, int count) {
		byte[] b = new byte[count];
		java.util.Arrays.fill(b, (byte) value);
		return b;
	}

	static File write(File dir, String name, byte[] data) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	static File write(File dir, String name, String text) throws IOException {
		return write(dir, name, text.getBytes("SJIS"));
	}

	static byte[] read(File dir, String name) throws IOException {
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	static String text(File dir, String name) throws IOException {
		return new String(read(dir, name), "SJIS");
	}

	/** A BASIC program as Bas2Cmt writes it to tape: ten 0xD3, the name, the body. */
	static byte[] basicTape(String name, byte[] body) {
		byte[] label = new byte[6];
		System.arraycopy(name.getBytes(), 0, label, 0, name.length());
		return join(repeat(0xD3, 10), label, body);
	}

	/** A short program body: one line, its end link and the pad of zeros. */
	static final byte[] BODY = join(bytes(0x01, 0x80, 0x0A, 0x00, 0x91), repeat(0, 13));

	/** A BIN file: start 0xC000, end 0xC008, eight bytes. */
	static final byte[] BIN = bytes(0x00, 0xC0, 0x08, 0xC0, 1, 2, 3, 4, 5, 6, 7, 8);

	/** BIN as Bin2Cmt records it: start record, one data record, end record. */
	static final byte[] BIN_CMT = bytes(0x3A, 0xC0, 0x00, 0x40, 0x3A, 8, 1, 2, 3, 4, 5, 6, 7, 8,
			(8 * 255 - 36) & 255, 0x3A, 0, 0);

	/**
	 * A blank 2D disk in the D88 layout: 40 cylinders, 2 heads, 16 sectors of 256 bytes each.
	 */
	static final class Disk {
		private static final int TOP = 0x2B0;
		private static final int SECTOR = 16 + 256;
		final byte[] image = new byte[TOP + 80 * 16 * SECTOR];

		Disk(int fill) {
			java.util.Arrays.fill(image, TOP, image.length, (byte) fill);
			for (int t = 0; t < 80; t++) {
				int track = TOP + t * 16 * SECTOR;
				for (int k = 0; k < 4; k++) {
					image[32 + t * 4 + k] = (byte) (track >>> (8 * k));
				}
				for (int r = 1; r <= 16; r++) {
					int h = track + (r - 1) * SECTOR;
					System.arraycopy(bytes(t >> 1, t & 1, r, 1, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1),
							0, image, h, 16);
				}
			}
		}

		/** Puts bytes into sector C H R from the given offset. */
		Disk put(int c, int h, int r, int offset, byte[] data) {
			System.arraycopy(data, 0, image, TOP + ((c * 2 + h) * 16 + r - 1) * SECTOR + 16 + offset, data.length);
			return this;
		}
	}
}
