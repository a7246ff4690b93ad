package GardeZa;

import java.io.IOException;

/**
 * The reader TdsValueReader decodes column values from: the plain reads are the little-endian
 * layout of TDS versions above 5, the legacy reads the big-endian layout of version 5 and below.
 * Unlike ByteReader's DWORD, readLong reads all eight bytes (BIGINT, PLP lengths).
 */
class TdsReader extends ByteReader {

	public TdsReader(byte[] data) {
		super(data);
	}

	public int readUnsignedByte() throws IOException {
		return readByte();
	}

	public int readUnsignedShort() throws IOException {
		return readUInt16LE();
	}

	@Override
	public long readLong() throws IOException {
		return readInt64LE();
	}

	public int readLegacyShort() throws IOException {
		return readUInt16BE();
	}

	public int readLegacyInt() throws IOException {
		return readInt32BE();
	}

	public long readLegacyLong() throws IOException {
		return readInt64BE();
	}

	public float readLegacyFloat() throws IOException {
		return Float.intBitsToFloat(readInt32BE());
	}

	public double readLegacyDouble() throws IOException {
		return Double.longBitsToDouble(readInt64BE());
	}
}
