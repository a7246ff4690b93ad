/*
 * Reads a header made of an int count followed by one flag byte and keeps both for the getters.
 * The two readFrom overloads differ only in their source type.
 */
package GardeZa;

import java.io.IOException;

public class TypeHeader {

	private int count = 0;
	private byte flag = 0;

	public int getCount() {
		return count;
	}

	public byte getFlag() {
		return flag;
	}

	public int readFrom(ByteInput source)
			throws IOException {
		// headerLength is never changed, so both overloads return 0 whatever they read.
		int headerLength = 0;

		count = source.readInt();

		// The cast keeps only the low 8 bits of what readByte returns on a ByteInput.
		flag = (byte) source.readByte();

		return headerLength;
	}

	public int readFrom(ByteReaderBase source)
			throws IOException {
		int headerLength = 0;

		count = source.readInt();

		flag = source.readByte();

		return headerLength;
	}
}
