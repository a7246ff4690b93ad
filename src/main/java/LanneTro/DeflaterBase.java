package LanneTro;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Base of the deflate output streams: what is written is compressed as raw deflate data into the
 * underlying stream. The subclass writes its header before the first data and its trailer after
 * the last.
 */
public abstract class DeflaterBase extends TransformOutputStream {
    private final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
    private final byte[] buffer = new byte[8192];
    private boolean noHeader = false;
    private boolean started = false;
    private boolean closed = false;

    public DeflaterBase(OutputStream os) {
        super(os);
    }

    /** When set, no header is written before the data. */
    public void setNoHeader(boolean noHeader) {
        this.noHeader = noHeader;
    }

    protected abstract void writeHeader() throws IOException;

    protected abstract void writeTrailer() throws IOException;

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] buf, int start, int len) throws IOException {
        if (closed)
            throw new IOException("Output stream was already closed.");
        start();
        deflater.setInput(buf, start, len);
        while (!deflater.needsInput())
            drain();
    }

    public void close() throws IOException {
        if (closed)
            return;
        start();
        deflater.finish();
        while (!deflater.finished())
            drain();
        deflater.end();
        writeTrailer();
        closed = true;
        this.out.close();
    }

    /** Writes a 32-bit value to the underlying stream, low byte first. */
    protected void writeInt(int value) throws IOException {
        this.out.write(value & 0xFF);
        this.out.write((value >>> 8) & 0xFF);
        this.out.write((value >>> 16) & 0xFF);
        this.out.write((value >>> 24) & 0xFF);
    }

    private void start() throws IOException {
        if (started)
            return;
        started = true;
        if (!noHeader)
            writeHeader();
    }

    private void drain() throws IOException {
        int n = deflater.deflate(buffer, 0, buffer.length);
        if (n > 0)
            this.out.write(buffer, 0, n);
    }
}
