/*
 * Command-line entry point that converts PC-8001 emulator files. It picks one converter from the
 * input path: a directory, or the file's lower-cased extension. main parses the options and prints
 * the version box or usage. It then sends the single input path to one private wrapper method.
 * Each wrapper opens the output files, writes any title header, calls the matching converter's
 * execute, and closes or writes its output in a finally block, so partial output survives a
 * failure. The header and result printing is split so that the source, object and result text land
 * on consecutive console lines.
 */
package hal8999.tools80;

import hal8999.lib.tapeImage.Bas2Cmt;
import hal8999.lib.tapeImage.Bin2Cmt;
import hal8999.lib.tapeImage.CasFile;
import hal8999.lib.tapeImage.Cassette;
import hal8999.lib.tapeImage.Cmt2Cmt;
import hal8999.lib.tapeImage.CmtFile;
import hal8999.lib.tapeImage.Dat2Cmt;
import hal8999.lib.tapeImage.Dmp2Cmt;
import hal8999.lib.tapeImage.Ipl2Cmt;
import hal8999.lib.tapeImage.T882Cmt;
import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

///////////////////////////////////////////////////////////////////////////
//	Class:		tools80
//	Function:	PC-8001emulator用ツール群のメインクラス
///////////////////////////////////////////////////////////////////////////
public final class tools80 {
	/**
	 * Banner text that showVersion pads with fixed spaces into the boxed version display.
	 */
	public static final String TITLE 	   = "tools80 - PC-8001 Emulator Utilities";
	public static final String VERSION     = "Release 6b3 (Ver.6.b.2)";
	public static final String COPYRIGHT   = "Copyright (c)1998-2011 Example Authors";

	/**
	 * Prints the Java version and the boxed banner; when all is true it also lists every
	 * converter's version line, with multi-line version lists expanded by printVersionList.
	 */
	private static void showVersion(boolean all) {
		Utilities80.showJavaVersion();
    	System.out.println("+----------------------------------------------+");
		System.out.println("|     "+TITLE+"     |");
		System.out.println("|           "+VERSION+"            |");

		if (all) {
			System.out.println("|           + "+Dir2Cpm.getVersion()+"          |");
			printVersionList(Dir2Cas.getVerList());
			System.out.println("|           + "+D882Dir.getVersion()+"          |");
			printVersionList(Job2Cmt.getVerList());
			System.out.println("|           + "+Dmp2Cmt.getVersion()+"          |");
			System.out.println("|           + "+Chr2Fon.getVersion()+"          |");
			System.out.println("|           + "+Cmt2Mem.getVersion()+"          |");
			System.out.println("|           + "+Cmt2Cmt.getVersion()+"          |");
			System.out.println("|           + "+T882Cmt.getVersion()+"          |");
			System.out.println("|           + "+Bas2Cmt.getVersion()+"          |");
			System.out.println("|           + "+Bin2Cmt.getVersion()+"          |");
			System.out.println("|           + "+Ipl2Cmt.getVersion()+"          |");
			System.out.println("|           + "+Dat2Cmt.getVersion()+"          |");
		}
		System.out.println("|    "+COPYRIGHT+"    |");
		System.out.println("+----------------------------------------------+");
	}

	/**
	 * Prints the first entry of a converter's version list with a "+" marker and indents each
	 * later entry beneath it; expects at least one element.
	 */
	private static void printVersionList(String[] verList) {
		System.out.println("|           + "+verList[0]+"          |");
		for (int i=1; i<verList.length; i++) {
			System.out.println("|             "+verList[i]+"          |");
		}
	}

	/**
	 * Parses options in any order and takes the last non-option argument as the input path. It
	 * prints the banner, then dispatches on the path type, checking a directory first and then the
	 * extension. Exits with status 1 after showing version or help, and with status 0 otherwise,
	 * including after a reported conversion error.
	 */
	public static void main(String argv[]) {
		// Sends error output into standard output so that error text and progress lines share one
		// stream and stay in order.
		System.setErr(System.out);

		String parmFile = null;
		// -1 is passed on when no -fmt option is given and is handed to D882Dir.getFormatID
		// unchanged.
		int fmt = -1;
		boolean help = false;
		boolean verbose = false;
		boolean all = false;
		boolean cpm = false;
		boolean mem = false;
		// Default CP/M system image, used when -cpm has no "=value" part.
		String cpmFile = "cpm.d88";

		//--< パラメータ取得 >------------------------------------------------
		for (int i=0; i<argv.length; i++){
			if (argv[i].startsWith("-")) {
				if (argv[i].equals("-version")) {
					// -version only turns on the full version listing in showVersion and then ends
					// the run with exit status 1.
					verbose = true;
				}
				else if (argv[i].equals("-help")) {
					help = true;
				}
				else if (argv[i].equals("-all")) {
					all = true;
				}
				else if (argv[i].equals("-mem")) {
					mem = true;
				}
				else if (argv[i].startsWith("-cpm")) {	//'-cpm=cpm.d88'
					cpm = true;
					int j = argv[i].indexOf("=");		// position of "="
					if (j > 0) {
						cpmFile = argv[i].substring(++j);
					}
				}
				else if (argv[i].startsWith("-fmt=")) {
					try {
						// A parse failure stops the program through abend instead of falling back
						// to the default -1.
						fmt = Utilities80.getInt(argv[i]);
					}
					catch(NumberFormatException e) {
						Utilities80.abend(e);
					}
				}
				else {
					// Unknown options are reported but not fatal; parsing goes on.
					System.out.println(argv[i] + " : Unknown Option");
				}
			}
			else {
				try {
					// The canonical path makes getParentFile non-null in printSrcName and gives
					// the output files built by appending to parmFile an absolute location.
					parmFile = (new File(argv[i])).getCanonicalPath();
				} catch (IOException e) {
					Utilities80.abend(e);
				}
			}
		}

		//--< Version情報 or Help表示 >---------------------------------------
		if ((parmFile == null) && (verbose == false)) {help = true;}
		// With no input file and no -version, help is forced on, so this call shows the short
		// banner followed by the usage line.
		showVersion(verbose);
		if (help) {
			System.out.println("\nusage : java -jar [-java options] tools80 filename");
		}

		if (verbose||help) {
			System.exit(1);
		}
		File parm;   String pathName;

		try {
			parm = new File(parmFile);
			// Extension matching uses the lower-cased path, so ".D88" and ".d88" are treated
			// alike, while output names are still built from the original parmFile.
			pathName = parmFile.toLowerCase();

			//---< .ディレクトリ .D88 >-------------------------------
			if (parm.isDirectory()) {
				// For a directory, -cpm builds "<dir>.d88" from the CP/M image plus the
				// directory's files; otherwise a "<dir>.cas" listing is written.
				if (cpm) {
					File cpmSrc = new File(cpmFile);
					File d88 = new File(parmFile+".d88");
					printHeader(Dir2Cpm.getVersion(), d88, parm);
					printResult(dir2cpm(d88, cpmSrc, parm));
				} else {
					File cas = new File(parmFile+".cas");
					printHeader(Dir2Cas.getVerList(), cas, parm);
					printResult(dir2cas(cas, parm));
				}
			}

			//---< .D88 >--------------------------------------------
			else if (pathName.endsWith(".d88")) {
				// The output directory is the D88 path passed through changeSuffix with an empty
				// suffix, and the CAS listing inside it takes the directory's own name plus
				// ".cas".
				File dirTo = new File(Utilities80.changeSuffix(parmFile, ""));
				dirTo.mkdirs();
				printHeader(D882Dir.getVersion(), dirTo, parm);
				printResult(d882dir(dirTo,
				                    new File(dirTo, dirTo.getName()+".cas"),
				                    parm, fmt));
			}

			//---< JOB >---------------------------------------------
			else if (pathName.endsWith(".job")) {
				printHeader(Job2Cmt.getVerList(), parm);
				printResult(job2cmt(parm));
			}

			//---< CAS >---------------------------------------------
			else if (pathName.endsWith(".cas")) {
				// CAS input goes through the same Job2Cmt path as JOB input and writes no separate
				// output file from this method.
				printHeader(Job2Cmt.getVerList(), parm);
				printResult(job2cmt(parm));
			}


			//---< CHR >---------------------------------------------
			else if (pathName.endsWith(".chr")) {
				File fon = new File(Utilities80.changeSuffix(parmFile, ".FON"));
				printHeader(Chr2Fon.getVersion(), fon, parm);
				printResult(chr2fon(fon, parm));
			}

			//---< CMT >---------------------------------------------
			//   mem=TRUE  : CMT -> MEM
			//   mem=FALSE : CMT -> CAS
			else if (pathName.endsWith(".cmt")) {
				if (mem) {
					File memFile = new File(Utilities80.changeSuffix(parmFile, ".mem"));
					printHeader(Cmt2Mem.getVersion(), memFile, parm);
					printResult(cmt2mem(memFile, parm));
				}
				else {
					File cas = new File(parmFile+".cas");
					// Slot 0 (CMT output) stays null, so cmt2cas writes only the CAS file, and
					// printObjName lists just the CAS name.
					File cmtTo[] = new File[]{null, cas};
					printHeader(Cmt2Cmt.getVersion(), cmtTo, parm);
					printResult(cmt2cas(cas, cmtTo[0],   // parmはdirはなく絶対Path
										true, parm));
				}
			}

			//---< TAP >---------------------------------------------
			else if (pathName.endsWith(".t88")) {
				// A T88 tape yields both a .cmt and a .cas beside it; index 1 is the CAS and index
				// 0 the CMT in the t882cmt call.
				File cmtFrom[] = new File[]{new File(Utilities80.changeSuffix(parmFile, ".cmt")),
						   					  new File(Utilities80.changeSuffix(parmFile, ".cas"))};
				printHeader(T882Cmt.getVersion(), cmtFrom, parm);
				printResult(t882cmt(cmtFrom[1], cmtFrom[0],
								 			true, parm));
			}

			//---< BASIC >-------------------------------------------
			else if (pathName.endsWith(".bas")) {
				// Only a CMT target is set here; with the CAS slot null, writeTitle returns early
				// and no label or title record is written.
				File cmtTo[] = new File[]{new File(parmFile+".cmt"), null};
				printHeader(Bas2Cmt.getVersion(), cmtTo, parm);
				printResult(bas2cmt(cmtTo[1], cmtTo[0],
									true,   // single file to CAS
									parm,
									null,	// name
									-1,
									all));
			}
			//---< PC-8001 m/c Dump >--------------------------------
			else if (pathName.endsWith(".dmp")) {
				// No CAS is made from a dump, so writeTitle skips its title records; the .log file
				// receives Dmp2Cmt's log output.
				File cas = null;
				File log = new File(Utilities80.changeSuffix(parmFile, ".log"));
				File cmtTo[] = new File[] {new File(Utilities80.changeSuffix(parmFile, ".cmt")),
					   					  cas,
					   					  log};
				printHeader(Dmp2Cmt.getVersion(), cmtTo, parm);
				printResult(dmp2cmt(log, cas, cmtTo[0],
										  true, parm));
			}
			//---< Multi >--------------------------------------------
			//   その他のファイル -> CMT
			else {
				File cmtTo[] = new File[]{new File(parmFile+".cmt"), null};
				printHeader(Bin2Cmt.getVersion(), cmtTo, parm);
				printResult(bin2cmt(cmtTo[1],   // casNull
									cmtTo[0],   // cmt
									true,   // single file to CAS
									parm,
									null));
			}

		} catch(Exception80 e) {
			// A converter's Exception80 is shown as " [ERROR]" plus its message; the exit status
			// is still 0.
			printResult(e);
		}
		System.exit(0);
	}

	/**
	 * Builds a Cassette, adds title records only when a CAS target exists, and runs Bas2Cmt. In
	 * finally it writes the cassette to the CMT and/or CAS files even on failure, after an ERROR
	 * record holding the exception message. A single CAS passes null as the companion CMT to
	 * createCasFile.
	 */
	private static String bas2cmt(File cas, File cmt, boolean single, File casFrom, String name, int remAddress, boolean all) throws Exception80 {
		String	errorMessage;
		Cassette cmtTo = null;

		errorMessage = null;
		try {
			// Created inside try so that a failure before this point leaves cmtTo null and no
			// output file is written in finally.
			cmtTo = new Cassette();
			writeTitle(cmtTo, Bas2Cmt.getVersion(), cas, cmt, single, casFrom);
			return Bas2Cmt.execute(cmtTo, casFrom, name, remAddress, all);
		}
		catch (Exception80 e) {
			// Recorded before rethrowing so that finally can append the message to the cassette
			// before the files are produced.
			errorMessage = e.getMessage();
			throw e;
		}
		finally {
			if (cmtTo != null) {
				if (errorMessage != null) {
					cmtTo.writeERROR(errorMessage);
				}
				if (cmt != null) {
					CmtFile.createCmtFile(cmt,cmtTo);
				}
				if (cas != null) {
					CasFile.createCasFile(cas, cmtTo, single ? null : cmt, null);
				}
			}
		}
	}

	/**
	 * Same wrap-execute-flush pattern as bas2cmt, driving Bin2Cmt with the given display name.
	 */
	private static String bin2cmt(File cas, File cmt, boolean single, File casFrom, String name) throws Exception80 {
		String	errorMessage;
		Cassette cmtTo = null;

		errorMessage = null;
		try {
			cmtTo = new Cassette();
			writeTitle(cmtTo, Bin2Cmt.getVersion(), cas, cmt, single, casFrom);
			return Bin2Cmt.execute(cmtTo, casFrom, name);
		}
		catch (Exception80 e) {
			errorMessage = e.getMessage();
			throw e;
		}
		finally {
			if (cmtTo != null) {
				if (errorMessage != null) {
					cmtTo.writeERROR(errorMessage);
				}
				if (cmt != null) {
					CmtFile.createCmtFile(cmt,cmtTo);
				}
				if (cas != null) {
					CasFile.createCasFile(cas, cmtTo, single ? null : cmt, null);
				}
			}
		}
	}

	/**
	 * Same pattern for T88 tapes; the two -1L arguments are passed to T882Cmt.execute unchanged.
	 */
	private static String t882cmt(File cas, File cmt, boolean single, File casFrom) throws Exception80 {
		String	errorMessage;
		Cassette cmtTo = null;

		errorMessage = null;
		try {
			cmtTo = new Cassette();
			writeTitle(cmtTo, T882Cmt.getVersion(), cas, cmt, single, casFrom);
			return T882Cmt.execute(cmtTo, casFrom, -1L, -1L);
		}
		catch (Exception80 e) {
			errorMessage = e.getMessage();
			throw e;
		}
		finally {
			if (cmtTo != null) {
				if (errorMessage != null) {
					cmtTo.writeERROR(errorMessage);
				}
				if (cmt != null) {
					CmtFile.createCmtFile(cmt,cmtTo);
				}
				if (cas != null) {
					CasFile.createCasFile(cas, cmtTo, single ? null : cmt, null);
				}
			}
		}
	}

	/**
	 * Same pattern for CMT-to-CMT/CAS re-encoding through Cmt2Cmt, with -1L passed for both long
	 * arguments.
	 */
	private static String cmt2cas(File cas, File cmt, boolean single, File casFrom) throws Exception80 {
		String	errorMessage;
		Cassette cmtTo = null;

		errorMessage = null;
		try {
			cmtTo = new Cassette();
			writeTitle(cmtTo, Cmt2Cmt.getVersion(), cas, cmt, single, casFrom);
			return Cmt2Cmt.execute(cmtTo, casFrom, -1L, -1L);
		}
		catch (Exception80 e) {
			errorMessage = e.getMessage();
			throw e;
		}
		finally {
			if (cmtTo != null) {
				if (errorMessage != null) {
					cmtTo.writeERROR(errorMessage);
				}
				if (cmt != null) {
					CmtFile.createCmtFile(cmt,cmtTo);
				}
				if (cas != null) {
					CasFile.createCasFile(cas, cmtTo, single ? null : cmt, null);
				}
			}
		}
	}

	/**
	 * Same pattern as bas2cmt, plus an optional log writer that is overwritten on open. An
	 * IOException is wrapped in an Exception80 so that callers see a single exception type. On
	 * failure the error text goes both into the cassette and onto the log's last line.
	 */
	private static String dmp2cmt(File log, File cas, File cmt, boolean single, File dmpFrom) throws Exception80 {
		String	errorMessage;
		BufferedWriter logOut = null;
		Cassette cmtTo = null;

		errorMessage = null;
		try {
			if (log != null) {
				// Opened before the cassette exists, so an open failure leaves cmtTo null and
				// produces no CMT file.
				logOut = new BufferedWriter(new OutputStreamWriter((new FileOutputStream(log , false))));
			}
			cmtTo = new Cassette();
			writeTitle(cmtTo, Dmp2Cmt.getVersion(), cas, cmt, single, dmpFrom);
			return Dmp2Cmt.execute(cmtTo, logOut, true, dmpFrom);
		}
		catch (IOException e) {
			Exception80 e2 = new Exception80("tools80",e);
			errorMessage = e2.getMessage();
			throw e2;
		}
		catch (Exception80 e) {
			errorMessage = e.getMessage();
			throw e;
		}
		finally {
			if (cmtTo != null) {
				if (errorMessage != null) {
					cmtTo.writeERROR(errorMessage);
				}
				if (cmt != null) {
					CmtFile.createCmtFile(cmt,cmtTo);
				}
				if (cas != null) {
					CasFile.createCasFile(cas, cmtTo, single ? null : cmt, null);
				}
			}
			if (logOut != null) {
				try {
					if (errorMessage != null) {
						logOut.write(errorMessage+"\n");
					}
					logOut.flush();
					// Log closing is done after the cassette files are written, so a close failure
					// exits through abend only once the tape output is already on disk.
					logOut.close();
				} catch (IOException ee) {
					Utilities80.abend(ee);
				}
			}
		}
	}

	/**
	 * Passes the file straight to Job2Cmt and returns its result text unchanged.
	 */
	private static String job2cmt(File cmt) throws Exception80 {
		return Job2Cmt.execute(cmt);
	}

	/**
	 * Opens the .FON output for overwrite, lets Chr2Fon write into it from the character file, and
	 * flushes and closes it in finally; IOException is rethrown as Exception80.
	 */
	private static String chr2fon(File fon, File chr) throws Exception80 {
		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream((new FileOutputStream(fon ,false)));
			return Chr2Fon.execute(os,chr);
		} catch (IOException e) {
			throw new Exception80("tools80",e);
		} finally {
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (IOException ee) {
					Utilities80.abend(ee);
				}
			}
		}
	}

	/**
	 * Same stream pattern as chr2fon, writing the memory image produced by Cmt2Mem from the CMT
	 * file.
	 */
	public static String cmt2mem(File output, File cmt) throws Exception80 {
		BufferedOutputStream os=null;

		try {
			os = new BufferedOutputStream((new FileOutputStream(output, false)));
			return Cmt2Mem.execute(os, cmt);
		} catch (IOException e) {
			throw new Exception80("tools80",e);
		} finally {
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (IOException ee) {
					Utilities80.abend(ee);
				}
			}
		}
	}

	/**
	 * Writes a Shift-JIS text listing: the header from the text-form writeTitle first, then
	 * whatever Dir2Cas.execute emits. On error the message is added through CasFile.writeError
	 * before the writer is flushed and closed. When cas is null, execute receives a null writer.
	 */
	private static String dir2cas(File cas, File dir) throws Exception80 {
		String	errorMessage;
		BufferedWriter out = null;

		errorMessage = null;
		try {
			if (cas != null) {
				String encoding = "SJIS";
				out = new BufferedWriter(new OutputStreamWriter((new FileOutputStream(cas, false)),encoding));
				writeTitle(out, encoding, Dir2Cas.getVersion(), cas.getName(), dir.getPath());
			}
			return Dir2Cas.execute(out, dir);
		}
		catch (IOException e) {
			Exception80 e2 = new Exception80("tools80",e);
			errorMessage = e2.getMessage();
			throw e2;
		}
		catch (Exception80 e) {
			errorMessage = e.getMessage();
			throw e;
		}
		finally {
			if (out != null) {
				try {
					if (errorMessage != null) {
						CasFile.writeError(out, errorMessage);
					}
					out.flush();
					out.close();
				} catch (IOException e) {
					Utilities80.abend(e);
				}
			}
		}
	}

	/**
	 * Makes a new D88 image whose start is a byte-for-byte copy of the CP/M source image. It then
	 * reopens that image for read-write and lets Dir2Cpm add the directory's files.
	 */
	private static String dir2cpm(File d88, File cpmSrc, File dir) throws Exception80 {
		D88File d = null;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			long cpmSize = cpmSrc.length();
			in = new BufferedInputStream(new FileInputStream(cpmSrc));
			out = new BufferedOutputStream((new FileOutputStream(d88, false)));
			//----< System ﾄﾗｯｸ複写 >-----------------------------------
			for (long i=0; i<cpmSize; i++) {
				out.write( in.read() );
			}
			// The copy must be closed before reopening the same file as a D88File; otherwise
			// buffered bytes could still be unwritten when Dir2Cpm reads it.
			out.flush();
			out.close();
			in.close();

			d = new D88File(d88, "rw");
			return Dir2Cpm.execute(d, dir);
		} catch (IOException e) {
			throw new Exception80("tools80",e);
		} finally {
			// Closes the copy streams again in case the copy loop failed part way, then closes the
			// D88 image.
			try {
				if (in != null) { in.close(); }
				if (out != null) { out.close(); }
			} catch (IOException ee) {
				Utilities80.abend(ee);
			}
			if (d != null) {
				try {
					d.close();
				} catch (IOException ee) {
					Utilities80.abend(ee);
				}
			}
		}
	}


	/**
	 * Opens the D88 read-only and resolves the format ID from the image and the requested fmt. It
	 * then extracts files into dirTo, optionally writing a Shift-JIS CAS listing. The error
	 * message, if any, is appended to the listing in finally, after the image is closed.
	 */
	private static String d882dir(File dirTo, File cas, File d88, int fmt) throws Exception80 {
		String	errorMessage = null;
		BufferedWriter out = null;
		D88File d = null;
		try {
			d = new D88File(d88,"r");
			fmt = D882Dir.getFormatID(d, fmt);
			// CP/M formats get no CAS listing, so the writer stays null when D882Dir.execute runs.
			if (D882Dir.isCPM(fmt)) {
				cas = null;
			}
			dirTo.mkdirs();
			if (cas != null) {
				String encoding = "SJIS";
				out = new BufferedWriter(new OutputStreamWriter((new FileOutputStream(cas, false)),encoding));
				writeTitle(out, encoding, D882Dir.getVersion(), cas.getName(), d88.getName());
			}
			return D882Dir.execute(dirTo, out, d, fmt);
		} catch (IOException e) {
			Exception80 e2 = new Exception80("tools80",e);
			errorMessage = e2.getMessage();
			throw e2;
		}
		catch (Exception80 e) {
			errorMessage = e.getMessage();
			throw e;
		}
		finally {
			if (d != null) {
				try {
					d.close();
				} catch (IOException e) {
					Utilities80.abend(e);
				}
			}
			if (out != null) {
				try {
					if (errorMessage != null) {
						CasFile.writeError(out, errorMessage);
					}
					out.flush();
					out.close();
				} catch (IOException e) {
					Utilities80.abend(e);
				}
			}
		}
	}

	/**
	 * Adds a version label then the source/destination records, but only when a CAS target is
	 * given; CMT-only output gets no title records.
	 */
	private static void writeTitle(Cassette cmt, String version, File cas, File cmtFrom, boolean singleCas, File casFrom) {
		if (cas == null) {
			return;
		}
		cmt.writeLABEL(version);
		writeTitle(cmt, cas, cmtFrom, singleCas, casFrom);
	}

	/**
	 * Variant for converters that report a version list; only the first entry becomes the label.
	 */
	private static void writeTitle(Cassette cmt, String[] verList, File cas, File cmtFrom, boolean singleCas, File casFrom) {
		if (cas == null) {
			return;
		}
		cmt.writeLABEL(verList[0]);
		writeTitle(cmt, cas, cmtFrom, singleCas, casFrom);
	}

	/**
	 * For a single CAS, or when there is no CMT file, the label reads "a.bas > a.cas" and the
	 * title is "a.bas". Otherwise, for example, it reads "x.t88 > x.cmt, x.cas" with the title
	 * "x.cmt, x.cas".
	 */
	private static void writeTitle(Cassette cmt, File cas, File cmtFrom, boolean singleCas, File casFrom) {
		String srcTitle;
		String dstTitle;

		if (singleCas || cmtFrom == null) {
			srcTitle = casFrom.getName();
			dstTitle = cas.getName();
			cmt.writeLABEL(srcTitle+" > "+dstTitle);
			cmt.writeTITLE(srcTitle);
		}
		else {
			srcTitle = cmtFrom.getName();
			dstTitle = srcTitle + ", " + cas.getName();
			cmt.writeLABEL(casFrom.getName()+" > "+dstTitle);
			cmt.writeTITLE(dstTitle);
		}
	}

	/**
	 * Writes the text listing header: an encoding directive line, a blank line, the version, the
	 * "source > target" line and a closing blank line.
	 */
	private static void writeTitle(BufferedWriter out, String encoding, String version, String casName, String dirPath) throws IOException {
		out.write("//\t*encoding\t"+encoding+"\n\n");
		out.write("##\t"+version+"\n");
		out.write("##\t"+dirPath+" > "+casName+"\n");
		out.write("\n");
	}

	/**
	 * Without an object name the SRC line is left unterminated, so printResult's text appears on
	 * the same line.
	 */
	private static void printHeader(String version, File casFrom) {
		printVersion(version);
		printSrcName(casFrom);
	}
	private static void printHeader(String version, File cas, File casFrom) {
		printVersion(version);
		printSrcName(casFrom);
		printObjName(cas);
	}
	private static void printHeader(String version, File cmt[], File casFrom) {
		printVersion(version);
		printSrcName(casFrom);
		printObjName(cmt);
	}
	private static void printHeader(String ver[], File casFrom) {
		printVersion(ver);
		printSrcName(casFrom);
	}
	private static void printHeader(String ver[], File cas, File casFrom) {
		printVersion(ver);
		printSrcName(casFrom);
		printObjName(cas);
	}
	private static void printHeader(String ver[], File cmt[], File casFrom) {
		printVersion(ver);
		printSrcName(casFrom);
		printObjName(cmt);
	}
	private static void printVersion(String version) {
		System.out.println("# "+version);
	}
	private static void printVersion(String ver[]) {
		System.out.println("# "+ver[0]);
	}
	/**
	 * A directory source is printed as its full path marked "<Dir>". A file is printed as its
	 * parent's absolute path on a DIR line, then its bare name. Neither branch ends the line, so
	 * the OBJ line or the result follows.
	 */
	private static void printSrcName(File casFrom) {
		if (casFrom.isDirectory()) {
			System.out.print("#     SRC : ");
			System.out.print(casFrom.getPath());
			System.out.print("<Dir>");
		}
		else {
			System.out.print("#     DIR : ");
			System.out.println(casFrom.getParentFile().getAbsolutePath());
			System.out.print("#     SRC : ");
			System.out.print(casFrom.getName());
		}
	}
	/**
	 * The leading newline ends the SRC line left open by printSrcName; this line is itself left
	 * open for the result.
	 */
	private static void printObjName(File cas) {
		System.out.print("\n#     OBJ : ");
		System.out.print(cas.getName());
		if (cas.isDirectory()) {
			System.out.print("<Dir>");
		}
	}
	/**
	 * Joins the non-null names with ", ", tagging directories with "<Dir>"; for {x.cmt, null,
	 * x.log} it prints "x.cmt, x.log".
	 */
	private static void printObjName(File cmt[]) {
		String names = null;
		for (int i=0; i<cmt.length; i++) {
			if (cmt[i] != null) {
				if (names == null) {
					names = cmt[i].getName();
				}
				else {
					names = names + ", " + cmt[i].getName();
				}
				if (cmt[i].isDirectory()) {
					names = names + "<Dir>";
				}
			}
		}
		System.out.print("\n#     OBJ : "+names);
	}
	/**
	 * A null result prints nothing. An empty string prints " [OK]" on the open line. A result
	 * starting with "[" is appended after one space. Any other text starts a new line and is
	 * indented by Utilities80.blockquote with a tab.
	 */
	private static void printResult(String result) {
		if (result != null) {
			if (result.equals("")) {
				System.out.println(" [OK]");
			}
			else if (result.startsWith("[")) {
				System.out.print(" ");
				System.out.println(result);
			}
			else {
				System.out.print("\n");
				System.out.println(Utilities80.blockquote(result, "\t"));
			}
		}
	}
	/**
	 * Ends the open header line with " [ERROR]" and prints the exception message on the next line.
	 */
	private static void printResult(Exception e) {
		System.out.println(" [ERROR]");
		System.out.println(e.getMessage());
	}

	/**
	 * Only static members are used, so instances are blocked.
	 */
	private tools80() {}
}
