/*
 * RSA encryption, decryption, signing and verification over BigInteger arithmetic, with OAEP or
 * PKCS#1 v1.5 padding for encryption and PSS or PKCS#1 v1.5 padding for signatures. Every
 * operation reads the key held in the instance fields, which setParameters or one of the two
 * generators fills, and clearKeys resets. Encoding methods build a block the size of the modulus
 * and pass it to rsaPublic or rsaPrivate. Decoding methods run the raw RSA operation first, then
 * check and strip the padding. Signing needs the private half of the key, and verifying needs only
 * the modulus and public exponent.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Keeps one RSA key at a time. Its size is either the constructor default or the bit length of the
 * last modulus set, and stays in keySize.
 */
public class NativeSession extends AsymmetricCipherBase {
    /**
     * Label hashes that OAEP uses when no label is given, picked by digest length: 20, 28, 32, 48
     * or 64 bytes.
     */
    private static final byte[] emptyHashSha1 = new byte[]{-38, 57, -93, -18, 94, 107, 75, 13, 50, 85, -65, -17, -107, 96, 24, -112, -81, -40, 7, 9};
    private static final byte[] emptyHashSha224 = new byte[]{-47, 74, 2, -116, 42, 58, 43, -55, 71, 97, 2, -69, 40, -126, 52, -60, 21, -94, -80, 31, -126, -114, -90, 42, -59, -77, -28, 47};
    private static final byte[] emptyHashSha256 = new byte[]{-29, -80, -60, 66, -104, -4, 28, 20, -102, -5, -12, -56, -103, 111, -71, 36, 39, -82, 65, -28, 100, -101, -109, 76, -92, -107, -103, 27, 120, 82, -72, 85};
    private static final byte[] emptyHashSha384 = new byte[]{56, -80, 96, -89, 81, -84, -106, 56, 76, -39, 50, 126, -79, -79, -29, 106, 33, -3, -73, 17, 20, -66, 7, 67, 76, 12, -57, -65, 99, -10, -31, -38, 39, 78, -34, -65, -25, 111, 101, -5, -43, 26, -46, -15, 72, -104, -71, 91};
    private static final byte[] emptyHashSha512 = new byte[]{-49, -125, -31, 53, 126, -17, -72, -67, -15, 84, 40, 80, -42, 109, -128, 7, -42, 32, -28, 5, 11, 87, 21, -36, -125, -12, -87, 33, -45, 108, -23, -50, 71, -48, -47, 60, 93, -123, -14, -80, -1, -125, 24, -46, -121, 126, -20, 47, 99, -71, 49, -67, 71, 65, 122, -127, -91, 56, 50, 122, -7, 39, -38, 62};
    /**
     * Prefixes put in front of the hash in PKCS#1 v1.5 signatures. encodeSignature and verifyPkcs1
     * read each table's last byte as the hash length it requires.
     */
    private static final byte[] md2Prefix = new byte[]{48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 2, 5, 0, 4, 16};
    private static final byte[] md5Prefix = new byte[]{48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 5, 5, 0, 4, 16};
    private static final byte[] sha1Prefix = new byte[]{48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20};
    private static final byte[] sha256Prefix = new byte[]{48, 49, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32};
    private static final byte[] sha384Prefix = new byte[]{48, 65, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 2, 5, 0, 4, 48};
    private static final byte[] sha512Prefix = new byte[]{48, 81, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 3, 5, 0, 4, 64};
    private static final byte[] sha224Prefix = new byte[]{48, 45, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 4, 5, 0, 4, 28};
    private static final byte[] ripemd160Prefix = new byte[]{48, 33, 48, 9, 6, 5, 43, 36, 3, 2, 1, 5, 0, 4, 20};
    // Marker for MD5SHA1: no DigestInfo, only the expected hash length (36 bytes)
    private static final byte[] md5Sha1Prefix = new byte[]{36};
    /**
     * Empty prefix for signHash, so the caller's bytes are signed without any prefix and without a
     * hash-length check.
     */
    private static final byte[] emptyBytes = new byte[0];
    /**
     * Modulus n. It is null when no key is loaded, and most operations throw until it is set.
     */
    private BigInteger modulus = null;
    private BigInteger publicExponent = null;
    /**
     * Private exponent d. It may be null when only the CRT values are present.
     */
    private BigInteger privateExponent = null;
    /**
     * primeP and primeQ are the two factors. The generators always swap them so that primeP is the
     * larger one.
     */
    private BigInteger primeP = null;
    private BigInteger primeQ = null;
    /**
     * crtCoefficient is primeQ⁻¹ mod primeP, which the CRT recombination in rsaPrivate relies on.
     */
    private BigInteger crtCoefficient = null;
    private BigInteger exponentP = null;
    private BigInteger exponentQ = null;
    /**
     * When true, setParameters rejects moduli whose bit length is not allowed by keySizes. Nothing
     * else reads this flag.
     */
    private boolean strengthCheck = false;

    /**
     * Maps a hash name to its signature prefix. Matching ignores case, and null means SHA1. Both
     * "RIPEMD160" and "RIPEMD-160" are accepted, and any other name throws CryptoException.
     */
    private static byte[] digestPrefix(String halg) throws CryptoException {
        if (halg != null) halg = halg.toUpperCase();

        // The null test comes before equals, so a null name falls through to the SHA1 prefix
        // rather than failing.
        if (halg != null && !halg.equals("SHA1")) {
            if (halg.equals("MD5")) {
                return md5Prefix;
            } else if (halg.equals("MD2")) {
                return md2Prefix;
            } else if (halg.equals("SHA256")) {
                return sha256Prefix;
            } else if (halg.equals("SHA384")) {
                return sha384Prefix;
            } else if (halg.equals("SHA512")) {
                return sha512Prefix;
            } else if (halg.equals("SHA224")) {
                return sha224Prefix;
            } else if (!halg.equals("RIPEMD160") && !halg.equals("RIPEMD-160")) {
                if (halg.equals("MD5SHA1")) {
                    return md5Sha1Prefix;
                } else {
                    throw new CryptoException("Unsupported hash.");
                }
            } else {
                return ripemd160Prefix;
            }
        } else {
            return sha1Prefix;
        }
    }

    /**
     * Accepts either a hash name, which BinaryCodec.getCipher resolves, or a HashAlgorithm
     * instance. An instance is used directly, so its running state is shared with the caller. Any
     * other type throws IllegalArgumentException, and null throws NullArgumentException4.
     */
    private static HashAlgorithm resolveDigest(Object digest) throws CryptoException {
        if (digest == null) {
            throw new NullArgumentException4("halg");
        } else {
            HashAlgorithm hash;
            if (digest instanceof String) {
                hash = BinaryCodec.getCipher((String) digest);
            } else {
                if (!(digest instanceof HashAlgorithm)) {
                    throw new IllegalArgumentException("RSA requires a hash.");
                }

                hash = (HashAlgorithm) digest;
            }

            return hash;
        }
    }

    /**
     * Same as NativeSession(false), so key-size enforcement is off.
     */
    public NativeSession() {
        this(false);
    }

    /**
     * Sets the allowed key sizes and a default of 1024 bits. The generators use that default when
     * no key has been set.
     */
    public NativeSession(boolean enforce) {
        this.strengthCheck = enforce;
        this.keySizes = new KeySpec2[]{new KeySpec2(384, 4096, 8)};
        this.keySize = 1024;
    }

    /**
     * Computes value^e mod n. The result is left-padded with zeros to keySize/8 bytes, so
     * ciphertexts and recovered signature blocks have a fixed width. For example, a 1024-bit key
     * whose result needs 127 bytes gets a single zero byte in front.
     */
    private byte[] rsaPublic(byte[] value) throws CryptoException {
        if (this.modulus != null && this.publicExponent != null) {
            // Signum 1 makes the input read as an unsigned big-endian number, so a leading 0xFF
            // byte is not taken as negative.
            BigInteger bi = new BigInteger(1, value);
            byte[] res = BinaryCodec.toTrimmedBytes(bi.modPow(this.publicExponent, this.modulus));
            if (res.length < this.keySize / 8) {
                byte[] buffer = new byte[this.keySize / 8];
                ArrayUtil.copy(res, 0, buffer, buffer.length - res.length, res.length);
                return buffer;
            } else {
                return res;
            }
        } else {
            throw new CryptoException("RSA parameters not set (public key data missing).");
        }
    }

    /**
     * Raw private operation. It uses CRT when primeP, primeQ, exponentP, exponentQ and
     * crtCoefficient are all present, and otherwise falls back to modPow with d and n. Only the
     * single sign byte that toByteArray may add is removed. The result is not padded to the key
     * length, so callers left-pad it themselves.
     */
    private byte[] rsaPrivate(byte[] value) throws CryptoException {
        // The first gate also passes when only the primes and coefficient are set. The inner
        // branch then throws if the CRT exponents or d and n are missing.
        if ((this.privateExponent != null && this.modulus != null || this.primeP != null && this.primeQ != null && this.crtCoefficient != null)) {
            BigInteger bVal = new BigInteger(1, value);
            Object res = null;
            byte[] output;
            if (this.exponentP != null && this.exponentQ != null && this.primeP != null && this.primeQ != null && this.crtCoefficient != null) {
                // CRT form of the private operation
                BigInteger bp = bVal.modPow(this.exponentP, this.primeP);
                BigInteger bq = bVal.modPow(this.exponentQ, this.primeQ);
                // Garner recombination: h = (m_p − m_q)·qInv mod p. Adding q·h to m_q gives m mod
                // pq. This needs crtCoefficient to be primeQ⁻¹ mod primeP, not the other way
                // round.
                BigInteger mds = bp.subtract(bq).multiply(this.crtCoefficient).mod(this.primeP);
                output = bq.add(this.primeQ.multiply(mds)).toByteArray();
            } else {
                if (this.privateExponent == null || this.modulus == null) {
                    throw new CryptoException("RSA parameters not set (private key data missing).");
                }

                output = bVal.modPow(this.privateExponent, this.modulus).toByteArray();
            }

            // toByteArray adds one 0x00 byte when the top bit of the value is set. Removing it
            // keeps the result to the modulus byte length.
            if (output[0] == 0) {
                byte[] tmp = new byte[output.length - 1];
                System.arraycopy(output, 1, tmp, 0, tmp.length);
                return tmp;
            } else {
                return output;
            }
        } else {
            throw new CryptoException("RSA parameters not set (private key data missing).");
        }
    }

    /**
     * OAEP decoding after the private operation. It splits the block into 0x00 || maskedSeed ||
     * maskedDB, undoes both MGF masks, then checks the label hash and the 0x01 separator. The
     * message is whatever follows the separator.
     */
    byte[] oaepDecode(byte[] data, byte[] associatedData, Object digest, String mgf1Hash) throws CryptoException {
        if (data == null) {
            throw new NullArgumentException4("rgb");
        } else if (this.modulus == null) {
            throw new CryptoException("RSA parameters not set.");
        } else {
            // The hash length defaults to 20 bytes when no digest is given. In that case hal stays
            // null and the label is not hashed.
            int SHA_SIZE = 20;
            HashAlgorithm hal = null;
            if (digest != null) {
                hal = resolveDigest(digest);
                SHA_SIZE = BinaryCodec.getTagSize(hal) / 8;
            }

            int nb = (this.modulus.bitLength() + 7) / 8;
            // Two hash lengths plus two bytes is the smallest block OAEP can hold. With a 20-byte
            // hash the modulus needs at least 42 bytes.
            if (nb < 2 * SHA_SIZE + 2) {
                throw new CryptoException("RSA key too short.");
            } else {
                // rsaPrivate can return fewer than nb bytes, so the result is right-aligned into
                // em and the leading bytes stay zero.
                byte[] result = this.rsaPrivate(data);
                if (result.length > nb) {
                    throw new CryptoException("Invalid cipher text length.");
                } else {
                    byte[] em = new byte[nb];
                    System.arraycopy(result, 0, em, nb - result.length, result.length);
                    PasswordKeyDeriver dv = new PasswordKeyDeriver();
                    // An unusable MGF hash name is swallowed, so masking goes on with the
                    // deriver's default setting.
                    if (!ByteUtil2.isEmpty(mgf1Hash)) {
                        try {
                            dv.setHashAlgorithm(mgf1Hash);
                        } catch (Exception ignored) {
                        }
                    }

                    // db is everything after the first byte and the masked seed. For example, nb =
                    // 128 and a 20-byte hash give a 107-byte db starting at em[21].
                    byte[] db = new byte[nb - SHA_SIZE - 1];
                    System.arraycopy(em, SHA_SIZE + 1, db, 0, nb - SHA_SIZE - 1);
                    // The seed mask comes from the masked db, and only after the seed is recovered
                    // is the db mask derived from it. This order is fixed.
                    byte[] hash = dv.deriveBytes(db, SHA_SIZE);
                    byte[] seed = new byte[SHA_SIZE];

                    int i;
                    for (i = 0; i < SHA_SIZE; ++i) {
                        seed[i] = (byte) (em[i + 1] ^ hash[i]);
                    }

                    hash = dv.deriveBytes(seed, db.length);

                    for (i = 0; i < db.length; ++i) {
                        db[i] = (byte) (db[i] ^ hash[i]);
                    }

                    // Failures are ORed into ctrl rather than returned early. em[0] must be zero,
                    // every label-hash byte must match, and the separator must equal 1.
                    int ctrl = em[0];
                    Object con = null;
                    byte[] con1;
                    // An empty or null label takes the precomputed table for the hash length. A
                    // non-empty label is hashed with hal.
                    if (associatedData == null || associatedData.length <= 0) {
                        if (SHA_SIZE == 20) {
                            con1 = emptyHashSha1;
                        } else if (SHA_SIZE == 28) {
                            con1 = emptyHashSha224;
                        } else if (SHA_SIZE == 32) {
                            con1 = emptyHashSha256;
                        } else if (SHA_SIZE == 48) {
                            con1 = emptyHashSha384;
                        } else if (SHA_SIZE == 64) {
                            con1 = emptyHashSha512;
                        } else {
                            con1 = emptyHashSha1;
                        }
                    } else if (hal != null) {
                        con1 = hal.digest(associatedData);
                    } else {
                        con1 = emptyHashSha1;
                    }

                    for (i = 0; i < SHA_SIZE; ++i) {
                        ctrl |= db[i] ^ con1[i];
                    }

                    // Skips the zero padding after the label hash. The bound nb − SHA_SIZE − 2 is
                    // the last index of db, so an all-zero pad stops on the final byte.
                    for (i = SHA_SIZE; i < nb - SHA_SIZE - 2 && db[i] == 0; ++i) {
                    }

                    // The byte where the scan stopped must be 0x01. For example, with nb = 128 and
                    // SHA_SIZE = 20, a separator at db[106] gives an empty message.
                    ctrl |= db[i] ^ 1;
                    if (ctrl != 0) {
                        throw new CryptoException("Invalid cipher text length.");
                    } else {
                        // The returned message starts right after the separator.
                        ++i;
                        byte[] result2 = new byte[db.length - i];
                        System.arraycopy(db, i, result2, 0, db.length - i);
                        return result2;
                    }
                }
            }
        }
    }

    /**
     * PKCS#1 v1.5 type 2 decoding: a block-type byte, non-zero padding, a zero separator, then the
     * message.
     */
    byte[] pkcs1Decrypt(byte[] data) throws CryptoException {
        if (data == null) {
            throw new NullArgumentException4("rgb");
        } else if (this.modulus == null) {
            throw new CryptoException("RSA parameters not set.");
        } else {
            int nb = (this.modulus.bitLength() + 7) / 8;
            // Eleven bytes is the smallest block this padding fits into: two header bytes, eight
            // padding bytes and a separator.
            if (nb < 11) {
                throw new CryptoException("RSA key too short to decrypt message.");
            } else {
                // rsaPrivate has already dropped the leading zero, so result[0] is the block-type
                // byte here.
                byte[] result = this.rsaPrivate(data);
                if (result.length > nb) {
                    throw new CryptoException("Invalid cipher text length.");
                } else {
                    int nPos;
                    if ((result[0] & 255) > 2) {
                        throw new CryptoException("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.");
                    } else {
                        // Finds the first zero byte after the block type, which is the separator.
                        for (nPos = 1; nPos < result.length && result[nPos] != 0; ++nPos) {
                        }

                        // A separator at index 9 or later means at least eight padding bytes came
                        // before it.
                        if (nPos < 9) {
                            throw new CryptoException("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.");
                        } else if (nPos == result.length) {
                            throw new CryptoException("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.");
                        } else {
                            byte[] tmp = new byte[result.length - nPos - 1];
                            System.arraycopy(result, nPos + 1, tmp, 0, tmp.length);
                            return tmp;
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches on fOAEP. The label, digest and MGF hash only take effect for OAEP.
     */
    public byte[] decrypt(byte[] data, boolean fOAEP, byte[] label, Object digest, String mgf1Hash) throws CryptoException {
        if (fOAEP) {
            return this.oaepDecode(data, label, digest, mgf1Hash);
        } else {
            return this.pkcs1Decrypt(data);
        }
    }

    /**
     * Block decryption always uses PKCS#1 v1.5 padding.
     */
    @Override
    public byte[] decryptBlock(byte[] data) throws CryptoException {
        return this.pkcs1Decrypt(data);
    }

    /**
     * OAEP encoding: db = lHash || zero padding || 0x01 || message, masked with a random seed.
     * Returns the public-key operation on 0x00 || maskedSeed || maskedDB.
     */
    byte[] oaepEncode(byte[] data, byte[] seed, ByteTransformer rgbRandomSource, byte[] label, Object digest, String mgf1Hash) throws CryptoException {
        if (data == null) {
            throw new NullArgumentException4("rgb");
        } else if (this.modulus == null) {
            throw new CryptoException("RSA parameters not set.");
        } else {
            int SHA_SIZE = 20;
            HashAlgorithm hal = null;
            if (digest != null) {
                hal = resolveDigest(digest);
                SHA_SIZE = BinaryCodec.getTagSize(hal) / 8;
            }

            int nb = (this.modulus.bitLength() + 7) / 8;
            // The message may be at most nb − 2·h − 2 bytes, for example 86 bytes with nb = 128
            // and a 20-byte hash.
            if (data.length > nb - 2 * SHA_SIZE - 2) {
                throw new CryptoException("Message too long.");
            } else {
                byte[] db = new byte[nb - SHA_SIZE - 1];
                Object con = null;
                byte[] con1;
                // A label is hashed only when a digest object is given. Otherwise the table for
                // the hash length is used.
                if (label != null && label.length > 0) {
                    if (hal != null) {
                        con1 = hal.digest(label);
                    } else {
                        con1 = emptyHashSha1;
                    }
                } else if (SHA_SIZE == 20) {
                    con1 = emptyHashSha1;
                } else if (SHA_SIZE == 28) {
                    con1 = emptyHashSha224;
                } else if (SHA_SIZE == 32) {
                    con1 = emptyHashSha256;
                } else if (SHA_SIZE == 48) {
                    con1 = emptyHashSha384;
                } else if (SHA_SIZE == 64) {
                    con1 = emptyHashSha512;
                } else {
                    con1 = emptyHashSha1;
                }

                int cPos = 0;
                System.arraycopy(con1, 0, db, cPos, con1.length);
                cPos += SHA_SIZE;
                // len is the length of the zero padding. With nb = 128, h = 20 and a 10-byte
                // message, len = 76, so db[20..95] is padding, db[96] = 1 and the message fills
                // db[97..106].
                int len = nb - data.length - 2 * SHA_SIZE - 2;
                // A non-null seed argument is copied into the padding area, cut to len bytes.
                // encrypt always passes null.
                if (len > 0 && seed != null) {
                    if (seed.length <= len) {
                        System.arraycopy(seed, 0, db, cPos, seed.length);
                    } else {
                        System.arraycopy(seed, 0, db, cPos, len);
                    }
                }

                cPos += len;
                db[cPos++] = 1;
                System.arraycopy(data, 0, db, cPos, data.length);
                PasswordKeyDeriver dv = new PasswordKeyDeriver();
                if (!ByteUtil2.isEmpty(mgf1Hash)) {
                    try {
                        dv.setHashAlgorithm(mgf1Hash);
                    } catch (Exception ignored) {
                    }
                }

                // The seed variable is then replaced by SHA_SIZE fresh bytes from rgbRandomSource,
                // so the argument never becomes the OAEP seed.
                seed = BinaryCodec.randomBytesFrom(rgbRandomSource, SHA_SIZE);
                // db is masked with MGF(seed) first, and then the seed is masked with
                // MGF(maskedDB). oaepDecode undoes the two masks in the opposite order.
                byte[] hash = dv.deriveBytes(seed, db.length);

                int i;
                for (i = 0; i < db.length; ++i) {
                    db[i] = (byte) (db[i] ^ hash[i]);
                }

                hash = dv.deriveBytes(db, SHA_SIZE);

                for (i = 0; i < SHA_SIZE; ++i) {
                    seed[i] = (byte) (seed[i] ^ hash[i]);
                }

                // em[0] stays zero, so the encoded value is below the modulus.
                byte[] em = new byte[nb];
                System.arraycopy(seed, 0, em, 1, SHA_SIZE);
                System.arraycopy(db, 0, em, SHA_SIZE + 1, db.length);
                return this.rsaPublic(em);
            }
        }
    }

    /**
     * PKCS#1 v1.5 type 2 encoding. Messages of up to nb − 11 bytes are accepted.
     */
    byte[] pkcs1Encode(byte[] data, ByteTransformer rgbRandomSource) throws CryptoException {
        if (data == null) {
            throw new NullArgumentException4("rgb");
        } else if (this.modulus == null) {
            throw new CryptoException("RSA parameters not set.");
        } else {
            int nb = (this.modulus.bitLength() + 7) / 8;
            if (data.length > nb - 11) {
                throw new CryptoException("Message too long.");
            } else {
                byte[] em = new byte[nb];
                em[1] = 2;
                // For nb = 128 and a 16-byte message, the padding covers em[2..110]. em[111] stays
                // zero as the separator, and the message fills em[112..127].
                BinaryCodec.fillRandomRange(em, 2, nb - data.length - 3);

                // padding bytes must be non-zero
                for (int i = 2; i < nb - data.length - 1; ++i) {
                    if (em[i] == 0) {
                        em[i] = 1;
                    }
                }

                // The message goes at the very end of em, so the separator in front of it keeps
                // its zero.
                System.arraycopy(data, 0, em, nb - data.length, data.length);
                return this.rsaPublic(em);
            }
        }
    }

    /**
     * Each call draws fresh randomness from a new SecureRandomSource.
     */
    public byte[] encrypt(byte[] data, boolean fOAEP, byte[] label, Object digest, String mgf1Hash) throws CryptoException {
        if (fOAEP) {
            return this.oaepEncode(data, null, new SecureRandomSource(), label, digest, mgf1Hash);
        } else {
            return this.pkcs1Encode(data, new SecureRandomSource());
        }
    }

    /**
     * Block encryption always uses PKCS#1 v1.5 padding.
     */
    @Override
    public byte[] encryptBlock(byte[] data) throws CryptoException {
        return this.pkcs1Encode(data, new SecureRandomSource());
    }

    /**
     * Generates a key with generateKeys when none is loaded and noGenerate is false. With
     * noGenerate set and no key, getParameters still generates one through generateKeysRetry.
     */
    public EncryptedKeyParts getParametersGenerating(boolean forPrivate, boolean noGenerate) throws CryptoException {
        if (this.modulus == null && !noGenerate) {
            this.generateKeys();
        }

        return this.getParameters(forPrivate);
    }

    @Override
    public EncryptedKeyParts getParameters(boolean forPrivate) throws CryptoException {
        // Reading parameters never fails for lack of a key, because a missing key is generated
        // here first.
        if (this.modulus == null) {
            this.generateKeysRetry();
        }

        EncryptedKeyParts ret = new EncryptedKeyParts();
        // The modulus goes through toByteArray, which adds a leading zero when the top bit is set.
        // A 1024-bit modulus therefore gives 129 bytes, while the other values go through
        // toTrimmedBytes.
        ret.modulus = this.modulus.toByteArray();
        ret.publicExponent = BinaryCodec.toTrimmedBytes(this.publicExponent);
        // Private fields are exported only on request, and they are read straight from the current
        // key.
        if (forPrivate) {
            ret.prime1 = BinaryCodec.toTrimmedBytes(this.primeP);
            ret.prime2 = BinaryCodec.toTrimmedBytes(this.primeQ);
            ret.exponent1 = BinaryCodec.toTrimmedBytes(this.exponentP);
            ret.exponent2 = BinaryCodec.toTrimmedBytes(this.exponentQ);
            ret.coefficient = BinaryCodec.toTrimmedBytes(this.crtCoefficient);
            ret.privateExponent = BinaryCodec.toTrimmedBytes(this.privateExponent);
        }

        return ret;
    }

    /**
     * Checks the input, then replaces the whole key. The modulus must be present and non-zero, and
     * at least one exponent must be present. Any exponent that is given must be non-zero. Missing
     * CRT values are derived when possible.
     */
    @Override
    public void setParameters(EncryptedKeyParts rsaParameters) throws CryptoException {
        BigInteger expo = null;
        BigInteger expod = null;
        if (rsaParameters.modulus == null) {
            throw new CryptoException("Missing RSA parameter: Modulus.");
        }

        // Every value is read as an unsigned big-endian number.
        BigInteger bmod = new BigInteger(1, rsaParameters.modulus);
        if (bmod.equals(BigInteger.ZERO)) {
            throw new CryptoException("Invalid RSA parameter: Modulus cannot be zero.");
        }

        if (rsaParameters.publicExponent == null && rsaParameters.privateExponent == null) {
            throw new CryptoException("Missing RSA parameters: Public or Private exponent must be present.");
        }

        if (rsaParameters.publicExponent != null) {
            expo = new BigInteger(1, rsaParameters.publicExponent);
            if (expo.equals(BigInteger.ZERO)) {
                throw new CryptoException("Invalid RSA parameter: Exponent cannot be zero.");
            }
        }

        if (rsaParameters.privateExponent != null) {
            expod = new BigInteger(1, rsaParameters.privateExponent);
            if (expod.equals(BigInteger.ZERO)) {
                throw new CryptoException("Invalid RSA paramete: D cannot be zero.");
            }
        }

        // The size check runs before clearKeys. If it throws, the existing key is left in place.
        if (this.strengthCheck && !BinaryCodec.isValidKeySize(this.keySizes, bmod.bitLength())) {
            BinaryCodec.throwInvalidKeySize(this.keySizes);
        }

        // keySize follows the new modulus, so rsaPublic pads to its byte length.
        this.keySize = bmod.bitLength();
        // Clearing first means CRT values from a previous key cannot be mixed with the new
        // modulus.
        this.clearKeys();
        this.modulus = bmod;
        this.publicExponent = expo;
        this.privateExponent = expod;
        if (rsaParameters.prime1 != null && rsaParameters.prime1.length > 0) {
            this.primeP = new BigInteger(1, rsaParameters.prime1);
        }

        if (rsaParameters.prime2 != null && rsaParameters.prime2.length > 0) {
            this.primeQ = new BigInteger(1, rsaParameters.prime2);
        }

        // dP defaults to d mod (p − 1) and dQ to d mod (q − 1). The default is used only when d
        // and the matching prime are known.
        if (rsaParameters.exponent1 != null && rsaParameters.exponent1.length > 0) {
            this.exponentP = new BigInteger(1, rsaParameters.exponent1);
        } else if (this.privateExponent != null && this.primeP != null) {
            this.exponentP = this.privateExponent.mod(this.primeP.subtract(BigInteger.ONE));
        }

        if (rsaParameters.exponent2 != null && rsaParameters.exponent2.length > 0) {
            this.exponentQ = new BigInteger(1, rsaParameters.exponent2);
        } else if (this.privateExponent != null && this.primeQ != null) {
            this.exponentQ = this.privateExponent.mod(this.primeQ.subtract(BigInteger.ONE));
        }

        // qInv defaults to primeQ⁻¹ mod primeP. modInverse throws ArithmeticException if primeQ
        // has no inverse modulo primeP.
        if (rsaParameters.coefficient != null && rsaParameters.coefficient.length > 0) {
            this.crtCoefficient = new BigInteger(1, rsaParameters.coefficient);
        } else if (this.primeP != null && this.primeQ != null) {
            this.crtCoefficient = this.primeQ.modInverse(this.primeP);
        }

    }

    /**
     * PKCS#1 v1.5 signature block: 0x00 0x01, then 0xFF padding, then 0x00, then the prefix and
     * the hash, all signed with the private key. The MD5SHA1 marker instead gives 0xFF padding,
     * 0x00 and the 36-byte hash with no prefix.
     */
    private byte[] encodeSignature(byte[] data, byte[] digestOid) throws CryptoException {
        if (data == null) {
            throw new NullArgumentException4("rgbHash");
        } else if (digestOid.length <= 0 || data.length == digestOid[digestOid.length - 1]) {
            if (this.modulus == null) {
                throw new CryptoException("RSA parameters not set.");
            } else {
                int nb = (this.modulus.bitLength() + 7) / 8;
                // Requires room for the prefix, the hash and eleven bytes of framing. For example,
                // a SHA256 signature needs nb ≥ 19 + 32 + 11 = 62.
                if (nb < digestOid.length + data.length + 11) {
                    throw new CryptoException("RSA key too short to sign message.");
                } else {
                    byte[] em = new byte[nb];
                    em[1] = 1;
                    int i;
                    // The marker is recognised by reference, so only the md5Sha1Prefix array
                    // itself takes the second branch.
                    if (digestOid != md5Sha1Prefix) {
                        // i is where the prefix starts. With nb = 256, a 19-byte prefix and a
                        // 32-byte hash, i = 205: 0xFF fills em[2..203], em[204] stays zero, the
                        // prefix fills em[205..223] and the hash fills em[224..255].
                        i = nb - digestOid.length - data.length;

                        for (int offset = 2; offset < i - 1; ++offset) {
                            em[offset] = -1;
                        }

                        System.arraycopy(digestOid, 0, em, i, digestOid.length);
                        System.arraycopy(data, 0, em, i + digestOid.length, data.length);
                    } else {
                        // With nb = 128 and a 36-byte hash, i = 89. Then 0xFF fills em[2..90],
                        // em[91] stays zero and the hash fills em[92..127], so the marker byte
                        // itself is not written.
                        i = nb - data.length - 3;

                        for (int offset = 2; offset < i + 2; ++offset) {
                            em[offset] = -1;
                        }

                        System.arraycopy(data, 0, em, i + 3, data.length);
                    }

                    // rsaPrivate does not pad its output, so the signature is widened to the
                    // modulus byte length here.
                    return this.leftPad(this.rsaPrivate(em), nb);
                }
            }
        } else {
            throw new CryptoException("Hash size invalid.");
        }
    }

    /**
     * Right-aligns block into size bytes with leading zeros. A block that is already long enough
     * is returned unchanged.
     */
    private byte[] leftPad(byte[] block, int size) {
        byte[] real;
        if (block.length < size) {
            real = new byte[size];
            System.arraycopy(block, 0, real, size - block.length, block.length);
            block = real;
        }

        return block;
    }

    /**
     * PSS signing. The encoded message covers bitLength − 1 bits, so it is always below the
     * modulus. An MGF hash name is required, and without one NullArgumentException4 is thrown.
     */
    private byte[] pssEncode(byte[] data, Object digest, String mgf1Hash, int nSaltSize, ByteTransformer rgbRandomSource) throws CryptoException {
        if (mgf1Hash != null && mgf1Hash.length() != 0) {
            if (data == null) {
                throw new NullArgumentException4("rgbHash");
            } else if (this.modulus == null) {
                throw new CryptoException("RSA parameters not set.");
            } else {
                int emBits = this.modulus.bitLength() - 1;
                byte[] em = this.pssEncodeCore(data, digest, mgf1Hash, emBits, nSaltSize, rgbRandomSource);
                int nb = (this.modulus.bitLength() + 7) / 8;
                byte[] dval = this.rsaPrivate(em);
                return this.leftPad(dval, nb);
            }
        } else {
            throw new NullArgumentException4("mgf1HashAlg");
        }
    }

    /**
     * Builds the PSS block: H = hash(eight zero bytes, data, salt); DB = zero padding || 0x01 ||
     * salt, masked with MGF(H). The block is maskedDB || H || 0xBC, and data must already be a
     * hash of the same length as H.
     */
    private byte[] pssEncodeCore(byte[] data, Object digest, String mgf1Hash, int emBits, int nSaltSize, ByteTransformer rgbRandomSource) throws CryptoException {
        HashAlgorithm hal = resolveDigest(digest);
        int nb = (emBits + 7) / 8;
        // A negative salt size means a salt as long as the digest.
        if (nSaltSize < 0) {
            nSaltSize = BinaryCodec.getTagSize(hal) / 8;
        }

        // The block needs the hash, the salt, the 0x01 byte and the 0xBC byte, which explains the
        // +2.
        if (nb < data.length + nSaltSize + 2) {
            throw new CryptoException("RSA key too short to sign message.");
        } else {
            byte[] salt = new byte[0];
            if (nSaltSize > 0) {
                salt = BinaryCodec.randomBytesFrom(rgbRandomSource, nSaltSize);
            }

            byte[] buffer = new byte[data.length];
            byte[] pad1 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
            // Eight zero bytes, then data, then the salt are fed into hal in that order, and the
            // digest read afterwards is H.
            hal.updateTo(pad1, 0, pad1.length, buffer, 0);
            hal.updateTo(data, 0, data.length, buffer, 0);
            hal.digestRange(salt, 0, salt.length);
            byte[] h = hal.getDigestValue();
            // DB takes every byte except H and the trailing 0xBC.
            int db_len = nb - data.length - 1;
            PasswordKeyDeriver dv = new PasswordKeyDeriver();

            try {
                dv.setHashAlgorithm(mgf1Hash);
            } catch (Exception ignored) {
            }

            byte[] mask = dv.deriveBytes(h, db_len);
            byte[] db = new byte[db_len];
            // The 0x01 byte sits just before the salt, and the salt takes the last nSaltSize bytes
            // of DB.
            db[db_len - nSaltSize - 1] = 1;
            System.arraycopy(salt, 0, db, db_len - nSaltSize, nSaltSize);

            for (int i = 0; i < db_len; ++i) {
                db[i] = (byte) (db[i] ^ mask[i]);
            }

            // Bits of the top byte above emBits are cleared. `255 >> 8 - msb` parses as 255 >> (8
            // − msb), so a 2048-bit modulus gives emBits 2047, msb 7 and a 0x7F mask. When msb is
            // 0 nothing is masked.
            int bits = this.modulus.bitLength() - 1;
            int msb = bits & 7;
            if (msb > 0) {
                db[0] = (byte) (db[0] & 255 >> 8 - msb);
            }

            byte[] em = new byte[db_len + h.length + 1];
            System.arraycopy(db, 0, em, 0, db_len);
            System.arraycopy(h, 0, em, db_len, h.length);
            // -68 is the 0xBC trailer byte.
            em[em.length - 1] = -68;
            return em;
        }
    }

    /**
     * With rsaSignaturePadding, halg names the PSS hash. Otherwise halg picks the PKCS#1 v1.5
     * prefix, so digest must already be that hash.
     */
    public byte[] signWithHash(byte[] digest, String halg, boolean rsaSignaturePadding, String mgf1Hash, int saltSize) throws CryptoException {
        if (rsaSignaturePadding) {
            return this.pssEncode(digest, halg, mgf1Hash, saltSize, new SecureRandomSource());
        } else {
            byte[] oid = digestPrefix(halg);
            return this.encodeSignature(digest, oid);
        }
    }

    /**
     * Like signWithHash but without a hash name. The PKCS#1 v1.5 path signs data with no prefix.
     */
    public byte[] signHash(byte[] data, boolean rsaSignaturePadding, String mgf1Hash, int saltSize) throws CryptoException {
        if (rsaSignaturePadding) {
            return this.pssEncode(data, emptyBytes, mgf1Hash, saltSize, new SecureRandomSource());
        } else {
            return this.encodeSignature(data, emptyBytes);
        }
    }

    /**
     * PSS verification. The signature must be exactly the modulus byte length. It is raised to e,
     * left-padded, and checked by pssVerifyCore.
     */
    private boolean verifyPss(byte[] digest, Object halg, String mgf1Hash, byte[] signature, int saltSize) throws CryptoException {
        if (digest == null) {
            throw new NullArgumentException4("rgbHash");
        } else if (signature == null) {
            throw new NullArgumentException4("rgbSignature");
        } else if (mgf1Hash != null && mgf1Hash.length() != 0) {
            if (this.modulus == null) {
                throw new CryptoException("RSA parameters not set.");
            } else {
                int nb = (this.modulus.bitLength() + 7) / 8;
                // A signature of the wrong length is rejected with an exception, not with false.
                if (signature.length != nb) {
                    throw new CryptoException("Invalid signature.");
                } else {
                    byte[] em = this.leftPad(this.rsaPublic(signature), nb);
                    int nbits = this.modulus.bitLength();
                    return this.pssVerifyCore(digest, em, halg, mgf1Hash, nbits - 1, saltSize);
                }
            }
        } else {
            throw new NullArgumentException4("mgf1HashAlg");
        }
    }

    /**
     * Reverses pssEncodeCore on em. It checks the 0xBC trailer and the cleared top bits, unmasks
     * DB with MGF(H), finds the 0x01 before the salt, then recomputes H from the digest and salt
     * and compares it. Every mismatch returns false.
     */
    private boolean pssVerifyCore(byte[] digest, byte[] em, Object msgHalg, String mgf1Hash, int emBits, int saltSize) throws CryptoException {
        HashAlgorithm hal = resolveDigest(msgHalg);
        int nh = digest.length;
        // emBits is bitLength − 1, so nb is the encoded length that pssEncodeCore produced.
        int nb = (emBits + 7) / 8;
        if (saltSize < 0) {
            saltSize = BinaryCodec.getTagSize(hal) / 8;
        }

        if (nb < nh + saltSize + 2) {
            return false;
        } else if (em[em.length - 1] != -68) {
            return false;
        } else {
            int bits = this.modulus.bitLength() - 1;
            int msb = bits & 7;
            // em[0] is sign-extended before the AND. With msb = 7 the mask is 0x7F80, which is
            // non-zero exactly when the top bit of em[0] is set.
            int mask = 255 << msb;
            if ((em[0] & mask) != 0) {
                return false;
            } else {
                // buff is maskedDB and hash is H, which sits right after it.
                byte[] buff = new byte[nb - nh - 1];
                byte[] hash = new byte[nh];
                System.arraycopy(em, 0, buff, 0, buff.length);
                System.arraycopy(em, buff.length, hash, 0, nh);
                PasswordKeyDeriver dv = new PasswordKeyDeriver();

                try {
                    dv.setHashAlgorithm(mgf1Hash);
                } catch (Exception ignored) {
                }

                // The DB mask is derived from H, the same way it was built when signing.
                byte[] dbMask = dv.deriveBytes(hash, nb - nh - 1);
                byte[] db = new byte[nb - nh - 1];

                int i;
                for (i = 0; i < db.length; ++i) {
                    db[i] = (byte) (buff[i] ^ dbMask[i]);
                }

                // The top bits are cleared again after unmasking, because the signer cleared them
                // after masking.
                if (msb > 0) {
                    db[0] = (byte) (db[0] & 255 >> 8 - msb);
                }

                // Skips the leading zero padding but stops at the last byte, so i stays a valid
                // index.
                for (i = 0; db[i] == 0 && i < db.length - 1; ++i) {
                }

                // The first non-zero byte must be 0x01. Checking with i++ leaves i pointing at the
                // salt.
                if (db[i++] != 1) {
                    return false;
                } else if (saltSize > 0 && db.length - i != saltSize) {
                    return false;
                } else {
                    // The salt is taken from the end of DB, which matches where pssEncodeCore put
                    // it.
                    byte[] salt = new byte[saltSize];
                    System.arraycopy(db, db.length - saltSize, salt, 0, saltSize);
                    // hal is reset first, then fed eight zero bytes, the digest and the salt, the
                    // same order the signer used.
                    byte[] pad1 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                    byte[] mHash = new byte[nh];
                    hal.reset();
                    hal.updateTo(pad1, 0, pad1.length, mHash, 0);
                    hal.updateTo(digest, 0, digest.length, mHash, 0);
                    hal.digestRange(salt, 0, salt.length);
                    byte[] mPrime = hal.getDigestValue();

                    // Only the first hash.length bytes of the recomputed digest are compared.
                    for (int j = 0; j < hash.length; ++j) {
                        if (hash[j] != mPrime[j]) {
                            return false;
                        }
                    }

                    return true;
                }
            }
        }
    }

    /**
     * PKCS#1 v1.5 verification. It raises the signature to e and rebuilds the expected layout
     * around the prefix, comparing byte by byte. The hash length must match the prefix's last
     * byte.
     */
    private boolean verifyPkcs1(byte[] digest, byte[] halgOid, byte[] signature, boolean throwOnBadPadding) throws CryptoException {
        if (digest == null) {
            throw new NullArgumentException4("rgbHash");
        } else if (signature == null) {
            throw new NullArgumentException4("rgbSignature");
        } else if (digest.length != halgOid[halgOid.length - 1]) {
            throw new CryptoException("Invalid hash size.");
        } else if (this.modulus == null) {
            throw new CryptoException("RSA parameters not set.");
        } else {
            int nb = (this.modulus.bitLength() + 7) / 8;
            if (nb < halgOid.length + digest.length + 11) {
                throw new CryptoException("RSA key too short to decrypt message.");
            } else {
                byte[] em = this.leftPad(this.rsaPublic(signature), nb);
                if (em[0] == 0 && em[1] == 1) {
                    // i is the index of the zero separator, and every byte from em[2] up to it
                    // must be 0xFF.
                    int i = nb - halgOid.length - digest.length - 1;

                    int j;
                    for (j = 2; j < i; ++j) {
                        if (em[j] != -1) {
                            return false;
                        }
                    }

                    // The MD5SHA1 marker is recognised by reference and has no prefix bytes to
                    // compare.
                    if (halgOid != md5Sha1Prefix) {
                        if (em[i++] != 0) {
                            return false;
                        }

                        for (j = 0; j < halgOid.length; ++j) {
                            if (halgOid[j] != em[i + j]) {
                                return false;
                            }
                        }
                    } else {
                        // With the marker, i first points one byte before the separator:
                        // encodeSignature filled it with 0xFF and put the zero right after. For nb
                        // = 128, em[90] must be 0xFF and em[91] zero.
                        if (em[i++] != -1 || em[i] != 0) {
                            return false;
                        }
                    }

                    // Adding the prefix length moves i to the first hash byte in both branches.
                    // For the marker this is 1, which lands on em[92] in the example above.
                    i += halgOid.length;

                    // i moves through em while j moves through digest, so the hash bytes are
                    // matched in place.
                    for (j = 0; j < digest.length; ++i) {
                        if (em[i] != digest[j]) {
                            return false;
                        }

                        ++j;
                    }

                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * signingHashed selects PSS with msgHalg as the hash. Otherwise msgHalg picks the PKCS#1 v1.5
     * prefix.
     */
    public boolean verify(byte[] digest, String msgHalg, byte[] signature, boolean signingHashed, String mgf1Hash, int saltSize, boolean throwOnBadPadding) throws CryptoException {
        if (signingHashed) {
            return this.verifyPss(digest, msgHalg, mgf1Hash, signature, saltSize);
        } else {
            byte[] oid = digestPrefix(msgHalg);
            return this.verifyPkcs1(digest, oid, signature, throwOnBadPadding);
        }
    }

    /**
     * Drops every key value. Operations that need the modulus then throw until setParameters or
     * generation runs again.
     */
    public void clearKeys() {
        this.modulus = null;
        this.publicExponent = null;
        this.privateExponent = null;
        this.primeP = null;
        this.primeQ = null;
        this.crtCoefficient = null;
        this.exponentP = null;
        this.exponentQ = null;
    }

    /**
     * Generates a key of keySize bits with e = 65537, using a ranged prime for P and a random
     * probable prime for Q.
     */
    private void generateKeys() throws CryptoException {
        this.publicExponent = new BigInteger("65537");
        SecureRandom rng = new SecureRandom();
        BigInteger TWO = BigInteger.valueOf(2L);
        // P is drawn between 182·2^(keySize/2 − 8) and 2^(keySize/2) − 1. For keySize 1024 this is
        // 182·2^504 to 2^512 − 1.
        this.primeP = BinaryCodec.generatePrime(BigInteger.valueOf(182L).shiftLeft(this.keySize / 2 - 8), TWO.pow(this.keySize / 2).subtract(BigInteger.ONE), BigInteger.ZERO, BigInteger.ONE, rng);

        // Each pass draws only a new Q and keeps P. The loop runs until P·Q has exactly keySize
        // bits.
        do {
            this.primeQ = new BigInteger(this.keySize / 2, 100, rng);
            if (this.primeP.compareTo(this.primeQ) < 0) {
                BigInteger tmp = this.primeP;
                this.primeP = this.primeQ;
                this.primeQ = tmp;
            }

            // After the swap P is the larger prime, which keeps crtCoefficient as Q⁻¹ mod P.
            this.modulus = this.primeP.multiply(this.primeQ);
        } while (this.modulus.bitLength() != this.keySize);

        BigInteger p1 = this.primeP.subtract(BigInteger.ONE);
        BigInteger q1 = this.primeQ.subtract(BigInteger.ONE);
        BigInteger phi = p1.multiply(q1);
        // d = e⁻¹ mod (p − 1)(q − 1), and dP and dQ are e⁻¹ mod (p − 1) and e⁻¹ mod (q − 1).
        // modInverse throws ArithmeticException when 65537 shares a factor with the modulus it is
        // taken over.
        this.privateExponent = this.publicExponent.modInverse(phi);
        this.exponentP = this.publicExponent.modInverse(p1);
        this.exponentQ = this.publicExponent.modInverse(q1);
        this.crtCoefficient = this.primeQ.modInverse(this.primeP);
    }

    /**
     * Like generateKeys, but both primes are random keySize/2-bit probable primes drawn fresh on
     * every pass.
     */
    private void generateKeysRetry() throws CryptoException {
        this.publicExponent = new BigInteger("65537");
        SecureRandom rng = new SecureRandom();

        // A pass is kept only if P·Q has exactly keySize bits and d fills keySize/8 bytes. For
        // keySize 1024, d must be 128 bytes long, meaning 1017 to 1024 bits.
        while (true) {
            this.primeP = new BigInteger(this.keySize / 2, 100, rng);
            this.primeQ = new BigInteger(this.keySize / 2, 100, rng);
            if (this.primeP.compareTo(this.primeQ) < 0) {
                BigInteger tmp = this.primeP;
                this.primeP = this.primeQ;
                this.primeQ = tmp;
            }

            this.modulus = this.primeP.multiply(this.primeQ);
            // Two keySize/2-bit primes give a product of keySize − 1 or keySize bits, so a short
            // product is discarded.
            if (this.modulus.bitLength() == this.keySize) {
                BigInteger p1 = this.primeP.subtract(BigInteger.ONE);
                BigInteger q1 = this.primeQ.subtract(BigInteger.ONE);
                BigInteger phi = p1.multiply(q1);
                this.privateExponent = this.publicExponent.modInverse(phi);
                this.exponentP = this.publicExponent.modInverse(p1);
                this.exponentQ = this.publicExponent.modInverse(q1);
                this.crtCoefficient = this.primeQ.modInverse(this.primeP);
                // retry until the private exponent fills the full key length
                if ((this.privateExponent.bitLength() + 7) / 8 == this.keySize / 8) {
                    return;
                }
            }
        }
    }
}
