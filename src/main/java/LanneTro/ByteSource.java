package LanneTro;

import java.io.IOException;

/**
 * Fills buffer from offset with up to length bytes and returns the count read.
 */
public interface ByteSource {
	public abstract int read(byte[] buffer, int offset, int length)
			throws IOException;
}
