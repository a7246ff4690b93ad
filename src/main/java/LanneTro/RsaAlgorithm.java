/*
 * Implements RSA encryption, decryption, signing and verification over BigInteger key fields held
 * on the instance. A key is loaded through setKey or generated lazily when exported, and every
 * operation first checks that the modulus is set. Encryption pads with OAEP or PKCS#1 v1.5 and
 * then runs the public-key exponentiation. Decryption runs the private-key exponentiation,
 * preferring the CRT parameters, and then strips the padding. Signing builds either a PKCS#1 v1.5
 * DigestInfo block or a PSS encoding before the private-key step, and verification undoes it with
 * the public key and compares field by field. Mask bytes for OAEP and PSS come from
 * KdfCounterGenerator, optionally set to a named digest.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Uses the inherited legalKeySizes and keySizeValue fields; keySizeValue drives key generation and
 * the output width of applyPublicKey.
 */
public class RsaAlgorithm extends SymmetricCipher4 {

    // Hashes of empty input, used as the default OAEP label hash for each digest size.
    private static final byte[] EMPTY_SHA1_HASH = {(byte) 0xda, (byte) 0x39, (byte) 0xa3, (byte) 0xee, (byte) 0x5e, (byte) 0x6b, (byte) 0x4b, (byte) 0x0d, (byte) 0x32, (byte) 0x55, (byte) 0xbf, (byte) 0xef, (byte) 0x95, (byte) 0x60, (byte) 0x18, (byte) 0x90, (byte) 0xaf, (byte) 0xd8, (byte) 0x07, (byte) 0x09};
    private static final byte[] EMPTY_SHA224_HASH = {(byte) 0xd1, (byte) 0x4a, (byte) 0x02, (byte) 0x8c, (byte) 0x2a, (byte) 0x3a, (byte) 0x2b, (byte) 0xc9, (byte) 0x47, (byte) 0x61, (byte) 0x02, (byte) 0xbb, (byte) 0x28, (byte) 0x82, (byte) 0x34, (byte) 0xc4, (byte) 0x15, (byte) 0xa2, (byte) 0xb0, (byte) 0x1f, (byte) 0x82, (byte) 0x8e, (byte) 0xa6, (byte) 0x2a, (byte) 0xc5, (byte) 0xb3, (byte) 0xe4, (byte) 0x2f};
    private static final byte[] EMPTY_SHA256_HASH = {(byte) 0xe3, (byte) 0xb0, (byte) 0xc4, (byte) 0x42, (byte) 0x98, (byte) 0xfc, (byte) 0x1c, (byte) 0x14, (byte) 0x9a, (byte) 0xfb, (byte) 0xf4, (byte) 0xc8, (byte) 0x99, (byte) 0x6f, (byte) 0xb9, (byte) 0x24, (byte) 0x27, (byte) 0xae, (byte) 0x41, (byte) 0xe4, (byte) 0x64, (byte) 0x9b, (byte) 0x93, (byte) 0x4c, (byte) 0xa4, (byte) 0x95, (byte) 0x99, (byte) 0x1b, (byte) 0x78, (byte) 0x52, (byte) 0xb8, (byte) 0x55};
    private static final byte[] EMPTY_SHA384_HASH = {(byte) 0x38, (byte) 0xb0, (byte) 0x60, (byte) 0xa7, (byte) 0x51, (byte) 0xac, (byte) 0x96, (byte) 0x38, (byte) 0x4c, (byte) 0xd9, (byte) 0x32, (byte) 0x7e, (byte) 0xb1, (byte) 0xb1, (byte) 0xe3, (byte) 0x6a, (byte) 0x21, (byte) 0xfd, (byte) 0xb7, (byte) 0x11, (byte) 0x14, (byte) 0xbe, (byte) 0x07, (byte) 0x43, (byte) 0x4c, (byte) 0x0c, (byte) 0xc7, (byte) 0xbf, (byte) 0x63, (byte) 0xf6, (byte) 0xe1, (byte) 0xda, (byte) 0x27, (byte) 0x4e, (byte) 0xde, (byte) 0xbf, (byte) 0xe7, (byte) 0x6f, (byte) 0x65, (byte) 0xfb, (byte) 0xd5, (byte) 0x1a, (byte) 0xd2, (byte) 0xf1, (byte) 0x48, (byte) 0x98, (byte) 0xb9, (byte) 0x5b};
    private static final byte[] EMPTY_SHA512_HASH = {(byte) 0xcf, (byte) 0x83, (byte) 0xe1, (byte) 0x35, (byte) 0x7e, (byte) 0xef, (byte) 0xb8, (byte) 0xbd, (byte) 0xf1, (byte) 0x54, (byte) 0x28, (byte) 0x50, (byte) 0xd6, (byte) 0x6d, (byte) 0x80, (byte) 0x07, (byte) 0xd6, (byte) 0x20, (byte) 0xe4, (byte) 0x05, (byte) 0x0b, (byte) 0x57, (byte) 0x15, (byte) 0xdc, (byte) 0x83, (byte) 0xf4, (byte) 0xa9, (byte) 0x21, (byte) 0xd3, (byte) 0x6c, (byte) 0xe9, (byte) 0xce, (byte) 0x47, (byte) 0xd0, (byte) 0xd1, (byte) 0x3c, (byte) 0x5d, (byte) 0x85, (byte) 0xf2, (byte) 0xb0, (byte) 0xff, (byte) 0x83, (byte) 0x18, (byte) 0xd2, (byte) 0x87, (byte) 0x7e, (byte) 0xec, (byte) 0x2f, (byte) 0x63, (byte) 0xb9, (byte) 0x31, (byte) 0xbd, (byte) 0x47, (byte) 0x41, (byte) 0x7a, (byte) 0x81, (byte) 0xa5, (byte) 0x38, (byte) 0x32, (byte) 0x7a, (byte) 0xf9, (byte) 0x27, (byte) 0xda, (byte) 0x3e};
    // DER DigestInfo prefixes for PKCS#1 v1.5 signatures.
    private static final byte[] MD2_PREFIX = {(byte) 0x30, (byte) 0x20, (byte) 0x30, (byte) 0x0c, (byte) 0x06, (byte) 0x08, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, (byte) 0x0d, (byte) 0x02, (byte) 0x02, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x10};
    private static final byte[] MD5_PREFIX = {(byte) 0x30, (byte) 0x20, (byte) 0x30, (byte) 0x0c, (byte) 0x06, (byte) 0x08, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, (byte) 0x0d, (byte) 0x02, (byte) 0x05, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x10};
    private static final byte[] SHA1_PREFIX = {(byte) 0x30, (byte) 0x21, (byte) 0x30, (byte) 0x09, (byte) 0x06, (byte) 0x05, (byte) 0x2b, (byte) 0x0e, (byte) 0x03, (byte) 0x02, (byte) 0x1a, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x14};
    private static final byte[] SHA256_PREFIX = {(byte) 0x30, (byte) 0x31, (byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48, (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02, (byte) 0x01, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x20};
    private static final byte[] SHA384_PREFIX = {(byte) 0x30, (byte) 0x41, (byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48, (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02, (byte) 0x02, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x30};
    private static final byte[] SHA512_PREFIX = {(byte) 0x30, (byte) 0x51, (byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48, (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02, (byte) 0x03, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x40};
    private static final byte[] SHA224_PREFIX = {(byte) 0x30, (byte) 0x2d, (byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48, (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02, (byte) 0x04, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x1c};
    private static final byte[] RIPEMD160_PREFIX = {(byte) 0x30, (byte) 0x21, (byte) 0x30, (byte) 0x09, (byte) 0x06, (byte) 0x05, (byte) 0x2b, (byte) 0x24, (byte) 0x03, (byte) 0x02, (byte) 0x01, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x14};
    // Marker for MD5SHA1: the raw hash is signed without a DigestInfo prefix.
    private static final byte[] MD5SHA1_PREFIX = {(byte) 0x24};
    /**
     * For an empty prefix, padSignature skips the hash size check and places the hash directly
     * after the zero separator.
     */
    private static final byte[] NO_PREFIX = new byte[0];
    /**
     * Stays null until setKey or a generator fills it; every public operation tests it to detect
     * that no key is loaded, and reset clears it together with the seven other key fields.
     */
    private BigInteger modulus = null;
    private BigInteger publicExponent = null;
    private BigInteger privateExponent = null;
    /**
     * Key generation swaps the primes so that prime1 is the larger, and the CRT fields below are
     * built to match that order: crtCoefficient is prime2 inverted modulo prime1.
     */
    private BigInteger prime1 = null;
    private BigInteger prime2 = null;
    private BigInteger crtCoefficient = null;
    /**
     * Holds the private exponent reduced modulo prime1 - 1; exponent2 is the same for prime2.
     * applyPrivateKey only takes the CRT path when both of them are set.
     */
    private BigInteger exponent1 = null;
    private BigInteger exponent2 = null;
    /**
     * Set only by the constructor and read only in setKey, where it decides whether a modulus size
     * outside legalKeySizes leads to a call to CryptoUtils3.checkKeySizes.
     */
    private boolean preferFastParams = false;

    /**
     * Matching ignores case, so "sha256" and "SHA256" give the same prefix. A null name falls
     * through to the SHA-1 prefix, both RIPEMD spellings share one array, and any other name,
     * including "SHA-1" with a hyphen, throws. Callers compare the MD5SHA1 result by reference, so
     * that array must not be copied.
     */
    private static byte[] digestPrefixFor(String hashName) throws CryptoException2 {
        if (hashName != null) {
            hashName = hashName.toUpperCase();
        }
        if (hashName != null && !hashName.equals("SHA1")) {
            if (hashName.equals("MD5")) {
                return MD5_PREFIX;
            } else if (hashName.equals("MD2")) {
                return MD2_PREFIX;
            } else if (hashName.equals("SHA256")) {
                return SHA256_PREFIX;
            } else if (hashName.equals("SHA384")) {
                return SHA384_PREFIX;
            } else if (hashName.equals("SHA512")) {
                return SHA512_PREFIX;
            } else if (hashName.equals("SHA224")) {
                return SHA224_PREFIX;
            } else if (hashName.equals("RIPEMD160")) {
                return RIPEMD160_PREFIX;
            } else if (hashName.equals("RIPEMD-160")) {
                return RIPEMD160_PREFIX;
            } else if (hashName.equals("MD5SHA1")) {
                return MD5SHA1_PREFIX;
            } else {
                throw new CryptoException2("Unsupported hash.");
            }
        } else {
            return SHA1_PREFIX;
        }
    }

    /**
     * A String is looked up through CryptoUtils3.getDigest. A Digest object is returned as the
     * same instance, so any state it holds carries into the caller's transformBlock calls. Any
     * other type throws IllegalArgumentException.
     */
    private static Digest resolveHash(Object hashAlgorithm) throws CryptoException2 {
        Digest hash;
        if (hashAlgorithm == null) {
            throw new NullParameterException("halg");
        }
        if (hashAlgorithm instanceof String) {
            hash = CryptoUtils3.getDigest((String) hashAlgorithm);
        } else {
            if (!(hashAlgorithm instanceof Digest)) {
                throw new IllegalArgumentException("RSA requires a hash.");
            }
            hash = (Digest) hashAlgorithm;
        }
        return hash;
    }

    public RsaAlgorithm() {
        this(false);
    }

    /**
     * The single size entry is built from 384, 4096 and 8. The default of 1024 bits is what the
     * generators use when no key was set.
     */
    public RsaAlgorithm(boolean preferFastParams) {
        this.preferFastParams = preferFastParams;
        legalKeySizes = new Entry[]{new Entry(384, 4096, 8)};
        keySizeValue = 1024;
    }

    /**
     * Computes input^e mod n and left-pads the result with zeros to keySizeValue / 8 bytes. With a
     * 1024-bit key, a 127-byte result gains one leading zero to reach 128. keySizeValue / 8 rounds
     * down, so for a modulus whose bit length is not a multiple of 8, callers that need the full
     * block re-pad with leftPad to (bitLength + 7) / 8.
     */
    private byte[] applyPublicKey(byte[] input) throws CryptoException2 {
        if (modulus == null || publicExponent == null) {
            throw new CryptoException2("RSA parameters not set (public key data missing).");
        }
        byte[] result = CryptoUtils3.toUnsignedBytes(new BigInteger(1, input).modPow(publicExponent, modulus));
        if (result.length < keySizeValue / 8) {
            byte[] padded = new byte[keySizeValue / 8];
            ArrayUtil2.copy(result, 0, padded, padded.length - result.length, result.length);
            result = padded;
        }
        return result;
    }

    private byte[] applyPrivateKey(byte[] input) throws CryptoException2 {
        byte[] result;
        // This needs either d with the modulus or the prime pair with the coefficient. If
        // exponent1 or exponent2 is missing, the CRT branch below is skipped and the check at 123
        // applies instead.
        if ((privateExponent == null || modulus == null) && (prime1 == null || prime2 == null || crtCoefficient == null)) {
            throw new CryptoException2("RSA parameters not set (private key data missing).");
        }
        BigInteger value = new BigInteger(1, input);
        // Takes the CRT path when all five CRT values are present: value^exponent1 mod prime1 and
        // value^exponent2 mod prime2 are combined as result2 + prime2 * ((result1 - result2) *
        // crtCoefficient mod prime1). That form needs crtCoefficient to be prime2 inverted modulo
        // prime1.
        if (exponent1 != null && exponent2 != null && prime1 != null && prime2 != null && crtCoefficient != null) {
            // Chinese remainder theorem
            BigInteger result1 = value.modPow(exponent1, prime1);
            BigInteger result2 = value.modPow(exponent2, prime2);
            BigInteger combined = result2.add(prime2.multiply(result1.subtract(result2).multiply(crtCoefficient).mod(prime1)));
            // Confirm the CRT result against the public key before releasing it.
            if (publicExponent != null && modulus != null && !combined.modPow(publicExponent, modulus).equals(value.mod(modulus))) {
                throw new CryptoException2("RSA private key operation failed.");
            }
            result = combined.toByteArray();
        } else if (privateExponent == null || modulus == null) {
            throw new CryptoException2("RSA parameters not set (private key data missing).");
        } else {
            result = value.modPow(privateExponent, modulus).toByteArray();
        }
        // BigInteger.toByteArray adds a zero sign byte when the top bit is set, for example 129
        // bytes for a 1024-bit value; this drops one leading zero. A leading zero that belongs to
        // the padding is also dropped, so callers get output that may be shorter than the block
        // and realign it themselves.
        if (result[0] == 0) {
            byte[] trimmed = new byte[result.length - 1];
            System.arraycopy(result, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return result;
    }

    /**
     * Reverses oaepEncode. The private-key result is realigned to the block size, the seed and
     * data block are unmasked in the opposite order from encoding, and then the label hash, the
     * zero run and the separator are checked before the message is returned.
     */
    byte[] oaepDecode(byte[] cipherText, byte[] label, Object hashAlgorithm, String mgfHashName) throws CryptoException2 {
        Digest hash;
        int digestSize;
        byte[] labelHash;
        if (cipherText == null) {
            throw new NullParameterException("rgb");
        } else if (modulus == null) {
            throw new CryptoException2("RSA parameters not set.");
        } else {
            // With no hash given, the digest size defaults to 20 bytes. The mask generator is then
            // left as constructed, unless an MGF name is passed.
            if (hashAlgorithm == null) {
                hash = null;
                digestSize = 20;
            } else {
                hash = resolveHash(hashAlgorithm);
                digestSize = CryptoUtils3.getDigestSize(hash) / 8;
            }
            int blockSize = (modulus.bitLength() + 7) / 8;
            // OAEP needs room for the leading zero, the seed, the label hash and the separator.
            // For example, a 1024-bit key with a 32-byte digest needs 128 >= 66.
            if (blockSize < (digestSize * 2) + 2) {
                throw new CryptoException2("RSA key too short.");
            }
            byte[] decrypted = applyPrivateKey(cipherText);
            if (decrypted.length > blockSize) {
                throw new CryptoException2("Invalid cipher text length.");
            }
            byte[] block = new byte[blockSize];
            // Right-aligns the decrypted value in a full block, which restores the leading zero
            // bytes that applyPrivateKey may have trimmed.
            System.arraycopy(decrypted, 0, block, blockSize - decrypted.length, decrypted.length);
            KdfCounterGenerator kdfCounterGenerator = new KdfCounterGenerator();
            if (!AbstractKey.isNullOrEmpty(mgfHashName)) {
                try {
                    // An exception from setDigestName is caught and ignored, so the generator
                    // keeps working with the state it was constructed with.
                    kdfCounterGenerator.setDigestName(mgfHashName);
                } catch (Exception e) {
                }
            }
            // The masked data block is everything after the leading byte and the masked seed,
            // blockSize - digestSize - 1 bytes. With 128 and 20, that is bytes 21 to 127, 107
            // bytes in all.
            byte[] dataBlock = new byte[(blockSize - digestSize) - 1];
            System.arraycopy(block, digestSize + 1, dataBlock, 0, (blockSize - digestSize) - 1);
            byte[] seed = new byte[digestSize];
            // The seed mask is derived from the still-masked data block, so this step has to come
            // before the data block is unmasked at 176.
            byte[] seedMask = kdfCounterGenerator.generateBytes(dataBlock, digestSize);
            for (int i = 0; i < digestSize; i++) {
                seed[i] = (byte) (seedMask[i] ^ block[i + 1]);
            }
            byte[] dataBlockMask = kdfCounterGenerator.generateBytes(seed, dataBlock.length);
            for (int i = 0; i < dataBlock.length; i++) {
                dataBlock[i] = (byte) (dataBlockMask[i] ^ dataBlock[i]);
            }
            // check accumulates every error bit: the leading byte and each label-hash byte
            // difference are OR-ed in, so any mismatch leaves it non-zero without an early return.
            int check = block[0];
            if (label != null && label.length > 0) {
                if (hash != null) {
                    labelHash = hash.computeHash(label);
                } else {
                    labelHash = EMPTY_SHA1_HASH;
                }
            } else if (digestSize == 20) {
                labelHash = EMPTY_SHA1_HASH;
            } else if (digestSize == 28) {
                labelHash = EMPTY_SHA224_HASH;
            } else if (digestSize == 32) {
                labelHash = EMPTY_SHA256_HASH;
            } else if (digestSize == 48) {
                labelHash = EMPTY_SHA384_HASH;
            } else if (digestSize == 64) {
                labelHash = EMPTY_SHA512_HASH;
            } else {
                labelHash = EMPTY_SHA1_HASH;
            }
            for (int i = 0; i < digestSize; i++) {
                check |= (dataBlock[i] ^ labelHash[i]);
            }
            int index = digestSize;
            // Skips the zero padding after the label hash, stopping at the last index of the data
            // block. With 107 bytes and a 10-byte message, the zeros are indices 20 to 95 and the
            // scan stops at index 96.
            while (index < (blockSize - digestSize) - 2 && dataBlock[index] == 0) {
                index++;
            }
            // The separator must be exactly 1 and check must be zero; both are tested in one
            // expression so that every failure gives the same exception.
            if (((dataBlock[index] ^ 1) | check) != 0) {
                throw new CryptoException2("Invalid cipher text length.");
            }
            // The message is whatever follows the separator: 107 - (96 + 1) = 10 bytes in the
            // example above.
            byte[] message = new byte[dataBlock.length - (index + 1)];
            System.arraycopy(dataBlock, index + 1, message, 0, dataBlock.length - (index + 1));
            return message;
        }
    }

    /**
     * Undoes PKCS#1 v1.5 type-2 padding after the private-key step. Because applyPrivateKey trims
     * the leading zero byte, decrypted[0] is the block-type byte here rather than the zero.
     */
    byte[] unpadPkcs1(byte[] cipherText) throws CryptoException2 {
        if (cipherText == null) {
            throw new NullParameterException("rgb");
        } else if (modulus == null) {
            throw new CryptoException2("RSA parameters not set.");
        } else {
            int blockSize = (modulus.bitLength() + 7) / 8;
            // Eleven bytes is the smallest block that fits the type byte, eight padding bytes and
            // a separator, plus the zero byte that the layout places in front of them.
            if (blockSize < 11) {
                throw new CryptoException2("RSA key too short to decrypt message.");
            }
            byte[] decrypted = applyPrivateKey(cipherText);
            if (decrypted.length > blockSize) {
                throw new CryptoException2("Invalid cipher text length.");
            } else if ((decrypted[0] & 255) > 2) {
                throw new CryptoException2("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.");
            } else {
                // Finds the first zero after the type byte; everything before it is padding.
                int i = 1;
                while (i < decrypted.length && decrypted[i] != 0) {
                    i++;
                }
                // i below 9 means fewer than eight non-zero padding bytes. i equal to the length
                // means no separator was found.
                if (i < 9) {
                    throw new CryptoException2("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.");
                } else if (i == decrypted.length) {
                    throw new CryptoException2("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.");
                } else {
                    // For [02, eight non-zero bytes, 00, 'h', 'i'], i is 9 and the message is 12 -
                    // 9 - 1 = 2 bytes.
                    byte[] message = new byte[(decrypted.length - i) - 1];
                    System.arraycopy(decrypted, i + 1, message, 0, message.length);
                    return message;
                }
            }
        }
    }

    /**
     * Chooses OAEP or PKCS#1 v1.5 unpadding. The label, hash and MGF arguments are used only on
     * the OAEP path.
     */
    public byte[] decryptWithMode(byte[] data, boolean useOaep, byte[] label, Object hashAlgorithm, String mgfHashName) throws CryptoException2 {
        if (useOaep) {
            return oaepDecode(data, label, hashAlgorithm, mgfHashName);
        }
        return unpadPkcs1(data);
    }

    @Override
    public byte[] encrypt(byte[] data) throws CryptoException2 {
        return unpadPkcs1(data);
    }

    /**
     * Builds the OAEP data block as label hash, padding, separator byte 1 and message; masks it
     * with a random seed; and encrypts the result with the public key. The first byte of the block
     * stays zero, which keeps the integer below the modulus.
     */
    byte[] oaepEncode(byte[] data, byte[] extraPadding, ByteSink5 random, byte[] label, Object hashAlgorithm, String mgfHashName) throws CryptoException2 {
        byte[] labelHash;
        if (data == null) {
            throw new NullParameterException("rgb");
        } else if (modulus == null) {
            throw new CryptoException2("RSA parameters not set.");
        } else {
            int digestSize = 20;
            Digest hash = null;
            if (hashAlgorithm != null) {
                hash = resolveHash(hashAlgorithm);
                digestSize = CryptoUtils3.getDigestSize(hash) / 8;
            }
            int blockSize = (modulus.bitLength() + 7) / 8;
            // The limit is blockSize - 2 * digestSize - 2; for example, a 1024-bit key with a
            // 20-byte digest accepts at most 128 - 40 - 2 = 86 bytes.
            if (data.length > (blockSize - (digestSize * 2)) - 2) {
                throw new CryptoException2("Message too long.");
            }
            byte[] dataBlock = new byte[(blockSize - digestSize) - 1];
            if (label != null && label.length > 0) {
                if (hash != null) {
                    labelHash = hash.computeHash(label);
                } else {
                    labelHash = EMPTY_SHA1_HASH;
                }
            } else if (digestSize == 20) {
                labelHash = EMPTY_SHA1_HASH;
            } else if (digestSize == 28) {
                labelHash = EMPTY_SHA224_HASH;
            } else if (digestSize == 32) {
                labelHash = EMPTY_SHA256_HASH;
            } else if (digestSize == 48) {
                labelHash = EMPTY_SHA384_HASH;
            } else if (digestSize == 64) {
                labelHash = EMPTY_SHA512_HASH;
            } else {
                labelHash = EMPTY_SHA1_HASH;
            }
            System.arraycopy(labelHash, 0, dataBlock, 0, labelHash.length);
            int offset = digestSize;
            // The padding is the gap between the label hash and the separator. With blockSize 128,
            // digest 20 and a 10-byte message, it is 76 bytes, so the separator goes at index 96
            // and the message at 97 to 106.
            int paddingLength = ((blockSize - data.length) - (digestSize * 2)) - 2;
            // When extraPadding is given, it overwrites the start of the zero padding, cut to
            // paddingLength bytes. encryptWithMode passes null, so the padding there stays zero.
            if (paddingLength > 0 && extraPadding != null) {
                if (extraPadding.length <= paddingLength) {
                    System.arraycopy(extraPadding, 0, dataBlock, offset, extraPadding.length);
                } else {
                    System.arraycopy(extraPadding, 0, dataBlock, offset, paddingLength);
                }
            }
            int separator = offset + paddingLength;
            int messageStart = separator + 1;
            dataBlock[separator] = 1;
            System.arraycopy(data, 0, dataBlock, messageStart, data.length);
            KdfCounterGenerator kdfCounterGenerator = new KdfCounterGenerator();
            if (!AbstractKey.isNullOrEmpty(mgfHashName)) {
                try {
                    kdfCounterGenerator.setDigestName(mgfHashName);
                } catch (Exception e) {
                }
            }
            // The seed has digestSize bytes and is drawn from the caller's source through
            // CryptoUtils3.randomBytes.
            byte[] seed = CryptoUtils3.randomBytes(random, digestSize);
            // Encoding masks the data block with MGF(seed) first, and then masks the seed with
            // MGF(masked block). oaepDecode undoes these steps in the reverse order, so the two
            // methods must change together.
            byte[] dataBlockMask = kdfCounterGenerator.generateBytes(seed, dataBlock.length);
            for (int i = 0; i < dataBlock.length; i++) {
                dataBlock[i] = (byte) (dataBlock[i] ^ dataBlockMask[i]);
            }
            byte[] seedMask = kdfCounterGenerator.generateBytes(dataBlock, digestSize);
            for (int i = 0; i < digestSize; i++) {
                seed[i] = (byte) (seed[i] ^ seedMask[i]);
            }
            byte[] block = new byte[blockSize];
            // Byte 0 of the block is left at zero; the masked seed fills bytes 1 to digestSize and
            // the masked data block fills the rest.
            System.arraycopy(seed, 0, block, 1, digestSize);
            System.arraycopy(dataBlock, 0, block, digestSize + 1, dataBlock.length);
            return applyPublicKey(block);
        }
    }

    /**
     * Builds the type-2 block 00 02 PS 00 M, with random non-zero PS, and encrypts it with the
     * public key. The message may be at most blockSize - 11 bytes, which leaves at least eight
     * padding bytes.
     */
    byte[] padPkcs1(byte[] data, ByteSink5 random) throws CryptoException2 {
        if (data == null) {
            throw new NullParameterException("rgb");
        } else if (modulus == null) {
            throw new CryptoException2("RSA parameters not set.");
        } else {
            int blockSize = (modulus.bitLength() + 7) / 8;
            if (data.length > blockSize - 11) {
                throw new CryptoException2("Message too long.");
            }
            byte[] block = new byte[blockSize];
            block[1] = 2;
            // Fills blockSize - len - 3 bytes starting at index 2. With a 128-byte block and a
            // 5-byte message, that is indices 2 to 121, which leaves index 122 as the zero
            // separator and 123 to 127 for the message.
            CryptoUtils3.fillRandom(block, 2, ((blockSize - data.length) - 2) - 1);
            // Random zero bytes are replaced by 1, so that the first zero after the type byte is
            // the separator and not a byte of the padding.
            for (int i = 2; i < (blockSize - data.length) - 1; i++) {
                if (block[i] == 0) {
                    block[i] = 1;
                }
            }
            System.arraycopy(data, 0, block, blockSize - data.length, data.length);
            return applyPublicKey(block);
        }
    }

    /**
     * Each call gets a fresh SecureRandomSource, and no extra OAEP padding is passed.
     */
    public byte[] encryptWithMode(byte[] data, boolean useOaep, byte[] label, Object hashAlgorithm, String mgfHashName) throws CryptoException2 {
        if (useOaep) {
            return oaepEncode(data, null, new SecureRandomSource(), label, hashAlgorithm, mgfHashName);
        }
        return padPkcs1(data, new SecureRandomSource());
    }

    @Override
    public byte[] decrypt(byte[] data) throws CryptoException2 {
        return padPkcs1(data, new SecureRandomSource());
    }

    /**
     * With skipGeneration false and no key loaded, a key pair comes from generateKeyPairStrict
     * first. With skipGeneration true, generateKey still runs its own generator if no key is
     * present.
     */
    public RsaKey3 exportParametersGenerating(boolean includePrivate, boolean skipGeneration) throws CryptoException2 {
        if (modulus == null && !skipGeneration) {
            generateKeyPairStrict();
        }
        return generateKey(includePrivate);
    }

    @Override
    public RsaKey3 generateKey(boolean includePrivate) throws CryptoException2 {
        // A key is generated on first export, so calling this on a fresh instance creates and
        // keeps a keySizeValue-bit pair.
        if (modulus == null) {
            generateKeyPairLoop();
        }
        RsaKey3 rsaKey = new RsaKey3();
        // The modulus goes through BigInteger.toByteArray, which adds a leading zero when its top
        // bit is set; the other values go through CryptoUtils3.toUnsignedBytes.
        rsaKey.modulus = modulus.toByteArray();
        rsaKey.publicExponent = CryptoUtils3.toUnsignedBytes(publicExponent);
        if (includePrivate) {
            rsaKey.primeP = CryptoUtils3.toUnsignedBytes(prime1);
            rsaKey.primeQ = CryptoUtils3.toUnsignedBytes(prime2);
            rsaKey.exponentP = CryptoUtils3.toUnsignedBytes(exponent1);
            rsaKey.exponentQ = CryptoUtils3.toUnsignedBytes(exponent2);
            rsaKey.coefficient = CryptoUtils3.toUnsignedBytes(crtCoefficient);
            rsaKey.privateExponent = CryptoUtils3.toUnsignedBytes(privateExponent);
        }
        return rsaKey;
    }

    @Override
    public void setKey(RsaKey3 rsaKey) throws CryptoException2 {
        BigInteger exponent;
        BigInteger d;
        if (rsaKey.modulus == null) {
            throw new CryptoException2("Missing RSA parameter: Modulus.");
        }
        // Bytes are read as an unsigned big-endian number, so an empty array gives zero and is
        // rejected by the next check.
        BigInteger newModulus = new BigInteger(1, rsaKey.modulus);
        if (newModulus.equals(BigInteger.ZERO)) {
            throw new CryptoException2("Invalid RSA parameter: Modulus cannot be zero.");
        } else if (rsaKey.publicExponent == null && rsaKey.privateExponent == null) {
            throw new CryptoException2("Missing RSA parameters: Public or Private exponent must be present.");
        } else {
            if (rsaKey.publicExponent != null) {
                exponent = new BigInteger(1, rsaKey.publicExponent);
                if (exponent.equals(BigInteger.ZERO)) {
                    throw new CryptoException2("Invalid RSA parameter: Exponent cannot be zero.");
                }
            } else {
                exponent = null;
            }
            if (rsaKey.privateExponent != null) {
                d = new BigInteger(1, rsaKey.privateExponent);
                if (d.equals(BigInteger.ZERO)) {
                    throw new CryptoException2("Invalid RSA paramete: D cannot be zero.");
                }
            } else {
                d = null;
            }
            if (preferFastParams && !CryptoUtils3.isValidSize(legalKeySizes, newModulus.bitLength())) {
                CryptoUtils3.checkKeySizes(legalKeySizes);
            }
            // The key size now follows the supplied modulus, so applyPublicKey pads to this key's
            // width.
            keySizeValue = newModulus.bitLength();
            // Clearing the fields first keeps primes or CRT values of an earlier key from mixing
            // with this one when the new key leaves them out.
            reset();
            modulus = newModulus;
            publicExponent = exponent;
            privateExponent = d;
            // Empty arrays count as absent for the prime and CRT fields, unlike the modulus and
            // exponents, where an empty array is read as zero.
            if (rsaKey.primeP != null && rsaKey.primeP.length > 0) {
                prime1 = new BigInteger(1, rsaKey.primeP);
            }
            if (rsaKey.primeQ != null && rsaKey.primeQ.length > 0) {
                prime2 = new BigInteger(1, rsaKey.primeQ);
            }
            if (rsaKey.exponentP != null && rsaKey.exponentP.length > 0) {
                exponent1 = new BigInteger(1, rsaKey.exponentP);
            } else if (!(privateExponent == null || prime1 == null)) {
                exponent1 = privateExponent.mod(prime1.subtract(BigInteger.ONE));
            }
            if (rsaKey.exponentQ != null && rsaKey.exponentQ.length > 0) {
                exponent2 = new BigInteger(1, rsaKey.exponentQ);
            } else if (!(privateExponent == null || prime2 == null)) {
                exponent2 = privateExponent.mod(prime2.subtract(BigInteger.ONE));
            }
            if (rsaKey.coefficient != null && rsaKey.coefficient.length > 0) {
                crtCoefficient = new BigInteger(1, rsaKey.coefficient);
            } else if (!(prime1 == null || prime2 == null)) {
                crtCoefficient = prime2.modInverse(prime1);
            }
        }
    }

    /**
     * Builds the PKCS#1 v1.5 type-1 block 00 01 FF...FF 00 prefix hash, runs the private-key step,
     * and left-pads the result to blockSize. The last byte of a non-empty prefix is compared with
     * the hash length, so a hash of the wrong size for the named algorithm is rejected before any
     * arithmetic.
     */
    private byte[] padSignature(byte[] hashValue, byte[] prefix) throws CryptoException2 {
        byte[] signature;
        if (hashValue == null) {
            throw new NullParameterException("rgbHash");
        } else if (prefix.length > 0 && hashValue.length != prefix[prefix.length - 1]) {
            throw new CryptoException2("Hash size invalid.");
        } else if (modulus == null) {
            throw new CryptoException2("RSA parameters not set.");
        } else {
            int blockSize = (modulus.bitLength() + 7) / 8;
            // Eleven bytes cover the two leading bytes, at least eight 0xFF bytes and the zero
            // separator.
            if (blockSize < prefix.length + hashValue.length + 11) {
                throw new CryptoException2("RSA key too short to sign message.");
            }
            byte[] block = new byte[blockSize];
            block[1] = 1;
            // The comparison is by reference, so only the array returned by digestPrefixFor
            // selects this branch.
            if (prefix != MD5SHA1_PREFIX) {
                // The prefix and hash are right-aligned. FF fills indices 2 to prefixStart - 2,
                // and index prefixStart - 1 stays zero as the separator.
                int prefixStart = (blockSize - prefix.length) - hashValue.length;
                for (int i = 2; i < prefixStart - 1; i++) {
                    block[i] = -1;
                }
                System.arraycopy(prefix, 0, block, prefixStart, prefix.length);
                System.arraycopy(hashValue, 0, block, prefixStart + prefix.length, hashValue.length);
            } else {
                // For MD5SHA1, no prefix is written. FF fills indices 2 to blockSize - h - 2 for a
                // hash of h bytes, the zero separator is at blockSize - h - 1, and the hash takes
                // the last h bytes.
                int paddingEnd = (blockSize - hashValue.length) - 3;
                for (int i = 2; i < paddingEnd + 2; i++) {
                    block[i] = -1;
                }
                System.arraycopy(hashValue, 0, block, paddingEnd + 3, hashValue.length);
            }
            byte[] rawSignature = applyPrivateKey(block);
            // applyPrivateKey can return fewer bytes than the block, so the signature is
            // left-padded to a fixed blockSize length.
            if (rawSignature.length < blockSize) {
                signature = new byte[blockSize];
                System.arraycopy(rawSignature, 0, signature, blockSize - rawSignature.length, rawSignature.length);
            } else {
                signature = rawSignature;
            }
            return signature;
        }
    }

    /**
     * Returns the same array, not a copy, when it already has at least the requested length;
     * longer input is never cut.
     */
    private byte[] leftPad(byte[] data, int length) {
        if (data.length < length) {
            byte[] padded = new byte[length];
            System.arraycopy(data, 0, padded, length - data.length, data.length);
            return padded;
        }
        return data;
    }

    /**
     * The encoding uses emBits = modulus bits - 1, so the encoded value stays below the modulus.
     * The private-key output is then left-padded to the full block size.
     */
    private byte[] pssEncode(byte[] hashValue, Object hashAlgorithm, String mgfHashName, int saltLength, ByteSink5 random) throws CryptoException2 {
        if (mgfHashName == null || mgfHashName.length() == 0) {
            throw new NullParameterException("mgf1HashAlg");
        } else if (hashValue == null) {
            throw new NullParameterException("rgbHash");
        } else if (modulus == null) {
            throw new CryptoException2("RSA parameters not set.");
        } else {
            return leftPad(applyPrivateKey(pssEncodeBlock(hashValue, hashAlgorithm, mgfHashName, modulus.bitLength() - 1, saltLength, random)), (modulus.bitLength() + 7) / 8);
        }
    }

    /**
     * Builds a PSS encoding: H = hash(eight zero bytes || hashValue || salt), then the data block
     * (zeros, 1, salt) masked with MGF(H), then H, then a fixed trailer byte that pssVerifyBlock
     * checks for.
     */
    private byte[] pssEncodeBlock(byte[] hashValue, Object hashAlgorithm, String mgfHashName, int emBits, int saltLength, ByteSink5 random) throws CryptoException2 {
        Digest hash = resolveHash(hashAlgorithm);
        int length = hashValue.length;
        int encodedLength = (emBits + 7) / 8;
        // A negative salt length means the salt has the digest's output size.
        if (saltLength < 0) {
            saltLength = CryptoUtils3.getDigestSize(hash) / 8;
        }
        // Needs room for the hash, the salt, the separator byte and the trailer byte. For example,
        // a 32-byte hash and a 32-byte salt need emLen >= 66.
        if (encodedLength < length + saltLength + 2) {
            throw new CryptoException2("RSA key too short to sign message.");
        }
        byte[] salt = new byte[0];
        if (saltLength > 0) {
            salt = CryptoUtils3.randomBytes(random, saltLength);
        }
        byte[] blockOutput = new byte[hashValue.length];
        byte[] zeros = {0, 0, 0, 0, 0, 0, 0, 0};
        hash.transformBlock(zeros, 0, zeros.length, blockOutput, 0);
        hash.transformBlock(hashValue, 0, hashValue.length, blockOutput, 0);
        hash.transformFinalBlock(salt, 0, salt.length);
        byte[] messageHash = hash.getHash();
        // The data block takes all encoded bytes before H and the trailer. With emLen 128, a
        // 32-byte hash and a 32-byte salt, it is 95 bytes, the 1 separator is at index 62 and the
        // salt is at 63 to 94.
        int dataBlockLength = (encodedLength - length) - 1;
        KdfCounterGenerator kdfCounterGenerator = new KdfCounterGenerator();
        try {
            kdfCounterGenerator.setDigestName(mgfHashName);
        } catch (Exception e) {
        }
        byte[] dataBlockMask = kdfCounterGenerator.generateBytes(messageHash, dataBlockLength);
        byte[] dataBlock = new byte[dataBlockLength];
        dataBlock[(dataBlockLength - saltLength) - 1] = 1;
        System.arraycopy(salt, 0, dataBlock, dataBlockLength - saltLength, saltLength);
        for (int i = 0; i < dataBlockLength; i++) {
            dataBlock[i] = (byte) (dataBlock[i] ^ dataBlockMask[i]);
        }
        // Clears the bits of the first byte that lie above emBits. For a 1024-bit modulus, emBits
        // is 1023, topBits is 7 and the mask keeps the low 7 bits. When topBits is 0, as with 1025
        // bits, nothing is cleared.
        int topBits = (modulus.bitLength() - 1) & 7;
        if (topBits > 0) {
            dataBlock[0] = (byte) (dataBlock[0] & (255 >> (8 - topBits)));
        }
        byte[] encoded = new byte[messageHash.length + dataBlockLength + 1];
        System.arraycopy(dataBlock, 0, encoded, 0, dataBlockLength);
        System.arraycopy(messageHash, 0, encoded, dataBlockLength, messageHash.length);
        encoded[encoded.length - 1] = -68;
        return encoded;
    }

    /**
     * On the PKCS#1 v1.5 path, the hash name picks the DigestInfo prefix, and a null name gives
     * the SHA-1 prefix.
     */
    public byte[] signByName(byte[] hashValue, String hashName, boolean usePss, String mgfHashName, int saltLength) throws CryptoException2 {
        if (usePss) {
            return pssEncode(hashValue, hashName, mgfHashName, saltLength, new SecureRandomSource());
        }
        return padSignature(hashValue, digestPrefixFor(hashName));
    }

    /**
     * On the non-PSS path, the hash is signed with no DigestInfo prefix and its length is not
     * checked against an algorithm.
     */
    public byte[] signWithMode(byte[] hashValue, boolean usePss, String mgfHashName, int saltLength) throws CryptoException2 {
        if (usePss) {
            return pssEncode(hashValue, NO_PREFIX, mgfHashName, saltLength, new SecureRandomSource());
        }
        return padSignature(hashValue, NO_PREFIX);
    }

    /**
     * A signature whose length differs from blockSize throws instead of returning false. Other
     * malformed encodings make pssVerifyBlock return false.
     */
    private boolean verifyPss(byte[] hashValue, Object hashAlgorithm, String mgfHashName, byte[] signature, int saltLength) throws CryptoException2 {
        boolean valid = true;
        if (hashValue == null) {
            throw new NullParameterException("rgbHash");
        } else if (signature == null) {
            throw new NullParameterException("rgbSignature");
        } else if (mgfHashName == null || mgfHashName.length() == 0) {
            throw new NullParameterException("mgf1HashAlg");
        } else if (modulus == null) {
            throw new CryptoException2("RSA parameters not set.");
        } else {
            int blockSize = (modulus.bitLength() + 7) / 8;
            if (signature.length != blockSize) {
                throw new CryptoException2("Invalid signature.");
            }
            // The public-key result is re-padded to blockSize, because applyPublicKey pads only to
            // keySizeValue / 8.
            if (!pssVerifyBlock(hashValue, leftPad(applyPublicKey(signature), blockSize), hashAlgorithm, mgfHashName, modulus.bitLength() - 1, saltLength)) {
                valid = false;
            }
            return valid;
        }
    }

    /**
     * Checks a PSS encoding and returns false, without throwing, on any mismatch: the trailer
     * byte, the cleared top bits, the zero run ending in 1, the salt length, and finally the
     * recomputed hash.
     */
    private boolean pssVerifyBlock(byte[] hashValue, byte[] encoded, Object hashAlgorithm, String mgfHashName, int emBits, int saltLength) throws CryptoException2 {
        Digest hash = resolveHash(hashAlgorithm);
        int length = hashValue.length;
        int encodedLength = (emBits + 7) / 8;
        if (saltLength < 0) {
            saltLength = CryptoUtils3.getDigestSize(hash) / 8;
        }
        if (encodedLength < length + saltLength + 2 || encoded[encoded.length - 1] != -68) {
            return false;
        }
        int topBits = (modulus.bitLength() - 1) & 7;
        // Any bit above emBits in the first byte fails. With topBits 7, the mask shifted left by 7
        // tests bit 7; a negative byte sign-extends and also fails.
        if ((encoded[0] & (255 << topBits)) != 0) {
            return false;
        }
        int dataBlockLength = (encodedLength - length) - 1;
        byte[] maskedDataBlock = new byte[dataBlockLength];
        byte[] storedHash = new byte[length];
        System.arraycopy(encoded, 0, maskedDataBlock, 0, maskedDataBlock.length);
        System.arraycopy(encoded, maskedDataBlock.length, storedHash, 0, length);
        KdfCounterGenerator kdfCounterGenerator = new KdfCounterGenerator();
        try {
            kdfCounterGenerator.setDigestName(mgfHashName);
        } catch (Exception e) {
        }
        // The data block mask is regenerated from the stored H, mirroring pssEncodeBlock, and the
        // same top bits are then cleared before scanning.
        byte[] dataBlockMask = kdfCounterGenerator.generateBytes(storedHash, dataBlockLength);
        byte[] dataBlock = new byte[dataBlockLength];
        for (int i = 0; i < dataBlock.length; i++) {
            dataBlock[i] = (byte) (dataBlockMask[i] ^ maskedDataBlock[i]);
        }
        if (topBits > 0) {
            dataBlock[0] = (byte) (dataBlock[0] & (255 >> (8 - topBits)));
        }
        int index = 0;
        // Skips leading zeros, stopping at the last byte. The byte it stops on must be 1, the
        // separator before the salt.
        while (dataBlock[index] == 0 && index < dataBlock.length - 1) {
            index++;
        }
        int saltStart = index + 1;
        if (dataBlock[index] != 1) {
            return false;
        }
        // The salt length is enforced only when it is positive; the salt is then read as the last
        // saltLength bytes.
        if (saltLength > 0 && dataBlock.length - saltStart != saltLength) {
            return false;
        }
        byte[] salt = new byte[saltLength];
        System.arraycopy(dataBlock, dataBlock.length - saltLength, salt, 0, saltLength);
        byte[] zeros = {0, 0, 0, 0, 0, 0, 0, 0};
        byte[] blockOutput = new byte[length];
        // initialize resets the digest before the new hash is computed, since a Digest object
        // passed in may already hold state.
        hash.initialize();
        hash.transformBlock(zeros, 0, zeros.length, blockOutput, 0);
        hash.transformBlock(hashValue, 0, hashValue.length, blockOutput, 0);
        hash.transformFinalBlock(salt, 0, salt.length);
        byte[] messageHash = hash.getHash();
        // The loop returns false at the first byte that differs.
        for (int i = 0; i < storedHash.length; i++) {
            if (storedHash[i] != messageHash[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recovers the type-1 block with the public key and checks 00 01, the run of 0xFF, and the
     * hash at the end of the block. When checkPrefix is false, or for MD5SHA1, the separator and
     * DigestInfo bytes are not examined.
     */
    private boolean verifyPkcs1(byte[] hashValue, byte[] prefix, byte[] signature, boolean checkPrefix) throws CryptoException2 {
        if (hashValue == null) {
            throw new NullParameterException("rgbHash");
        } else if (signature == null) {
            throw new NullParameterException("rgbSignature");
        } else if (hashValue.length != prefix[prefix.length - 1]) {
            throw new CryptoException2("Invalid hash size.");
        } else if (modulus == null) {
            throw new CryptoException2("RSA parameters not set.");
        } else {
            int blockSize = (modulus.bitLength() + 7) / 8;
            if (blockSize < prefix.length + hashValue.length + 11) {
                throw new CryptoException2("RSA key too short to decrypt message.");
            }
            byte[] block = leftPad(applyPublicKey(signature), blockSize);
            if (block[0] != 0 || block[1] != 1) {
                return false;
            }
            int length = (blockSize - prefix.length) - hashValue.length;
            // With a 128-byte block and prefix plus hash of n bytes, indices 2 to 128 - n - 2 must
            // all be 0xFF.
            for (int i = 2; i < length - 1; i++) {
                if (block[i] != -1) {
                    return false;
                }
            }
            int separator = length - 1;
            if (checkPrefix && prefix != MD5SHA1_PREFIX) {
                if (block[separator] != 0) {
                    return false;
                }
                for (int i = 0; i < prefix.length; i++) {
                    if (prefix[i] != block[separator + 1 + i]) {
                        return false;
                    }
                }
            }
            // The hash is read from the block's last hashValue.length bytes, whether or not the
            // prefix was checked.
            int hashStart = separator + 1 + prefix.length;
            for (int i = 0; i < hashValue.length; i++) {
                if (block[hashStart + i] != hashValue[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Chooses PSS or PKCS#1 v1.5 verification. On the PKCS#1 path, a null hash name gives the
     * SHA-1 prefix; on the PSS path, the name is resolved through resolveHash, which throws for
     * null.
     */
    public boolean verify(byte[] hashValue, String hashName, byte[] signature, boolean usePss, String mgfHashName, int saltLength, boolean checkPrefix) throws CryptoException2 {
        if (usePss) {
            return verifyPss(hashValue, hashName, mgfHashName, signature, saltLength);
        }
        return verifyPkcs1(hashValue, digestPrefixFor(hashName), signature, checkPrefix);
    }

    /**
     * Clears only the key material; keySizeValue and preferFastParams keep their values, so a
     * later generation uses the last key's size.
     */
    public void reset() {
        modulus = null;
        publicExponent = null;
        privateExponent = null;
        prime1 = null;
        prime2 = null;
        crtCoefficient = null;
        exponent1 = null;
        exponent2 = null;
    }

    private void generateKeyPairStrict() throws CryptoException2 {
        // Uses the fixed public exponent 65537. If it shares a factor with phi, modInverse throws
        // ArithmeticException and generation stops without a retry.
        publicExponent = new BigInteger("65537");
        SecureRandom secureRandom = new SecureRandom();
        BigInteger two = BigInteger.valueOf(2);
        // prime1 is drawn once, by CryptoUtils3.findRandomRoot, with an upper bound of
        // 2^(keySize/2) - 1. Only prime2 is redrawn in the loop below.
        prime1 = CryptoUtils3.findRandomRoot(BigInteger.valueOf(182).shiftLeft((keySizeValue / 2) - 8), two.pow(keySizeValue / 2).subtract(BigInteger.ONE), BigInteger.ZERO, BigInteger.ONE, secureRandom);
        while (true) {
            // Certainty 100 makes BigInteger accept the candidate only when the chance that it is
            // composite is at most 2^-100.
            prime2 = new BigInteger(keySizeValue / 2, 100, secureRandom);
            if (prime1.compareTo(prime2) < 0) {
                BigInteger swap = prime1;
                prime1 = prime2;
                prime2 = swap;
            }
            modulus = prime1.multiply(prime2);
            // Two keySize/2-bit primes can give a product one bit short, so the loop retries until
            // the modulus has exactly keySizeValue bits.
            if (modulus.bitLength() == keySizeValue) {
                BigInteger prime1MinusOne = prime1.subtract(BigInteger.ONE);
                BigInteger prime2MinusOne = prime2.subtract(BigInteger.ONE);
                BigInteger phi = prime1MinusOne.multiply(prime2MinusOne);
                privateExponent = publicExponent.modInverse(phi);
                // e inverted modulo p - 1 equals d mod (p - 1), because p - 1 divides phi. That
                // gives the same CRT exponents that setKey derives from d.
                exponent1 = publicExponent.modInverse(prime1MinusOne);
                exponent2 = publicExponent.modInverse(prime2MinusOne);
                crtCoefficient = prime2.modInverse(prime1);
                return;
            }
        }
    }

    private void generateKeyPairLoop() throws CryptoException2 {
        publicExponent = new BigInteger("65537");
        SecureRandom secureRandom = new SecureRandom();
        while (true) {
            // Both primes are redrawn on every pass, unlike generateKeyPairStrict, and the larger
            // one is swapped into prime1.
            prime1 = new BigInteger(keySizeValue / 2, 100, secureRandom);
            prime2 = new BigInteger(keySizeValue / 2, 100, secureRandom);
            if (prime1.compareTo(prime2) < 0) {
                BigInteger swap = prime1;
                prime1 = prime2;
                prime2 = swap;
            }
            modulus = prime1.multiply(prime2);
            if (modulus.bitLength() == keySizeValue) {
                BigInteger prime1MinusOne = prime1.subtract(BigInteger.ONE);
                BigInteger prime2MinusOne = prime2.subtract(BigInteger.ONE);
                BigInteger phi = prime1MinusOne.multiply(prime2MinusOne);
                privateExponent = publicExponent.modInverse(phi);
                exponent1 = publicExponent.modInverse(prime1MinusOne);
                exponent2 = publicExponent.modInverse(prime2MinusOne);
                crtCoefficient = prime2.modInverse(prime1);
                // retry until the private exponent fills the whole key length
                if ((privateExponent.bitLength() + 7) / 8 == keySizeValue / 8) {
                    return;
                }
            }
        }
    }
}
