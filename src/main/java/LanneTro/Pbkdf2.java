/*
 * Derives a key by the PBKDF2 scheme: the algorithm name, salt, info, iteration count and key
 * length in bits are set through setters, then deriveKey builds a digest for that algorithm and
 * calls pbkdf2. pbkdf2 fills one digest-sized block per computeBlock call into a buffer, then
 * truncates it to the requested length. Each block chains the iterations of the digest and XORs
 * their outputs together. The last result is also kept in derivedKey.
 */
package LanneTro;

public class Pbkdf2 {
    /**
     * Used in place of a null password or salt.
     */
    private static byte[] EMPTY = new byte[0];
    private String algorithm = "HMACSHA1";
    private byte[] salt = new byte[0];
    private byte[] info = new byte[0];
    private int iterations;
    /**
     * Measured in bits; pbkdf2 divides it by 8 to get bytes.
     */
    private int keyLength;
    private byte[] derivedKey;

    public String getAlgorithm() {
        return this.algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public byte[] getSalt() {
        return this.salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public byte[] getInfo() {
        return this.info;
    }

    public void setInfo(byte[] info) {
        this.info = info;
    }

    public int getIterations() {
        return this.iterations;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public int getKeyLength() {
        return this.keyLength;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    public byte[] deriveKey() throws CryptoException2 {
        // The salt field goes in as the password argument and the info field as the salt argument.
        return pbkdf2(CryptoUtils3.getSignatureHolder(getAlgorithm()), getSalt(), getInfo(), getIterations(), getKeyLength());
    }

    public byte[] pbkdf2(ByteArrayHolder digest, byte[] password, byte[] salt, int iterations, int keyLength) throws CryptoException2 {
        // For example, keyLength 256 with a 160-bit digest gives dstOff 32 and hLen 20, so 2
        // blocks fill 40 bytes and the first 32 are kept.
        int dstOff = keyLength / 8;
        int hLen = CryptoUtils3.getDigestSize(digest) / 8;
        this.derivedKey = new byte[dstOff];
        // Block indexes are 32-bit counters, so the output cannot exceed (2^32 - 1) blocks of hLen
        // bytes.
        if (dstOff > (Math.pow(2.0d, 32.0d) - 1.0d) * hLen) {
            throw new PgpException(200, "derived key too long");
        }
        byte[] password2 = password == null ? EMPTY : password;
        byte[] salt2 = salt == null ? EMPTY : salt;
        int numBlocks = blockCount(dstOff, hLen);
        byte[] bigBlock = new byte[numBlocks * hLen];
        int bigBlockOff = 0;
        for (int i = 0; i < numBlocks; i++) {
            computeBlock(digest, password2, salt2, iterations, i, bigBlock, bigBlockOff);
            bigBlockOff += hLen;
        }
        ArrayUtil2.copy(bigBlock, 0, this.derivedKey, 0, dstOff);
        return this.derivedKey;
    }

    private static void computeBlock(ByteArrayHolder digest, byte[] password, byte[] salt, int iterations, int block, byte[] dest, int destOff) throws CryptoException2 {
        // Blocks are numbered from 1, so block 0 is encoded as bytes 00 00 00 01.
        int block2 = block + 1;
        byte[] digestBlock = new byte[salt.length + 4];
        ArrayUtil2.copy(salt, 0, digestBlock, 0, salt.length);
        // The index is appended to the salt in big-endian order.
        digestBlock[salt.length + 0] = (byte) ((block2 & (-16777216)) >> 24);
        digestBlock[salt.length + 1] = (byte) ((block2 & 16711680) >> 16);
        digestBlock[salt.length + 2] = (byte) ((block2 & 65280) >> 8);
        digestBlock[salt.length + 3] = (byte) ((block2 & 255) >> 0);
        // Starts as all zeros, so the first XOR just copies the first digest output.
        byte[] finalDigest = new byte[CryptoUtils3.getDigestSize(digest) / 8];
        // The first pass digests salt plus index; each later pass digests the previous output,
        // with the digest seeded by the password every time.
        for (int iteration = 0; iteration < iterations; iteration++) {
            digest.reset();
            CryptoUtils3.setSeed(digest, password);
            digest.update(digestBlock, 0, digestBlock.length);
            digestBlock = CryptoUtils3.getDigestValue(digest);
            xorInto(finalDigest, digestBlock);
        }
        ArrayUtil2.copy(finalDigest, 0, dest, destOff, finalDigest.length);
    }

    private static void xorInto(byte[] dest, byte[] recent) {
        // Loops over dest's length, so recent must be at least as long.
        for (int i = 0; i < dest.length; i++) {
            dest[i] ^= recent[i];
        }
    }

    private int blockCount(int keySize, int hashSize) {
        // Ceiling division; 32 bytes over a 20-byte hash gives 1 + 1 = 2 blocks.
        return (keySize / hashSize) + (keySize % hashSize > 0 ? 1 : 0);
    }
}
