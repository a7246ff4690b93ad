/*
 * Forwards every write to both an output stream and a checksum sink, either of which may be null.
 * Any bytes held in the internal buffer are sent ahead of new data. flush and close drain that
 * buffer through a zero-length write, and close closes the stream only after setEnabled(true).
 */
package GardeZa;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class TeeOutputStream implements OutputSink2 {

	Vector entries = new Vector<>();

	Vector marks = new Vector<>();

	long totalBytes = 0L;
	

	private OutputStream out;
	private ByteSink checksum;

	byte[] buffer = new byte[1000];
	int bufferedCount = 0;
	
	private boolean closeUnderlying = false;
	
	public void setEnabled(boolean enabled) {
		closeUnderlying = enabled;
	}
	
	public TeeOutputStream(OutputStream out, ByteSink checksum) {
		this.out = out;
		this.checksum = checksum;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (bufferedCount != 0) {
			if (out != null) {
				out.write(buffer, 0, bufferedCount);
			}
			if (checksum != null) {
				checksum.write(buffer, 0, bufferedCount);
			}
			bufferedCount = 0;
		}

		// The return comes after the buffer is drained, so flush and close can pass a null array
		// safely.
		if (len == 0)
			return;

		if (out != null) {
			out.write(b, off, len);
		}
		if (checksum != null) {
			checksum.write(b, off, len);
		}
	}

	public void flush() throws IOException {
		write(null, 0, 0);
		if (out != null) {
			out.flush();
		}
	}

	public void close() throws IOException {
		write(null, 0, 0);
		if (out != null && closeUnderlying) {
			out.close();
		}
	}
}
