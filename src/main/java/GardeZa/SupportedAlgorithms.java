package GardeZa;

/**
 * The OpenPGP algorithm ids (RFC 4880, section 9) a key ring can create keys with.
 */
class SupportedAlgorithms {

    /** MD5, SHA-1, RIPEMD-160, SHA-256, SHA-384, SHA-512, SHA-224. */
    static final int[] HASH_IDS = { 1, 2, 3, 8, 9, 10, 11 };

    /** IDEA, TripleDES, CAST5, Blowfish, AES-128, AES-192, AES-256, Twofish. */
    static final int[] SYMMETRIC_IDS = { 1, 2, 3, 4, 7, 8, 9, 10 };

    /** RSA, Elgamal, DSA. */
    static final int[] PUBLIC_KEY_IDS = { 1, 16, 17 };
}
