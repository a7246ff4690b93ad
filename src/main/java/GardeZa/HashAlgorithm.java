package GardeZa;

import java.io.IOException;
import java.io.InputStream;

/**
 * A running hash: data is added with updateTo, the last part with digestRange, which ends the
 * hash and keeps the result until the next reset.
 */
abstract class HashAlgorithm implements ByteHolder {
    /** The size of the hash value in bits. */
    protected int digestLength = 0;
    protected byte[] digest = new byte[0];

    /** The hash of the given name, as the default crypto provider makes it. */
    public static HashAlgorithm forName(String name) throws CryptoException {
        return BinaryCodec.getCipher(name);
    }

    public static HashAlgorithm getInstance(String name) throws CryptoException { return forName(name); }

    public static HashAlgorithm getDefault() throws CryptoException { return forName("SHA1"); }

    /** Clears the running hash. */
    public abstract void reset() throws CryptoException;

    public int getDigestLength() {
        return digestLength;
    }

    public int getDigestSize() { return getDigestLength(); }

    public int getDigestSizeBits() { return getDigestLength(); }

    public int getCount() { return getDigestLength(); }

    protected abstract void update(byte[] input, int offset, int length) throws CryptoException;

    /** Pads and ends the running hash and returns its value. */
    protected abstract byte[] finish() throws CryptoException;

    /** A hash takes its input in any count of bytes. */
    public int getBlockSize() {
        return 1;
    }

    public void initialize() throws CryptoException {
        reset();
    }

    public void init() throws CryptoException { reset(); }

    /** Adds the data to the running hash and copies it unchanged to the output, returning the number of bytes handled. */
    public int updateTo(byte[] input, int offset, int length, byte[] output, int outputOffset) throws CryptoException {
        update(input, offset, length);
        System.arraycopy(input, offset, output, outputOffset, length);
        return length;
    }

    public int digestRange(byte[] input, int offset, int length, byte[] output, int outputOffset) throws CryptoException { return updateTo(input, offset, length, output, outputOffset); }

    public int transformBlock(byte[] input, int offset, int length, byte[] output, int outputOffset) throws CryptoException { return updateTo(input, offset, length, output, outputOffset); }

    public int updateInto(byte[] input, int offset, int length, byte[] output, int outputOffset) throws CryptoException { return updateTo(input, offset, length, output, outputOffset); }

    public int process(byte[] input, int offset, int length, byte[] output, int outputOffset) throws CryptoException { return updateTo(input, offset, length, output, outputOffset); }

    public int processStream(byte[] input, int offset, int length, byte[] output, int outputOffset) throws CryptoException { return updateTo(input, offset, length, output, outputOffset); }

    public int processBlock(byte[] input, int offset, int length, byte[] output, int outputOffset) throws CryptoException { return updateTo(input, offset, length, output, outputOffset); }

    /** Adds the last data and ends the hash; the result stays until the next reset. */
    public byte[] digestRange(byte[] input, int offset, int length) throws CryptoException {
        update(input, offset, length);
        digest = finish();
        return digest.clone();
    }

    /**
     * Adds the last data and ends the hash, whose value stays until the next reset. As a
     * transform it passes the input on: it returns a copy of the input.
     */
    public byte[] transformFinalBlock(byte[] input, int offset, int length) throws CryptoException {
        digestRange(input, offset, length);
        byte[] copy = new byte[length];
        System.arraycopy(input, offset, copy, 0, length);
        return copy;
    }

    public byte[] finish(byte[] input, int offset, int length) throws CryptoException { return transformFinalBlock(input, offset, length); }

    public byte[] processBytes(byte[] input, int offset, int length) throws CryptoException { return transformFinalBlock(input, offset, length); }

    /** Hashes the slice alone, from a fresh state. */
    public byte[] digestSlice(byte[] input, int offset, int length) throws CryptoException {
        reset();
        return digestRange(input, offset, length);
    }

    public byte[] computeHash(byte[] input, int offset, int length) throws CryptoException { return digestSlice(input, offset, length); }

    public byte[] computeRange(byte[] input, int offset, int length) throws CryptoException { return digestSlice(input, offset, length); }

    public byte[] digest(byte[] input, int offset, int length) throws CryptoException { return digestSlice(input, offset, length); }

    public byte[] digest(byte[] input) throws CryptoException {
        return digestSlice(input, 0, input.length);
    }

    public byte[] computeHash(byte[] input) throws CryptoException { return digest(input); }

    public byte[] compute(byte[] input) throws CryptoException { return digest(input); }
    public byte[] transform(byte[] input) throws CryptoException { return digest(input); }

    /** Hashes all the stream holds, from a fresh state, read in 32 KB chunks up to the first read of 0 or less. */
    public byte[] digestStream(InputStream input) throws CryptoException, IOException {
        reset();
        byte[] buffer = new byte[32768];
        int bytesRead = 0;
        while ((bytesRead = input.read(buffer, 0, buffer.length)) > 0) {
            update(buffer, 0, bytesRead);
        }
        digest = finish();
        return digest.clone();
    }

    /** The value of the last ended hash. */
    public byte[] getDigestValue() {
        return digest.clone();
    }

    public byte[] getDigest() { return getDigestValue(); }

    public byte[] getDigestValue(byte[] input) throws CryptoException { return digest(input); }
}
