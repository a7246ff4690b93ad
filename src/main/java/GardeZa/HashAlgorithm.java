package GardeZa;

/**
 * A running hash: data is added with updateTo, the last part with digestRange, which ends the
 * hash and keeps the result until the next reset.
 */
abstract class HashAlgorithm {
    protected byte[] digest = new byte[0];

    /** Clears the running hash. */
    public abstract void reset();

    public abstract int getDigestLength();

    protected abstract void update(byte[] input, int offset, int length);

    /** Pads and ends the running hash and returns its value. */
    protected abstract byte[] finish();

    /** Adds the data to the running hash and copies it unchanged to the output, returning the number of bytes handled. */
    public int updateTo(byte[] input, int offset, int length, byte[] output, int outputOffset) {
        update(input, offset, length);
        System.arraycopy(input, offset, output, outputOffset, length);
        return length;
    }

    public int digestRange(byte[] input, int offset, int length, byte[] output, int outputOffset) { return updateTo(input, offset, length, output, outputOffset); }

    /** Adds the last data and ends the hash; the result stays until the next reset. */
    public byte[] digestRange(byte[] input, int offset, int length) {
        update(input, offset, length);
        digest = finish();
        return (byte[]) digest.clone();
    }

    /** Hashes the slice alone, from a fresh state. */
    public byte[] digestSlice(byte[] input, int offset, int length) {
        reset();
        return digestRange(input, offset, length);
    }

    public byte[] digest(byte[] input) {
        return digestSlice(input, 0, input.length);
    }

    /** The value of the last ended hash. */
    public byte[] getDigestValue() {
        return (byte[]) digest.clone();
    }

    public byte[] getDigestValue(byte[] input) { return digest(input); }
}
