package LanneTro;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The output stream StreamTransformer writes through: as it is, it passes the data on to the
 * underlying stream unchanged (the plain mode); the compressing streams build on it. The
 * transformer hands its strict flag and block size to every stream it creates; they are kept
 * here for the subclasses.
 */
public class TransformOutputStream extends FilterOutputStream {
    protected boolean strict = false;
    protected int blockSize = 4;

    public TransformOutputStream(OutputStream os) {
        super(os);
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public void write(byte[] buf, int start, int len) throws IOException {
        this.out.write(buf, start, len);
    }
}
