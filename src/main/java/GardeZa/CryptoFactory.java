package GardeZa;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Creates the digests and random sources of the crypto code and ends running digests; random
 * bytes, key size checks, primes and the unsigned bytes of big numbers.
 */
class CryptoFactory {

    /** How many candidates generatePrime tries before giving up. */
    private static final int PRIME_TRIES = 4096;

    public static HashAlgorithm getDigest(String algorithm) throws CryptoException3 {
        return HashAlgorithm.forName(algorithm);
    }

    /** Ends the running hash and returns a copy of the digest; the digest must be reset before reuse. */
    public static byte[] doFinal(HashAlgorithm digest) throws CryptoException3 {
        digest.digest = digest.finish();
        return digest.digest.clone();
    }

    /** The random source of the given name; "RNG" is the system's secure generator. */
    public static SecureRandom getRandom(String name) {
        return new SecureRandom();
    }

    public static HashAlgorithm createDigest(String algorithm) throws CryptoException3 { return getDigest(algorithm); }

    /** The hash size in bits. */
    public static int getHashSize(HashAlgorithm digest) {
        return digest.getDigestSize();
    }

    /** The value of a hash already ended by its final block. */
    public static byte[] finishHash(HashAlgorithm digest) {
        return digest.getDigest();
    }

    public static byte[] digestFinal(HashAlgorithm digest) throws CryptoException3 { return doFinal(digest); }

    /** The keyed hash (HMAC) of the given name, as the default crypto provider makes it. */
    public static BinaryValue4 getMac(String algorithm) throws CryptoException3 {
        return CryptoProvider2.getProvider().createKeyedHashAlgorithm(algorithm);
    }

    /** The size in bits of the value of a keyed hash. */
    public static int getMacSize(HashAlgorithm mac) {
        return mac.getDigestLength();
    }

    /** Sets the secret key of a keyed hash. */
    public static void init(BinaryValue4 mac, byte[] key) throws CryptoException3 {
        mac.setData(key);
    }

    public static int getKeyBits(HashAlgorithm mac) { return getMacSize(mac); }

    public static void setBulkKey(BinaryValue4 mac, byte[] key) throws CryptoException3 { init(mac, key); }

    /** Sets the key size in bits of an asymmetric algorithm. */
    public static void setKeySize(AsymmetricAlgorithm algorithm, int bits) throws CryptoException3 {
        algorithm.setKeySize(bits);
    }

    public static void initKeyGenerator(AsymmetricAlgorithm algorithm, int bits) throws CryptoException3 { setKeySize(algorithm, bits); }

    public static void nextBytes(RandomSource random, byte[] buffer) {
        random.nextBytes(buffer);
    }

    public static void fillRandom(byte[] buffer) {
        getRandom("RNG").nextBytes(buffer);
    }

    public static void nextBytes(byte[] buffer) { fillRandom(buffer); }

    public static byte[] randomBytes(int count) {
        byte[] b = new byte[count];
        fillRandom(b);
        return b;
    }

    /** True when bits lies in one of the ranges, on a step from its minimum. */
    public static boolean isLegalKeySize(CipherKeySpec[] sizes, int bits) {
        for (int i = 0; i < sizes.length; i++) {
            CipherKeySpec ks = sizes[i];
            if (bits >= ks.getMinSize() && bits <= ks.getMaxSize()
                    && (ks.getSkipSize() == 0 ? bits == ks.getMinSize() : (bits - ks.getMinSize()) % ks.getSkipSize() == 0))
                return true;
        }
        return false;
    }

    public static boolean isInRange(CipherKeySpec[] sizes, int bits) { return isLegalKeySize(sizes, bits); }

    /** Throws the error that names the key sizes allowed. */
    public static void rejectKeySize(CipherKeySpec[] sizes) throws CryptoException3 {
        StringBuffer allowed = new StringBuffer();
        for (int i = 0; i < sizes.length; i++) {
            if (i > 0)
                allowed.append(", ");
            allowed.append(sizes[i].getMinSize() + " to " + sizes[i].getMaxSize() + " in steps of " + sizes[i].getSkipSize());
        }
        throw new CryptoException3("Invalid key size. Allowed sizes in bits: " + allowed + ".");
    }

    public static void resetSlots(CipherKeySpec[] sizes) throws CryptoException3 { rejectKeySize(sizes); }

    /** The magnitude of the number, without the sign byte that toByteArray may add. */
    public static byte[] toUnsignedBytes(BigInteger value) {
        return toUnsignedBytes(value.toByteArray());
    }

    public static byte[] toBytes(BigInteger value) { return toUnsignedBytes(value); }

    /** Drops the leading zero sign byte of a two's-complement number. */
    public static byte[] toUnsignedBytes(byte[] value) {
        if (value.length > 1 && value[0] == 0) {
            byte[] b = new byte[value.length - 1];
            System.arraycopy(value, 1, b, 0, b.length);
            return b;
        }
        return value;
    }

    /** A probable prime p with min &lt;= p &lt;= max and p mod m == r, from random candidates. */
    public static BigInteger generatePrime(BigInteger min, BigInteger max, BigInteger r, BigInteger m, Random rand) throws CryptoException3 {
        BigInteger span = max.subtract(min).add(BigInteger.ONE);
        for (int tries = 0; tries < PRIME_TRIES; tries++) {
            BigInteger x = new BigInteger(span.bitLength() + 8, rand).mod(span).add(min);
            // the largest number at or below x that is r modulo m, moved up into the range if needed
            BigInteger p = x.subtract(x.subtract(r).mod(m));
            if (p.compareTo(min) < 0)
                p = p.add(m);
            if (p.compareTo(max) <= 0 && p.isProbablePrime(64))
                return p;
        }
        throw new CryptoException3("No prime found in the range given.");
    }

    /** The symmetric cipher of the given name from the default provider. */
    public static BlockCipher2 createEngine(String name) throws CryptoException3 { return CryptoUtils3.createSymmetricCipher(name); }

    public static void setMode(BlockCipher2 cipher, int mode) {
        cipher.setMode(mode);
    }

    public static void setPadding(BlockCipher2 cipher, int padding) {
        cipher.setPadding(padding);
    }

    public static void setIv(BlockCipher2 cipher, byte[] iv) throws CryptoException3 {
        cipher.setIv(iv);
    }

    public static void setKey(BlockCipher2 cipher, byte[] key) throws CryptoException3 {
        cipher.setKey(key);
    }

    /** The cipher's current IV, the chaining state a record layer carries on. */
    public static byte[] exportState(BlockCipher2 cipher) throws CryptoException3 {
        return cipher.getIv();
    }
}
