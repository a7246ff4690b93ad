/*
 * Computes an HMAC. The key is turned into an inner pad and an outer pad, each one hash block
 * long. Input is fed in whole blocks to an inner digest that starts with the inner pad, and finish
 * hashes the inner result under the outer pad. The started flag records that the inner pad has
 * been absorbed; while it is set, the key cannot change until reset clears it. The constructor's
 * order matters: setAlgorithm sizes the pads that setData fills, and initDigests creates the
 * digest that setData uses for long keys.
 */
package GardeZa;

abstract class Hmac extends BinaryValue4 {
    private int blockSize = 64;
    private HashAlgorithm innerDigest = null;
    private HashAlgorithm outerDigest = null;

    private String algorithmName;

    private byte[] innerPad;

    private byte[] outerPad;

    private byte[] buffer = null;

    private int bufferOffset = 0;

    private boolean started = false;

    protected Hmac(String algorithmName, byte[] secretKey) throws CryptoException {
        setAlgorithm(algorithmName);
        initDigests(algorithmName);
        setData(secretKey);
    }

    /**
     * Block size is 64 bytes for SHA1, SHA224, SHA256, MD5 and RIPEMD160, and 128 bytes for SHA384
     * and SHA512. Names are compared through textEquals, and any other name throws. The pads are
     * reallocated as zeros, so setData must run afterwards to fill them again.
     */
    public void setAlgorithm(String algorithmName) throws CryptoException {
        if (ByteUtil2.textEquals(algorithmName, "SHA1"))
            blockSize = 64;
        else if (ByteUtil2.textEquals(algorithmName, "SHA224"))
            blockSize = 64;
        else if (ByteUtil2.textEquals(algorithmName, "SHA256"))
            blockSize = 64;
        else if (ByteUtil2.textEquals(algorithmName, "SHA384"))
            blockSize = 128;
        else if (ByteUtil2.textEquals(algorithmName, "SHA512"))
            blockSize = 128;
        else if (ByteUtil2.textEquals(algorithmName, "MD5")) {
            blockSize = 64;
        } else if (ByteUtil2.textEquals(algorithmName, "RIPEMD160"))
            blockSize = 64;
        else
            throw new CryptoException("Keyed hash algorithm " + algorithmName + " is not supported.");

        innerPad = new byte[blockSize];
        outerPad = new byte[blockSize];
    }

    public void initDigests(String algorithmName) throws CryptoException {
        this.algorithmName = algorithmName;

        innerDigest = createDigest(this.algorithmName);
        outerDigest = createDigest(this.algorithmName);
        started = false;

        // The output length comes from the digest. For example, 256 bits gives a 32-byte
        // this.digest.
        digestLength = BinaryCodec.getTagSize(outerDigest);
        this.digest = new byte[digestLength / 8];
    }

    protected HashAlgorithm createDigest(String algorithmName) throws CryptoException {


        return BinaryCodec.getCipher(algorithmName);
    }

    @Override
    public void setData(byte[] secretKey) throws CryptoException {
        // The inner pad may already have been hashed, so changing the key at this point would no
        // longer match it.
        if (started)
            throw new CryptoException("Cannot set key once hashing has begun.");

        if (secretKey == null) {
            vData = new byte[0];
        }

        else if (secretKey.length > blockSize) {
            // A key longer than one block is replaced by its digest; for example, a 100-byte key
            // under SHA256 becomes 32 bytes. A null key acts as an empty one.
            vData = innerDigest.digest(secretKey);
        } else {
            vData = secretKey.clone();
        }

        // Zeroing first means a short key leaves zero bytes after it, which the XOR below turns
        // into 0x36 and 0x5c.
        for (int i = 0; i < blockSize; i++) {
            innerPad[i] = outerPad[i] = 0;
        }

        System.arraycopy(vData, 0, innerPad, 0, vData.length);
        System.arraycopy(vData, 0, outerPad, 0, vData.length);

        for (int i = 0; i < blockSize; i++) {
            innerPad[i] = (byte) (innerPad[i] ^ 0x36);
            outerPad[i] = (byte) (outerPad[i] ^ 0x5c);
        }
    }

    @Override
    public void reset() throws CryptoException {
        started = false;
        bufferOffset = 0;
        innerDigest.reset();
        outerDigest.reset();
    }

    @Override
    protected void update(byte[] input, int offset, int length) throws CryptoException {
        // The first update after construction or reset restarts the inner digest, feeds it the
        // inner pad, and creates a fresh one-block buffer.
        if (!started) {
            innerDigest.reset();
            innerDigest.updateTo(innerPad, 0, blockSize, innerPad, 0);
            buffer = new byte[blockSize];
            started = true;
        }

        int index = 0;
        int amount = 0;
        while (index < length) {
            // Copies as much as fits in the buffer. With 64-byte blocks, 10 bytes already buffered
            // and 100 input bytes: 54 are copied and a block is hashed, then the remaining 46 wait
            // in the buffer.
            amount = Math.min(buffer.length - bufferOffset, length - index);
            System.arraycopy(input, offset + index, buffer, bufferOffset, amount);
            bufferOffset += amount;

            index += amount;

            // Input is passed to the inner digest only in whole blocks; the remainder waits in the
            // buffer until the next update or finish.
            if (bufferOffset == buffer.length) {
                innerDigest.updateTo(buffer, 0, buffer.length, buffer, 0);
                bufferOffset = 0;
            }
        }
    }

    @Override
    protected byte[] finish() throws CryptoException {
        // Any partial block left in the buffer is hashed to close the inner digest; with no data
        // since the last reset, an empty update first absorbs the inner pad and creates the buffer.
        if (!started) update(new byte[0], 0, 0);
        // Once the inner hash is read, the outer digest restarts, absorbs the outer pad and hashes
        // the inner result. Only the first digestLength/8 bytes go into the output array, and that
        // same array is returned and overwritten by every finish call.
        innerDigest.digestRange(buffer, 0, bufferOffset);
        bufferOffset = 0;
        byte[] digest = BinaryCodec.getNonce(innerDigest);
        outerDigest.reset();
        outerDigest.updateTo(outerPad, 0, blockSize, outerPad, 0);
        outerDigest.digestRange(digest, 0, digest.length);
        System.arraycopy(BinaryCodec.getNonce(outerDigest), 0, this.digest, 0, digestLength / 8);
        return this.digest;
    }
}
