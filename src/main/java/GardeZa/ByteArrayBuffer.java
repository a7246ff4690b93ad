package GardeZa;

/**
    Byte array-based data stream.
 */
class ByteArrayBuffer extends ByteStream {

    /**
        Constructor.
     */
    ByteArrayBuffer() {
        super();
    }

    /**
        Constructor.
            @param buffer
                Data source.
            @param offset
                Position to start reading.
            @param length
                Number of bytes to read.
     */
    ByteArrayBuffer(byte[] buffer, int offset, int length) {
        this();
        setData(buffer, offset, length);
    }

    /**
        Constructor.
            @param buffer
                Data source.
     */
    ByteArrayBuffer(byte[] buffer) {
        this(buffer, 0, buffer.length);
    }

    /**
        Constructor.
            @param size
                Initial size of buffer.
     */
    ByteArrayBuffer(int size) {
        // Creates a zero-filled array of the given size and reads all of it.
        this(new byte[size]);
    }

    @Override
    protected DataAccessor createAccessor() {
        // Each stream gets its own accessor object.
        return(new ByteArrayAccessor2());
    }
}
