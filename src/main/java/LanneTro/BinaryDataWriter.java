package LanneTro;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Writes numbers, text and bytes to a byte stream, big-endian unless the name ends in LE.
 */
public interface BinaryDataWriter
{
	public void writeByte(int byteValue) throws IOException;
	public void writeShort(int int16Value) throws IOException;
	public void writeMedium(int int24Value) throws IOException;
	public void writeInt(int int32Value) throws IOException;
	public void writeLong(long int64Value) throws IOException;
	public void writeShortLE(int int16Value) throws IOException;
	public void writeMediumLE(int int24Value) throws IOException;
	public void writeIntLE(int int32Value) throws IOException;
	public void writeLongLE(long int64Value) throws IOException;
	public void write(byte[] byteBuffer) throws IOException;
	public void writeString(String textValue, Charset encoding) throws IOException;
	public void writeFloat(float value) throws IOException;
	public void writeFloatLE(float value) throws IOException;
	public void writeDouble(double value) throws IOException;
	public void writeDoubleLE(double value) throws IOException;
}
