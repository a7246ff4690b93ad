package LanneTro;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Byte target under the zip writer: every block goes to the wrapped stream and to the digest
 * sink; either may be null and is then skipped.
 */
class BufferedRecordStream {

	private OutputStream out;
	private ByteSink digest;
	private boolean closeOutput = false;

	public BufferedRecordStream(OutputStream out, ByteSink digest) {
		this.out = out;
		this.digest = digest;
	}

	/**
	 * When set, finish also closes the wrapped stream; otherwise only close does.
	 */
	public void setAutoFlush(boolean closeOutput) {
		this.closeOutput = closeOutput;
	}

	public void write(byte[] buf, int off, int len) throws IOException {
		if (len == 0)
			return;
		if (out != null)
			out.write(buf, off, len);
		if (digest != null)
			digest.write(buf, off, len);
	}

	public void flush() throws IOException {
		if (out != null)
			out.flush();
	}

	public void finish() throws IOException {
		flush();
		if (out != null && closeOutput)
			out.close();
	}

	public void close() throws IOException {
		if (out != null)
			out.close();
	}
}
