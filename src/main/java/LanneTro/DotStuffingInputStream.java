/*
 * Wraps an input stream and doubles every dot that starts a line, where a line starts at the
 * stream start or after a line feed. Bytes from the source sit in an internal buffer, with readPos
 * and available marking the unread part. The line-start flag carries across calls.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;

class DotStuffingInputStream extends InputStream {

	private byte[] buffer = new byte[0];
	private int readPos = 0;
	private int available = 0;
	private boolean atLineStart = true;
	InputStream source;

	DotStuffingInputStream(InputStream source) {
		this.source = source;
	}

	@Override
	public int read() throws IOException {
		byte[] rd = new byte[1];
		return read(rd, 0, 1) == -1 ? -1 : (rd[0] & 0xFF);
	}

	@Override
	public int read(byte[] cbuf, int off, int len) throws IOException {

		// When the request exceeds the unread bytes, a new len-sized buffer takes the unread bytes
		// at its front and is topped up from the source. -1 is returned only when the source is
		// exhausted and nothing is left.
		if (len > available) {

			byte[] old = buffer;
			buffer = new byte[len];

			System.arraycopy(old, readPos, buffer, 0, available);

			int nCount = source.read(buffer, available, len - available);
			if (nCount == -1) {
				if (available == 0) {
					return -1;
				}
			} else {
				available += nCount;
			}

			readPos = 0;
		}

		int n = 0;
		int max = readPos + available;

		while (n < len && readPos < max) {

			// a dot at the start of a line is written twice
			if (buffer[readPos] == '.' && atLineStart) {
				// The extra dot consumes no input: readPos stays put, and the cleared flag lets
				// the next pass copy the real dot, so "a\n.b" reads as "a\n..b".
				cbuf[off + n++] = '.';
				atLineStart = false;
				continue;
			}

			atLineStart = buffer[readPos] == '\n';
			cbuf[off + n++] = buffer[readPos++];

		}

		// Input stays unread when the doubled dot filled the request before the buffer was
		// drained.
		available = max - readPos;
		return n;

	}

	@Override
	public void close() throws IOException {
		source.close();
	}

}
