package LanneTro;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Writes numbers, text and bytes to a byte stream in the byte order the name gives.
 */
public interface BinaryOutput
{
	public void writeByte(int b) throws IOException;
	public void writeInt16BE(int value) throws IOException;
	public void writeInt24BE(int value) throws IOException;
	public void writeInt32BE(int value) throws IOException;
	public void writeInt64BE(long value) throws IOException;
	public void writeFloatIgnored(float value) throws IOException;
	public void writeDoubleIgnored(double value) throws IOException;
	public void writeInt16LE(int value) throws IOException;
	public void writeInt24LE(int value) throws IOException;
	public void writeInt32LE(int value) throws IOException;
	public void writeInt64LE(long value) throws IOException;
	public void writeFloat(float value) throws IOException;
	public void writeDouble(double value) throws IOException;
	public void writeBytes(byte[] data) throws IOException;
	public void writeString(String value, Charset charset) throws IOException;
}
