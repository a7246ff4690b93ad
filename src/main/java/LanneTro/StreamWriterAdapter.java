/*
 * Exposes a CompressionStreamWriter as both an OutputStream and a DataSink4, forwarding each
 * stream and sink call to that writer. The two constructors build the writer over a
 * BufferedRecordStream that wraps the target stream, one with a supplied Deflater and one without.
 */
package LanneTro;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that writes its data through a compression stream writer.
 */
class StreamWriterAdapter extends OutputStream implements DataSink4 {
	
	protected CompressionStreamWriter writer;
	
	/**
	 * Leaves writer null, so every method throws NullPointerException until writer is assigned.
	 */
	public StreamWriterAdapter() {}

	@Override
	public void setLength(long length) {
		writer.setLength(length);
	}

	public StreamWriterAdapter(OutputStream stream, java.util.zip.Deflater comp, String aContainerFormat,
			ByteSink aLocalConfig) {
		writer = new CompressionStreamWriter(new BufferedRecordStream(stream, aLocalConfig), comp, aContainerFormat);
	}

	/**
	 * Initializes a new instance of the StreamWriterAdapter class.
	 */
	public StreamWriterAdapter(OutputStream stream, String aContainerFormat,
			ByteSink aLocalConfig) {
		writer = new CompressionStreamWriter(new BufferedRecordStream(stream, aLocalConfig), aContainerFormat);
	}

	@Override
	public void setFinalFlag(boolean flag) {
		writer.setFinalFlag(flag);
	}
	
	
	@Override
	public void setChunkSize(int size) {
		((ChunkedWriter)writer).setChunkSize(size);
	}
	
	@Override
	public void setAutoFlush(boolean flag) {
		writer.settings.setAutoFlush(flag);
	}
	
	@Override
	public void writeTo(ZipEntryHeader2 buffer) throws IOException {
		writer.writeTo(buffer);
	}

	/**
	 * Flushes buffered data to the underlying writer.
	 */
	@Override
	public void flushOutput() throws IOException {
		// Behaves the same as flush; both pass straight to the writer.
		writer.flush();
	}

	@Override
	public void flush() throws IOException {
		writer.flush();
	}
	
	@Override
	public void write(byte[] buf, int off, int len) throws IOException {
		writer.write(buf, off, len);
	};

	@Override
	public void write(int b) throws IOException {
		// A single byte is wrapped in a one-element array so it takes the same path as block
		// writes, and only the low 8 bits of b are kept.
		byte[] block = new byte[1];
		block[0] = (byte)b;
		write(block, 0, block.length);
	}
	
	@Override
	public void finish() throws IOException {
		writer.finish();
	}
	
	@Override
	public void close() throws IOException {
		writer.close();
	}

	@Override
	public void setLabel(String label) {
		writer.setLabel(label);
	}

}
