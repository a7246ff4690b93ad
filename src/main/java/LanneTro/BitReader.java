package LanneTro;

/**
 * The inflater's bit input, under the names its decoders call; BitInput does the reading.
 */
public class BitReader extends BitInput {

    /** Reads bitCount bits, or gives -1 and reads nothing when too few are left. */
    public int readHeaderBits(int bitCount) {
        return readBitsUnchecked(bitCount);
    }

    public boolean needsInput() {
        return isExhausted();
    }

    public int bytesAvailable() {
        return bytesRemaining();
    }

    public int copyAligned(byte[] buf, int offset, int length) {
        return readBytes(buf, offset, length);
    }

    public void appendInput(byte[] data, int offset, int length) throws DriverException {
        appendData(data, offset, length);
    }
}
