/*
 * Reads and writes fixed-size sectors of a D88 disk image through a RandomAccessFile, addressing
 * each sector by cylinder, head, record and size code. A caller sets the address with setCHRN.
 * Each readCurrentSector or writeCurrentSector call then finds the sector with seekSector, copies
 * 128<<N bytes and steps the address to the next record, so repeated calls cover consecutive
 * sectors.
 */
package hal8999.tools80;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class D88File {
	private static final String ErrAt = "D88File";
	private static final String Err01 = "SectorNotFound(Read)";
	private static final String Err02 = "SectorNotFound(Write)";

	private int idC, idH, idR, idN;
	private int DTL;
	private int EOT =16;
	private int MT  =1;

	private RandomAccessFile d88;

	

	public D88File(File file, String mode) throws IOException {
		d88 = new RandomAccessFile(file, mode);
	}

	public void setCHRN(int idC, int idH, int idR, int idN) {
		this.idC = idC;
		this.idH = (idH & 0x0001);
		this.idR = idR;
		// N is capped at 8, so DTL is at most 128<<8 = 32768 bytes; N=1 gives 256.
		this.idN = ((idN > 8)? 8 : idN);
		this.DTL = (128 << this.idN);
	}
	public void setCHRN(int chrn, int idN) {
		// The packed form has 16 records per side and 32 per cylinder: C is in bit 5 and up, H is
		// bit 4 and the low four bits hold R-1. So 80 gives C=2, H=1, R=1.
		this.idC = (chrn >>> 5);
		this.idH = ((chrn >>> 4) & 0x0001);
		this.idR = (chrn & 0x00000F) + 1;
		this.idN = ((idN > 8)? 8 : idN);
		this.DTL = (128 << this.idN);
	}
	/**
	 * With EOT=16 and MT=1, C=2 H=0 R=16 steps to C=2 H=1 R=1, and C=2 H=1 R=16 steps to C=3 H=0
	 * R=1.
	 */
	private void incCHRN() {
		idR++;
		if (idR > EOT) {
			if (MT == 1) {
				if (idH == 1) {
					idC++;
				}
				idH = (1 - idH);
			} else {
				idC++;
			}
			idR = 1;
		}
	}
	public String getCHRN() {
		StringBuffer buf = new StringBuffer();
		buf.append(Utilities80.toHex(idC,1)).append(" ");
		buf.append(Utilities80.toHex(idH,1)).append(" ");
		buf.append(Utilities80.toHex(idR,1)).append(" ");
		buf.append("0").append(idN);
		return(buf.toString());
	}

	public int readCurrentSector(int[] data, int pos) throws Exception80 {
		try {
			int ptr = seekSector(d88);
			if (ptr == -1) {
				String chrn = "C=" + idC + " H=" + idH + " R=" + idR + " N=" + idN;
				throw new Exception80(ErrAt, Err01, chrn);
			}
			d88.seek(ptr);
			for (int j = 0; j < DTL; j++) {
				data[pos++] = d88.read();
			}
		} catch (IOException ioexc) {
			throw new Exception80(ErrAt, ioexc);
		}
		// The address advances only after the whole sector was copied; a failed lookup leaves it
		// unchanged.
		incCHRN();
		return(pos);
	}

	public int writeCurrentSector(int[] data, int pos) throws Exception80 {
		try {
			int ptr = seekSector(d88);
			if (ptr == -1) {
				String chrn = "C=" + idC + " H=" + idH + " R=" + idR + " N=" + idN;
				throw new Exception80(ErrAt, Err02, chrn);
			}
			d88.seek(ptr);
			for (int j = 0; j < DTL; j++) {
				d88.write(data[pos++]);
			}
		} catch (IOException ioexc) {
			throw new Exception80(ErrAt, ioexc);
		}
		incCHRN();
		return(pos);
	}

	// Looks up the track offset in the table at 32, then walks the 16-byte
	// sector headers of that track until sector R is found.
	private int seekSector(RandomAccessFile raf) throws IOException {
		// The track entry index is C*2+H, and each entry is a little-endian 32-bit offset. An
		// offset inside the 32-byte header or past the end of the file counts as not found.
		raf.seek(32 + ((idC<<1)|idH)*4);
		int ptr = raf.read() + (raf.read()<<8) + (raf.read()<<16) + (raf.read()<<24);
		if (ptr < 32 || ptr >= raf.length()) {
			return(-1);
		}
		int sectorR, size, sectors;
		int seq = 1;
		while (true) {
			raf.seek(ptr);
			raf.read();
			raf.read();
			sectorR = raf.read();
			raf.read();
			sectors = raf.read() | (raf.read()<<8);
			raf.read();
			raf.read();
			raf.read();
			raf.read();
			raf.read();
			raf.read();
			raf.read();
			raf.read();
			size = raf.read() | (raf.read()<<8);
			if (sectorR == idR) {
				return(ptr + 16);
			}
			// Each header carries the sector count of its track; once seq reaches it, the track
			// has no record R.
			if (seq == sectors) { return(-1); }
			seq++;
			ptr += (16 + size);
		}
	}

	public void close() throws IOException {
		d88.close();
		d88 = null;
	}
}
