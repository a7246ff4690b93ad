package LanneTro;

import java.io.IOException;
import java.util.zip.Deflater;

/**
 * Deflates what is written into raw deflate data handed to the sink: the encoder of
 * EncodingOutputStream. The compression is done by java.util.zip.Deflater, as in DeflaterBase.
 */
class DeflateStreamEncoder {
	private ParseHandler2 sink;
	private Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
	private byte[] chunk = new byte[4096];

	public DeflateStreamEncoder(ParseHandler2 sink) {
		this.sink = sink;
	}

	/**
	 * Sets the compression level, as writeByte of the encoding streams gives it; clamped to 1 to 9.
	 */
	public void write(int level) {
		deflater.setLevel(Math.max(1, Math.min(9, level)));
	}

	public void write(byte[] data, int offset, int length) throws IOException {
		deflater.setInput(data, offset, length);
		while (!deflater.needsInput())
			drain(Deflater.NO_FLUSH);
	}

	/** Writes the rest of the input as the final block. */
	public void finish() throws IOException {
		deflater.finish();
		while (!deflater.finished())
			drain(Deflater.NO_FLUSH);
		deflater.end();
	}

	/** Hands on all compressed so far, ending on a byte boundary; the stream stays open. */
	public void flush() throws IOException {
		int count;
		do {
			count = drain(Deflater.SYNC_FLUSH);
		} while (count == chunk.length);
	}

	/** Writes a 32-bit value to the sink, low byte first. */
	public void writeLength(int value) throws IOException {
		byte[] bytes = new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
		sink.handleData(bytes, 0, 4);
	}

	private int drain(int flushMode) throws IOException {
		int count = deflater.deflate(chunk, 0, chunk.length, flushMode);
		if (count > 0)
			sink.handleData(chunk, 0, count);
		return count;
	}
}
