/*
 * Runs each tool of tools80 end to end from the command line in a child JVM, on small files made
 * in a temporary folder. It checks the exit status, the printed lines and the files written.
 * PROGRAM and the Tools80Run helpers build the inputs, and Tools80Run.Disk builds D88 disks. The
 * last test drives Cassette directly: it records a BASIC file and a tape image, then plays, steps
 * through and searches them.
 */
package hal8999.tools80;

import static hal8999.tools80.Tools80Run.BIN;
import static hal8999.tools80.Tools80Run.BIN_CMT;
import static hal8999.tools80.Tools80Run.BODY;
import static hal8999.tools80.Tools80Run.basicTape;
import static hal8999.tools80.Tools80Run.bytes;
import static hal8999.tools80.Tools80Run.join;
import static hal8999.tools80.Tools80Run.read;
import static hal8999.tools80.Tools80Run.repeat;
import static hal8999.tools80.Tools80Run.text;
import static hal8999.tools80.Tools80Run.tools80;
import static hal8999.tools80.Tools80Run.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.lib.tapeImage.Bas2Cmt;
import hal8999.lib.tapeImage.Cassette;
import hal8999.lib.tapeImage.Cmt2Cmt;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the first commit, run from the command line as a user runs them. */
class JobsTest {
	/**
	 * JUnit makes a new folder for each test.
	 */
	@TempDir
	File dir;

	/** Three lines at 0x8021 (links 0x802B, 0x8031, 0x803B), then the end link. */
	static final byte[] PROGRAM = bytes(
			0x2B, 0x80, 0x0A, 0x00, 0x91, 0x20, 0x31, 0x32, 0x33, 0x00,
			0x31, 0x80, 0x14, 0x00, 0x8F, 0x00,
			0x3B, 0x80, 0x1E, 0x00, 0x91, 0x20, 0x34, 0x35, 0x36, 0x00,
			0x00, 0x00);

	private String path(String name) {
		return new File(dir, name).getPath();
	}

	/**
	 * The run must print an error line, and each given text must appear in its output.
	 */
	private static void assertError(Tools80Run run, String... texts) {
		assertTrue(run.out.contains(" [ERROR]\n"), run.out);
		for (String text : texts) {
			assertTrue(run.out.contains(text), run.out);
		}
	}

	@Test
	void versionAndHelpEndWithStatusOne() throws Exception {
		// -version -all prints one line per tool and exits with 1, as a bare call with no
		// arguments does.
		Tools80Run all = tools80("-version", "-all");
		assertEquals(1, all.status);
		for (String name : new String[] {"Dir2Cpm", "Dir2Cas", "Cmt2Cmt", "T882Cmt", "D882Dir", "Job2Cmt",
				"Bas2Cmt", "Bin2Cmt", "Ipl2Cmt", "Dat2Cmt", "CmtUtil", "Dmp2Cmt", "Chr2Fon", "Cmt2Mem"}) {
			assertTrue(all.out.contains(name + " : Version 6.b."), name);
		}
		Tools80Run bare = tools80();
		assertEquals(1, bare.status);
		assertTrue(bare.out.contains("tools80 - PC-8001 Emulator Utilities"), bare.out);
		assertTrue(bare.out.contains("usage : java -jar"), bare.out);
	}

	@Test
	void basicProgramToTape() throws Exception {
		write(dir, "P.bas", PROGRAM);
		Tools80Run run = tools80(path("P.bas"));
		// With no name given, the tape name is j80.
		assertTrue(run.out.contains("OBJ : P.bas.cmt [j80]"), run.out);
		// Every link low byte first, the second line's too, which the first line's scan reads ahead
		assertArrayEquals(join(basicTape("j80", PROGRAM), repeat(0, 10)), read(dir, "P.bas.cmt"));
	}

	@Test
	void binaryFileToMonitorRecords() throws Exception {
		// BIN holds start C000, end C008 and eight bytes; the range printed ends at the last byte,
		// C007.
		write(dir, "P.bin", BIN);
		Tools80Run run = tools80(path("P.bin"));
		assertTrue(run.out.contains("OBJ : P.bin.cmt [C000-C007]"), run.out);
		assertArrayEquals(BIN_CMT, read(dir, "P.bin.cmt"));
	}

	@Test
	void tapeImageAnalysedIntoListing() throws Exception {
		// 34 bytes of BASIC, then the 18 bytes of BIN_CMT from 0x22 to 0x33.
		write(dir, "T.cmt", join(basicTape("PROG", BODY), BIN_CMT));
		Tools80Run run = tools80(path("T.cmt"));
		assertTrue(run.out.contains("\tBASIC [PROG]\n\tMONITOR [C000-C007]\n"), run.out);
		String cas = text(dir, "T.cmt.cas");
		// The header block is the ten 0xD3 and the six name bytes, 0x0 to 0xF, and the body starts
		// at 0x10.
		assertTrue(cas.contains("\tT.cmt\t0x0\t0xF\t// BASIC [PROG]\n"), cas);
		assertTrue(cas.contains("\tT.cmt\t0x10\t0x21\t// BASIC (18byte)\n"), cas);
		assertTrue(cas.contains("\tT.cmt\t0x22\t0x33\t// MONITOR [C000-C007]\n"), cas);
	}

	@Test
	void tapeListingKeepsLeftoverBytesBesideTheirBlocks() throws Exception {
		// Leftover ahead of a BASIC tape opens its header block.
		write(dir, "L1.cmt", join(repeat(0x11, 5), basicTape("PROG", BODY)));
		// Leftover after a BAIKIN footer stays behind it; the data block keeps its size.
		write(dir, "L2.cmt", join(repeat(0x80, 6), "BAIKIN".getBytes(), bytes(0xC0, 0, 0, 4, 1, 2, 3, 4),
				bytes(0xAF, 0x00, 0xFF, 0x11, 0x12), BIN_CMT));
		// A WestSide block with four continuation records ends after its own 00 00.
		byte[] record = bytes(0x02, 0xAA, 0xBB, 0xEE, 0x99, 0x3C);
		byte[] next = join(bytes(0x00, 0x01, 0xA0, 0x00), record);
		// 5 + 6 + 4 × 10 + 2 = 53 bytes, so the block spans 0x0 to 0x34.
		write(dir, "L3.cmt", join(bytes(0x3C, 0xC0, 0x00, 0x40, 0x3C), record, next, next, next, next, bytes(0, 0)));
		// A NONTAMA/80B block counts its lead check byte and keeps its last zero.
		write(dir, "L4.cmt", join(repeat(0, 20), bytes(0xFF), "NONTAMA".getBytes(), bytes(0x00, 0xC0, 0x04, 0xC0, 0, 0),
				bytes(0x84, 0x10, 0x20, 0x30, 0x40, 0x63), repeat(0, 8), repeat(0x11, 3)));
		// In L1, the 5 leftover bytes plus the 16 header bytes end at 0x14. In L2, the 4 data
		// bytes are the last of 20 lead bytes, at 0x10 to 0x13. In L4, the 51 bytes, tail
		// included, end at 0x32.
		String[][] expected = {
			{"L1", "0x0\t0x14\t// BASIC [PROG]\n", "0x15\t0x26\t// BASIC (18byte)\n"},
			{"L2", "0x10\t0x13\t// BAIKIN:Data (4byte)\n", "0x14\t0x18\t// BAIKIN:Footer (5byte)\n",
				"0x19\t0x2A\t// MONITOR [C000-C007]\n"},
			{"L3", "0x0\t0x34\t// WestSide<0x3C+PE> [C000-C009]\n"},
			{"L4", "0x0\t0x32\t// Hudson<NONTAMA/80B> [C000-C003]\n"},
		};
		for (String[] lines : expected) {
			tools80(path(lines[0] + ".cmt"));
			String cas = text(dir, lines[0] + ".cmt.cas");
			for (int i = 1; i < lines.length; i++) {
				assertTrue(cas.contains("\t" + lines[0] + ".cmt\t" + lines[i]), cas);
			}
			// No block in these images may be listed as an unknown format.
			assertFalse(cas.contains("unknown format"), cas);
		}
	}

	@Test
	void monitorTapeToMemoryImage() throws Exception {
		write(dir, "M.cmt", BIN_CMT);
		Tools80Run run = tools80("-mem", path("M.cmt"));
		assertTrue(run.out.contains("OBJ : M.mem [OK]"), run.out);
		// The memory image holds only the eight data bytes, without the BIN address head.
		assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8), read(dir, "M.mem"));
	}

	@Test
	void jobBuildsTapesIntoOutFolders() throws Exception {
		write(dir, "src/p.bin", BIN);
		write(dir, "src/p.bas", PROGRAM);
		// Each *OUT sends the tapes after it to a new folder.
		write(dir, "B.job", "\t*SRC\tsrc\n\t*OUT\to1\n\t*OBJ\ta.cmt\n\tp.bin\n\tp.bas\tname=GAME\n"
				+ "\t*OUT\to2\n\t*OBJ\tb.cmt\n\tp.bin\n");
		Tools80Run run = tools80(path("B.job"));
		assertTrue(run.out.contains("a.cmt\t\t<= p.bin[C000-C007] + p.bas[GAME]\n"), run.out);
		assertFalse(run.out.contains("ERROR"), run.out);
		// *OUT writes the pending tape before it moves on.
		assertArrayEquals(join(BIN_CMT, basicTape("GAME", PROGRAM), repeat(0, 10)), read(dir, "o1/a.cmt"));
		// The second tape holds only the p.bin listed after the second *OUT.
		assertArrayEquals(BIN_CMT, read(dir, "o2/b.cmt"));
	}

	@Test
	void folderListedAsJobThatRebuildsItsTape() throws Exception {
		write(dir, "D/GAME.bas", PROGRAM);
		write(dir, "D/GAME.cmt", BIN_CMT);
		write(dir, "D/notes.txt", "x");
		tools80(path("D"));
		String cas = text(dir, "D.cas");
		// The listing is itself a job: *TITLE, *OBJ, an empty *IPL and the BASIC file with an
		// empty name=.
		assertTrue(cas.contains("\t*TITLE\tGAME\n\t*OBJ\tGAME.cmt\n\t*IPL\t\n\n\tGAME.bas\tname=\n"), cas);
		assertTrue(cas.contains("\tGAME.cmt\t0x0\t0x11\t// MONITOR [C000-C007]\n"), cas);
		// A file that is neither a tape nor a program appears only behind //.
		assertTrue(cas.contains("//\tnotes.txt\n"), cas);
		Tools80Run job = tools80(path("D.cas"));
		// Run as a job, the empty name= gives the BASIC block the name j80.
		assertTrue(job.out.contains("GAME.cmt\t<= GAME.bas[j80] + GAME.cmt\n"), job.out);
		assertArrayEquals(join(basicTape("j80", PROGRAM), repeat(0, 10), BIN_CMT), read(dir, "GAME.cmt"));
	}

	@Test
	void folderToCpmDiskAndBack() throws Exception {
		// The CP/M system text goes to cylinder 0, head 0, sector 2, offset 8 of a disk filled
		// with 0xE5.
		Tools80Run.Disk system = new Tools80Run.Disk(0xE5)
				.put(0, 0, 2, 8, "56K CP/M  Version 2.2  (for NEC PC-8001)".getBytes());
		write(dir, "SYS.d88", system.image);
		byte[] game = new byte[256];
		byte[] big = new byte[40000];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) (i * 7);
		}
		write(dir, "C/GAME.COM", game);
		write(dir, "C/README", repeat('r', 128));
		write(dir, "C/a.dat", bytes(1, 2, 3, 4, 5));
		write(dir, "C/c.dat", big);
		Tools80Run run = tools80("-cpm=" + path("SYS.d88"), path("C"));
		assertFalse(run.out.contains("Exception"), run.out);
		// Extracted from a copy, so that the folder written is a new one
		Files.copy(new File(dir, "C.d88").toPath(), new File(dir, "X.d88").toPath());
		// X.d88 is extracted into folder X.
		tools80(path("X.d88"));
		assertArrayEquals(game, read(dir, "X/GAME.COM"));
		assertArrayEquals(repeat('r', 128), read(dir, "X/README"));
		// A last partial record is kept, filled up to its 128 bytes.
		assertArrayEquals(join(bytes(1, 2, 3, 4, 5), repeat(0xFF, 123)), read(dir, "X/a.dat"));
		// 40000 = 312 × 128 + 64, so 64 bytes of 0xFF complete the last record.
		assertArrayEquals(join(big, repeat(0xFF, 64)), read(dir, "X/c.dat"));
	}

	@Test
	void microDiskBasicImageExtracted() throws Exception {
		byte[] basic = join(bytes(0x01, 0x80, 0x0A, 0x00, 0x91), repeat(0, 10));
		// A disk filled with 0xFF. The system text is at cylinder 0, sector 2, and two 16-byte
		// directory entries sit at cylinder 18, head 1, sector 1. Two bytes go to sector 14 at
		// offset 2. The data is at cylinder 0, head 1, sectors 1 and 9.
		Tools80Run.Disk disk = new Tools80Run.Disk(0xFF)
				.put(0, 0, 2, 0, "PC-8001 Micro Disk Basic  2W Ver 1.2".getBytes())
				.put(18, 1, 1, 0, join("GAME     ".getBytes(), bytes(0x80, 2, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF),
						"PROG     ".getBytes(), bytes(0x80, 3, 0x00, 0xC0, 0xFF, 0xFF, 0xFF)))
				.put(18, 1, 14, 2, bytes(0xC1, 0xC1))
				.put(0, 1, 1, 0, basic)
				.put(0, 1, 9, 0, bytes(1, 2, 3, 4, 5, 6, 7, 8));
		write(dir, "M.d88", disk.image);
		tools80(path("M.d88"));
		assertArrayEquals(basic, read(dir, "M/00000000.bas"));
		// The .bin gets a head of start C000 and end C100, then the whole 256-byte sector: 8 data
		// bytes and 248 bytes of 0xFF.
		assertArrayEquals(join(bytes(0x00, 0xC0, 0x00, 0xC1, 1, 2, 3, 4, 5, 6, 7, 8), repeat(0xFF, 248)),
				read(dir, "M/00000001.bin"));
		String cas = text(dir, "M/M.cas");
		assertTrue(cas.contains("\t*TITLE\tGAME     \n\t*BAS\t00000000.bas\t//\tname=\n"), cas);
		assertTrue(cas.contains("\t*TITLE\tPROG     \n\t*BIN\t00000001.bin\t// [C000,C0FF]\n"), cas);
	}

	@Test
	void characterTextToFont() throws Exception {
		StringBuilder chr = new StringBuilder("// font\n");
		for (int row = 0; row < 8; row++) {
			for (int c = 0; c < 8; c++) {
				// Character 0, row 0 is ..#....# = 0x21, and character 7, row 7 (row + c == 14) is
				// all set.
				chr.append(c > 0 ? "\t" : "").append(row + c == 0 ? "..#....#" : row + c == 14 ? "########" : "........");
			}
			chr.append('\n');
		}
		write(dir, "F.chr", chr.toString());
		Tools80Run run = tools80(path("F.chr"));
		assertTrue(run.out.contains("OBJ : F.FON [8]"), run.out);
		byte[] fon = new byte[64];
		fon[0] = 0x21;
		// Each character's eight rows are stored together, so character 7, row 7 lands at 7 × 8 +
		// 7 = 63.
		fon[63] = (byte) 0xFF;
		assertArrayEquals(fon, read(dir, "F.FON"));
	}

	@Test
	void checkedErrorsEndInErrorLine() throws Exception {
		// A zero-length .bas, a CHR line of three cells and a disk of zeros each end in an error
		// line naming its cause.
		write(dir, "E.bas", new byte[0]);
		assertError(tools80(path("E.bas")), "No Data / File Not Found");
		write(dir, "E.chr", "........\t........\t........\n");
		assertError(tools80(path("E.chr")), "Bad CHR File", "Line(1)");
		write(dir, "E.d88", new Tools80Run.Disk(0).image);
		assertError(tools80(path("E.d88")), "Unknown Format(System)");
	}

	@Test
	void cassettePlaysRecordedTape() throws Exception {
		File bas = write(dir, "P.bas", PROGRAM);
		Cassette tape = new Cassette();
		tape.writeTITLE("GAME");
		Bas2Cmt.execute(tape, bas, null, -1, false);
		tape.play(1);
		assertEquals("BASIC [j80]", tape.readNOTE());
		byte[] head = basicTape("j80", new byte[0]);
		// The header block plays back as the ten 0xD3 and j80 padded with zeros.
		for (int i = 0; i < head.length; i++) {
			assertEquals(head[i] & 255, tape.read());
		}
		assertEquals("BASIC(Body)", tape.readNOTE());
		assertEquals(0, tape.readCOUNTER());
		// 0x2B is PROGRAM's first byte, the low byte of its first link.
		assertEquals(0x2B, tape.read());
		assertEquals(-2, tape.stop());
		tape.prev();
		// prev moves back into the header block, which reads 0xD3.
		assertEquals(0xD3, tape.read());
		tape.next(Cassette.CAS_DATA);
		assertEquals("BASIC(Body)", tape.readNOTE());
		// The index lists the title as #1, followed by the notes of its two blocks.
		assertEquals("#1 : GAME\n\tBASIC [j80]\n\tBASIC(Body)\n", tape.getINDEX(-1));
		// With no index mark on the tape, next goes round once and stops where it started.
		tape.getStatus();
		// Bounded at ten seconds, so a search that never stops fails instead of hanging.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> tape.next(Cassette.CAS_INDEX));
		assertEquals("BASIC(Body)", tape.readNOTE());
		assertEquals(0, tape.readCOUNTER());
		// A tape image recorded from an offset: its first block holds the bytes from there.
		File cmt = write(dir, "L.cmt", join(repeat(0x11, 8), basicTape("PROG", BODY)));
		Cassette from = new Cassette();
		from.writeTITLE("L");
		// Recorded from offset 3, the first block begins with the last five of the eight 0x11
		// bytes.
		Cmt2Cmt.execute(from, cmt, 3, -1);
		from.play(1);
		for (byte b : join(repeat(0x11, 5), basicTape("PROG", new byte[0]))) {
			assertEquals(b & 255, from.read());
		}
		// The body block's note gives its size, 18 bytes.
		assertEquals("BASIC (18byte)", from.readNOTE());
		assertEquals(0, from.readCOUNTER());
	}
}
