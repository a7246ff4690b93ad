/*
 * Encodes bytes written to it through a DeflateStreamEncoder that feeds a SinkStream around the
 * target stream. Every write path funnels into write(byte[], int, int), which calls onStart once
 * before the first data. close finishes the encoder, calls onFinish, then signals end and reset to
 * the sink. Subclasses hook onStart and onFinish.
 */
package LanneTro;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base class for a stream that encodes the data written to it.
 *
 */
class EncodingOutputStream extends OutputStream {
	protected DeflateStreamEncoder encoder = null;
	protected ParseHandler2 sink = null;
	protected boolean started = false;
	boolean closed = true;
	
	/**
	 * Leaves encoder and sink null, yet write, flush and close dereference them.
	 */
	public EncodingOutputStream() {
		this.sink = null;
		this.encoder = null;
		this.closed = false;
	}
	
	/**
	 * Constructor that outputs to an underlying stream.
	 * @param output a stream to write results to.
	 */
	public EncodingOutputStream(OutputStream output) {
		this.sink = new SinkStream(output, null);
		this.encoder = new DeflateStreamEncoder(sink);
		this.started = false;
		this.closed = false;
	}
	
	void setOutputFlag(boolean flag) {
		if (sink != null)
			sink.handleFlag(flag);
	}

	void writeByte(int b) {
		encoder.write(b);
	}
	
	protected void onStart() throws IOException {
		//Do nothing...
	}

	protected void onFinish() throws IOException {
		//Do nothing...
	}

	@Override
	public void write(int b) throws IOException {
		byte[] buffer = new byte[1];
		buffer[0] = (byte)b;
		write(buffer, 0, 1);
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int offset, int length) throws IOException {
		if (closed)
			throw new IOException("Output stream was already closed.");
		// Rejects offset < 0 or a range past the array end. For example, offset 3 with length 5 on
		// an 6-byte array throws.
		if (offset < 0 || ((offset + length) > b.length))
			throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
		if (!started)
		{
			onStart();
			started = true;
		}
		encoder.write(b, offset, length);
	}
	
	@Override
	public void close() throws IOException {
		if (closed)
			return;
		// Calls onStart even when nothing was written, so onStart and onFinish always run as a
		// pair. A second close returns at once.
		if (!started)
			onStart();
		encoder.finish();
		onFinish();
		sink.handleEnd();
		sink.handleReset();
		closed = true;
	}

	@Override
	public void flush() throws IOException {
		if (closed)
			throw new IOException("Output stream was already closed.");
		// Unlike close, flush signals only handleEnd, leaving the encoder open for more writes.
		encoder.flush();
		sink.handleEnd();
	}
	
	protected void writeSize(int referenceSize) throws IOException
	{
		encoder.writeLength(referenceSize);
	}
}
