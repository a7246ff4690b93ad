/*
 * Base for message digests that also act as pass-through block transforms: data fed through
 * transformBlock or processBytes is hashed and handed back unchanged. Subclasses supply reset,
 * update and finish, and the digest methods call them in that order and keep the result in the
 * digest field. createDigest maps an algorithm name to a concrete digest.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

abstract class Digest3 implements BlockTransform2 {
    protected int digestSize = 0;
    protected byte[] digest = new byte[0];
    protected int counter = 0;

    /**
     * Matching is case-insensitive; SHA1 has no hyphenated form, while the SHA-2 names accept
     * both, so "sha-256" and "SHA256" both give Sha256Digest2. Null, empty or unknown names throw.
     */
    public static HashAlgorithm createDigest(String algorithm) throws CryptoException3 {
        if (!StringUtil4.isNullOrEmpty(algorithm)) {
            algorithm = algorithm.toUpperCase();

            if (algorithm.equals("SHA1")) {
                return new Sha1Digest4();
            }

            if (algorithm.equals("MD5")) {
                return new Md5Digest();
            }

            if (algorithm.equals("SHA-256") || algorithm.equals("SHA256")) {
                return new Sha256Digest2();
            }

            if (algorithm.equals("SHA-384") || algorithm.equals("SHA384")) {
                return new WideDigest384();
            }

            if (algorithm.equals("SHA-512") || algorithm.equals("SHA512")) {
                return new LongWordDigest();
            }
        }

        throw new CryptoException3("Hash algorithm " + algorithm + " is not supported.");
    }

    public int getDigestSize() {
        return this.digestSize;
    }

    public byte[] getDigest() {
        return this.digest;
    }

    /**
     * Hashes the input and copies the same bytes to output, returning the count; the digest is not
     * finished, so more data may follow.
     */
    public int updateTo(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws CryptoException3 {
        this.update(input, inputOffset, length);
        System.arraycopy(input, inputOffset, output, outputOffset, length);
        return length;
    }

    /**
     * Unlike updateTo, finishes the digest after this one chunk and stores it in digest, then
     * returns a copy of the input bytes.
     */
    public byte[] updateAndCopy(byte[] input, int inputOffset, int length) throws CryptoException3 {
        this.update(input, inputOffset, length);
        this.digest = this.finish();
        byte[] copy = new byte[length];
        System.arraycopy(input, inputOffset, copy, 0, length);
        return copy;
    }

    public boolean isOpen() {
        return true;
    }

    public boolean isFinished() {
        return true;
    }

    public int getBlockSize() {
        return 0;
    }

    public int getOutputSize() {
        return 0;
    }

    public int transformBlock(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws CryptoException3 { return updateTo(input, inputOffset, length, output, outputOffset); }

    public byte[] processBytes(byte[] input, int inputOffset, int length) throws CryptoException3 { return updateAndCopy(input, inputOffset, length); }

    public abstract void reset() throws CryptoException3;

    public byte[] digest(byte[] input) throws CryptoException3 {
        return this.digest(input, 0, input.length);
    }

    public byte[] digest(byte[] input, int inputOffset, int length) throws CryptoException3 {
        // reset runs first so earlier unfinished updates do not mix into this hash; a clone is
        // returned so callers cannot alter the stored digest.
        this.reset();
        this.update(input, inputOffset, length);
        this.digest = this.finish();
        return (this.digest.clone());
    }

    public byte[] digest(InputStream stream) throws CryptoException3, IOException {
        this.reset();
        // Reads 32 KB at a time until read returns 0 or -1, hashing only the bytes each read
        // reports.
        byte[] chunk = new byte[32768];
        int read = 0;

        while((read = stream.read(chunk, 0, chunk.length)) > 0) {
            this.update(chunk, 0, read);
        }

        this.digest = this.finish();
        return (this.digest.clone());
    }

    protected abstract byte[] finish() throws CryptoException3;

    protected abstract void update(byte[] input, int inputOffset, int length) throws CryptoException3;
}
