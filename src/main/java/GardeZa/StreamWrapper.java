package GardeZa;

import java.io.IOException;

/**
 * A stream of bytes opened for reading or for writing, as StreamFactory gives it: a file, or a
 * wrapped Java stream. What a stream cannot do, its is* methods say.
 */
public interface StreamWrapper {

    boolean isReadable();

    boolean isWritable();

    boolean isOpen();

    boolean isSeekable();

    boolean isAppendOnly();

    /** Moves the position to offset from the origin given. */
    void seek(long offset, SeekOrigin origin) throws IOException;

    /** Reads into the whole buffer; returns the number of bytes read, or -1 at the end. */
    int readBytes(byte[] bytes) throws IOException;

    /** Reads up to count bytes into bytes at offset; returns the number read, or -1 at the end. */
    int readBytes(byte[] bytes, int offset, int count) throws IOException;

    void writeBytes(byte[] bytes) throws IOException;

    void writeBytes(byte[] bytes, int offset, int size) throws IOException;

    void setPosition(long position) throws IOException;

    void setLength(long length) throws IOException;

    void setMode(int mode) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;

    long length() throws IOException;

    // ------------------------------------------------------------------ the names callers use

    default int read(byte[] bytes, int offset, int count) throws IOException { return readBytes(bytes, offset, count); }

    default void write(byte[] bytes) throws IOException { writeBytes(bytes); }

    default boolean canSeek() { return isSeekable(); }

    default void seek(int offset, SeekOrigin origin) throws IOException { seek((long) offset, origin); }
}
