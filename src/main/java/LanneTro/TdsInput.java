package LanneTro;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A source of TDS values. TDS 7 and later send numbers least significant byte first; the
 * Swapped forms read the big-endian order of the older servers.
 */
public interface TdsInput
{
	boolean hasMore();

	/** The next byte, 0 to 255. */
	int readByte() throws IOException;

	int readUInt16LE() throws IOException;

	int readUInt24LE() throws IOException;

	int readInt32LE() throws IOException;

	long readInt64LE() throws IOException;

	float readFloatLE() throws IOException;

	double readDoubleLE() throws IOException;

	int readUInt16BE() throws IOException;

	int readUInt24BE() throws IOException;

	int readInt32BE() throws IOException;

	long readInt64BE() throws IOException;

	float readFloatBE() throws IOException;

	double readDoubleBE() throws IOException;

	byte[] readBytesAt(int count) throws IOException;

	String readString(int byteCount, Charset charset) throws IOException;

	default byte[] readBytes(int count) throws IOException { return readBytesAt(count); }

	default int readShort() throws IOException { return readUInt16LE(); }

	default int readShortSwapped() throws IOException { return readUInt16BE(); }

	default int readInt() throws IOException { return readInt32LE(); }

	default int readIntSwapped() throws IOException { return readInt32BE(); }

	default long readLong() throws IOException { return readInt64LE(); }

	default long readLongSwapped() throws IOException { return readInt64BE(); }

	default float readFloat() throws IOException { return readFloatLE(); }

	default float readFloatSwapped() throws IOException { return readFloatBE(); }

	default double readDouble() throws IOException { return readDoubleLE(); }

	default double readDoubleSwapped() throws IOException { return readDoubleBE(); }
}
