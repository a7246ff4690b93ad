package LanneTro;

import java.io.InputStream;

/**
 * Reads a MIME message section by section, each ending at the boundary set; the work is
 * BoundaryInputStream2's, under the names the message parser calls.
 */
class BoundaryInputStream extends BoundaryInputStream2 {
    private MimeHeaderCodec codec = null;

    BoundaryInputStream(InputStream input, byte[] boundary) {
        super(input, boundary);
    }

    void setBoundary(byte[] boundary) {
        setDelimiter(boundary);
    }

    /**
     * With the check set, a boundary counts only when followed by '-', CR, LF, space or tab.
     */
    void setDelimiterCheck(boolean check) {
        setCheckTerminator(check);
    }

    /**
     * Keeps the codec of the message whose sections are read.
     */
    void setCodec(MimeHeaderCodec codec) {
        this.codec = codec;
    }

    /** The bytes up to the next boundary, which is consumed. */
    byte[] readSection() throws PgpException {
        return readBytes();
    }

    /** Skips to past the next boundary; false when the input ends first. */
    boolean scanToBoundary() throws PgpException {
        return readUntilDelimiter();
    }

    long getTotalRead() {
        return getBytesFetched();
    }
}
