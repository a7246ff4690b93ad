package LanneTro;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes the data of an encoder on to an output stream and, when given, to a second writer such
 * as a checksum. Data is written in order; the end flushes, the reset closes.
 */
class SinkStream implements ParseHandler2 {

	private OutputStream out;
	private ByteWriter checksum;

	byte[] buffer = new byte[1000];
	int bufferedCount = 0;

	private boolean closeUnderlying = false;

	public SinkStream(OutputStream out, ByteWriter checksum) {
		this.out = out;
		this.checksum = checksum;
	}

	/**
	 * The underlying stream is closed on reset only when the flag was set to true.
	 */
	public void handleFlag(boolean flag) {
		closeUnderlying = flag;
	}

	/**
	 * Any bytes still in the buffer go out first so the output keeps its order. A zero length only
	 * drains the buffer, which is how the end and the reset use it.
	 */
	public void handleData(byte[] data, int offset, int length) throws IOException {
		if (bufferedCount != 0) {
			if (out != null) {
				out.write(buffer, 0, bufferedCount);
			}
			if (checksum != null) {
				checksum.write(buffer, 0, bufferedCount);
			}
			bufferedCount = 0;
		}

		if (length == 0)
			return;

		if (out != null) {
			out.write(data, offset, length);
		}
		if (checksum != null) {
			checksum.write(data, offset, length);
		}
	}

	/**
	 * A length carries no bytes of its own: the sink only writes the data it is handed.
	 */
	public void handleLength(int length) throws IOException {
	}

	public void handleEnd() throws IOException {
		handleData(null, 0, 0);
		if (out != null) {
			out.flush();
		}
	}

	public void handleReset() throws IOException {
		handleData(null, 0, 0);
		if (out != null && closeUnderlying) {
			out.close();
		}
	}
}
