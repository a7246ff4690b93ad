/*
 * Feeds bytes to an optional output stream and an optional checksum, either of which may be null
 * and is then skipped. Single bytes from writeByte collect in a 1000-byte buffer. write,
 * flushBuffer and close first drain that buffer, so bytes reach both targets in the order they
 * were given. flushBuffer and close drain it by calling write with a zero length.
 */
package LanneTro;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class BufferedOutput implements ByteSink {

	Vector entries = new Vector();
	Vector trailers = new Vector();
	long bytesWritten = 0;

	private OutputStream out;
	private Checksum checksum;
	byte[] buffer = new byte[1000];
	int bufferCount = 0;
	private boolean closeOutput = false;

	/**
	 * Set if the underlying output stream will be closed when this stream is closed
	 *
	 * @param closeOutput If true, the output stream will be closed.
	 */
	public void setCloseOutput(boolean closeOutput) {
		this.closeOutput = closeOutput;
	}

	public BufferedOutput(OutputStream outs, Checksum checksum) {
		this.out = outs;
		this.checksum = checksum;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (bufferCount != 0) {
			if (out != null)
				out.write(buffer, 0, bufferCount);
			if (checksum != null)
				checksum.update(buffer, 0, bufferCount);
			bufferCount = 0;
		}
		if (len == 0)
			return;

		if (out != null)
			out.write(b, off, len);
		if (checksum != null)
			checksum.update(b, off, len);
	}

	public void writeByte(int b) throws IOException {
		// A full buffer is drained before the new byte is stored, so the 1001st byte starts a
		// fresh buffer at index 0.
		if (bufferCount == buffer.length) {
			if (out != null)
				out.write(buffer, 0, buffer.length);
			if (checksum != null)
				checksum.update(buffer, 0, buffer.length);
			bufferCount = 0;
		}
		buffer[bufferCount++] = (byte) b;
	}

	public void flushBuffer() throws IOException {
		write(null, 0, 0);
		if (out != null)
			out.flush();
	}

	public void close() throws IOException {
		write(null, 0, 0);
		if (out != null && closeOutput == true)
			out.close();
	}

}
