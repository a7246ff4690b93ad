package GardeZa;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A reader of IO primitives from bytes: numbers in little-endian (LE) or big-endian (BE) order,
 * bytes and text.
 */
public interface DataInput {

	public boolean hasRemaining();
	public int readByte() throws IOException;
	public int readUInt16LE() throws IOException;
	public int readUInt24LE() throws IOException;
	public int readInt32LE() throws IOException;
	public long readInt64LE() throws IOException;
	public float readFloatLE() throws IOException;
	public double readDoubleLE() throws IOException;
	public int readUInt16BE() throws IOException;
	public int readUInt24BE() throws IOException;
	public int readInt32BE() throws IOException;
	public long readInt64BE() throws IOException;
	public float readFloatBE() throws IOException;
	public double readDoubleBE() throws IOException;
	public byte[] readBytes(int byteCount);
	public String readString(int byteCount, Charset charset) throws IOException;
}
