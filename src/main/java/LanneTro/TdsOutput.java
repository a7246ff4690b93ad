package LanneTro;

import java.io.IOException;

/**
 * The buffer a TDS value is written to. TDS sends numbers least significant byte first.
 */
public interface TdsOutput
{
	void writeByte(int b) throws IOException;

	void writeBytes(byte[] data) throws IOException;

	void writeShort(int value) throws IOException;

	void writeInt32LE(int value) throws IOException;

	default void writeInt(int value) throws IOException { writeInt32LE(value); }
}
