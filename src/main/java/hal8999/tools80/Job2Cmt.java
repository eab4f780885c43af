/*
 * Runs a tab-separated job file line by line to build one or more cassette images, calling a
 * converter for each part line. Lines starting with * set the source directory, the output
 * directory and the current output cassette. The lines that follow add IPL, binary, BASIC, T88 or
 * CMT parts to that cassette. The pending cassette is written with CmtFile.createCmtFile when the
 * next *OBJ or *OUT arrives, and again when reading stops, either normally or by error.
 */
package hal8999.tools80;

import hal8999.lib.tapeImage.Bas2Cmt;
import hal8999.lib.tapeImage.Bin2Cmt;
import hal8999.lib.tapeImage.Cassette;
import hal8999.lib.tapeImage.CmtFile;
import hal8999.lib.tapeImage.CmtUtil;
import hal8999.lib.tapeImage.Dat2Cmt;
import hal8999.lib.tapeImage.Ipl2Cmt;
import hal8999.lib.tapeImage.T882Cmt;
import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public final class Job2Cmt {
	private static final String VERSION = "Job2Cmt : Version 6.b.0";
	private static final String[] VERLIST = {
		VERSION,
		Bas2Cmt.getVersion(), Bin2Cmt.getVersion(), Ipl2Cmt.getVersion(),
		Dat2Cmt.getVersion(), T882Cmt.getVersion(), CmtUtil.getVersion()
	};

	public static final String	getVersion() {
		return(VERSION);
	}
	public static final String[] getVerList() {
		return(VERLIST);
	}

	private static final String ErrAt = "Job2Cmt";
	private static final String Err01 = "No Data / File Not Found";
	private static final String Err80 = "Converter Error";

	public static String execute(File jobfile) throws Exception80 {
		if (jobfile.length() == 0) {
			throw new Exception80(ErrAt, Err01, jobfile);
		}

		String jobdir = jobfile.getParent();
		BufferedReader reader = null;

		try {
			// The reader decodes with whatever encoding Utilities80.getEncoding picks for this
			// file.
			String encoding = Utilities80.getEncoding(jobfile);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(jobfile),encoding));
			return(execute(reader, jobdir));
		} catch(IOException ioex) {
			throw new Exception80(ErrAt, ioex, jobfile);
		} catch(Exception80 ex) {
			// Converter errors are rethrown with the job file attached, and the reader is closed
			// in every case.
			throw new Exception80(ex, jobfile);
		} finally {
			try {
				if (reader != null) { reader.close(); }
			} catch(IOException ioex) {
				Utilities80.abend(ioex);
			}
		}
	}
	private static String execute(BufferedReader reader, String jobdir) throws Exception80 {
		String err = null;
		int factor, factorParts;
		int lineno = 0;
		factorParts = 0;
		String srcdir, dataName;
		// Both directories start as the job file's own directory until *SRC or *OUT changes them.
		srcdir = dataName = jobdir;
		File srcFile, casfile = null;
		String jobline = "";
		String iplName = null;
		StringTokenizer st = null;
		Cassette cas = null;
		String cmd, name;
		try {
			System.out.print("\n" + "-----------------------------------------------");
			while((jobline = reader.readLine()) != null) {
				lineno++;
				if (jobline.length() == 0) { continue; }
				srcFile = null;
				name    = null;
				factor = -1;
				// Only tab characters separate fields, so spaces stay inside a token.
				st = new StringTokenizer(jobline, "	");
				if (!st.hasMoreTokens()) { continue; }
				cmd = st.nextToken();
				if (cmd.startsWith("//")) { continue; }
				if (cmd.startsWith("##")) { continue; }
				// A *SRC, *OUT or *OBJ operand starting with // is ignored, and the earlier
				// setting stays.
				if (cmd.equals("*SRC")) {
					if (st.hasMoreTokens()) {
						name = st.nextToken();
						if (!name.startsWith("//")) {
							srcdir = Utilities80.getCanonicalPath(jobdir, name);
						}
					}
					continue;
				}
				if (cmd.equals("*TITLE")) {
					continue;
				}
				if (cmd.equals("*OUT")) {
					if (st.hasMoreTokens()) {
						name = st.nextToken();
						if (!name.startsWith("//")) {
							dataName = Utilities80.getCanonicalPath(jobdir, name);
							System.out.print("\n" + " => " + dataName);
							File dirc = new File(dataName);
							if (dirc.mkdirs()) {
								System.out.print(" ...make Dir(s)");
							}
							// The pending cassette is saved; clearing casfile makes later lines be
							// skipped until the next *OBJ.
							if (cas != null) {
								CmtFile.createCmtFile(casfile, cas);
								cas = null;
							}
							casfile = null;
						}
					}
					continue;
				}
				if (cmd.equals("*OBJ")) {
					if (st.hasMoreTokens()) {
						name = st.nextToken();
						if (!name.startsWith("//")) {
							if (cas != null) {
								CmtFile.createCmtFile(casfile, cas);
								cas = null;
							}
							System.out.print("\n");
							if (name.length() < 8) {
								System.out.print(name + "		" + "<= ");
							} else {
								System.out.print(name + "	" + "<= ");
							}
							// The object name is resolved against the current output directory, so
							// *OUT must come before the *OBJ it applies to.
							casfile = Utilities80.getCanonicalFile(dataName, name);
							cas     = new Cassette();
							cas.writeTITLE("");
							factorParts = 0;
						}
					}
					continue;
				}
				// Part lines are dropped while no cassette is open: before the first *OBJ and
				// after each *OUT.
				if (casfile == null) { continue; }
				if (cmd.startsWith("%%")) { continue; }

				// Factors choose the converter: 20 IPL, 30 binary, 31 BASIC, 32 T88, 33 CMT. Each
				// needs an operand; without one the line is skipped.
				if (cmd.startsWith("*")) {
					if (cmd.equals("*IPL")) {
						factor = 20;
					}
					else if (cmd.equals("*BIN")) {
						factor = 30;
					}
					else if (cmd.equals("*BAS")) {
						factor = 31;
					}
					else if (cmd.equals("*T88")) {
						factor = 32;
					}
					else if (cmd.equals("*CMT")) {
						factor = 33;
					}
					else { continue; }
					if (factor >= 20) {
						if (!st.hasMoreTokens()) { continue; }
						cmd = st.nextToken();
						if (cmd.startsWith("//")) { continue; }
						if (factor == 20) {
							// The *IPL operand is passed on as it stands, not resolved as a file.
							iplName = cmd;
						}
						else if (factor < 40) {
							srcFile = Utilities80.getCanonicalFile(srcdir, cmd);
						}
					}
				}
				else {
					String lower = cmd.toLowerCase();
					     // A bare file name picks its converter by extension; any other extension,
					     // .cmt included, is treated as CMT.
					     if (lower.endsWith(".bin")) { factor = 30; }
					else if (lower.endsWith(".bas")) { factor = 31; }
					else if (lower.endsWith(".t88")) { factor = 32; }
					else { factor = 33; }
					srcFile = Utilities80.getCanonicalFile(srcdir, cmd);
				}
				// factorParts is reset at each *OBJ, so " + " separates parts only within one
				// cassette.
				if (factorParts != 0) {
					System.out.print(" + ");
				}
				if (factor >= 30) {
					System.out.print(cmd);
				}
				switch(factor) {
				case 20:
					err = Ipl2Cmt.execute(cas, iplName);
					break;
				case 30:
					{
						name = null;
						if (st.hasMoreTokens()) {
							name = st.nextToken();
							if (!name.startsWith("//")) {
								// Only a name= field in this position is used; other text there is
								// ignored.
								if (name.startsWith("name=")) {
									name = name.substring(5);
								} else { name = null; }
							} else { name = null; }
						}
						err  = Bin2Cmt.execute(cas, srcFile, name);
					}
					break;
				case 31:
					{
						boolean allPairCheck = false;
						name = null;
						int remAddress = -1;
						// BASIC options may come in any order until a // token: -all, name= and
						// rem=. Unknown tokens are skipped.
						while(st.hasMoreTokens()) {
							cmd = st.nextToken();
							if (cmd.startsWith("//")) { break; }
							if (cmd.equals("-all")) {
								allPairCheck = true;
								continue;
							}
							if (cmd.startsWith("name=")) {
								name = cmd.substring(5); continue;
							}
							if (cmd.startsWith("rem=")) {
								remAddress = Utilities80.getInt(cmd);
								continue;
							}
						}
						err = Bas2Cmt.execute(cas, srcFile, name, remAddress, allPairCheck);
					}
					break;
				case 32: case 33:
					long startAddr, endAddr;
					startAddr = -1;
					endAddr   = -1;
					if (st.hasMoreTokens()) {
						name = st.nextToken();
						if (!name.startsWith("//")) {
							// Long.decode accepts decimal, 0x or # hex and leading-0 octal. The
							// end address is inclusive in the job line and made exclusive here, so
							// 0x8000 0x8FFF gives 0x8000 and 0x9000.
							startAddr = Long.decode(name);
							if (st.hasMoreTokens()) {
								name = st.nextToken();
								if (!name.startsWith("//")) {
									endAddr = Long.decode(name) + 1;
								}
							}
						}
					}
					if (factor == 32) {
						// A T88 part with both addresses goes through Dat2Cmt instead of T882Cmt.
						if ((startAddr != -1) && (endAddr != -1)) {
							err = Dat2Cmt.execute(cas, srcFile, startAddr, endAddr);
						} else {
							err = T882Cmt.execute(cas, srcFile, startAddr, endAddr);
						}
					}
					else {
						err = Dat2Cmt.execute(cas, srcFile, startAddr, endAddr);
					}
					break;
				}
				System.out.print(err);
				factorParts = 1;
			}
			System.out.println("\n" + "-----------------------------------------------");
		} catch(IOException ioex) {
			// Each error is rethrown with the number and text of the job line being processed.
			name = "Line(" + lineno + ") : " + jobline;
			throw new Exception80(ErrAt, ioex, name);
		} catch(NumberFormatException nfe) {
			name = "Line(" + lineno + ") : " + jobline;
			throw new Exception80(ErrAt, nfe, name);
		} catch(Exception80 ex) {
			name = "Error : " + ex.getMessage();
			name = name + "\n" + "Line(" + lineno + ") : " + jobline;
			throw new Exception80(ErrAt, Err80, name);
		} finally {
			// The open cassette is saved even when an error ends the run, so parts added before
			// the failure are kept.
			if (cas != null) {
				CmtFile.createCmtFile(casfile, cas);
			}
		}
		return(null);
	}

	private Job2Cmt() {}
}
