package GardeZa;

import java.io.IOException;

/**
 * A source of wire data read as big-endian numbers.
 */
public interface ByteInput {

	/** The next four bytes as an int. */
	int readInt() throws IOException;

	/** The next byte. */
	int readByte() throws IOException;
}
