package GardeZa;

import java.io.IOException;

/**
 * Byte target under an archive writer: bytes are written, flushed and finished; a sink that
 * supports it can remember named positions and go back to them. It shares no member with
 * OutputSink, which takes values and records.
 */
interface RewindableSink {
    void setCloseOnFinish(boolean closeOnFinish);

    void write(byte[] buf, int offset, int len) throws IOException;

    void writeByte(int b) throws IOException;

    void flush() throws IOException;

    void finish() throws IOException;

    void mark(String markId) throws IOException;

    boolean rewindToMark(String markId) throws IOException;

    void restorePosition() throws IOException;

    boolean isBuffered();
}
