/*
 * Computes HMAC. setBytes derives inner and outer pads from the key, update streams data through
 * the inner digest in block-sized chunks after the inner pad, and finish hashes the outer pad
 * followed by the inner result. The constructor must run setAlgorithm, then initAlgorithm, then
 * setBytes, because the pad sizes come from the first call and key hashing uses the inner digest
 * created by the second. The key cannot change once update has begun, until reset.
 */
package LanneTro;

abstract class Hmac extends KeyedHashAlgorithm {
    private boolean started = false;
    private DigestBase innerDigest = null;
    private DigestBase outerDigest = null;
    private String algorithm;
    private byte[] ipad;
    private byte[] opad;
    private byte[] buffer = null;
    private int bufferUsed = 0;
    private int blockSize = 64;

    protected Hmac(String algorithmName, byte[] key) throws CryptoException3 {
        this.setAlgorithm(algorithmName);
        this.initAlgorithm(algorithmName);
        this.setBytes(key);
    }

    /**
     * Block size is 64 bytes for SHA1, SHA224, SHA256, MD5 and RIPEMD160, and 128 bytes for SHA384
     * and SHA512; any other name throws.
     */
    public void setAlgorithm(String algorithmName) throws CryptoException3 {
        if (StringUtil5.equalsIgnoreCase(algorithmName, "SHA1")) {
            blockSize = 64;
        } else if (StringUtil5.equalsIgnoreCase(algorithmName, "SHA224")) {
            blockSize = 64;
        } else if (StringUtil5.equalsIgnoreCase(algorithmName, "SHA256")) {
            blockSize = 64;
        } else if (StringUtil5.equalsIgnoreCase(algorithmName, "SHA384")) {
            blockSize = 128;
        } else if (StringUtil5.equalsIgnoreCase(algorithmName, "SHA512")) {
            blockSize = 128;
        } else if (StringUtil5.equalsIgnoreCase(algorithmName, "MD5")) {
            blockSize = 64;
        } else if (StringUtil5.equalsIgnoreCase(algorithmName, "RIPEMD160")) {
            blockSize = 64;
        } else {
            throw new CryptoException3("Keyed hash algorithm " + algorithmName + " is not supported.");
        }

        this.ipad = new byte[blockSize];
        this.opad = new byte[blockSize];
    }

    public void initAlgorithm(String algorithmName) throws CryptoException3 {
        this.algorithm = algorithmName;
        this.innerDigest = this.createDigest(this.algorithm);
        this.outerDigest = this.createDigest(this.algorithm);
        this.started = false;
        // The hash size is in bits, hence the division by eight; for example, 256 for SHA256 gives
        // a 32-byte value.
        this.digestLength = DigestFactory.getHashSize(this.outerDigest);
        this.digestValue = new byte[this.digestLength / 8];
    }

    protected DigestBase createDigest(String algorithmName) throws CryptoException3 {
        return DigestFactory.create(algorithmName);
    }

    @Override
    public void setBytes(byte[] key) throws CryptoException3 {
        if (this.started)
            throw new CryptoException3("Cannot set key once hashing has begun.");

        // A null key becomes empty, and a key longer than the block is replaced by its digest so
        // that it fits the pads.
        if (key == null)
            this.bytes = new byte[0];
        else if (key.length > blockSize)
            this.bytes = this.innerDigest.digest(key);
        else
            this.bytes = key.clone();

        for(int i = 0; i < blockSize; ++i) {
            byte[] innerPad = this.ipad;
            byte zero = 0;
            this.opad[i] = zero;
            innerPad[i] = zero;
        }

        System.arraycopy(this.bytes, 0, this.ipad, 0, this.bytes.length);
        System.arraycopy(this.bytes, 0, this.opad, 0, this.bytes.length);

        // Each pad is the zero-filled key XORed with 54 (0x36) or 92 (0x5C). With a 20-byte key
        // and a 64-byte block, bytes 20 to 63 are just 0x36 or 0x5C.
        for(int i = 0; i < blockSize; ++i) {
            this.ipad[i] = (byte)(this.ipad[i] ^ 54);
            this.opad[i] = (byte)(this.opad[i] ^ 92);
        }

    }

    @Override
    public void reset() throws CryptoException3 {
        this.started = false;
        this.bufferUsed = 0;
        this.innerDigest.reset();
        this.outerDigest.reset();
    }

    @Override
    protected void update(byte[] input, int offset, int length) throws CryptoException3 {
        // The first update feeds the inner pad into the inner digest and allocates the block
        // buffer.
        if (!this.started) {
            this.innerDigest.reset();
            this.innerDigest.transformInto(this.ipad, 0, blockSize, this.ipad, 0);
            this.buffer = new byte[blockSize];
            this.started = true;
        }

        int index = 0;

        while(index < length) {
            int amount = Math.min(this.buffer.length - this.bufferUsed, length - index);
            System.arraycopy(input, offset + index, this.buffer, this.bufferUsed, amount);
            this.bufferUsed += amount;
            index += amount;
            // Each full block goes to the inner digest, and the buffer then restarts at zero.
            if (this.bufferUsed == this.buffer.length) {
                this.innerDigest.transformInto(this.buffer, 0, this.buffer.length, this.buffer, 0);
                this.bufferUsed = 0;
            }
        }

    }

    @Override
    protected byte[] finish() throws CryptoException3 {
        // The leftover partial block is flushed before the inner hash is taken.
        this.innerDigest.transform(this.buffer, 0, this.bufferUsed);
        this.bufferUsed = 0;
        byte[] innerHash = DigestFactory.getHash(this.innerDigest);
        // The outer digest restarts so that the outer hash covers only the outer pad and the inner
        // hash.
        this.outerDigest.reset();
        this.outerDigest.transformInto(this.opad, 0, blockSize, this.opad, 0);
        this.outerDigest.transform(innerHash, 0, innerHash.length);
        System.arraycopy(DigestFactory.getHash(this.outerDigest), 0, this.digestValue, 0, this.digestLength / 8);
        return this.digestValue;
    }

    /** The MAC of the data alone, from a fresh state. */
    public byte[] computeMac(byte[] data) throws CryptoException3 { return digest(data); }

    /** The MAC length in bits. */
    public int getMacSize() { return getDigestLength(); }
}
