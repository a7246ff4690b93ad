/*
 * Callback set through which a parser reports a flag, slices of data, a length, an end and a
 * reset; every method except handleFlag may throw IOException.
 */
package LanneTro;

import java.io.IOException;

interface ParseHandler2 {
	void handleFlag(boolean flag);

	void handleData(byte[] data, int offset, int length) throws IOException;

	void handleLength(int length) throws IOException;

	void handleEnd() throws IOException;

	void handleReset() throws IOException;
}
