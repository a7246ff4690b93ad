package GardeZa;

public class Pbkdf2 {

    private static byte [] EMPTY = new byte[0];

    private byte[] derivedKey;

    private String algorithm = "HMACSHA1";

    private byte[] salt = new byte[0];

    private byte[] password = new byte[0];

    private int iterationCount;

    private int keyLength;

    /**
     * Get algorithm
     * 
     * @return algorithm
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Set algorithm
     * 
     * @param algorithm algorithm
     */
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Get Salt
     * 
     * @return salt
     */
    public byte[] getSalt() {
        return salt;
    }

    /**
     * Set salt
     * 
     * @param salt the salt
     */
    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    /**
     * Get password
     * 
     * @return password
     */
    public byte[] getPassword() {
        return password;
    }

    /**
     * Set password
     * 
     * @param password the password
     */
    public void setPassword(byte[] password) {
        this.password = password;
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public void setIterationCount(int iterationCount) {
        this.iterationCount = iterationCount;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    /**
     * Uses the MAC named by algorithm, HMACSHA1 unless set, keyed with the password; keyLength is
     * in bits.
     */
    public byte[] deriveKey() throws CryptoException3 {
        return pbkdf2(CryptoFactory.getMac(getAlgorithm()),
                getPassword(), getSalt(), getIterationCount(), getKeyLength());
    }

    /**
     * Derives a key of keyLength bits.
     * 
     * @param mac the MAC used as pseudo-random function
     * @param key the MAC key
     * @param salt the salt
     * @param iterationCount number of iterations
     * @param keyLength length of the derived key in bits
     * @return the derived key
     */
    public byte[] pbkdf2(BinaryValue4 mac, byte[] key, byte[] salt,
                         int iterationCount, int keyLength) throws CryptoException3  {
        // Lengths are in bytes; bits past a multiple of 8 are dropped, e.g. keyLength 260 gives 32
        // bytes.
        int dwLen = keyLength / 8;
        int hLen = CryptoFactory.getMacSize(mac) / 8;

        this.derivedKey = new byte[dwLen];

        // 2^32 - 1
        if (dwLen > (Math.pow((double) 2, (double) 32) - 1) * hLen) {
            // The block counter is 32 bits, so at most 2^32 - 1 blocks of hLen bytes can be
            // derived.
            throw new ProtocolException(200, "derived key too long");
        }

        // A null password or salt is treated as empty.
        byte[] k = (key != null) ? key : EMPTY;
        byte[] s = (salt != null) ? salt : EMPTY;

        // Example: a 256-bit key with a 160-bit MAC gives dwLen 32, hLen 20, 2 blocks, 40 bytes
        // computed and the first 32 kept.
        int l = blockCount(dwLen, hLen);
        byte[] result = new byte[l * hLen];
        int offset = 0;
        for (int i = 0; i < l; i++) {
            computeBlock(mac, k, s, iterationCount, i,
                    result, offset);
            offset += hLen;
        }
        NetUtils.copyBytes(result, 0, derivedKey, 0, dwLen);
        return derivedKey;
    }

    /**
     * Computes one block of the derived key into destBuffer at destOffset.
     */
    private static void computeBlock(BinaryValue4 mac, byte[] password, byte[] salt,
                                     int iterationCount, int blockIndex, byte[] destBuffer,
                                     int destOffset) throws CryptoException3 {
        // Block numbers are 1-based and appended to the salt as a big-endian 32-bit integer.
        blockIndex++;
        byte[] currentI = new byte[salt.length + 4];
        NetUtils.copyBytes(salt, 0, currentI, 0, salt.length);
        currentI[salt.length + 0] = (byte) ((blockIndex & 0xff000000) >> 24);
        currentI[salt.length + 1] = (byte) ((blockIndex & 0x00ff0000) >> 16);
        currentI[salt.length + 2] = (byte) ((blockIndex & 0x0000ff00) >> 8);
        currentI[salt.length + 3] = (byte) (blockIndex & 0x000000ff);

        byte[] hResult = new byte[CryptoFactory.getMacSize(mac) / 8];
        byte[] macKey = password;
        // Each round MACs the previous round's output under the password and XORs it into hResult,
        // which starts at zero; iterationCount 0 leaves the block all zeros.
        for (int i = 0; i < iterationCount; i++) {
            mac.reset();
            CryptoFactory.init(mac, macKey);
            mac.update(currentI, 0, currentI.length);
            currentI = CryptoFactory.doFinal(mac);
            xorInto(hResult, currentI);
        }
        NetUtils.copyBytes(hResult, 0, destBuffer, destOffset, hResult.length);
    }

    /**
     * XORs array2 into array1.
     */
    private static void xorInto(byte[] array1, byte[] array2) {
        for (int i = 0; i < array1.length; i++) {
            array1[i] ^= array2[i];
        }
    }

    private int blockCount(int dwLen, int hLen) {
        return (dwLen / hLen) + ((dwLen % hLen) > 0 ? 1 : 0);
    }

}
