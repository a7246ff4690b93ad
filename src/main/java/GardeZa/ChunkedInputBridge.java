package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Feeds bytes into a decoding stream and reads the decoded bytes back.
 */
class ChunkedInputBridge {

	private ByteArrayOutputStream buffer = null;

	private ByteBufferInputStream source = null;

	private CachedSelectHandler sink = null;

	private Capabilities stream = null;

	private int bufferSize = 4;

	public ChunkedInputBridge() {
	}

	/**
	 * The first call creates the decoding stream over a copy; later calls append to it.
	 */
	public void feed(byte[] source, int off, int len) {
		try {
			if (this.source == null) {
				this.source = new ByteBufferInputStream(ByteUtil2.copyRange(source, off, len));
				this.stream = new Capabilities(this.source);
				this.stream.setLenient(true);
				// Lenient and non-blocking, so a read returns 0 once the fed data is used up instead
				// of failing on a partial chunk.
				this.stream.setNonBlocking(true);
			} else
				this.source.append(source, off, len);
		} catch (java.io.UncheckedIOException ex) {
			throw new CodedException2(ex);
		}
	}

	/**
	 * Must follow at least one feed, because the stream exists only after the first call.
	 */
	public int read(byte[] destination, int off, int len) {
		try {
			// Read from the decoding stream into the destination buffer
			return stream.read(destination, off, len);
		} catch (IOException ex) {
			throw new CodedException2(ex);
		}
	}

	public void close() {
		try {
			if (sink != null)
				sink.close();

			if (stream != null)
				stream.close();
		} catch (IOException ex) {
			throw new CodedException2(ex);
		}
	}

}
