package GardeZa;

import java.util.Arrays;

/**
 * A growable byte buffer that is written at its end and read from a position, in network byte
 * order (big-endian). Strings and byte arrays of the SSH key formats carry a 4-byte length before
 * them (writeString, writeByteArray, readString, readBytes); writeBytes, writeRaw and write put
 * bytes as they are.
 */
class ByteStream {
	protected byte[] data;
	protected int position;
	protected int end;

	/**
	 * Creates an empty stream for writing.
	 */
	public ByteStream() {
		data = new byte[64];
	}

	/**
	 * Wraps the given bytes for reading from the start.
	 */
	public ByteStream(byte[] arr) {
		data = arr;
		end = arr.length;
	}

	/**
	 * Holds length bytes of buffer from offset, to be read from the start.
	 */
	public void setData(byte[] buffer, int offset, int length) {
		data = Arrays.copyOfRange(buffer, offset, offset + length);
		position = 0;
		end = length;
	}

	/**
	 * The number of bytes held.
	 */
	public int getDataLength() {
		return end;
	}

	public int size() { return getDataLength(); }

	/**
	 * The number of bytes not read yet.
	 */
	public int available() {
		return end - position;
	}

	public int getPosition() {
		return position;
	}

	public byte byteAt(int index) {
		return data[index];
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(data, end);
	}

	public byte[] getBytes() { return toByteArray(); }

	/**
	 * Empties the stream, for writing it anew.
	 */
	public void reset() {
		position = 0;
		end = 0;
	}

	// ---------------------------------------------------------------- writing

	/**
	 * Appends len bytes of b from off.
	 */
	public void write(byte[] b, int off, int len) {
		if (end + len > data.length) {
			data = Arrays.copyOf(data, Math.max(end + len, data.length * 2));
		}
		System.arraycopy(b, off, data, end, len);
		end += len;
	}

	public void writeBytes(byte[] b, int off, int len) { write(b, off, len); }

	public void writeBytes(byte[] b) { write(b, 0, b.length); }

	public void writeRaw(byte[] b) { writeBytes(b); }

	/**
	 * Appends the low byte of the value.
	 */
	public void writeByte(int value) {
		write(new byte[] { (byte) value }, 0, 1);
	}

	public void writeInt8(int value) { writeByte(value); }

	/**
	 * Appends the low 16 bits, high byte first.
	 */
	public void writeShort(int value) {
		write(new byte[] { (byte) (value >>> 8), (byte) value }, 0, 2);
	}

	public void writeUInt16(int value) { writeShort(value); }

	/**
	 * Appends the 16-bit identifier of a setting.
	 */
	public void writeTag(int tag) { writeShort(tag); }

	public void writeInt(int value) {
		byte[] b = new byte[4];
		putInt(b, 0, value);
		write(b, 0, 4);
	}

	public void writeInt32(int value) { writeInt(value); }

	public void putInt(int value) { writeInt(value); }

	/**
	 * Puts the value at index as four bytes, high byte first, over what is there.
	 */
	public void setInt(int index, int value) {
		putInt(data, index, value);
	}

	private static void putInt(byte[] b, int index, int value) {
		b[index] = (byte) (value >>> 24);
		b[index + 1] = (byte) (value >>> 16);
		b[index + 2] = (byte) (value >>> 8);
		b[index + 3] = (byte) value;
	}

	/**
	 * Appends the array after its length as a 4-byte int.
	 */
	public void writeByteArray(byte[] b) {
		writeInt(b.length);
		writeBytes(b);
	}

	/**
	 * Appends the UTF-8 bytes of the text after their length as a 4-byte int.
	 */
	public void writeString(String s) {
		writeByteArray(ByteUtil2.toBytes(s));
	}

	/**
	 * Appends the text and a zero byte that ends it, as key files begin.
	 */
	public void writeMagic(String s) {
		writeBytes(ByteUtil2.toBytes(s));
		writeByte(0);
	}

	// ---------------------------------------------------------------- reading

	/**
	 * Throws when fewer than len bytes are left to read.
	 */
	protected void ensureReadable(int len) {
		if (len < 0 || position + len > end) {
			throw new CodedException2("Unexpected end of data.");
		}
	}

	/**
	 * Reads len bytes as they are.
	 */
	public byte[] readBytes(int len) {
		ensureReadable(len);
		byte[] b = Arrays.copyOfRange(data, position, position + len);
		position += len;
		return b;
	}

	public byte[] readRaw(int len) { return readBytes(len); }

	public byte[] readRemaining() {
		return readBytes(available());
	}

	public byte readByte() {
		return readBytes(1)[0];
	}

	/**
	 * Reads one byte as a number from 0 to 255.
	 */
	public int readInt8() {
		return readByte() & 0xFF;
	}

	/**
	 * Reads two bytes, high byte first, as a number from 0 to 65535.
	 */
	public int readShort() {
		byte[] b = readBytes(2);
		return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
	}

	public int readTag() { return readShort(); }

	public int readInt() {
		byte[] b = readBytes(4);
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	public int readInt32() { return readInt(); }

	/**
	 * Reads the 4-byte length that heads a block, and gives it.
	 */
	public int readHeader() { return readInt(); }

	/**
	 * Reads an array that follows its length as a 4-byte int.
	 */
	public byte[] readByteArray() {
		return readBytes(readInt());
	}

	public byte[] readBytes() { return readByteArray(); }

	/**
	 * Passes over an array that follows its length as a 4-byte int.
	 */
	public void skipElement() {
		readByteArray();
	}

	/**
	 * Reads a text that follows its length as a 4-byte int, from UTF-8.
	 */
	public String readString() {
		return ByteUtil2.bytesToString(readByteArray());
	}

	/**
	 * Reads a text that ends with a zero byte (or at the end of the data).
	 */
	public String readMagic() {
		int start = position;
		while (position < end && data[position] != 0) {
			position++;
		}
		String s = ByteUtil2.decode(data, start, position - start);
		if (position < end) {
			position++;
		}
		return s;
	}

	/**
	 * The accessor that packs the numbers of this stream; subclasses give their own.
	 */
	protected DataAccessor createAccessor() {
		return new ByteArrayAccessor2();
	}
}
