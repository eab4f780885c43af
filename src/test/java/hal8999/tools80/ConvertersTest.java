/*
 * Runs the T88, dump and *IPL paths from the command line in a child JVM, then checks the printed
 * result, the written tape and its listing. T88 images are built here tag by tag: tag packs the id
 * and the data length low byte first, and ticks packs a start and a length as 4-byte little-endian
 * values with only their low two bytes set. The dump tests share the DUMP text, whose data lines
 * carry sums.
 */
package hal8999.tools80;

import static hal8999.tools80.Tools80Run.BIN;
import static hal8999.tools80.Tools80Run.BIN_CMT;
import static hal8999.tools80.Tools80Run.BODY;
import static hal8999.tools80.Tools80Run.basicTape;
import static hal8999.tools80.Tools80Run.bytes;
import static hal8999.tools80.Tools80Run.join;
import static hal8999.tools80.Tools80Run.read;
import static hal8999.tools80.Tools80Run.text;
import static hal8999.tools80.Tools80Run.tools80;
import static hal8999.tools80.Tools80Run.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The T88 tape, machine-code dump and *IPL jobs, run from the command line. */
class ConvertersTest {
	/**
	 * JUnit makes a new folder for each test.
	 */
	@TempDir
	File dir;

	/**
	 * The same 24 bytes T882Cmt compares, with the closing zero included.
	 */
	private static final byte[] T88_HEADER = "PC-8801 Tape Image(T88)\0".getBytes();

	private String path(String name) {
		return new File(dir, name).getPath();
	}

	/** A T88 tag: id, length of its data, the data. */
	private static byte[] tag(int id, byte[] data) {
		// Tag 0x0101 with 20 data bytes opens with 01 01 14 00.
		return join(bytes(id, id >>> 8, data.length, data.length >>> 8), data);
	}

	/** Start tick and length in ticks. */
	private static byte[] ticks(int start, int length) {
		// ticks(300, 1200) gives 2C 01 00 00 B0 04 00 00.
		return bytes(start, start >>> 8, 0, 0, length, length >>> 8, 0, 0);
	}

	@Test
	void t88TapeToTapeListingJobAndFolder() throws Exception {
		byte[] data = basicTape("PROG", BODY);
		// Tag 0x0001 has no case in T882Cmt and is skipped. The data tag's type 0x0100 picks 1200
		// baud, listed as *USART -1200.
		write(dir, "X.t88", join(T88_HEADER, tag(0x0001, bytes(0x00, 0x01)),
				tag(0x0102, ticks(0, 300)), tag(0x0103, ticks(300, 1200)),
				tag(0x0101, join(ticks(1500, 500), bytes(data.length, 0, 0x00, 0x01), data)),
				tag(0x0100, ticks(2000, 4800)), tag(0x0000, new byte[0])));
		assertTrue(tools80(path("X.t88")).out.contains("OBJ : X.cmt, X.cas\n\tBASIC [PROG]\n"));
		assertArrayEquals(data, read(dir, "X.cmt"));
		String cas = text(dir, "X.cas");
		// 0x46 and 0x67 are the data's first and last offsets: 24 header + 6 + 12 + 12 + 16 tag
		// head and fields = 70 = 0x46, and the 34 data bytes end at 0x67.
		String line = "\tX.t88\t0x46\t0x67\t// X.t88 : BASIC [PROG]\n";
		assertTrue(cas.contains("\t*SPACE\t300tick\n\t*MARK\t1200tick\n\t*USART\t-1200\n" + line
				+ "\t*BLANK\t4800tick\n"), cas);
		// The listing's data line, under an *OBJ, rebuilds the same bytes.
		write(dir, "R.job", cas.replace("\t*TITLE\tX.t88\n", "\t*TITLE\tX.t88\n\t*OBJ\tR.cmt\n"));
		tools80(path("R.job"));
		assertArrayEquals(data, read(dir, "R.cmt"));
		// Copied into folder D, the image is listed into D.cas with the same data line.
		write(dir, "D/X.t88", read(dir, "X.t88"));
		tools80(path("D"));
		assertTrue(text(dir, "D.cas").contains(line), text(dir, "D.cas"));
	}

	@Test
	void badT88FilesEndInErrorLine() throws Exception {
		// A.t88 differs in the header text. B.t88's data tag says 4 bytes but holds none past its
		// 12 fields.
		write(dir, "A.t88", "PC-8001 Tape Image(T88)\0");
		write(dir, "B.t88", join(T88_HEADER, tag(0x0101, join(ticks(0, 10), bytes(4, 0, 0, 0)))));
		for (String name : new String[] {"A.t88", "B.t88"}) {
			Tools80Run run = tools80(path(name));
			assertTrue(run.out.contains(" [ERROR]\n[** ERROR(T882Cmt) : Bad T88 File **]"), run.out);
		}
	}

	/** Three 8-byte lines from C000, with a title, a column head and their sums. */
	private static final String DUMP = "PC-8001 test dump\n\nADDR +0 +1 +2 +3 +4 +5 +6 +7 SUM\n"
			+ "C000 01 02 03 04 05 06 07 08 : 24\n"
			+ "C008\t11 12 13 14 15 16 17 18:A4\n"
			+ "C010 F0 F1 F2 F3 F4 F5 F6 F7 : 9C\n";

	@Test
	void dumpToMonitorTape() throws Exception {
		write(dir, "X.dmp", DUMP);
		Tools80Run run = tools80(path("X.dmp"));
		// Three lines of 8 bytes from C000 run through C017.
		assertTrue(run.out.contains("OBJ : X.cmt, X.log [C000-C017]"), run.out);
		assertTrue(text(dir, "X.log").endsWith("[C000-C017]\n"), text(dir, "X.log"));
		// -mem turns the tape back into memory, which must match the 24 typed bytes.
		tools80("-mem", path("X.cmt"));
		assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18,
				0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7), read(dir, "X.mem"));
		assertTrue(tools80(path("X.cmt")).out.contains("\tMONITOR [C000-C017]\n"));
	}

	@Test
	void dumpWithWrongSumOrSkippedAddressIsRefused() throws Exception {
		write(dir, "S.dmp", DUMP.replace(":A4", ":A5"));
		Tools80Run sum = tools80(path("S.dmp"));
		assertTrue(sum.out.contains(" [ERROR]\n[** ERROR(Dmp2Cmt) : Check Sum Error **]\n\tCount : 1"), sum.out);
		assertTrue(text(dir, "S.log").startsWith("Line(5) : C008\t11 12 13 14 15 16 17 18:A5\n\tSum : A4\n"),
				text(dir, "S.log"));
		write(dir, "G.dmp", DUMP.replace("C008", "C009"));
		Tools80Run gap = tools80(path("G.dmp"));
		assertTrue(gap.out.contains(" [ERROR]\n[** ERROR(Dmp2Cmt) : Bad DMP File **]\n\tLine(5) : C009"), gap.out);
	}

	@Test
	void iplNameBlockOpensTheJobsTape() throws Exception {
		write(dir, "prog.bin", BIN);
		// *IPL GAME puts the name block ahead of prog.bin's records.
		write(dir, "T.job", "\t*SRC\t.\n\t*OBJ\tT.cmt\n\t*IPL\tGAME\n\tprog.bin\n");
		Tools80Run run = tools80(path("T.job"));
		assertTrue(run.out.contains("T.cmt\t\t<= [GAME] + prog.bin[C000-C007]\n"), run.out);
		// Three 0x24 bytes and the name padded with spaces to six come before BIN_CMT.
		assertArrayEquals(join(bytes(0x24, 0x24, 0x24), "GAME  ".getBytes(), BIN_CMT), read(dir, "T.cmt"));
		Tools80Run list = tools80(path("T.cmt"));
		assertTrue(list.out.endsWith("OBJ : T.cmt.cas\n\tMONITOR [GAME  ] [C000-C007]\n"), list.out);
		assertFalse(list.out.contains("unknown"), list.out);
	}
}
