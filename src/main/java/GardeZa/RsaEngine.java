/*
 * Keeps one RSA key as BigInteger fields that setKey fills, generateKey or getKeyParameters create
 * on demand, and clearKeys resets. Each padding routine builds or checks an encoded block of k =
 * ceil(modulus bits / 8) bytes. It hands that block to applyPublic or applyPrivate, which do the
 * bare modular exponentiation. Hash arguments are either a name or a HashAlgorithm instance, both
 * resolved through resolveHash. The sign and verify overloads whose hash parameter is typed String
 * treat the data as an already computed hash, while the Object-typed ones hash the data first.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Provides RSA encryption/decryption and signing/verification routines. Supports PKCS#1 v1.5 and OAEP
 * padding for encryption, and PKCS#1 v1.5 and PSS padding for signatures.
 */
public class RsaEngine extends RsaEngine2 {
    /**
     * These five tables are the label hashes used by oaepEncrypt and oaepDecrypt when no label is
     * given. The table is picked only by the digest length hLen (20, 28, 32, 48 or 64 bytes), and
     * any other length falls back to the first table.
     */
    private static final byte[] sha1EmptyHash = new byte[]{-38, 57, -93, -18, 94, 107, 75, 13, 50, 85, -65, -17, -107, 96, 24, -112, -81, -40, 7, 9};
    private static final byte[] sha224EmptyHash = new byte[]{-47, 74, 2, -116, 42, 58, 43, -55, 71, 97, 2, -69, 40, -126, 52, -60, 21, -94, -80, 31, -126, -114, -90, 42, -59, -77, -28, 47};
    private static final byte[] sha256EmptyHash = new byte[]{-29, -80, -60, 66, -104, -4, 28, 20, -102, -5, -12, -56, -103, 111, -71, 36, 39, -82, 65, -28, 100, -101, -109, 76, -92, -107, -103, 27, 120, 82, -72, 85};
    private static final byte[] sha384EmptyHash = new byte[]{56, -80, 96, -89, 81, -84, -106, 56, 76, -39, 50, 126, -79, -79, -29, 106, 33, -3, -73, 17, 20, -66, 7, 67, 76, 12, -57, -65, 99, -10, -31, -38, 39, 78, -34, -65, -25, 111, 101, -5, -43, 26, -46, -15, 72, -104, -71, 91};
    private static final byte[] sha512EmptyHash = new byte[]{-49, -125, -31, 53, 126, -17, -72, -67, -15, 84, 40, 80, -42, 109, -128, 7, -42, 32, -28, 5, 11, 87, 21, -36, -125, -12, -87, 33, -45, 108, -23, -50, 71, -48, -47, 60, 93, -123, -14, -80, -1, -125, 24, -46, -121, 126, -20, 47, 99, -71, 49, -67, 71, 65, 122, -127, -91, 56, 50, 122, -7, 39, -38, 62};
    /**
     * These DigestInfo prefixes go in front of the hash in a PKCS#1 v1.5 signature block.
     * pkcs1Sign and verifyPkcs1 read the last byte of each prefix as the required hash length and
     * reject a hash of any other size.
     */
    private static final byte[] md2DigestInfoPrefix = new byte[]{48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 2, 5, 0, 4, 16};
    private static final byte[] md5DigestInfoPrefix = new byte[]{48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 5, 5, 0, 4, 16};
    private static final byte[] sha1DigestInfoPrefix = new byte[]{48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20};
    private static final byte[] sha256DigestInfoPrefix = new byte[]{48, 49, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32};
    private static final byte[] sha384DigestInfoPrefix = new byte[]{48, 65, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 2, 5, 0, 4, 48};
    private static final byte[] sha512DigestInfoPrefix = new byte[]{48, 81, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 3, 5, 0, 4, 64};
    private static final byte[] sha224DigestInfoPrefix = new byte[]{48, 45, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 4, 5, 0, 4, 28};
    private static final byte[] ripemd160DigestInfoPrefix = new byte[]{48, 33, 48, 9, 6, 5, 43, 36, 3, 2, 1, 5, 0, 4, 20};
    /**
     * pkcs1Sign and verifyPkcs1 compare this array by reference, not by content, to select the
     * layout with no prefix. Its single byte still serves as the expected hash length in the size
     * checks.
     */
    private static final byte[] rawPrefix = new byte[]{36};
    /**
     * When passed as the prefix to pkcs1Sign, this array has length zero, so the hash-size check
     * there is skipped and the data is placed right after the padding.
     */
    private static final byte[] emptyBytes = new byte[0];
    private static final String INVALID_CIPHER_TEXT_MESSAGE = "Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.";

    /**
     * The key is held as n, e, d and the CRT values p, q, dP, dQ and qInv. Any of them may be
     * null, depending on what setKey received. applyPrivate uses CRT only when all five CRT values
     * are present.
     */
    private BigInteger modulus = null;
    private BigInteger publicExponent=null;
    private BigInteger privateExponent=null;
    private BigInteger prime1=null;
    private BigInteger prime2=null;
    private BigInteger crtCoefficient=null;
    private BigInteger exponent1=null;
    private BigInteger exponent2=null;
    /**
     * This flag is set only by the constructor. When it is true, setKey rejects a modulus whose
     * bit length fails CipherUtil.isValidKeySize.
     */
    private boolean autoGenerateKeys=false;

    /**
     * Maps a digest instance to its prefix by testing the instanceof chain in order. A digest of
     * any class not listed throws, so it cannot be used with PKCS#1 v1.5 signing or verification.
     */
    private static byte[] digestPrefix(HashAlgorithm digest) throws ValidationException {
        if (digest instanceof Md5Digest3) {
            return md5DigestInfoPrefix;
        } else if (digest instanceof Md2Digest) {
            return md2DigestInfoPrefix;
        } else if (digest instanceof Sha1Digest3) {
            return sha1DigestInfoPrefix;
        } else if (digest instanceof Sha224Digest3) {
            return sha224DigestInfoPrefix;
        } else if (digest instanceof Sha256Digest) {
            return sha256DigestInfoPrefix;
        } else if (digest instanceof WideDigest384) {
            return sha384DigestInfoPrefix;
        } else if (digest instanceof LongWordDigest) {
            return sha512DigestInfoPrefix;
        } else if (digest instanceof ConcatDigest) {
            return rawPrefix;
        } else if (digest instanceof Ripemd160Hash) {
            return ripemd160DigestInfoPrefix;
        } else {
            throw new ValidationException("Unsupported hash.");
        }
    }

    /**
     * The name is upper-cased first, so matching ignores case. A null name selects the SHA1
     * prefix. Both RIPEMD160 spellings are accepted, and MD5SHA1 selects rawPrefix.
     */
    private static byte[] digestPrefixByName(String name) throws ValidationException {
        if (name != null) {
            name = name.toUpperCase();
        }
        if (name == null || name.equals("SHA1")) {
            return sha1DigestInfoPrefix;
        } else if (name.equals("MD5")) {
            return md5DigestInfoPrefix;
        } else if (name.equals("MD2")) {
            return md2DigestInfoPrefix;
        } else if (name.equals("SHA256")) {
            return sha256DigestInfoPrefix;
        } else if (name.equals("SHA384")) {
            return sha384DigestInfoPrefix;
        } else if (name.equals("SHA512")) {
            return sha512DigestInfoPrefix;
        } else if (name.equals("SHA224")) {
            return sha224DigestInfoPrefix;
        } else if (name.equals("RIPEMD160") || name.equals("RIPEMD-160")) {
            return ripemd160DigestInfoPrefix;
        } else if (name.equals("MD5SHA1")) {
            return rawPrefix;
        } else {
            throw new ValidationException("Unsupported hash.");
        }
    }

    /**
     * A String is turned into a new algorithm object by CipherUtil.createKeyAlgorithm. A
     * HashAlgorithm is returned as is, so any state it holds carries over into the caller's
     * hashing. Any other type throws IllegalArgumentException.
     */
    private static HashAlgorithm resolveHash(Object hash) throws CryptoException3 {
        HashAlgorithm digest;
        if (hash == null) {
            throw new NullParameterException("halg");
        }
        if (hash instanceof String) {
            digest = CipherUtil.createKeyAlgorithm((String) hash);
        } else if (hash instanceof HashAlgorithm) {
            digest = (HashAlgorithm) hash;
        } else {
            throw new IllegalArgumentException("RSA requires a hash.");
        }
        return digest;
    }

    public RsaEngine() {
        this(false);
    }

    /**
     * keySize starts at 1024 bits. That is the size generateKey and getKeyParameters produce if no
     * key has been set, and setKey overwrites it with the modulus bit length.
     */
    public RsaEngine(boolean autoGenerate) {
        this.autoGenerateKeys = autoGenerate;
        parameters = new DsaParamCache[]{new DsaParamCache(384, 4096, 8)};
        keySize = 1024;
    }

    /**
     * Reads the input as an unsigned big-endian integer and computes input^e mod n. It then
     * left-pads the result with zeros to keySize / 8 bytes. For example, with a 1024-bit key, a
     * 127-byte result gets one leading zero so the output is 128 bytes.
     */
    private byte[] applyPublic(byte[] input) throws ValidationException {
        byte[] result;
        if (modulus == null || publicExponent == null) {
            throw new ValidationException("RSA parameters not set (public key data missing).");
        }
        BigInteger value = new BigInteger(1, input);
        result = CipherUtil.toUnsignedBytes(value.modPow(publicExponent, modulus));
        if (result.length < keySize / 8) {
            byte[] padded = new byte[keySize / 8];
            ThreadUtil.copyBytes(result, 0, padded, padded.length - result.length, result.length);
            result = padded;
        }
        return result;
    }

    /**
     * Needs either n with d, or p, q and qInv. The output is not padded, so callers must left-pad
     * it to k bytes themselves, as oaepDecrypt does with its padded buffer and the signing paths
     * do with leftPad.
     */
    private byte[] applyPrivate(byte[] input) throws CryptoException3 {
        byte[] result;
        if ((privateExponent == null || modulus == null) && (prime1 == null || prime2 == null || crtCoefficient == null)) {
            throw new ValidationException("RSA parameters not set (private key data missing).");
        }
        BigInteger value = new BigInteger(1, input);
        if (exponent1 != null && exponent2 != null && prime1 != null && prime2 != null && crtCoefficient != null) {
            // Chinese remainder theorem
            BigInteger m1 = value.modPow(exponent1, prime1);
            BigInteger m2 = value.modPow(exponent2, prime2);
            // This is Garner recombination. h = (m1 - m2) * qInv mod p, and the result m2 + q*h
            // equals the full value mod n. Java's mod always returns a non-negative h even when m1
            // < m2.
            BigInteger h = m1.subtract(m2).multiply(crtCoefficient).mod(prime1);
            result = m2.add(prime2.multiply(h)).toByteArray();
        } else if (privateExponent == null || modulus == null) {
            throw new ValidationException("RSA parameters not set (private key data missing).");
        } else {
            result = value.modPow(privateExponent, modulus).toByteArray();
        }
        // toByteArray adds a zero sign byte when the top bit of the value is set. Only that one
        // byte is dropped here.
        if (result[0] == 0) {
            byte[] trimmed = new byte[result.length - 1];
            System.arraycopy(result, 1, trimmed, 0, trimmed.length);
            result = trimmed;
        }
        return result;
    }

    /**
     * The private result is left-padded to k bytes so that byte 0 is the leading octet, bytes
     * 1..hLen are the masked seed, and the remaining k - hLen - 1 bytes are the masked DB. With no
     * hash given, hLen is 20.
     */
    byte[] oaepDecrypt(byte[] cipherText, byte[] label, Object hash, String mgfName) throws CryptoException3 {
        byte[] em;
        if (cipherText == null) {
            throw new NullParameterException("rgb");
        }
        if (modulus == null) {
            throw new ValidationException("RSA parameters not set.");
        }
        int hLen = 20;
        HashAlgorithm digest = null;
        if (hash != null) {
            digest = resolveHash(hash);
            hLen = CipherUtil.getKeySize(digest) / 8;
        }
        int k = (modulus.bitLength() + 7) / 8;
        // Two hash lengths plus two bytes are the least the layout can hold. For example, a
        // 1024-bit key (k = 128) with a 32-byte digest needs k >= 66.
        if (k < (2 * hLen) + 2) {
            throw new ValidationException("RSA key too short.");
        }
        em = applyPrivate(cipherText);
        if (em.length > k) {
            throw new ValidationException("Invalid cipher text length.");
        }
        byte[] padded = new byte[k];
        System.arraycopy(em, 0, padded, k - em.length, em.length);
        DigestKdfGenerator mgf = new DigestKdfGenerator();
        if (!ByteUtil.isEmpty(mgfName)) {
            try {
                mgf.setAlgorithmName(mgfName);
            } catch (Exception e) {
            }
        }
        byte[] maskedDb = new byte[(k - hLen) - 1];
        System.arraycopy(padded, hLen + 1, maskedDb, 0, (k - hLen) - 1);
        // Unmasking reverses the encoding order. The seed mask comes from the masked DB, the
        // recovered seed then yields the DB mask, and the DB is unmasked in place inside maskedDb.
        byte[] seedMask = mgf.transform(maskedDb, hLen);
        byte[] seed = new byte[hLen];
        for (int i2 = 0; i2 < hLen; i2++) {
            seed[i2] = (byte) (padded[i2 + 1] ^ seedMask[i2]);
        }
        byte[] dbMask2 = mgf.transform(seed, maskedDb.length);
        for (int i3 = 0; i3 < maskedDb.length; i3++) {
            maskedDb[i3] = (byte) (maskedDb[i3] ^ dbMask2[i3]);
        }
        // Any non-zero bit collected here marks the padding as invalid
        int firstByte = padded[0];
        byte[] lHash = null;
        if (label == null || label.length <= 0) {
            if (hLen == 20) {
                lHash = sha1EmptyHash;
            } else if (hLen == 28) {
                lHash = sha224EmptyHash;
            } else if (hLen == 32) {
                lHash = sha256EmptyHash;
            } else if (hLen == 48) {
                lHash = sha384EmptyHash;
            } else if (hLen == 64) {
                lHash = sha512EmptyHash;
            } else {
                lHash = sha1EmptyHash;
            }
        } else if (digest != null) {
            lHash = digest.digest(label);
        } else {
            lHash = sha1EmptyHash;
        }
        for (int i5 = 0; i5 < hLen; i5++) {
            firstByte |= maskedDb[i5] ^ lHash[i5];
        }
        // The zero-byte scan starts after the label hash and stops at the last DB index, dbLen - 1
        // = k - hLen - 2. This keeps maskedDb[index] in range even when no 0x01 byte is found. For
        // example, with k = 128 and hLen = 20, index runs from 20 to at most 106.
        int index = hLen;
        while (index < (k - hLen) - 2 && maskedDb[index] == 0) {
            index++;
        }
        // The block is accepted only if the leading octet and the label-hash comparison both
        // collected zero and the first non-zero byte after them is exactly 0x01. Everything after
        // that byte is returned as the message.
        if ((firstByte | (maskedDb[index] ^ 1)) != 0) {
            throw new ValidationException("Invalid cipher text length.");
        }
        int index2 = index + 1;
        byte[] message = new byte[maskedDb.length - index2];
        System.arraycopy(maskedDb, index2, message, 0, maskedDb.length - index2);
        return message;
    }

    /**
     * After applyPrivate, the block normally starts at the block-type byte. The leading zero octet
     * is not encoded by toByteArray, so em is usually k - 1 bytes long.
     */
    byte[] pkcs1Decrypt(byte[] cipherText) throws CryptoException3 {
        byte[] em;
        if (cipherText == null) {
            throw new NullParameterException("rgb");
        }
        if (modulus == null) {
            throw new ValidationException("RSA parameters not set.");
        }
        int k = (modulus.bitLength() + 7) / 8;
        if (k < 11) {
            throw new ValidationException("RSA key too short to decrypt message.");
        }
        em = applyPrivate(cipherText);
        if (em.length > k) {
            throw new ValidationException("Invalid cipher text length.");
        }
        if ((em[0] & 255) > 2) {
            throw new ValidationException(INVALID_CIPHER_TEXT_MESSAGE);
        }
        // Scans for the first zero byte after the block type. That zero ends the padding string
        // and begins the message.
        int separator = 1;
        while (separator < em.length && em[separator] != 0) {
            separator++;
        }
        // A separator before index 9 means fewer than eight padding bytes, and a separator equal
        // to em.length means no zero was found. Both are rejected. For example, 02, eight non-zero
        // bytes and then 00 puts the separator at 9, which is accepted.
        if (separator < 9) {
            throw new ValidationException(INVALID_CIPHER_TEXT_MESSAGE);
        } else if (separator == em.length) {
            throw new ValidationException(INVALID_CIPHER_TEXT_MESSAGE);
        } else {
            byte[] message = new byte[(em.length - separator) - 1];
            System.arraycopy(em, separator + 1, message, 0, message.length);
            return message;
        }
    }

    public byte[] decrypt(byte[] data, boolean oaep) throws CryptoException3 {
        return decrypt(data, oaep, null, null, null);
    }

    public byte[] decrypt(byte[] data, boolean oaep, byte[] label, Object hash, String mgfName) throws CryptoException3 {
        if (oaep) {
            return oaepDecrypt(data, label, hash, mgfName);
        } else {
            return pkcs1Decrypt(data);
        }
    }

    @Override
    public byte[] encrypt(byte[] data) throws CryptoException3 {
        return pkcs1Decrypt(data);
    }

    /**
     * Builds DB = label hash, then a padding string, then 0x01, then the message, in k - hLen - 1
     * bytes. It masks the seed and DB with the MGF, and encrypts the zero octet, the masked seed
     * and the masked DB with the public key.
     */
    byte[] oaepEncrypt(byte[] message, byte[] padding, RandomGenerator random, byte[] label, Object hash, String mgfName) throws CryptoException3 {
        byte[] lHash;
        if (message == null) {
            throw new NullParameterException("rgb");
        }
        if (modulus == null) {
            throw new ValidationException("RSA parameters not set.");
        }
        int hLen = 20;
        HashAlgorithm digest = null;
        if (hash != null) {
            digest = resolveHash(hash);
            hLen = CipherUtil.getKeySize(digest) / 8;
        }
        int k = (modulus.bitLength() + 7) / 8;
        // The maximum message length is k - 2*hLen - 2. For example, with k = 128 and hLen = 20,
        // that is 86 bytes.
        if (message.length > (k - (2 * hLen)) - 2) {
            throw new ValidationException("Message too long.");
        }
        byte[] db = new byte[(k - hLen) - 1];
        if (label == null || label.length <= 0) {
            if (hLen == 20) {
                lHash = sha1EmptyHash;
            } else if (hLen == 28) {
                lHash = sha224EmptyHash;
            } else if (hLen == 32) {
                lHash = sha256EmptyHash;
            } else if (hLen == 48) {
                lHash = sha384EmptyHash;
            } else if (hLen == 64) {
                lHash = sha512EmptyHash;
            } else {
                lHash = sha1EmptyHash;
            }
        } else if (digest != null) {
            lHash = digest.digest(label);
        } else {
            lHash = sha1EmptyHash;
        }
        System.arraycopy(lHash, 0, db, 0, lHash.length);
        int psOffset = hLen;
        // This is the length of the gap between the label hash and the 0x01 byte. For example,
        // with k = 128, hLen = 20 and a 10-byte message, psLength = 76, the 0x01 goes at db[96]
        // and the message fills db[97..106].
        int psLength = ((k - message.length) - (2 * hLen)) - 2;
        // Optional caller-supplied bytes in place of the zero padding string
        if (psLength > 0 && padding != null) {
            if (padding.length <= psLength) {
                System.arraycopy(padding, 0, db, psOffset, padding.length);
            } else {
                System.arraycopy(padding, 0, db, psOffset, psLength);
            }
        }
        int pos = psOffset + psLength;
        db[pos++] = 1;
        System.arraycopy(message, 0, db, pos, message.length);
        DigestKdfGenerator mgf = new DigestKdfGenerator();
        if (!ByteUtil.isEmpty(mgfName)) {
            try {
                mgf.setAlgorithmName(mgfName);
            } catch (Exception e) {
            }
        }
        // A fresh hLen-byte seed is drawn from the given generator on every call. The DB mask is
        // derived from this seed, and the seed mask is then derived from the already masked DB.
        // oaepDecrypt relies on that order.
        byte[] seed = CipherUtil.randomBytesFrom(random, hLen);
        byte[] dbMask = mgf.transform(seed, db.length);
        for (int i4 = 0; i4 < db.length; i4++) {
            db[i4] = (byte) (db[i4] ^ dbMask[i4]);
        }
        byte[] seedMask = mgf.transform(db, hLen);
        for (int i5 = 0; i5 < hLen; i5++) {
            seed[i5] = (byte) (seed[i5] ^ seedMask[i5]);
        }
        byte[] em = new byte[k];
        System.arraycopy(seed, 0, em, 1, hLen);
        System.arraycopy(db, 0, em, hLen + 1, db.length);
        return applyPublic(em);
    }

    /**
     * Builds the block 00 02 PS 00 M in k bytes and encrypts it with the public key. The message
     * may be at most k - 11 bytes, which guarantees at least eight padding bytes.
     */
    byte[] pkcs1Encrypt(byte[] message, RandomGenerator random) throws ValidationException {
        if (message == null) {
            throw new NullParameterException("rgb");
        }
        if (modulus == null) {
            throw new ValidationException("RSA parameters not set.");
        }
        int k = (modulus.bitLength() + 7) / 8;
        if (message.length > k - 11) {
            throw new ValidationException("Message too long.");
        }
        byte[] em = new byte[k];
        em[1] = 2;
        CipherUtil.fillRandomRange(em, 2, (k - message.length) - 3);
        // Padding bytes must be non-zero
        for (int i = 2; i < (k - message.length) - 1; i++) {
            if (em[i] == 0) {
                em[i] = 1;
            }
        }
        System.arraycopy(message, 0, em, k - message.length, message.length);
        return applyPublic(em);
    }

    public byte[] encrypt(byte[] data, boolean oaep) throws CryptoException3 {
        return encrypt(data, oaep, null, null, null);
    }

    /**
     * A new SecureRandomGenerator is created on each call, and OAEP is used with no
     * caller-supplied padding bytes.
     */
    public byte[] encrypt(byte[] data, boolean oaep, byte[] label, Object hash, String mgfName) throws CryptoException3 {
        if (oaep) {
            return oaepEncrypt(data, null, new SecureRandomGenerator(), label, hash, mgfName);
        }
        return pkcs1Encrypt(data, new SecureRandomGenerator());
    }

    @Override
    public byte[] decrypt(byte[] data) throws CryptoException3 {
        return pkcs1Encrypt(data, new SecureRandomGenerator());
    }

    /**
     * When no key is set, this creates one with generateStrongKeys, unless skipStrongGeneration is
     * true. In that case generateKey falls back to generateRandomKeys.
     */
    public EncryptedKeyParts getKeyParameters(boolean includePrivate, boolean skipStrongGeneration) throws ValidationException {
        if (modulus == null && !skipStrongGeneration) {
            generateStrongKeys();
        }
        return generateKey(includePrivate);
    }

    @Override
    public EncryptedKeyParts generateKey(boolean includePrivate) throws ValidationException {
        if (modulus == null) {
            generateRandomKeys();
        }
        EncryptedKeyParts keyParams = new EncryptedKeyParts();
        // The modulus is written with toByteArray, so it gains a leading zero sign byte when its
        // top bit is set. The other values are written as unsigned bytes.
        keyParams.modulus = modulus.toByteArray();
        keyParams.publicExponent = CipherUtil.toUnsignedBytes(publicExponent);
        if (includePrivate) {
            keyParams.prime1 = CipherUtil.toUnsignedBytes(prime1);
            keyParams.prime2 = CipherUtil.toUnsignedBytes(prime2);
            keyParams.exponent1 = CipherUtil.toUnsignedBytes(exponent1);
            keyParams.exponent2 = CipherUtil.toUnsignedBytes(exponent2);
            keyParams.coefficient = CipherUtil.toUnsignedBytes(crtCoefficient);
            keyParams.privateExponent = CipherUtil.toUnsignedBytes(privateExponent);
        }
        return keyParams;
    }

    @Override
    public void setKey(EncryptedKeyParts keyParams) throws ValidationException {
        BigInteger priv = null;
        BigInteger pub = null;
        if (keyParams.modulus == null) {
            throw new ValidationException("Missing RSA parameter: Modulus.");
        }
        BigInteger mod = new BigInteger(1, keyParams.modulus);
        if (mod.equals(BigInteger.ZERO)) {
            throw new ValidationException("Invalid RSA parameter: Modulus cannot be zero.");
        }
        if (keyParams.publicExponent == null && keyParams.privateExponent == null) {
            throw new ValidationException("Missing RSA parameters: Public or Private exponent must be present.");
        }
        if (keyParams.publicExponent != null) {
            pub = new BigInteger(1, keyParams.publicExponent);
            if (pub.equals(BigInteger.ZERO)) {
                throw new ValidationException("Invalid RSA parameter: Exponent cannot be zero.");
            }
        }
        if (keyParams.privateExponent != null) {
            priv = new BigInteger(1, keyParams.privateExponent);
            if (priv.equals(BigInteger.ZERO)) {
                throw new ValidationException("Invalid RSA paramete: D cannot be zero.");
            }
        }
        if (autoGenerateKeys && !CipherUtil.isValidKeySize(parameters, mod.bitLength())) {
            CipherUtil.throwInvalidKeySize(parameters);
        }
        keySize = mod.bitLength();
        // Clearing first means CRT values from an earlier key cannot mix with the new modulus when
        // keyParams omits them.
        clearKeys();
        modulus = mod;
        publicExponent = pub;
        privateExponent = priv;
        // Empty arrays count as absent. Missing dP and dQ are derived as d mod (p - 1) and d mod
        // (q - 1), and missing qInv as q^-1 mod p, when the needed inputs exist.
        if (keyParams.prime1 != null && keyParams.prime1.length > 0) {
            prime1 = new BigInteger(1, keyParams.prime1);
        }
        if (keyParams.prime2 != null && keyParams.prime2.length > 0) {
            prime2 = new BigInteger(1, keyParams.prime2);
        }
        if (keyParams.exponent1 != null && keyParams.exponent1.length > 0) {
            exponent1 = new BigInteger(1, keyParams.exponent1);
        } else if (!(privateExponent == null || prime1 == null)) {
            exponent1 = privateExponent.mod(prime1.subtract(BigInteger.ONE));
        }
        if (keyParams.exponent2 != null && keyParams.exponent2.length > 0) {
            exponent2 = new BigInteger(1, keyParams.exponent2);
        } else if (!(privateExponent == null || prime2 == null)) {
            exponent2 = privateExponent.mod(prime2.subtract(BigInteger.ONE));
        }
        if (keyParams.coefficient != null && keyParams.coefficient.length > 0) {
            crtCoefficient = new BigInteger(1, keyParams.coefficient);
        } else if (prime1 != null && prime2 != null) {
            crtCoefficient = prime2.modInverse(prime1);
        }
    }

    /**
     * Builds the block 00 01 FF..FF 00 prefix hash in k bytes and signs it with the private key.
     * The result is left-padded to k because applyPrivate drops leading zeros.
     */
    private byte[] pkcs1Sign(byte[] hash, byte[] digestPrefix) throws CryptoException3 {
        if (hash == null) {
            throw new NullParameterException("rgbHash");
        }
        if (digestPrefix.length > 0 && hash.length != digestPrefix[digestPrefix.length - 1]) {
            throw new ValidationException("Hash size invalid.");
        }
        if (modulus == null) {
            throw new ValidationException("RSA parameters not set.");
        }
        int k = (modulus.bitLength() + 7) / 8;
        if (k < digestPrefix.length + hash.length + 11) {
            throw new ValidationException("RSA key too short to sign message.");
        }
        byte[] em = new byte[k];
        em[1] = 1;
        if (digestPrefix != rawPrefix) {
            // For example, with k = 128, a 19-byte prefix and a 32-byte hash, padEnd is 77. The FF
            // bytes fill 2..75, index 76 stays zero, the prefix fills 77..95 and the hash fills
            // 96..127.
            int padEnd = (k - digestPrefix.length) - hash.length;
            for (int i = 2; i < padEnd - 1; i++) {
                em[i] = -1;
            }
            System.arraycopy(digestPrefix, 0, em, padEnd, digestPrefix.length);
            System.arraycopy(hash, 0, em, padEnd + digestPrefix.length, hash.length);
        } else {
            // MD5+SHA1: the hash follows the padding directly, without a DigestInfo prefix
            int paddingBytes = (k - hash.length) - 3;
            for (int i2 = 2; i2 < paddingBytes + 2; i2++) {
                em[i2] = -1;
            }
            System.arraycopy(hash, 0, em, paddingBytes + 3, hash.length);
        }
        return leftPad(applyPrivate(em), k);
    }

    /**
     * Returns the same array when it is already at least length bytes long. It never truncates.
     */
    private byte[] leftPad(byte[] data,int length) {
        if (data.length < length) {
            byte[] tmp = new byte[length];
            System.arraycopy(data, 0, tmp, length - data.length, data.length);
            return tmp;
        }
        return data;
    }

    /**
     * emBits is one less than the modulus bit length, so the encoded value stays below the
     * modulus. For a 1024-bit key, emBits = 1023 and the encoding is 128 bytes.
     */
    private byte[] pssEncode(byte[] rgbHash, Object hashAlg, String mgfAlg, int sLen, RandomGenerator random) throws CryptoException3 {
        if (mgfAlg == null || mgfAlg.length() == 0) {
            throw new NullParameterException("mgf1HashAlg");
        }
        if (rgbHash == null) {
            throw new NullParameterException("rgbHash");
        }
        if (modulus == null) {
            throw new ValidationException("RSA parameters not set.");
        }
        return leftPad(applyPrivate(emsaPssEncode(rgbHash, hashAlg, mgfAlg, modulus.bitLength() - 1, sLen, random)), (modulus.bitLength() + 7) / 8);
    }

    /**
     * A negative sLen selects a salt as long as the digest output. The encoding needs room for the
     * hash, the salt, the 0x01 byte and the trailer, so emLen must be at least hash length + sLen
     * + 2.
     */
    private byte[] emsaPssEncode(byte[] rgbHash, Object hashAlg, String mgfAlg, int emBits, int sLen, RandomGenerator random) throws CryptoException3 {
        HashAlgorithm digest = resolveHash(hashAlg);
        int emLen = (emBits + 7) / 8;
        if (sLen < 0) {
            sLen = CipherUtil.getKeySize(digest) / 8;
        }
        if (emLen < rgbHash.length + sLen + 2) {
            throw new ValidationException("RSA key too short to sign message.");
        }
        byte[] salt = new byte[0];
        if (sLen > 0) {
            salt = CipherUtil.randomBytesFrom(random, sLen);
        }
        byte[] m = new byte[rgbHash.length];
        byte[] padding = {0, 0, 0, 0, 0, 0, 0, 0};
        // The digest is fed eight zero bytes, then the message hash, then the salt. Its value is
        // the H that both masks DB and is stored in the encoding.
        digest.transformBlock(padding, 0, padding.length, m,0);
        digest.transformBlock(rgbHash, 0, rgbHash.length, m,0);
        digest.processBytes(salt, 0, salt.length);
        byte[] h = digest.getDigestValue();
        int dbLen = (emLen - rgbHash.length) - 1;
        DigestKdfGenerator mgf = new DigestKdfGenerator();
        try {
            mgf.setAlgorithmName(mgfAlg);
        } catch (Exception e) {
        }
        byte[] dbMask = mgf.transform(h, dbLen);
        byte[] db = new byte[dbLen];
        // DB is zeros, then 0x01 at dbLen - sLen - 1, then the salt filling the last sLen bytes.
        db[dbLen - sLen - 1] = 1;
        System.arraycopy(salt, 0, db, dbLen - sLen, sLen);
        for (int i = 0; i < dbLen; i++) {
            db[i] = (byte) (db[i] ^ dbMask[i]);
        }
        // Only the low emBits mod 8 bits of the first byte are kept. For example, a 1024-bit
        // modulus gives 1023 & 7 = 7, so the mask is 0x7F and the top bit is cleared. A result of
        // 0 keeps the whole byte.
        int i2 = (modulus.bitLength() - 1) & 7;
        if (i2 > 0) {
            db[0] = (byte) (db[0] & (255 >> (8 - i2)));
        }
        byte[] em = new byte[dbLen + h.length + 1];
        System.arraycopy(db, 0, em, 0, dbLen);
        System.arraycopy(h, 0, em, dbLen, h.length);
        // 0xBC trailer
        em[em.length - 1] = -68;
        return em;
    }

    /**
     * The data is hashed with the resolved digest, and the prefix is chosen from that digest's
     * class.
     */
    public byte[] sign(byte[] data, Object hash) throws CryptoException3 {
        HashAlgorithm digest = resolveHash(hash);
        return pkcs1Sign(digest.digest(data), digestPrefix(digest));
    }

    public byte[] sign(byte[] data, int offset, int length, Object hash) throws CryptoException3 {
        // Uses PKCS#1 v1.5. The empty mask name and zero salt length only matter on the PSS path.
        return sign(data, offset, length, hash, false, "", 0);
    }

    public byte[] sign(byte[] data, int offset, int length, Object hash, boolean pss, String mgfName) throws CryptoException3 {
        return sign(data, offset, length, hash, pss, mgfName, -1);
    }

    public byte[] sign(byte[] data, int offset, int length, Object hash, boolean pss, String mgfName, int sLen) throws CryptoException3 {
        HashAlgorithm digest = resolveHash(hash);
        if (pss) {
            // The original hash argument is passed on, so pssEncode resolves it a second time for
            // the H computation.
            return pssEncode(digest.digest(data,offset,length), hash, mgfName, sLen, new SecureRandomGenerator());
        } 
        return pkcs1Sign(digest.digest(data,offset,length), digestPrefix(digest));
    }

    public byte[] sign(InputStream stream, Object hash) throws CryptoException3 {
        HashAlgorithm digest = resolveHash(hash);
        try {
            // Only a read failure from the stream is turned into a ValidationException. Other
            // exceptions pass through unchanged.
            return pkcs1Sign(digest.digestStream(stream), digestPrefix(digest));
        } catch (IOException e) {
            throw new ValidationException("Cannot read from input stream.");
        }
    }

    /**
     * A hash argument declared as String selects this overload over the Object one. Here the data
     * is taken as an already computed hash, and the name only picks the prefix.
     */
    public byte[] sign(byte[] data, String hash) throws CryptoException3 {
        return pkcs1Sign(data, digestPrefixByName(hash));
    }

    public byte[] sign(byte[] data, String hash, boolean pss, String mgfName, int sLen) throws CryptoException3 {
        if (pss) {
            return pssEncode(data, hash, mgfName, sLen, new SecureRandomGenerator());
        } else {
            return pkcs1Sign(data, digestPrefixByName(hash));
        }
    }

    // Signs the given data as is, with an empty DigestInfo prefix
    public byte[] sign(byte[] data, boolean pss, String mgfName, int sLen) throws CryptoException3 {
        if (pss) {
            return pssEncode(data, emptyBytes, mgfName, sLen, new SecureRandomGenerator());
        } else {
            return pkcs1Sign(data, emptyBytes);
        }
    }

    /**
     * Signs data that is already in final form with PKCS#1 v1.5 padding and no prefix. The only
     * size rule is that k is at least data length + 11.
     */
    public byte[] sign(byte[] data) throws CryptoException3 {
        return sign(data, false, "", -1);
    }

    /**
     * The signature must be exactly k bytes. After the public operation it is padded back to k
     * bytes before decoding.
     */
    private boolean verifyPss(byte[] rgbHash, Object hashAlg, String mgfAlg, byte[] rgbSignature, int sLen) throws CryptoException3 {
        if (rgbHash == null) {
            throw new NullParameterException("rgbHash");
        } else if (rgbSignature == null) {
            throw new NullParameterException("rgbSignature");
        } else if (mgfAlg == null || mgfAlg.length() == 0) {
            throw new NullParameterException("mgf1HashAlg");
        } else if (modulus == null) {
            throw new ValidationException("RSA parameters not set.");
        } else {
            int k = (modulus.bitLength() + 7) / 8;
            if (rgbSignature.length != k) {
                throw new ValidationException("Invalid signature.");
            }
            return emsaPssVerify(rgbHash, leftPad(applyPublic(rgbSignature), k), hashAlg, mgfAlg, modulus.bitLength() - 1, sLen);
        }
    }

    private boolean emsaPssVerify(byte[] rgbHash, byte[] em, Object hashAlg, String mgfAlg, int emBits, int sLen) throws CryptoException3 {
        HashAlgorithm digest = resolveHash(hashAlg);
        int hashLength = rgbHash.length;
        int emLen = (emBits + 7) / 8;
        if (sLen < 0) {
            sLen = CipherUtil.getKeySize(digest) / 8;
        }
        if (emLen < rgbHash.length + sLen + 2) {
            return false;
        }
        // Rejects the encoding unless the last byte is the 0xBC trailer.
        if (em[em.length - 1] != -68) {
            return false;
        }
        // The bits above emBits must be zero. For a 1024-bit modulus, i = 7 and only the top bit
        // is tested. With i = 0, the whole first byte must be zero, and that byte is the extra
        // leading byte when the modulus bit length is one more than a multiple of 8.
        int i = (modulus.bitLength() - 1) & 7;
        if ((em[0] & (255 << i)) != 0) {
            return false;
        }
        int dbLen = (emLen - hashLength) - 1;
        byte[] maskedDb = new byte[dbLen];
        byte[] h = new byte[hashLength];
        System.arraycopy(em, 0, maskedDb, 0, maskedDb.length);
        System.arraycopy(em, maskedDb.length, h, 0, hashLength);
        DigestKdfGenerator mgf = new DigestKdfGenerator();
        try {
            mgf.setAlgorithmName(mgfAlg);
        } catch (Exception e) {
        }
        byte[] dbMask = mgf.transform(h, dbLen);
        byte[] db = new byte[dbLen];
        for (int i2 = 0; i2 < dbLen; i2++) {
            db[i2] = (byte) (maskedDb[i2] ^ dbMask[i2]);
        }
        if (i > 0) {
            db[0] = (byte) (db[0] & (255 >> (8 - i)));
        }
        // The scan for the 0x01 byte stops at dbLen - 1, so it stays in range when DB is all
        // zeros. A salt length of 0 skips the length check, and the salt then becomes empty.
        int i3 = 0;
        while (db[i3] == 0 && i3 < dbLen - 1) {
            i3++;
        }
        if (db[i3++] != 1) {
            return false;
        }
        if (sLen > 0 && dbLen - i3 != sLen) {
            return false;
        }
        byte[] salt = new byte[sLen];
        System.arraycopy(db, dbLen - sLen, salt, 0, sLen);
        byte[] padding = {0, 0, 0, 0, 0, 0, 0, 0};
        byte[] m = new byte[hashLength];
        // The digest is reset before recomputing H over the eight zero bytes, the message hash and
        // the salt. Every byte must match the H taken from the signature.
        digest.initialize();
        digest.transformBlock(padding, 0, padding.length, m,0);
        digest.transformBlock(rgbHash, 0, rgbHash.length, m,0);
        digest.processBytes(salt, 0, salt.length);
        byte[] h2 = digest.getDigestValue();
        for (int i4 = 0; i4 < h.length; i4++) {
            if (h[i4] != h2[i4]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes with the public key and checks 00 01, then FF bytes, then a 00 at k - prefix length
     * - hash length - 1, then the prefix, then the hash. Any mismatch returns false rather than
     * throwing.
     */
    private boolean verifyPkcs1(byte[] rgbHash, byte[] digestPrefix, byte[] rgbSignature, boolean compareOid) throws ValidationException {
        if (rgbHash == null) {
            throw new NullParameterException("rgbHash");
        }
        if (rgbSignature == null) {
            throw new NullParameterException("rgbSignature");
        } else if (rgbHash.length != digestPrefix[digestPrefix.length - 1]) {
            throw new ValidationException("Invalid hash size.");
        } else if (modulus == null) {
            throw new ValidationException("RSA parameters not set.");
        } else {
            int k = (modulus.bitLength() + 7) / 8;
            if (k < digestPrefix.length + rgbHash.length + 11) {
                throw new ValidationException("RSA key too short to decrypt message.");
            }
            byte[] db = leftPad(applyPublic(rgbSignature), k);
            if (db[0] != 0 || db[1] != 1) {
                return false;
            }
            int padEnd = ((k - digestPrefix.length) - rgbHash.length) - 1;
            for (int i = 2; i < padEnd; i++) {
                if (db[i] != -1) {
                    return false;
                }
            }
            if (db[padEnd++] != 0) {
                return false;
            }
            // When compareOid is false or the prefix is rawPrefix, the prefix bytes are skipped
            // without being checked.
            if (compareOid && digestPrefix != rawPrefix) {
                for (int i2 = 0; i2 < digestPrefix.length; i2++) {
                    if (digestPrefix[i2] != db[padEnd + i2]) {
                        return false;
                    }
                }
            }
            int i3 = padEnd + digestPrefix.length;
            for (int i4 = 0; i4 < rgbHash.length; i4++) {
                if (db[i3] != rgbHash[i4]) {
                    return false;
                }
                i3++;
            }
            return true;
        }
    }

    public boolean verify(byte[] data, Object hash, byte[] signature) throws CryptoException3 {
        // This is PKCS#1 v1.5 with the prefix compared. The data is hashed first.
        return verify(data, hash, signature, false, null, 0, true);
    }

    public boolean verify(byte[] data, Object hash, byte[] signature, boolean pss, String mgfAlg) throws CryptoException3 {
        // Passing -1 makes PSS use a salt as long as the digest.
        return verify(data, hash, signature, pss, mgfAlg, -1, true);
    }

    public boolean verify(byte[] data, Object hash, byte[] signature, boolean pss, String mgfAlg, int sLen) throws CryptoException3 {
        return verify(data, hash, signature, pss, mgfAlg, sLen, true);
    }

    public boolean verify(byte[] data, Object hash, byte[] signature, boolean pss, String mgfAlg, int sLen, boolean compareOid) throws CryptoException3 {
        HashAlgorithm digest = resolveHash(hash);
        if (pss) {
            return verifyPss(digest.digest(data), hash, mgfAlg, signature, sLen);
        } else {
            return verifyPkcs1(digest.digest(data), digestPrefix(digest), signature, compareOid);
        }
    }

    /**
     * Like the String-typed sign, this overload wins over the Object one for a String hash and
     * treats data as an already computed hash. The hash name is also passed as the mask name, but
     * it is unused on this non-PSS path.
     */
    public boolean verify(byte[] data, String hash, byte[] signature) throws CryptoException3 {
        return verify(data, hash, signature, false, hash, 0);
    }

    public boolean verify(byte[] data, String hash, byte[] signature, boolean pss, String mgfAlg, int sLen) throws CryptoException3 {
        return verify(data, hash, signature, pss, mgfAlg, sLen, true);
    }

    public boolean verify(byte[] data, String hash, byte[] signature, boolean pss, String mgfAlg, int sLen, boolean compareOid) throws CryptoException3 {
        if (pss) {
            return verifyPss(data, hash, mgfAlg, signature, sLen);
        } else {
            return verifyPkcs1(data, digestPrefixByName(hash), signature, compareOid);
        }
    }

    /**
     * Resets only the key values. keySize keeps its last value, and that is the size used if a key
     * is generated afterwards.
     */
    public void clearKeys() {
        modulus = null;
        publicExponent = null;
        privateExponent = null;
        prime1 = null;
        prime2 = null;
        crtCoefficient = null;
        exponent1 = null;
        exponent2 = null;
    }

    /**
     * Uses e = 65537. The first prime comes from CipherUtil.generatePrimeInRange below
     * 2^(keySize/2). The second is a keySize/2-bit probable prime drawn again until the product
     * has exactly keySize bits. The two primes are swapped so that prime1 is always the larger.
     */
    private void generateStrongKeys() throws ValidationException {
        publicExponent = new BigInteger("65537");
        SecureRandom random = new SecureRandom();
        BigInteger two = BigInteger.valueOf(2);
        prime1 = CipherUtil.generatePrimeInRange(BigInteger.valueOf(182).shiftLeft((keySize / 2) - 8), two.pow(keySize / 2).subtract(BigInteger.ONE), BigInteger.ZERO, BigInteger.ONE, random);
        do {
            prime2 = new BigInteger(keySize / 2, 100, random);
            if (prime1.compareTo(prime2) < 0) {
                BigInteger swap = prime1;
                prime1 = prime2;
                prime2 = swap;
            }
            modulus = prime1.multiply(prime2);
        } while (modulus.bitLength() != keySize);
        BigInteger p1 = prime1.subtract(BigInteger.ONE);
        BigInteger p2 = prime2.subtract(BigInteger.ONE);
        BigInteger phi = p1.multiply(p2);
        privateExponent = publicExponent.modInverse(phi);
        // Since d * e is 1 mod (p - 1)(q - 1), the inverse of e mod p - 1 equals d mod (p - 1),
        // and likewise for q. modInverse throws ArithmeticException if e shares a factor with p -
        // 1 or q - 1.
        exponent1 = publicExponent.modInverse(p1);
        exponent2 = publicExponent.modInverse(p2);
        crtCoefficient = prime2.modInverse(prime1);
    }

    /**
     * Both primes have exactly keySize/2 bits, so their product has keySize or keySize - 1 bits.
     * The loop retries until the product has keySize bits and d fills keySize / 8 bytes. For
     * example, with a 1024-bit key, d needs more than 1016 bits.
     */
    private void generateRandomKeys() throws ValidationException {
        publicExponent = new BigInteger("65537");
        SecureRandom random = new SecureRandom();
        while (true) {
            prime1 = new BigInteger(keySize / 2, 100, random);
            prime2 = new BigInteger(keySize / 2, 100, random);
            if (prime1.compareTo(prime2) < 0) {
                BigInteger swap = prime1;
                prime1 = prime2;
                prime2 = swap;
            }
            modulus = prime1.multiply(prime2);
            if (modulus.bitLength() == keySize) {
                BigInteger p1 = prime1.subtract(BigInteger.ONE);
                BigInteger p2 = prime2.subtract(BigInteger.ONE);
                BigInteger phi = p1.multiply(p2);
                privateExponent = publicExponent.modInverse(phi);
                exponent1 = publicExponent.modInverse(p1);
                exponent2 = publicExponent.modInverse(p2);
                crtCoefficient = prime2.modInverse(prime1);
                if ((privateExponent.bitLength() + 7) / 8 == keySize / 8) {
                    return;
                }
            }
        }
    }

    @Override
    public  String getAlgorithmName() {
        return "RSA-PKCS1-KeyEx";
    }

    @Override
    public  String getKeyFormat() {
        return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    }
}
