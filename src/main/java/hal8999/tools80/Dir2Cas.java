package hal8999.tools80;

import hal8999.lib.tapeImage.CasFile;
import hal8999.lib.tapeImage.Cassette;
import hal8999.lib.tapeImage.Cmt2Cmt;
import hal8999.lib.tapeImage.T882Cmt;
import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class Dir2Cas {
	private static final String VERSION = "Dir2Cas : Version 6.b.0";
	public static final String[] VERLIST = {
		VERSION, Cmt2Cmt.getVersion(), T882Cmt.getVersion()
	};
	private static final String ErrAt = "Dir2Cas";
	private static final String Err01 = "No File";

	public static final String getVersion() {
		return(VERSION);
	}
	public static final String[] getVerList() {
		return(VERLIST);
	}
	public static String execute(BufferedWriter bout, File target) throws Exception80 {
		File[] list = target.listFiles();
		Arrays.sort(list);
		int p = 0;
		// Regular files are packed to the front of the sorted array in place; from here on only
		// the first p entries are used.
		for (int i = 0; i < list.length; i++) {
			if (list[i].isFile()) {
				list[p++] = list[i];
			}
		}
		if (p == 0) {
			throw new Exception80(ErrAt, Err01);
		}
		final String srcdirname = target.getPath();

		try {
			bout.write("##\t------------------------------------------------\n");
			bout.write("##\t" + VERSION   + "\n");
			bout.write("##\t" + srcdirname + "\n");
			bout.write("##\t------------------------------------------------\n");
			bout.write("\t*SRC\t" + srcdirname + "\n");

			System.out.print("\n");
			System.out.println("------------------------------------------------");

			String err = null;
			String cmtTitle = "";
			int dotIndex = -1;
			File fi;
			Cassette cassette;

			for (int i = 0; i < p; i++) {
				String fname = list[i].getName();
				String lowerName = fname.toLowerCase();
				int type = -1;
				if (lowerName.endsWith(".cmt")) {
					type = 0;
				}
				else if (lowerName.endsWith(".t88")) {
					type = 1;
				}
				else if (lowerName.endsWith(".bas")) {
					type = 2;
				}
				else if (lowerName.endsWith(".bin")) {
					type = 3;
				}
				else {
					bout.write("//\t------------------------------------------------\n");
					bout.write("//\t" + fname + "\n");
					continue;
				}

				// A new block starts when the name does not contain the current title, which is
				// the name before its first dot. So after GAME.bas, both GAME.bin and GAME2.bin
				// stay in the GAME block.
				if (cmtTitle.length() == 0 || fname.indexOf(cmtTitle) < 0) {
					dotIndex = fname.indexOf(".");
					if (dotIndex < 0) { dotIndex = fname.length(); }
					cmtTitle = fname.substring(0, dotIndex);
					bout.write("//\t------------------------------------------------\n");
					bout.write("\t*TITLE\t" + cmtTitle + "\n");
					bout.write("\t*OBJ\t"   + cmtTitle + ".cmt" + "\n");
					bout.write("\t*IPL\t"   + "\n\n");
				}

				fi     = list[i];
				try {
					switch(type) {
					case 0:
						cassette     = new Cassette();
						// -1, -1 are the values Job2Cmt passes when a line gives no start or end
						// address.
						err = Cmt2Cmt.execute(cassette,fi, -1,-1);
						CasFile.exportCasData(bout, cassette, null, srcdirname);
						break;
					case 1:
						cassette     = new Cassette();
						err = T882Cmt.execute(cassette, fi, -1,-1);
						CasFile.exportCasData(bout, cassette, null, srcdirname);
						break;
					case 2:
						// The tab-separated name= field gives Job2Cmt an empty name option for
						// this BASIC part.
						bout.write("\t" + fname + "	name=" + "\n");
						break;
					case 3:
						bout.write("\t" + fname + "\n");
						break;
					}
					if ((err == null) || (err.equals(""))) {
						System.out.println(fname);
					} else {
						System.out.println(fname);
						System.out.println(Utilities80.blockquote(err, "\t"));
					}
					// err is cleared so a message is printed only for the file that produced it.
					err = null;
				} catch(Exception80 ex) {
					bout.write(Utilities80.blockquote(ex.getMessage(), "//\t") + "\n");
					System.out.println(fname);
					System.out.println(Utilities80.blockquote(ex.getMessage(), "	"));
				}
			}
			bout.write("##\t------------------------------------------------\n");
			System.out.println("------------------------------------------------");
		} catch(IOException ioex) {
			throw new Exception80(ErrAt, ioex);
		}
		return(null);
	}

	private Dir2Cas() {}
}
