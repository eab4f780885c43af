/*
 * Copies the regular files of a directory onto a CP/M-style disk inside a D88 image. The 4 KB
 * directory is read, and new 32-byte entries and 2 KB allocation blocks are appended after those
 * in use. File data is written block by block, and the updated directory is written back at the
 * end. Each block maps to 8 sectors of 256 bytes through D88File.setCHRN.
 */
package hal8999.tools80;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class Dir2Cpm {
	private static final String VERSION = "Dir2Cpm : Version 6.b.0";
	private static final String ErrAt = "Dir2Cpm";
	private static final String Err01 = "No File";
	private static final String Err02 = "Source File Too Long";
	private static final String Err03 = "Too Many Files";
	private static final String Err10 = "Disk(Image) FULL";

	public static final String getVersion() {
		return(VERSION);
	}

	public static String execute(D88File d88, File target) throws Exception80 {
		File[] list = target.listFiles();
		Arrays.sort(list);
		int p = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i].isFile()) {
				list[p++] = list[i];
			}
		}
		if (p == 0) {
			throw new Exception80(ErrAt, Err01);
		}

		try {
			return(execute(d88, list, p));
		} catch(IOException ioex) {
			throw new Exception80(ErrAt, ioex);
		}
	}
	private static String execute(D88File d88, File[] list, int n_file) throws IOException, Exception80 {
		int[] data = new int[4096];
		int pos = 0;
		// The directory is 16 sectors of 256 bytes from C=2 H=0 R=1: 4096 bytes holding 128
		// entries of 32. This is the same area as blocks 0 and 1, which is why block numbering
		// starts at 2.
		d88.setCHRN(2, 0, 1, 1);
		for (int i = 0; i < 16; i++) {
			pos = d88.readCurrentSector(data, pos);
		}
		int srcIndex = 0;
		int d88Block = 2;
		int ptr;
		// scan the 128 directory entries for the last used entry and the next free block
		for (int i = 0; i < 0x080; i++) {
			ptr = (i << 5);
			// 0xE5 in the first byte marks an unused entry, whose allocation bytes are not
			// counted.
			if (data[ptr] == 0xE5) {
				continue;
			}
			for (int j = ptr + 16; j < ptr + 32; j++) {
				if (data[j] == 0x00) { break; }
				if (data[j] >= d88Block) {
					d88Block = data[j] + 1;
				}
			}
			// srcIndex ends one past the last used entry, so new entries go after it and free
			// entries before it are not reused.
			srcIndex = i + 1;
		}

		System.out.print("\n");
		System.out.println("------------------------------------------------");
		File fi;
		int[] dirname = new int[11];
		int[] bindata = new int[0x20000];
		BufferedInputStream bin;
		for (int i = 0; i < n_file; i++) {
			fi = list[i];
			String fname = fi.getName();
			System.out.print(fname + " ->\n");
			long fi_length = fi.length();
			// 0x20000 bytes is the size of bindata, so a larger file can't be buffered.
			if (fi_length > 0x20000) {
				throw new Exception80(ErrAt, Err02, fi);
			}
			int dotIndex = fname.lastIndexOf(".");
			// A name without a dot goes on the disk with an empty extension.
			if (dotIndex < 0) { dotIndex = fname.length(); }
			String baseName = fname.substring(0, dotIndex);
			String extName = (dotIndex < fname.length())? fname.substring(dotIndex+1) : "";
			for (int j = 0; j < 8; j++) {
				// Characters are stored as their char values without upper-casing, cut to 8 and 3
				// characters and padded with spaces.
				dirname[j] = (j < baseName.length())? baseName.charAt(j) : 0x0020;
			}
			for (int j = 0; j < 3; j++) {
				dirname[j + 8] = (j < extName.length())? extName.charAt(j) : 0x0020;
			}
			int bytelen = 0;
			bin = null;
			try {
				bin = new BufferedInputStream(new FileInputStream(fi));
				while (fi_length-- > 0) {
					bindata[bytelen++] = bin.read();
				}
			} catch(IOException ioex) {
				throw new Exception80(ErrAt, ioex, fi);
			} finally {
				try {
					if (bin != null) { bin.close(); }
				} catch(IOException ioex) {
					Utilities80.abend(ioex);
				}
			}
			// The 0xFF padding fills the tail of the last block, since writes always cover whole
			// 2048-byte blocks.
			for (int j = bytelen; j < 0x20000; j++) { bindata[j] = 0xFF; }
			int srcAddr = 0;
			int w_buffAddr, w_buffLen;
			// one directory entry (extent) per 32KB of data
			while (srcAddr < bytelen) {
				System.out.print("	");
				for (int j = 0; j < 11; j++) { System.out.print((char)dirname[j]); }
				if (srcIndex >= 128) {
					throw new Exception80(ErrAt, Err03);
				}
				w_buffAddr = srcAddr;
				w_buffLen = ((bytelen - w_buffAddr) > 0x8000)? 0x8000 : (bytelen - w_buffAddr);
				srcAddr   = w_buffAddr + w_buffLen;
				ptr = (srcIndex << 5);
				data[ptr] = 0x00;
				for (int j = 0; j < 11; j++) {
					data[ptr + j + 1] = dirname[j];
				}
				// Byte 12 is the extent number: twice the 16KB index, plus 1 if the extent is 16KB
				// or more. Byte 15 counts 128-byte records past that, a last partial one included.
				// For example, 0x8000 bytes at 0x8000 give 3 and 0x80, and 0x1234 bytes at 0 give 0
				// and 0x25.
				data[ptr + 12] = (w_buffAddr >>> 14) & 0xFE | ((w_buffLen < 0x4000)? 0 : 1);
				data[ptr + 13] = 0x00;
				data[ptr + 14] = 0x00;
				data[ptr + 15] = ((w_buffLen - ((w_buffLen < 0x4000)? 0 : 0x4000) + 127) >>> 7) & 0xFF;
				// One block is used per started 2048 bytes, at most 16 for a 32 KB extent; 0x1234
				// bytes need 3 blocks.
				int addrNum = (w_buffLen + 2047) / 2048;
				if (w_buffAddr > 0) {
					// Later extents print their 1-based 32 KB index; the first prints (1) only
					// when it holds a full 32 KB.
					System.out.print(" (" + ((data[ptr + 12] >>> 1) + 1) + ") :");
				} else {
					if (data[ptr + 15] == 0x80) {
						System.out.print(" (1) :");
					} else {
						System.out.print("     :");
					}
				}
				for (int j = 0; j < addrNum; j++) {
					data[ptr + 16 + j] = d88Block + j;
				}
				for (int j = addrNum; j < 16; j++) {
					data[ptr + 16 + j] = 0x00;
				}

				pos = w_buffAddr;
				for (int j = 0; j < addrNum; j++) {
					System.out.print(" " + Utilities80.toHex(d88Block + j, 1));
					if ((d88Block + j) >= 152) {
						throw new Exception80(ErrAt, Err10);
					}
					// Block b starts at packed CHRN 64 + 8b, so block 2 starts at C=2 H=1 R=1 and
					// block 3 at C=2 H=1 R=9.
					d88.setCHRN(64 + ((d88Block + j) << 3), 1);
					for (int k = 0; k < 8; k++) {
						pos = d88.writeCurrentSector(bindata,pos);
					}
				}
				d88Block += addrNum;
				srcIndex++;
				System.out.print("\n");
			}
		}
		pos = 0;
		// The directory reaches the image only here, after every file has been placed.
		d88.setCHRN(2, 0, 1, 1);
		for (int i = 0; i < 16; i++) {
			pos = d88.writeCurrentSector(data, pos);
		}
		System.out.println("------------------------------------------------");
		return(null);
	}

	private Dir2Cpm() {}
}
