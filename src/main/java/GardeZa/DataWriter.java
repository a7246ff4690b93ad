package GardeZa;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A writer of IO primitives: numbers in big-endian or (LE) little-endian order, bytes and text.
 */
public interface DataWriter
{
	public void writeByte(int i) throws IOException;
	public void writeShort(int i) throws IOException;
	public void writeMedium(int i) throws IOException;
	public void writeInt(int i) throws IOException;
	public void writeLong(long i) throws IOException;
	public void writeShortLE(int i) throws IOException;
	public void writeMediumLE(int i) throws IOException;
	public void writeIntLE(int i) throws IOException;
	public void writeLongLE(long i) throws IOException;
	public void writeBytes(byte[] value) throws IOException;
	public void writeString(String value, Charset charset) throws IOException;
	public void writeFloat(float value) throws IOException;
	public void writeFloatLE(float value) throws IOException;
	public void writeDouble(double value) throws IOException;
	public void writeDoubleLE(double value) throws IOException;

	public default void write(byte[] value) throws IOException { writeBytes(value); }
}
