/*
 * Reads from a byte array through a cursor and implements DataInput with little- and big-endian
 * integer reads, float and double reads, raw byte copies and charset decoding. The cursor,
 * position, holds the index of the last byte consumed, so it starts at -1 and every read begins at
 * position + 1. Multi-byte integer reads are built from repeated readByte calls, which mask each
 * byte to 0..255 and throw IOException past the limit. Bulk reads copy with System.arraycopy and
 * then advance the cursor by the count.
 */
package GardeZa;

import java.io.IOException;
import java.nio.charset.Charset;

public class ByteReader implements DataInput {

	private static Charset ASCII = Charset.forName("ascii");
	private static Charset UTF16LE = Charset.forName("UTF-16LE");

	private byte[] EMPTY = new byte[0];

	private byte[] data;
	private int position;
	private int limit;
	private int mark = -1;

	/**
	 * A null array is replaced by an empty one with limit 0, so the first readByte throws instead
	 * of failing on null.
	 */
	public ByteReader(byte[] data) {
		this.position = -1;
		if (data != null) {
			this.data = data;
			this.limit = data.length;
		}
		else {
			this.data = EMPTY;
			this.limit = 0;
		}
	}

	public void mark() {
		// Saves the cursor; reset restores it and clears the mark, so one mark serves one reset,
		// and a reset with no mark sets the cursor to -1, the start.
		mark = this.position;
	}

	public void reset() {
		if (mark >= -1) {
			this.position = mark;
		}
		mark = -1;
	}

	public void setPosition(int position) {
		// Stores position - 1 so that the next read starts at the given index; setPosition(0)
		// restarts from the first byte.
		this.position = position - 1;
	}

	public int getPosition() {
		return this.position;
	}

	public int getRemaining() {
		// Example: limit 10 and position 3 (four bytes consumed) give 10 - 4 = 6.
		return this.limit - (this.position + 1);
	}

	@Override
	public boolean hasRemaining() {
		return (this.position + 1) < this.limit;
	}

	@Override
	public int readByte() throws IOException {
		int ret = 0;
		// The cursor moves before the limit check, so a failed read still leaves it one past the
		// limit.
		this.position++;
		if (this.position < this.limit) {
			ret = data[this.position];
			// The mask undoes sign extension: byte 0xF0 yields 240, not -16.
			ret &= 0xff;
		} else { 
			ret = -1;
			throwEndOfData();
		}
		return ret;
	}

	@Override
	public int readUInt16LE() throws IOException {
		int a; 
		a = readByte();
		// First byte is the low one: bytes 0x34 then 0x12 give 0x1234.
		return readByte() << 8 | a;
	}

	@Override
	public int readUInt24LE() throws IOException {
		int a, b; 
		a = readByte();
		b = readByte();
		return readByte() << 16 | b << 8 | a;
	}

	@Override
	public int readInt32LE() throws IOException {
		int a, b, c; 
		a = readByte();
		b = readByte();
		c = readByte();
		// The last byte shifted by 24 lands in the sign bit, so a final byte of 0x80 or more gives
		// a negative int.
		return readByte() << 24 | c << 16 | b << 8 | a;
	}

	@Override
	public long readInt64LE() throws IOException {
		long a, b, c, d, e, f, g; 
		a = readByte();
		b = readByte();
		c = readByte();
		d = readByte();
		e = readByte();
		f = readByte();
		g = readByte();
		// The cast is needed because int shifts use only the low five bits of the count, so an int
		// shifted by 56 would move by 24; a through g are already long.
		return (long) readByte() << 56 | g << 48 | f << 40 | e << 32 | d << 24 | c << 16 | b << 8 | a;
	}

	@Override
	public float readFloatLE() throws IOException {
		return readFloat();
	}

	@Override
	public double readDoubleLE() throws IOException {
		return readDouble();
	}

	@Override
	public int readUInt16BE() throws IOException {
		// Java evaluates the operands left to right, so the first byte read becomes the high byte:
		// 0x12 then 0x34 give 0x1234.
		return readByte() << 8 | readByte();
	}

	@Override
	public int readUInt24BE() throws IOException {
		return readByte() << 16 | readByte() << 8 | readByte();
	}

	@Override
	public int readInt32BE() throws IOException {
		return readByte() << 24 | readByte() << 16 | readByte() << 8 | readByte();
	}

	@Override
	public long readInt64BE() throws IOException {
		// Each byte is cast to long before its shift, for the same reason as in readInt64LE.
		return (long) readByte() << 56 | (long) readByte() << 48 | (long) readByte() << 40 | (long) readByte() << 32 | (long) readByte() << 24 | (long) readByte() << 16 | (long) readByte() << 8 | readByte();
	}

	@Override
	public float readFloatBE() throws IOException {
		return 0;
	}

	@Override
	public double readDoubleBE() throws IOException {
		return 0;
	}

	@Override
	public byte[] readBytes(int byteCount) {
		byte[] val = new byte[byteCount];
		// Nothing checks the limit here; if byteCount runs past the array, arraycopy throws
		// IndexOutOfBoundsException before the cursor moves.
		System.arraycopy(data, position+1, val, 0, byteCount);

		position += byteCount;
		return val;
	}

	@Override
	public String readString(int byteCount, Charset charset) throws IOException {
		String ret = decodeString(data, position + 1, byteCount, charset);
		position += byteCount;
		return ret;
	}
	
	public int readInto(byte[] b, int size) {
		System.arraycopy(data, position+1, b, 0, size);
		position += size;
		return size;
	}

	public String readAscii(int byteCount) throws IOException {
		String ret = decodeString(data, position + 1, byteCount, ASCII);
		position += byteCount;
		return ret;
	}

	public String readUtf16(int byteCount) throws IOException {
		String ret = decodeString(data, position + 1, byteCount, UTF16LE);
		position += byteCount;
		return ret;
	}

	public String readRemainingUtf16() throws IOException {
		return readUtf16(getRemaining());
	}

	/**
	 * The TDS names: short, int and 64-bit values come low byte first; readUShort (of packet and
	 * pre-login headers) and long (a 4-byte DWORD: the pre-login version and thread id, the login
	 * TDS version, read as the TDS_VERSION constants are written) high byte first.
	 */
	public short readShort() throws IOException {
		// The 16-bit value is truncated to a signed short: bytes 0xFF, 0xFF give -1.
		return (short) readUInt16LE();
	}

	public int readInt() throws IOException {
		return readInt32LE();
	}

	public long readLong() throws IOException {
		// The mask keeps the four big-endian bytes unsigned: 0xFF 0x00 0x00 0x00 gives 4278190080
		// rather than a negative value.
		return readInt32BE() & 0xFFFFFFFFL;
	}

	public long readInt64() throws IOException {
		return readInt64LE();
	}

	public int readUShort() throws IOException {
		return readUInt16BE();
	}

	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt32LE());
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readInt64LE());
	}

	public void skip(int byteCount) {
		position += byteCount;
	}

	public byte[] readRemainingBytes() {
		// Reads exactly the count that getRemaining would report, leaving the cursor on the last
		// byte.
		return readBytes(this.limit - (this.position + 1));
	}

	private void throwEndOfData() throws IOException {
		throwIOException(null);
	}

	private void throwIOException(Exception cause) throws IOException {
		if (cause != null) {
			String message = "";
			message = cause.getMessage();
			throw new IOException(message);
		}
		// With no cause the standard end-of-data message is used; with a cause, only its message
		// is kept.
		throw new IOException(MessageFormatter2.endOfDataMessage);
	}

	public static String decodeString(byte[] data, int index, int count, Charset charset) throws IOException {
		// Returns null for null data; instances of this class never pass null, because the
		// constructor substitutes an empty array.
		if (data == null)
			return null;

		try {
			return new String(data, index, count, charset.name());
		} catch (Exception e) {
			// A bad charset name or an out-of-range index or count both surface as IOException.
			throw new IOException(ErrorUtil.describe(e));
		}
	}
}
