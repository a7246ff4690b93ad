/*
 * Performs RSA encryption, decryption, signing and verification with the key held as BigInteger
 * fields, using PKCS#1 v1.5 or OAEP padding for encryption and PKCS#1 v1.5 or PSS encoding for
 * signatures. setKey installs a key (or getKey and getKeyParameters generate one when no modulus
 * is set), and the padding methods read those shared fields. Each padding routine builds a block
 * the size of the modulus in bytes and passes it to publicKeyOperation or privateKeyOperation. The
 * public overloads turn a hash name or Digest3 object into a digest through resolveDigest, hash
 * the input where it is not already a hash, and pick a DigestInfo prefix through
 * getDigestInfoPrefix. Calls other than getKey and getKeyParameters throw "RSA parameters not set"
 * until a key is present.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

public class RsaEngine3 extends RsaCipher {
   // Hashes of an empty OAEP label for SHA-1, SHA-224, SHA-256, SHA-384 and SHA-512.
   private static final byte[] EMPTY_SHA1_HASH = new byte[]{-38, 57, -93, -18, 94, 107, 75, 13, 50, 85, -65, -17, -107, 96, 24, -112, -81, -40, 7, 9};
   private static final byte[] EMPTY_SHA224_HASH = new byte[]{-47, 74, 2, -116, 42, 58, 43, -55, 71, 97, 2, -69, 40, -126, 52, -60, 21, -94, -80, 31, -126, -114, -90, 42, -59, -77, -28, 47};
   private static final byte[] EMPTY_SHA256_HASH = new byte[]{-29, -80, -60, 66, -104, -4, 28, 20, -102, -5, -12, -56, -103, 111, -71, 36, 39, -82, 65, -28, 100, -101, -109, 76, -92, -107, -103, 27, 120, 82, -72, 85};
   private static final byte[] EMPTY_SHA384_HASH = new byte[]{56, -80, 96, -89, 81, -84, -106, 56, 76, -39, 50, 126, -79, -79, -29, 106, 33, -3, -73, 17, 20, -66, 7, 67, 76, 12, -57, -65, 99, -10, -31, -38, 39, 78, -34, -65, -25, 111, 101, -5, -43, 26, -46, -15, 72, -104, -71, 91};
   private static final byte[] EMPTY_SHA512_HASH = new byte[]{-49, -125, -31, 53, 126, -17, -72, -67, -15, 84, 40, 80, -42, 109, -128, 7, -42, 32, -28, 5, 11, 87, 21, -36, -125, -12, -87, 33, -45, 108, -23, -50, 71, -48, -47, 60, 93, -123, -14, -80, -1, -125, 24, -46, -121, 126, -20, 47, 99, -71, 49, -67, 71, 65, 122, -127, -91, 56, 50, 122, -7, 39, -38, 62};
   // DER DigestInfo prefixes used by PKCS#1 v1.5 signatures.
   private static final byte[] MD2_PREFIX = new byte[]{48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 2, 5, 0, 4, 16};
   private static final byte[] MD5_PREFIX = new byte[]{48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 5, 5, 0, 4, 16};
   private static final byte[] SHA1_PREFIX = new byte[]{48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20};
   private static final byte[] SHA256_PREFIX = new byte[]{48, 49, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32};
   private static final byte[] SHA384_PREFIX = new byte[]{48, 65, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 2, 5, 0, 4, 48};
   private static final byte[] SHA512_PREFIX = new byte[]{48, 81, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 3, 5, 0, 4, 64};
   private static final byte[] SHA224_PREFIX = new byte[]{48, 45, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 4, 5, 0, 4, 28};
   private static final byte[] RIPEMD160_PREFIX = new byte[]{48, 33, 48, 9, 6, 5, 43, 36, 3, 2, 1, 5, 0, 4, 20};
   // MD5+SHA1 has no DigestInfo; the single byte holds the combined hash length.
   private static final byte[] MD5SHA1_PREFIX = new byte[]{36};
   /**
    * Zero-length prefix passed to signPkcs1 for raw signing; with length 0, signPkcs1 skips its
    * hash-size check and writes no DigestInfo.
    */
   private static final byte[] EMPTY = new byte[0];
   private static final String INVALID_CIPHER_TEXT = "Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.";
   /**
    * A null modulus means no key is loaded; the padding methods test this field before doing
    * anything else.
    */
   private BigInteger modulus = null;
   private BigInteger publicExponent = null;
   private BigInteger privateExponent = null;
   private BigInteger primeP = null;
   private BigInteger primeQ = null;
   /**
    * Holds q^-1 mod p, the CRT coefficient that privateKeyOperation uses to recombine the two half
    * results.
    */
   private BigInteger inverseQ = null;
   /**
    * Holds d mod (p-1); together with exponentQ, it lets privateKeyOperation take the faster CRT
    * path.
    */
   private BigInteger exponentP = null;
   private BigInteger exponentQ = null;
   /**
    * When true, setKey checks the new modulus bit length against legalKeySizes before it accepts
    * the key.
    */
   private boolean checkKeySize = false;

   /**
    * Tests run in the order shown and the first matching instanceof wins, so a class that extends
    * a type listed earlier gets that earlier prefix; any other digest type throws QueryException.
    */
   private static byte[] getDigestInfoPrefix(Digest3 digest) throws QueryException {
      if (digest instanceof Md5Digest6) {
         return MD5_PREFIX;
      } else if (digest instanceof MD2Digest) {
         return MD2_PREFIX;
      } else if (digest instanceof Sha1Digest) {
         return SHA1_PREFIX;
      } else if (digest instanceof Digest256) {
         return SHA224_PREFIX;
      } else if (digest instanceof Sha256Digest3) {
         return SHA256_PREFIX;
      } else if (digest instanceof Sha384Digest9) {
         return SHA384_PREFIX;
      } else if (digest instanceof SHA512Digest) {
         return SHA512_PREFIX;
      } else if (digest instanceof MD5SHA1Digest) {
         return MD5SHA1_PREFIX;
      } else if (digest instanceof Ripemd160Hasher) {
         return RIPEMD160_PREFIX;
      } else {
         throw new QueryException("Unsupported hash.");
      }
   }

   /**
    * The match ignores case through toUpperCase, so "sha256" finds SHA256_PREFIX, while a
    * hyphenated "SHA-256" throws; null and "SHA1" both give the SHA-1 prefix, and RIPEMD-160 is
    * accepted with or without the hyphen.
    */
   private static byte[] getDigestInfoPrefix(String hashName) throws QueryException {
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
         } else if (!hashName.equals("RIPEMD160") && !hashName.equals("RIPEMD-160")) {
            if (hashName.equals("MD5SHA1")) {
               return MD5SHA1_PREFIX;
            } else {
               throw new QueryException("Unsupported hash.");
            }
         } else {
            return RIPEMD160_PREFIX;
         }
      } else {
         return SHA1_PREFIX;
      }
   }

   /**
    * A String goes to CryptoUtils2.createHash, and a Digest3 is returned as the same instance, so
    * its state is shared with the caller; null throws NullParameterException2, and any other type
    * throws the unchecked IllegalArgumentException instead of QueryException.
    */
   private static Digest3 resolveDigest(Object hashAlgorithm) throws QueryException {
      Digest3 digest;
      if (hashAlgorithm == null) {
         throw new NullParameterException2("halg");
      } else if (hashAlgorithm instanceof String) {
         digest = CryptoUtils2.createHash((String)hashAlgorithm);
         return digest;
      } else if (hashAlgorithm instanceof Digest3) {
         digest = (Digest3)hashAlgorithm;
         return digest;
      } else {
         throw new IllegalArgumentException("RSA requires a hash.");
      }
   }

   /**
    * Builds an engine that does not check key sizes in setKey.
    */
   public RsaEngine3() {
      this(false);
   }

   /**
    * Legal sizes run from 384 to 4096 bits in steps of 8; keySizeValue starts at 1024 bits, which
    * is the size generated when no key has been set.
    */
   public RsaEngine3(boolean checkKeySize) {
      this.checkKeySize = checkKeySize;
      this.legalKeySizes = new Entry[]{new Entry(384, 4096, 8)};
      this.keySizeValue = 1024;
   }

   /**
    * Computes input^e mod n and left-pads the result to keySizeValue/8 bytes; for a 2048-bit key,
    * a 255-byte result gains one leading zero to become 256 bytes. With a modulus whose bit length
    * is not a multiple of 8, keySizeValue/8 rounds down, so the callers that need the full byte
    * length pad again with padLeft.
    */
   private byte[] publicKeyOperation(byte[] input) throws QueryException {
      if (this.modulus != null && this.publicExponent != null) {
         input = CryptoUtils2.toUnsignedBytes((new BigInteger(1, input)).modPow(this.publicExponent, this.modulus));
         if (input.length < this.keySizeValue / 8) {
            byte[] padded = new byte[this.keySizeValue / 8];
            ThreadUtils.copyBytes(input, 0, padded, padded.length - input.length, input.length);
            input = padded;
         }

         return input;
      } else {
         throw new QueryException("RSA parameters not set (public key data missing).");
      }
   }

   /**
    * Needs either d with n or p, q and qInv. The CRT path runs only when dP, dQ, p, q and qInv are
    * all set; otherwise it falls back to input^d mod n and throws if d or n is missing. The result
    * is not padded to key length, so callers right-align it themselves.
    */
   private byte[] privateKeyOperation(byte[] input) throws QueryException {
      if ((this.privateExponent == null || this.modulus == null) && (this.primeP == null || this.primeQ == null || this.inverseQ == null)) {
         throw new QueryException("RSA parameters not set (private key data missing).");
      } else {
         byte[] result = null;
         BigInteger value = new BigInteger(1, input);
         if (this.exponentP != null && this.exponentQ != null && this.primeP != null && this.primeQ != null && this.inverseQ != null) {
            // Chinese remainder theorem
            BigInteger resultP = value.modPow(this.exponentP, this.primeP);
            BigInteger resultQ = value.modPow(this.exponentQ, this.primeQ);
            BigInteger combined = resultP.subtract(resultQ);
            combined = combined.multiply(this.inverseQ);
            // BigInteger.mod always returns a non-negative value, so a negative m1−m2 still gives
            // h in the range [0, p).
            combined = combined.mod(this.primeP);
            combined = combined.multiply(this.primeQ);
            result = resultQ.add(combined).toByteArray();
         } else {
            if (this.privateExponent == null || this.modulus == null) {
               throw new QueryException("RSA parameters not set (private key data missing).");
            }

            result = value.modPow(this.privateExponent, this.modulus).toByteArray();
         }

         // toByteArray adds a zero sign byte when the top bit is set (0x80 becomes 00 80); only
         // that one byte is removed here. A zero result becomes an empty array.
         if (result[0] == 0) {
            byte[] trimmed = new byte[result.length - 1];
            System.arraycopy(result, 1, trimmed, 0, trimmed.length);
            result = trimmed;
         }

         return result;
      }
   }

   /**
    * Without a hash algorithm the hash length defaults to 20 bytes. The key must hold at least
    * 2h+2 bytes; a 1024-bit key (128 bytes) with a 32-byte hash needs 66.
    */
   byte[] decryptOaep(byte[] data, byte[] label, Object hashAlgorithm, String mgfHashName) throws QueryException {
      if (data == null) {
         throw new NullParameterException2("rgb");
      } else if (this.modulus == null) {
         throw new QueryException("RSA parameters not set.");
      } else {
         Digest3 digest = null;
         int hashLength = 20;
         if (hashAlgorithm != null) {
            digest = resolveDigest(hashAlgorithm);
            hashLength = CryptoUtils2.getDigestLength(digest) / 8;
         }

         int keyLength = (this.modulus.bitLength() + 7) / 8;
         if (keyLength < 2 * hashLength + 2) {
            throw new QueryException("RSA key too short.");
         } else {
            // privateKeyOperation removes leading zero bytes, so the result is right-aligned into
            // a keyLength buffer to restore the layout Y | maskedSeed (h bytes) | maskedDB.
            byte[] decrypted = this.privateKeyOperation(data);
            if (decrypted.length > keyLength) {
               throw new QueryException("Invalid cipher text length.");
            } else {
               byte[] encoded = new byte[keyLength];
               System.arraycopy(decrypted, 0, encoded, keyLength - decrypted.length, decrypted.length);
               CounterKdf mgf = new CounterKdf();
               // If setting the MGF hash fails, the exception is dropped and CounterKdf keeps its
               // own default hash, so encryption and decryption must pass the same name.
               if (!StringUtil4.isEmpty(mgfHashName)) {
                  try {
                     mgf.setHashName(mgfHashName);
                  } catch (Exception ignored) {
                  }
               }

               // The masked DB starts after Y and the h-byte masked seed, and fills the rest of
               // the block: keyLength−h−1 bytes.
               byte[] db = new byte[keyLength - hashLength - 1];
               System.arraycopy(encoded, hashLength + 1, db, 0, keyLength - hashLength - 1);
               // The seed is unmasked first, because the DB mask is derived from the recovered
               // seed.
               byte[] seedMask = mgf.transform(db, hashLength);
               byte[] seed = new byte[hashLength];

               for(int index = 0; index < hashLength; ++index) {
                  seed[index] = (byte)(encoded[index + 1] ^ seedMask[index]);
               }

               byte[] dbMask = mgf.transform(seed, db.length);

               for(int index = 0; index < db.length; ++index) {
                  db[index] ^= dbMask[index];
               }

               // Y should be zero. It is folded into one accumulator with the label-hash
               // differences, so all bytes are compared before a single test.
               int invalid = encoded[0];
               byte[] labelHash;
               // For an empty or null label, a precomputed empty-label hash is chosen by hash
               // length; lengths other than 20, 28, 32, 48 and 64 use the SHA-1 value.
               if (label != null && label.length > 0) {
                  if (digest != null) {
                     labelHash = digest.computeHash(label);
                  } else {
                     labelHash = EMPTY_SHA1_HASH;
                  }
               } else if (hashLength == 20) {
                  labelHash = EMPTY_SHA1_HASH;
               } else if (hashLength == 28) {
                  labelHash = EMPTY_SHA224_HASH;
               } else if (hashLength == 32) {
                  labelHash = EMPTY_SHA256_HASH;
               } else if (hashLength == 48) {
                  labelHash = EMPTY_SHA384_HASH;
               } else if (hashLength == 64) {
                  labelHash = EMPTY_SHA512_HASH;
               } else {
                  labelHash = EMPTY_SHA1_HASH;
               }

               for(int index = 0; index < hashLength; ++index) {
                  invalid |= db[index] ^ labelHash[index];
               }

               int separator;
               // Skips the zero padding after lHash. The bound keyLength−h−2 equals db.length−1,
               // so the index stays inside db; with keyLength 128 and h 20, the scan stops at 106
               // at the latest, and db[106] must then be the 0x01 that precedes an empty message.
               for(separator = hashLength; separator < keyLength - hashLength - 2 && db[separator] == 0; ++separator) {
               }

               // A bad Y, a label-hash mismatch, and a missing 0x01 marker all raise the same
               // exception.
               if ((invalid | db[separator] ^ 1) != 0) {
                  throw new QueryException("Invalid cipher text length.");
               } else {
                  ++separator;
                  // The message is everything after the 0x01 marker and may be empty.
                  byte[] message = new byte[db.length - separator];
                  System.arraycopy(db, separator, message, 0, db.length - separator);
                  return message;
               }
            }
         }
      }
   }

   /**
    * After the leading zero is removed, data[0] is the block-type byte, so values above 2 are
    * rejected. The following scan finds the first zero separator.
    */
   byte[] decryptPkcs1(byte[] data) throws QueryException {
      if (data == null) {
         throw new NullParameterException2("rgb");
      } else if (this.modulus == null) {
         throw new QueryException("RSA parameters not set.");
      } else {
         int keyLength = (this.modulus.bitLength() + 7) / 8;
         if (keyLength < 11) {
            throw new QueryException("RSA key too short to decrypt message.");
         } else {
            data = this.privateKeyOperation(data);
            if (data.length > keyLength) {
               throw new QueryException("Invalid cipher text length.");
            } else if ((data[0] & 255) > 2) {
               throw new QueryException("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.");
            } else {
               int separator;
               for(separator = 1; separator < data.length && data[separator] != 0; ++separator) {
               }

               // A separator before index 9 means fewer than 8 non-zero padding bytes; for 02 PS(8
               // bytes) 00 M, the separator lands exactly at 9. A separator equal to data.length
               // means no zero byte was found.
               if (separator < 9) {
                  throw new QueryException("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.");
               } else if (separator == data.length) {
                  throw new QueryException("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.");
               } else {
                  byte[] message = new byte[data.length - separator - 1];
                  System.arraycopy(data, separator + 1, message, 0, message.length);
                  return message;
               }
            }
         }
      }
   }

   public byte[] decrypt(byte[] data, boolean useOaep) throws QueryException {
      return this.decrypt(data, useOaep, (byte[])null, (Object)null, (String)null);
   }

   /**
    * Selects OAEP or PKCS#1 v1.5 decryption; the label, hash and MGF arguments are used only by
    * OAEP.
    */
   public byte[] decrypt(byte[] data, boolean useOaep, byte[] label, Object hashAlgorithm, String mgfHashName) throws QueryException {
      return useOaep ? this.decryptOaep(data, label, hashAlgorithm, mgfHashName) : this.decryptPkcs1(data);
   }

   @Override
   public byte[] encrypt(byte[] data) throws QueryException {
      return this.decryptPkcs1(data);
   }

   /**
    * The message may be at most keyLength−2h−2 bytes; for a 256-byte key with SHA-1, that is 214.
    * The DB is laid out as lHash | PS | 0x01 | M, with length keyLength−h−1.
    */
   byte[] encryptOaep(byte[] data, byte[] padding, RandomGenerator random, byte[] label, Object hashAlgorithm, String mgfHashName) throws QueryException {
      if (data == null) {
         throw new NullParameterException2("rgb");
      } else if (this.modulus == null) {
         throw new QueryException("RSA parameters not set.");
      } else {
         Digest3 digest = null;
         int hashLength = 20;
         if (hashAlgorithm != null) {
            digest = resolveDigest(hashAlgorithm);
            hashLength = CryptoUtils2.getDigestLength(digest) / 8;
         }

         int keyLength = (this.modulus.bitLength() + 7) / 8;
         if (data.length > keyLength - 2 * hashLength - 2) {
            throw new QueryException("Message too long.");
         } else {
            byte[] db = new byte[keyLength - hashLength - 1];
            int offset = 0;
            byte[] labelHash = null;
            if (label != null && label.length > 0) {
               if (digest != null) {
                  labelHash = digest.computeHash(label);
               } else {
                  labelHash = EMPTY_SHA1_HASH;
               }
            } else if (hashLength == 20) {
               labelHash = EMPTY_SHA1_HASH;
            } else if (hashLength == 28) {
               labelHash = EMPTY_SHA224_HASH;
            } else if (hashLength == 32) {
               labelHash = EMPTY_SHA256_HASH;
            } else if (hashLength == 48) {
               labelHash = EMPTY_SHA384_HASH;
            } else if (hashLength == 64) {
               labelHash = EMPTY_SHA512_HASH;
            } else {
               labelHash = EMPTY_SHA1_HASH;
            }

            // The label hash is copied at its own length, but the offset always advances by
            // hashLength.
            System.arraycopy(labelHash, 0, db, offset, labelHash.length);
            offset += hashLength;
            // PS stays zero-filled unless padding bytes are supplied; extra padding bytes beyond
            // PS are cut off. Example: keyLength 128, h 20, 10-byte message gives 76 PS bytes and
            // a DB of 20+76+1+10=107.
            int paddingLength = keyLength - data.length - 2 * hashLength - 2;
            if (paddingLength > 0 && padding != null) {
               if (padding.length <= paddingLength) {
                  System.arraycopy(padding, 0, db, offset, padding.length);
               } else {
                  System.arraycopy(padding, 0, db, offset, paddingLength);
               }
            }

            offset += paddingLength;
            db[offset++] = 1;
            System.arraycopy(data, 0, db, offset, data.length);
            CounterKdf mgf = new CounterKdf();
            if (!StringUtil4.isEmpty(mgfHashName)) {
               try {
                  mgf.setHashName(mgfHashName);
               } catch (Exception ignored) {
               }
            }

            // The order matters: the DB is masked with MGF(seed), and the seed mask is then
            // derived from the masked DB, which is the reverse of what decryptOaep undoes.
            byte[] seed = CryptoUtils2.randomBytes(random, hashLength);
            byte[] dbMask = mgf.transform(seed, db.length);

            for(int index = 0; index < db.length; ++index) {
               db[index] ^= dbMask[index];
            }

            byte[] seedMask = mgf.transform(db, hashLength);

            for(int index = 0; index < hashLength; ++index) {
               seed[index] ^= seedMask[index];
            }

            // encoded[0] is left zero, so the block is below the modulus before encryption.
            byte[] encoded = new byte[keyLength];
            System.arraycopy(seed, 0, encoded, 1, hashLength);
            System.arraycopy(db, 0, encoded, hashLength + 1, db.length);
            return this.publicKeyOperation(encoded);
         }
      }
   }

   byte[] encryptPkcs1(byte[] data, RandomGenerator random) throws QueryException {
      if (data == null) {
         throw new NullParameterException2("rgb");
      } else if (this.modulus == null) {
         throw new QueryException("RSA parameters not set.");
      } else {
         int keyLength = (this.modulus.bitLength() + 7) / 8;
         // Block layout is 00 02 PS 00 M, and PS must be at least 8 bytes, so the message can be
         // at most keyLength−11 bytes.
         if (data.length > keyLength - 11) {
            throw new QueryException("Message too long.");
         } else {
            byte[] encoded = new byte[keyLength];
            encoded[1] = 2;
            // Fills the PS range with random bytes; its length is keyLength−len−3. For keyLength
            // 128 and a 100-byte message, PS covers indices 2..26, the zero separator sits at 27,
            // and M fills 28..127.
            CryptoUtils2.fillRandomRange(encoded, 2, keyLength - data.length - 3);

            // padding bytes must be non-zero
            for(int index = 2; index < encoded.length - data.length - 1; ++index) {
               if (encoded[index] == 0) {
                  encoded[index] = 1;
               }
            }

            System.arraycopy(data, 0, encoded, encoded.length - data.length, data.length);
            return this.publicKeyOperation(encoded);
         }
      }
   }

   public byte[] encrypt(byte[] data, boolean useOaep) throws QueryException {
      return this.encrypt(data, useOaep, (byte[])null, (Object)null, (String)null);
   }

   /**
    * Each call creates a new DefaultRandomGenerator; OAEP is called without extra padding bytes,
    * so PS stays zero.
    */
   public byte[] encrypt(byte[] data, boolean useOaep, byte[] label, Object hashAlgorithm, String mgfHashName) throws QueryException {
      return useOaep ? this.encryptOaep(data, (byte[])null, new DefaultRandomGenerator(), label, hashAlgorithm, mgfHashName) : this.encryptPkcs1(data, (RandomGenerator)(new DefaultRandomGenerator()));
   }

   @Override
   public byte[] decrypt(byte[] data) throws QueryException {
      return this.encryptPkcs1(data, new DefaultRandomGenerator());
   }

   /**
    * When skipGeneration is false and no key is set, this generates through
    * generateKeyPairInRange; when it is true, getKey still generates through generateKeyPair if
    * the modulus is null.
    */
   public RsaKey3 getKeyParameters(boolean includePrivate, boolean skipGeneration) throws QueryException {
      if (this.modulus == null && !skipGeneration) {
         this.generateKeyPairInRange();
      }

      return this.getKey(includePrivate);
   }

   @Override
   public RsaKey3 getKey(boolean includePrivate) throws QueryException {
      if (this.modulus == null) {
         this.generateKeyPair();
      }

      RsaKey3 parameters = new RsaKey3();
      parameters.modulus = this.modulus.toByteArray();
      parameters.publicExponent = CryptoUtils2.toUnsignedBytes(this.publicExponent);
      if (includePrivate) {
         parameters.primeP = CryptoUtils2.toUnsignedBytes(this.primeP);
         parameters.primeQ = CryptoUtils2.toUnsignedBytes(this.primeQ);
         parameters.exponentP = CryptoUtils2.toUnsignedBytes(this.exponentP);
         parameters.exponentQ = CryptoUtils2.toUnsignedBytes(this.exponentQ);
         parameters.coefficient = CryptoUtils2.toUnsignedBytes(this.inverseQ);
         parameters.privateExponent = CryptoUtils2.toUnsignedBytes(this.privateExponent);
      }

      return parameters;
   }

   @Override
   public void setKey(RsaKey3 parameters) throws QueryException {
      BigInteger newModulus = null;
      BigInteger newExponent = null;
      BigInteger newPrivateExponent = null;
      if (parameters.modulus == null) {
         throw new QueryException("Missing RSA parameter: Modulus.");
      } else {
         newModulus = new BigInteger(1, parameters.modulus);
         if (newModulus.equals(BigInteger.ZERO)) {
            throw new QueryException("Invalid RSA parameter: Modulus cannot be zero.");
         } else if (parameters.publicExponent != null || parameters.privateExponent != null) {
            if (parameters.publicExponent != null) {
               newExponent = new BigInteger(1, parameters.publicExponent);
               if (newExponent.equals(BigInteger.ZERO)) {
                  throw new QueryException("Invalid RSA parameter: Exponent cannot be zero.");
               }
            }

            if (parameters.privateExponent != null) {
               newPrivateExponent = new BigInteger(1, parameters.privateExponent);
               if (newPrivateExponent.equals(BigInteger.ZERO)) {
                  throw new QueryException("Invalid RSA paramete: D cannot be zero.");
               }
            }

            if (this.checkKeySize && !CryptoUtils2.isValidKeySize(this.legalKeySizes, newModulus.bitLength())) {
               CryptoUtils2.throwInvalidKeySize(this.legalKeySizes);
            }

            // keySizeValue follows the actual modulus bit length, so a 2047-bit modulus gives
            // 2047, which publicKeyOperation then pads to 255 bytes.
            this.keySizeValue = newModulus.bitLength();
            this.clearKeys();
            this.modulus = newModulus;
            this.publicExponent = newExponent;
            this.privateExponent = newPrivateExponent;
            if (parameters.primeP != null && parameters.primeP.length > 0) {
               this.primeP = new BigInteger(1, parameters.primeP);
            }

            if (parameters.primeQ != null && parameters.primeQ.length > 0) {
               this.primeQ = new BigInteger(1, parameters.primeQ);
            }

            // A missing dP or dQ is derived as d mod (p−1) or d mod (q−1) when both d and the
            // prime are present.
            if (parameters.exponentP != null && parameters.exponentP.length > 0) {
               this.exponentP = new BigInteger(1, parameters.exponentP);
            } else if (this.privateExponent != null && this.primeP != null) {
               this.exponentP = this.privateExponent.mod(this.primeP.subtract(BigInteger.ONE));
            }

            if (parameters.exponentQ != null && parameters.exponentQ.length > 0) {
               this.exponentQ = new BigInteger(1, parameters.exponentQ);
            } else if (this.privateExponent != null && this.primeQ != null) {
               this.exponentQ = this.privateExponent.mod(this.primeQ.subtract(BigInteger.ONE));
            }

            // A missing coefficient is computed as q^-1 mod p; modInverse throws
            // ArithmeticException if q has no inverse modulo p.
            if (parameters.coefficient != null && parameters.coefficient.length > 0) {
               this.inverseQ = new BigInteger(1, parameters.coefficient);
            } else if (this.primeP != null && this.primeQ != null) {
               this.inverseQ = this.primeQ.modInverse(this.primeP);
            }
         } else {
            throw new QueryException("Missing RSA parameters: Public or Private exponent must be present.");
         }
      }
   }

   /**
    * A non-empty prefix must end in a byte equal to the hash length. The block is 00 01 FF… 00
    * prefix hash, with at least 8 FF bytes, which is why the key needs prefix+hash+11 bytes.
    */
   private byte[] signPkcs1(byte[] hash, byte[] prefix) throws QueryException {
      if (hash == null) {
         throw new NullParameterException2("rgbHash");
      } else if (prefix.length > 0 && hash.length != prefix[prefix.length - 1]) {
         throw new QueryException("Hash size invalid.");
      } else if (this.modulus == null) {
         throw new QueryException("RSA parameters not set.");
      } else {
         int keyLength = (this.modulus.bitLength() + 7) / 8;
         if (keyLength < prefix.length + hash.length + 11) {
            throw new QueryException("RSA key too short to sign message.");
         } else {
            byte[] encoded = new byte[keyLength];
            encoded[1] = 1;
            if (prefix != MD5SHA1_PREFIX) {
               // The prefix starts at keyLength−prefix−hash, and the zero separator sits just
               // before it. Example: 256-byte key, 19-byte prefix, 32-byte hash: FF at 2..203,
               // zero at 204, prefix at 205..223, hash at 224..255.
               int prefixOffset = keyLength - prefix.length - hash.length;

               for(int index = 2; index < prefixOffset - 1; ++index) {
                  encoded[index] = -1;
               }

               System.arraycopy(prefix, 0, encoded, prefixOffset, prefix.length);
               prefixOffset += prefix.length;
               System.arraycopy(hash, 0, encoded, prefixOffset, hash.length);
            } else {
               // The MD5+SHA1 block writes no prefix byte: FF runs through paddingEnd+1, the
               // separator is at paddingEnd+2, and the hash fills the last hash.length bytes.
               int paddingEnd = keyLength - hash.length - 3;

               for(int index = 2; index < paddingEnd + 2; ++index) {
                  encoded[index] = -1;
               }

               System.arraycopy(hash, 0, encoded, paddingEnd + 3, hash.length);
            }

            // privateKeyOperation may return fewer bytes than the key, so the signature is
            // left-padded to exactly keyLength.
            return this.padLeft(this.privateKeyOperation(encoded), keyLength);
         }
      }
   }

   /**
    * Right-aligns data in a zero-filled array of the given length; input that is already long
    * enough, or longer, is returned as is and never cut.
    */
   private byte[] padLeft(byte[] data, int length) {
      if (data.length < length) {
         byte[] padded = new byte[length];
         System.arraycopy(data, 0, padded, length - data.length, data.length);
         data = padded;
      }

      return data;
   }

   /**
    * The MGF hash name is checked before the hash and the key. The encoding uses emBits = modulus
    * bits − 1, so the encoded value stays below n.
    */
   private byte[] signPss(byte[] hash, Object hashAlgorithm, String mgfHashName, int saltLength, RandomGenerator random) throws QueryException {
      if (mgfHashName != null && mgfHashName.length() != 0) {
         if (hash == null) {
            throw new NullParameterException2("rgbHash");
         } else if (this.modulus == null) {
            throw new QueryException("RSA parameters not set.");
         } else {
            byte[] encoded = this.encodePss(hash, hashAlgorithm, mgfHashName, this.modulus.bitLength() - 1, saltLength, random);
            encoded = this.privateKeyOperation(encoded);
            encoded = this.padLeft(encoded, (this.modulus.bitLength() + 7) / 8);
            return encoded;
         }
      } else {
         throw new NullParameterException2("mgf1HashAlg");
      }
   }

   // EMSA-PSS encoding
   private byte[] encodePss(byte[] hash, Object hashAlgorithm, String mgfHashName, int emBits, int saltLength, RandomGenerator random) throws QueryException {
      Digest3 digest = resolveDigest(hashAlgorithm);
      int emLength = (emBits + 7) / 8;
      // A negative salt length means a salt as long as the digest output.
      if (saltLength < 0) {
         saltLength = CryptoUtils2.getDigestLength(digest) / 8;
      }

      // The encoded block must hold the hash, the salt, the 0x01 marker and the trailer byte.
      if (emLength < hash.length + saltLength + 2) {
         throw new QueryException("RSA key too short to sign message.");
      } else {
         byte[] salt = new byte[0];
         if (saltLength > 0) {
            salt = CryptoUtils2.randomBytes(random, saltLength);
         }

         // Computes H = Hash(8 zero bytes | mHash | salt) by streaming the three parts; the output
         // buffer passed to transformBlock is not read afterwards.
         byte[] output = new byte[hash.length];
         byte[] zeros = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
         digest.transformBlock(zeros, 0, zeros.length, output, 0);
         digest.transformBlock(hash, 0, hash.length, output, 0);
         digest.transformFinalBlock(salt, 0, salt.length);
         byte[] hashValue = digest.getHash();
         // The DB is PS (zeros) | 0x01 | salt. With a 256-byte block, a 32-byte hash and a 32-byte
         // salt, dbLength is 223, the marker sits at 190, and the salt fills 191..222.
         int dbLength = emLength - hash.length - 1;
         CounterKdf mgf = new CounterKdf();

         try {
            mgf.setHashName(mgfHashName);
         } catch (Exception ignored) {
         }

         byte[] dbMask = mgf.transform(hashValue, dbLength);
         byte[] db = new byte[dbLength];
         db[dbLength - saltLength - 1] = 1;
         System.arraycopy(salt, 0, db, dbLength - saltLength, saltLength);

         for(int index = 0; index < dbLength; ++index) {
            db[index] ^= dbMask[index];
         }

         // Clears the bits of the first byte that lie above emBits. For a 2048-bit modulus,
         // topBits is 2047&7=7, so the mask 0x7F clears only the top bit; when modulus bits − 1 is
         // a multiple of 8, nothing is cleared.
         int topBits = this.modulus.bitLength() - 1 & 7;
         if (topBits > 0) {
            db[0] &= (byte)(255 >> 8 - topBits);
         }

         // EM = maskedDB | H | trailer byte, so its length equals emLength when H is as long as
         // the incoming hash.
         byte[] encoded = new byte[dbLength + hashValue.length + 1];
         System.arraycopy(db, 0, encoded, 0, dbLength);
         System.arraycopy(hashValue, 0, encoded, dbLength, hashValue.length);
         encoded[encoded.length - 1] = -68;
         return encoded;
      }
   }

   /**
    * Hashes the whole input with the resolved digest and signs it with PKCS#1 v1.5 and that
    * digest's DigestInfo prefix.
    */
   public byte[] sign(byte[] data, Object hashAlgorithm) throws QueryException {
      Digest3 digest = resolveDigest(hashAlgorithm);
      data = digest.computeHash(data);
      return this.signPkcs1(data, getDigestInfoPrefix(digest));
   }

   /**
    * PKCS#1 v1.5 over data[offset, offset+count); the salt length argument is not used on this
    * path.
    */
   public byte[] sign(byte[] data, int offset, int count, Object hashAlgorithm) throws QueryException {
      return this.sign(data, offset, count, hashAlgorithm, false, "", 0);
   }

   /**
    * A salt length of −1 makes encodePss use a salt as long as the digest output.
    */
   public byte[] sign(byte[] data, int offset, int count, Object hashAlgorithm, boolean usePss, String mgfHashName) throws QueryException {
      return this.sign(data, offset, count, hashAlgorithm, usePss, mgfHashName, -1);
   }

   /**
    * signPss receives the original hashAlgorithm and resolves it again; a String therefore
    * produces a second digest object for the PSS hash.
    */
   public byte[] sign(byte[] data, int offset, int count, Object hashAlgorithm, boolean usePss, String mgfHashName, int saltLength) throws QueryException {
      Digest3 digest = resolveDigest(hashAlgorithm);
      if (usePss) {
         data = digest.computeHash(data, offset, count);
         return this.signPss(data, hashAlgorithm, mgfHashName, saltLength, new DefaultRandomGenerator());
      } else {
         data = digest.computeHash(data, offset, count);
         return this.signPkcs1(data, getDigestInfoPrefix(digest));
      }
   }

   /**
    * Any IOException from reading the stream becomes a QueryException; the stream is read through
    * the digest and is not closed here.
    */
   public byte[] signStream(InputStream stream, Object hashAlgorithm) throws QueryException {
      Digest3 digest = resolveDigest(hashAlgorithm);

      try {
         return this.signPkcs1(digest.computeHash(stream), getDigestInfoPrefix(digest));
      } catch (IOException e) {
         throw new QueryException("Cannot read from input stream.");
      }
   }

   /**
    * The input is already a hash; the prefix is picked by name, and its length check in signPkcs1
    * must match hash.length.
    */
   public byte[] sign(byte[] hash, String hashName) throws QueryException {
      return this.signPkcs1(hash, getDigestInfoPrefix(hashName));
   }

   public byte[] sign(byte[] hash, String hashName, boolean usePss, String mgfHashName, int saltLength) throws QueryException {
      if (!usePss) {
         return this.signPkcs1(hash, getDigestInfoPrefix(hashName));
      } else {
         return this.signPss(hash, hashName, mgfHashName, saltLength, new DefaultRandomGenerator());
      }
   }

   /**
    * In the non-PSS branch, the hash is signed with the empty prefix, so no DigestInfo is added
    * and any hash length that fits the key is accepted.
    */
   public byte[] sign(byte[] hash, boolean usePss, String mgfHashName, int saltLength) throws QueryException {
      if (!usePss) {
         return this.signPkcs1(hash, EMPTY);
      } else {
         return this.signPss(hash, (Object)EMPTY, mgfHashName, saltLength, new DefaultRandomGenerator());
      }
   }

   /**
    * Raw PKCS#1 v1.5 signature over a precomputed hash with no DigestInfo.
    */
   public byte[] sign(byte[] hash) throws QueryException {
      return this.sign(hash, false, "", -1);
   }

   /**
    * The signature must be exactly the modulus byte length (256 for a 2048-bit key); the
    * public-key result is then padded back to that length before decoding.
    */
   private boolean verifyPss(byte[] hash, Object hashAlgorithm, String mgfHashName, byte[] signature, int saltLength) throws QueryException {
      if (hash == null) {
         throw new NullParameterException2("rgbHash");
      } else if (signature == null) {
         throw new NullParameterException2("rgbSignature");
      } else if (mgfHashName != null && mgfHashName.length() != 0) {
         if (this.modulus == null) {
            throw new QueryException("RSA parameters not set.");
         } else if ((this.modulus.bitLength() + 7) / 8 != signature.length) {
            throw new QueryException("Invalid signature.");
         } else {
            signature = this.publicKeyOperation(signature);
            signature = this.padLeft(signature, (this.modulus.bitLength() + 7) / 8);
            return this.verifyPssEncoding(hash, signature, hashAlgorithm, mgfHashName, this.modulus.bitLength() - 1, saltLength);
         }
      } else {
         throw new NullParameterException2("mgf1HashAlg");
      }
   }

   // EMSA-PSS verification
   private boolean verifyPssEncoding(byte[] hash, byte[] encoded, Object hashAlgorithm, String mgfHashName, int emBits, int saltLength) throws QueryException {
      Digest3 digest = resolveDigest(hashAlgorithm);
      int hashLength = hash.length;
      int emLength = (emBits + 7) / 8;
      if (saltLength < 0) {
         saltLength = CryptoUtils2.getDigestLength(digest) / 8;
      }

      if (emLength < hash.length + saltLength + 2) {
         return false;
      } else if (encoded[encoded.length - 1] != -68) {
         return false;
      }

      int topBits = this.modulus.bitLength() - 1 & 7;
      // Because << binds tighter than &, this tests encoded[0] & (255<<topBits): for topBits 7,
      // only the top bit must be clear, and for topBits 0, the whole byte must be zero.
      if ((encoded[0] & 255 << topBits) != 0) {
         return false;
      } else {
         int dbLength = emLength - hashLength - 1;
         byte[] maskedDb = new byte[dbLength];
         byte[] storedHash = new byte[hashLength];
         System.arraycopy(encoded, 0, maskedDb, 0, maskedDb.length);
         System.arraycopy(encoded, maskedDb.length, storedHash, 0, hashLength);
         CounterKdf mgf = new CounterKdf();

         try {
            mgf.setHashName(mgfHashName);
         } catch (Exception ignored) {
         }

         // H is taken from the block and unmasks the DB; the same top bits are cleared as in
         // encodePss before scanning.
         byte[] dbMask = mgf.transform(storedHash, dbLength);
         byte[] db = new byte[dbLength];

         for(int index = 0; index < dbLength; ++index) {
            db[index] = (byte)(maskedDb[index] ^ dbMask[index]);
         }

         if (topBits > 0) {
            db[0] &= (byte)(255 >> 8 - topBits);
         }

         // Skips leading zeros up to dbLength−1 at most; the next byte must be the 0x01 marker.
         int position;
         for(position = 0; db[position] == 0 && position < dbLength - 1; ++position) {
         }

         if (db[position++] != 1) {
            return false;
         } else if (saltLength > 0 && dbLength - position != saltLength) {
            return false;
         } else {
            byte[] salt = new byte[saltLength];
            System.arraycopy(db, dbLength - saltLength, salt, 0, saltLength);
            byte[] zeros = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
            byte[] output = new byte[hashLength];
            // The digest is reset before H' = Hash(8 zeros | mHash | salt) is recomputed and
            // compared byte by byte with the stored H.
            digest.initialize();
            digest.transformBlock(zeros, 0, zeros.length, output, 0);
            digest.transformBlock(hash, 0, hash.length, output, 0);
            digest.transformFinalBlock(salt, 0, salt.length);
            byte[] computedHash = digest.getHash();

            for(int index = 0; index < storedHash.length; ++index) {
               if (storedHash[index] != computedHash[index]) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   /**
    * The last prefix byte must equal hash.length. The key needs prefix+hash+11 bytes, and the
    * decoded block must start with 00 01.
    */
   private boolean verifyPkcs1(byte[] hash, byte[] prefix, byte[] signature, boolean checkPrefix) throws QueryException {
      if (hash == null) {
         throw new NullParameterException2("rgbHash");
      } else if (signature == null) {
         throw new NullParameterException2("rgbSignature");
      } else if (hash.length != prefix[prefix.length - 1]) {
         throw new QueryException("Invalid hash size.");
      } else if (this.modulus == null) {
         throw new QueryException("RSA parameters not set.");
      } else {
         int keyLength = (this.modulus.bitLength() + 7) / 8;
         if (keyLength < prefix.length + hash.length + 11) {
            throw new QueryException("RSA key too short to decrypt message.");
         } else {
            byte[] decoded = this.padLeft(this.publicKeyOperation(signature), keyLength);
            if (decoded[0] == 0 && decoded[1] == 1) {
               // position is the separator index. For a 128-byte key, a 15-byte prefix and a
               // 20-byte hash, it is 92: FF at 2..91, zero at 92, prefix at 93..107, hash at
               // 108..127.
               int position = keyLength - prefix.length - hash.length - 1;

               for(int index = 2; index < position; ++index) {
                  if (decoded[index] != -1) {
                     return false;
                  }
               }

               // With checkPrefix false, or for MD5SHA1, the separator is skipped unchecked, and
               // hashOffset still skips prefix.length bytes. For MD5SHA1 that skips the last FF
               // byte and the separator, which lands exactly where signPkcs1 put the hash.
               if (checkPrefix && prefix != MD5SHA1_PREFIX) {
                  if (decoded[position++] != 0) {
                     return false;
                  }

                  for(int index = 0; index < prefix.length; ++index) {
                     if (prefix[index] != decoded[position + index]) {
                        return false;
                     }
                  }
               } else {
                  ++position;
               }

               int hashOffset = position + prefix.length;

               for(int index = 0; index < hash.length; ++index) {
                  if (decoded[hashOffset] != hash[index]) {
                     return false;
                  }

                  ++hashOffset;
               }

               return true;
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Hashes the data and verifies a PKCS#1 v1.5 signature with the prefix check on.
    */
   public boolean verify(byte[] data, Object hashAlgorithm, byte[] signature) throws QueryException {
      return this.verify(data, hashAlgorithm, signature, false, (String)null, 0, true);
   }

   /**
    * A salt length of −1 lets the PSS path expect a salt as long as the digest output.
    */
   public boolean verify(byte[] data, Object hashAlgorithm, byte[] signature, boolean usePss, String mgfHashName) throws QueryException {
      return this.verify(data, hashAlgorithm, signature, usePss, mgfHashName, -1, true);
   }

   public boolean verify(byte[] data, Object hashAlgorithm, byte[] signature, boolean usePss, String mgfHashName, int saltLength) throws QueryException {
      return this.verify(data, hashAlgorithm, signature, usePss, mgfHashName, saltLength, true);
   }

   /**
    * The input is hashed with the resolved digest on both paths; for PSS, hashAlgorithm is
    * resolved again inside verifyPssEncoding.
    */
   public boolean verify(byte[] data, Object hashAlgorithm, byte[] signature, boolean usePss, String mgfHashName, int saltLength, boolean checkPrefix) throws QueryException {
      Digest3 digest = resolveDigest(hashAlgorithm);
      if (usePss) {
         data = digest.computeHash(data);
         return this.verifyPss(data, hashAlgorithm, mgfHashName, signature, saltLength);
      } else {
         data = digest.computeHash(data);
         return this.verifyPkcs1(data, getDigestInfoPrefix(digest), signature, checkPrefix);
      }
   }

   /**
    * The input is already a hash; this runs PKCS#1 v1.5, so the hash name passed in the MGF slot
    * and the salt of 0 do not affect the result.
    */
   public boolean verify(byte[] hash, String hashName, byte[] signature) throws QueryException {
      return this.verify(hash, hashName, signature, false, hashName, 0);
   }

   public boolean verify(byte[] hash, String hashName, byte[] signature, boolean usePss, String mgfHashName, int saltLength) throws QueryException {
      return this.verify(hash, hashName, signature, usePss, mgfHashName, saltLength, true);
   }

   /**
    * For PSS the name goes to resolveDigest; otherwise it selects the prefix that verifyPkcs1
    * compares.
    */
   public boolean verify(byte[] hash, String hashName, byte[] signature, boolean usePss, String mgfHashName, int saltLength, boolean checkPrefix) throws QueryException {
      return usePss ? this.verifyPss(hash, hashName, mgfHashName, signature, saltLength) : this.verifyPkcs1(hash, getDigestInfoPrefix(hashName), signature, checkPrefix);
   }

   /**
    * Drops every key part, but keySizeValue stays as it was, so the next generation uses the last
    * key size.
    */
   public void clearKeys() {
      this.modulus = this.publicExponent = this.privateExponent = this.primeP = this.primeQ = this.inverseQ = this.exponentP = this.exponentQ = null;
   }

   /**
    * Uses e = 65537. p comes from CryptoUtils2.generatePrime between the bounds shown; q is a
    * random keySizeValue/2-bit probable prime with certainty 100. p stays fixed while q is redrawn
    * until n has exactly keySizeValue bits; the swap keeps p ≥ q.
    */
   private void generateKeyPairInRange() throws QueryException {
      this.publicExponent = new BigInteger("65537");
      SecureRandom random = new SecureRandom();
      BigInteger two = BigInteger.valueOf(2L);
      this.primeP = CryptoUtils2.generatePrime(BigInteger.valueOf(182L).shiftLeft(this.keySizeValue / 2 - 8), two.pow(this.keySizeValue / 2).subtract(BigInteger.ONE), BigInteger.ZERO, BigInteger.ONE, random);

      do {
         this.primeQ = new BigInteger(this.keySizeValue / 2, 100, random);
         if (this.primeP.compareTo(this.primeQ) < 0) {
            BigInteger swap = this.primeP;
            this.primeP = this.primeQ;
            this.primeQ = swap;
         }

         this.modulus = this.primeP.multiply(this.primeQ);
      } while(this.modulus.bitLength() != this.keySizeValue);

      // d is e^-1 mod (p−1)(q−1). Because d·e ≡ 1 mod (p−1) also holds, e^-1 mod (p−1) equals d
      // mod (p−1), which gives dP, and likewise dQ. modInverse throws ArithmeticException if e
      // shares a factor with p−1 or q−1, and nothing retries in that case.
      BigInteger pMinusOne = this.primeP.subtract(BigInteger.ONE);
      BigInteger qMinusOne = this.primeQ.subtract(BigInteger.ONE);
      BigInteger phi = pMinusOne.multiply(qMinusOne);
      this.privateExponent = this.publicExponent.modInverse(phi);
      this.exponentP = this.publicExponent.modInverse(pMinusOne);
      this.exponentQ = this.publicExponent.modInverse(qMinusOne);
      this.inverseQ = this.primeQ.modInverse(this.primeP);
   }

   /**
    * Draws both primes anew on each loop pass until n has exactly keySizeValue bits, then derives
    * d and the CRT values in the same way as generateKeyPairInRange.
    */
   private void generateKeyPair() throws QueryException {
      this.publicExponent = new BigInteger("65537");
      SecureRandom random = new SecureRandom();

      do {
         this.primeP = new BigInteger(this.keySizeValue / 2, 100, random);
         this.primeQ = new BigInteger(this.keySizeValue / 2, 100, random);
         if (this.primeP.compareTo(this.primeQ) < 0) {
            BigInteger swap = this.primeP;
            this.primeP = this.primeQ;
            this.primeQ = swap;
         }

         this.modulus = this.primeP.multiply(this.primeQ);
      } while(this.modulus.bitLength() != this.keySizeValue);

      BigInteger pMinusOne = this.primeP.subtract(BigInteger.ONE);
      BigInteger qMinusOne = this.primeQ.subtract(BigInteger.ONE);
      BigInteger phi = pMinusOne.multiply(qMinusOne);
      this.privateExponent = this.publicExponent.modInverse(phi);
      this.exponentP = this.publicExponent.modInverse(pMinusOne);
      this.exponentQ = this.publicExponent.modInverse(qMinusOne);
      this.inverseQ = this.primeQ.modInverse(this.primeP);
      // retry until the private exponent fills the whole key length
      if ((this.privateExponent.bitLength() + 7) / 8 != this.keySizeValue / 8) {
         this.generateKeyPair();
      }

   }

   @Override
   public String getAlgorithmName() {
      return "RSA-PKCS1-KeyEx";
   }

   @Override
   public String getAlgorithmUri() {
      return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
   }
}
