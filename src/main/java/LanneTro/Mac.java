/*
 * Computes a keyed hash (HMAC) over a digest chosen by name: setKey builds inner and outer pads
 * from the key, update absorbs the inner pad and then feeds the inner digest full blocks only, and
 * computeHash finishes the inner digest and hashes the outer pad plus that result with the outer
 * digest. The started flag is set by the first update and makes setKey throw until reset clears
 * it. The constructor sets block size and digests before the key, because setKey uses both.
 */
package LanneTro;

abstract class Mac extends DnEntry
{
    private static final int IPAD_VALUE = 0x36;
    private static final int OPAD_VALUE = 0x5c;
    /**
     * True once the inner pad has been absorbed since the last reset.
     */
    private boolean started = false;
    private Digest3 innerDigest = null;
    private Digest3 outerDigest = null;
    private String algorithm;
    private byte[] innerPad;
    private byte[] outerPad;
    /**
     * Holds a partial block of input until it fills or computeHash runs.
     */
    private byte[] inputBuffer = null;
    private int bufferedBytes = 0;
    private int blockSize = 64;

    public static Digest3 createDefault() throws QueryException
    {
        return createHmac("HMACSHA1");
    }

    /**
     * Maps an HMAC name, ignoring case, to a digest object; any other name throws QueryException.
     */
    public static Digest3 createHmac(String algorithm) throws QueryException
    {
        if (StringUtil4.equalsIgnoreCase(algorithm, "HMACSHA1"))
        {
            return new Sha1Digest2();
        }
        else if (StringUtil4.equalsIgnoreCase(algorithm, "HMACMD5"))
        {
            return new Md5Digest2(null);
        }
        else if (StringUtil4.equalsIgnoreCase(algorithm, "HMACSHA224"))
        {
            return new Sha224Hmac();
        }
        else if (StringUtil4.equalsIgnoreCase(algorithm, "HMACSHA256"))
        {
            return new Sha256Hmac();
        }
        else if (StringUtil4.equalsIgnoreCase(algorithm, "HMACSHA384"))
        {
            return new Sha384Digest3();
        }
        else if (StringUtil4.equalsIgnoreCase(algorithm, "HMACSHA512"))
        {
            return new HmacSha512Key();
        }
        else if (StringUtil4.equalsIgnoreCase(algorithm, "HMACRIPEMD160"))
        {
            return new Ripemd160Hash();
        }
        else
        {
            throw new QueryException("Keyed hash algorithm " + algorithm + " is not supported.");
        }
    }

    protected Mac(String algorithm) throws QueryException
    {
        this(algorithm, null);
    }

    protected Mac(String algorithm, byte[] key) throws QueryException
    {
        configureBlockSize(algorithm);
        initDigests(algorithm);
        setKey(key);
    }

    /**
     * SHA384 and SHA512 use 128-byte blocks, the other listed names 64; an unlisted name throws
     * before any pad is allocated.
     */
    public void configureBlockSize(String algorithm) throws QueryException
    {
        if (StringUtil4.equalsIgnoreCase(algorithm, "SHA1"))
        {
            blockSize = 64;
        }
        else if (StringUtil4.equalsIgnoreCase(algorithm, "SHA224"))
        {
            blockSize = 64;
        }
        else if (StringUtil4.equalsIgnoreCase(algorithm, "SHA256"))
        {
            blockSize = 64;
        }
        else if (StringUtil4.equalsIgnoreCase(algorithm, "SHA384"))
        {
            blockSize = 128;
        }
        else if (StringUtil4.equalsIgnoreCase(algorithm, "SHA512"))
        {
            blockSize = 128;
        }
        else if (StringUtil4.equalsIgnoreCase(algorithm, "MD5"))
        {
            blockSize = 64;
        }
        else if (StringUtil4.equalsIgnoreCase(algorithm, "RIPEMD160"))
        {
            blockSize = 64;
        }
        else
        {
            throw new QueryException("Keyed hash algorithm " + algorithm + " is not supported.");
        }

        // Pads are reallocated at the block size, so setKey must run after this.
        innerPad = new byte[blockSize];
        outerPad = new byte[blockSize];
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public void initDigests(String algorithm) throws QueryException
    {
        this.algorithm = algorithm;
        innerDigest = createDigest(this.algorithm);
        outerDigest = createDigest(this.algorithm);
        started = false;
        // hashSize is divided by 8, so it is counted in bits; for example 256 gives a 32-byte
        // hashValue.
        hashSize = CryptoUtils2.getDigestLength(outerDigest);
        hashValue = new byte[hashSize / 8];
    }

    protected Digest3 createDigest(String algorithm) throws QueryException
    {
        return CryptoUtils2.createHash(algorithm);
    }

    @Override
    public void setKey(byte[] k) throws QueryException
    {
        if (started)
        {
            throw new QueryException("Cannot set key once hashing has begun.");
        }

        if (k == null)
        {
            // A null key becomes empty, leaving the pads as pure 0x36 and 0x5c bytes.
            this.key = new byte[0];
        }
        else if (k.length > blockSize)
        {
            // A key longer than the block is replaced by its digest, so it always fits the pads.
            this.key = innerDigest.computeHash(k);
        }
        else
        {
            this.key = k.clone();
        }

        // Zeroing first stops bytes of an earlier, longer key from surviving.
        for (int i = 0; i < blockSize; i++)
        {
            this.outerPad[i] = this.innerPad[i] = 0;
        }

        System.arraycopy(this.key, 0, this.innerPad, 0, this.key.length);
        System.arraycopy(this.key, 0, this.outerPad, 0, this.key.length);

        // Example: a 20-byte key in a 64-byte block gives pads whose bytes 20 to 63 are 0x36 or
        // 0x5c.
        for (int i = 0; i < blockSize; i++)
        {
            this.innerPad[i] ^= IPAD_VALUE;
            this.outerPad[i] ^= OPAD_VALUE;
        }
    }

    @Override
    public void reset() throws QueryException
    {
        started = false;
        bufferedBytes = 0;
        innerDigest.initialize();
        outerDigest.initialize();
    }

    @Override
    protected void update(byte[] b, int off, int len) throws QueryException
    {
        // The inner pad is absorbed lazily on the first data; computeHash calls this with no data
        // when none arrived since the last reset.
        if (!started) // first pass
        {
            innerDigest.initialize();
            innerDigest.transformBlock(innerPad, 0, blockSize, innerPad, 0);
            inputBuffer = new byte[blockSize];

            started = true;
        }

        int inputIndex = 0;
        while (inputIndex < len)
        {
            // Copies at most the space left in the block; with blockSize 64, 50 buffered and 30
            // new bytes, 14 fill the block, it is hashed, and 16 remain buffered.
            int bytesToCopy = Math.min(inputBuffer.length - bufferedBytes, len - inputIndex);
            System.arraycopy(b, off + inputIndex, inputBuffer, bufferedBytes, bytesToCopy);
            bufferedBytes += bytesToCopy;
            inputIndex += bytesToCopy;

            // Only full blocks go to the digest, and the remainder waits for computeHash.
            if (bufferedBytes == inputBuffer.length)
            {
                innerDigest.transformBlock(inputBuffer, 0, inputBuffer.length, inputBuffer, 0);
                bufferedBytes = 0;
            }
        }
    }

    @Override
    protected byte[] computeHash() throws QueryException
    {
        // With no data since reset, an empty update still absorbs the inner pad first.
        if (!started) update(new byte[0], 0, 0);
        innerDigest.transformFinalBlock(inputBuffer, 0, bufferedBytes);
        bufferedBytes = 0;

        byte[] innerDigestBytes = CryptoUtils2.getDigestBytes(innerDigest);

        // The outer digest is restarted here, so each computeHash hashes the outer pad afresh.
        outerDigest.initialize();
        outerDigest.transformBlock(outerPad, 0, blockSize, outerPad, 0);
        outerDigest.transformFinalBlock(innerDigestBytes, 0, innerDigestBytes.length);
        System.arraycopy(CryptoUtils2.getDigestBytes(outerDigest), 0, hashValue, 0, hashSize / 8);

        return hashValue;
    }

}
