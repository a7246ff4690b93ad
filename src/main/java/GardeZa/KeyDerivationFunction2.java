package GardeZa;

/** A class for computing keying material.
 *
 */
public class KeyDerivationFunction2 extends AbstractSupport {
    private String hashAlgorithm = "SHA1";

    /** Construct a KeyDerivationFunction2 using SHA1 as the hash algorithm. */
    public KeyDerivationFunction2() {

    }


    /** Set the hash function.
     *
     * @param hashAlgorithm
     *        name of the hash algorithm to be used
     * @throws Exception
     */
    public void setHashAlgorithm(String hashAlgorithm)
        throws Exception {
        if (hashAlgorithm == null) {
            throw new NullArgumentException("value");
        }
        this.hashAlgorithm = hashAlgorithm;
    }

    /** Generate output from the key derivation function.
     *
     * @param rgbSeed
     *        The byte array that is used to generate the output.
     * @param cbReturn
     *        The size in bytes of the output.
     * @return The byte array containing the generated pseudo-random number.
     * @throws CryptoException3
     */
    public byte[] generateBytes(byte[] rgbSeed, int cbReturn)
        throws CryptoException3 {
        if (rgbSeed == null) {
            throw new NullArgumentException("rgbSeed");
        }

        if (cbReturn < 0) {
            throw new IndexOutOfBoundsException("Argument cannot be neagtive (cbReturn).");
        }

        // A cbReturn of 0 returns an empty array without hashing.
        byte[] result = new byte[cbReturn];
        HashAlgorithm hash = HashAlgorithms.create(hashAlgorithm);
        byte[] intBytes = new byte[4];
        int hashLen = HashAlgorithms.getHashSize(hash) / 8;
        int i = 0;
        int unitLen;
        // Output is H(seed || 0) || H(seed || 1) || ..., with the counter as 4 bytes big-endian,
        // and the last digest is truncated. With SHA1 (20 bytes), 50 bytes uses counters 0, 1 and
        // 2, taking 10 bytes from the last.
        for (int offset = 0; offset < cbReturn; offset += unitLen) {

            intBytes[0] = (byte) (i >> 24);
            intBytes[1] = (byte) (i >> 16);
            intBytes[2] = (byte) (i >> 8);
            intBytes[3] = (byte) i;

            byte[] input = new byte[rgbSeed.length];
            hash.transformBlock(rgbSeed, 0, rgbSeed.length, input, 0);
            hash.transformFinalBlock(intBytes, 0, intBytes.length);

            byte[] digest = HashAlgorithms.getHash(hash);

            if (hashLen <= cbReturn - offset) {
                unitLen = hashLen;
                System.arraycopy(digest, 0, result, offset, unitLen);
            } else {
                unitLen = cbReturn - offset;
                System.arraycopy(digest, 0, result, offset, unitLen);
            }
            // The hash is reset so each counter value starts a fresh digest.
            hash.initialize();
            i++;
        }

        return result;
    }
}
