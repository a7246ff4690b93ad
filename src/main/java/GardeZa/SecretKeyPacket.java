package GardeZa;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Secret key packet, tag 5 (RFC 4880, 5.5.3): the public key fields, then the string-to-key usage,
 * the cipher, S2K specifier and IV of a protected key, and the secret key material as
 * multiprecision integers (RSA: d, p, q, u; DSA and ElGamal: x) with its checksum.
 */
class SecretKeyPacket extends PublicKeyPacket2 {
  // String-to-key usage: 0 unprotected, 254 S2K with SHA-1 check, 255 S2K with 2-byte sum, any
  // other value is the cipher of a key derived from the passphrase by a simple S2K.
  private int s2kUsage = 0;
  // New keys are protected with AES-128 unless another cipher is set.
  private int encryptionAlgorithm = 7;
  private S2kSpecifier s2k = new S2kSpecifier();
  private ByteBuffer2 iv = new ByteBuffer2();
  // The secret key material as stored: encrypted when protected, with its checksum.
  private ByteBuffer2 secretData = new ByteBuffer2();
  // The secret key in the holder type of its algorithm, once set or unlocked.
  private Object keyData = null;

  public SecretKeyPacket() {
    setPacketTag(5);
  }

  /** Sets the cipher used when the key is next protected with a password. */
  public void setEncryptionAlgorithm(int algorithm) {
    ensureParsed();
    encryptionAlgorithm = algorithm;
  }

  /**
   * Sets the key: the public fields and the algorithm from the holder type (EncryptedKeyParts is
   * RSA 1, DsaParams DSA 17, KeyParameters ElGamal 16), and the secret part, unprotected until a
   * password is set.
   */
  public void setKeyData(Object key) {
    ensureParsed();
    setKeyMaterial(key);
    keyData = key;
    protect(null);
  }

  /** Unlocks the key with its passphrase; a wrong passphrase fails with an exception. */
  public void setPassphrase(String passphrase) {
    keyData = decryptKeyData(passphrase);
  }

  /** Protects the unlocked key with a new password; an empty password leaves it unprotected. */
  public void setPassword(String password) {
    ensureParsed();
    if (keyData == null)
      throw new CodedException2(122, ArmorUtil.errorMessage(122));
    protect(password);
  }

  /** The length of the public part of the body, which the fingerprint and signatures hash. */
  @Override
  public int getBodyLength() {
    ensureParsed();
    ByteBuffer2 publicPart = new ByteBuffer2();
    super.writeBody(publicPart);
    return publicPart.length();
  }

  /**
   * Decrypts the secret key material with the password, checks its checksum and returns the
   * whole key in the holder type of its algorithm.
   */
  public Object decryptKeyData(String password) {
    ensureParsed();
    ByteBuffer2 plain = new ByteBuffer2();
    try {
      if (s2kUsage == 0)
        plain.setBytes(secretData.getBytes(), secretData.length());
      else {
        if (ArmorUtil.isEmpty(password))
          throw new CodedException2(122, ArmorUtil.errorMessage(122));
        BlockCipher2 cipher = createCipher();
        byte[] key = deriveKey(password);
        if (getVersion() == 4)
          plain.setBytes(cfb(cipher, key, iv.getBytes(), secretData.getBytes(), false));
        else
          transformV3(cipher, key, secretData, plain, false);
      }
    } catch (CodedException2 e) {
      throw e;
    } catch (Exception e) {
      throw new CodedException2(e, 123, "Cannot decrypt secret key.");
    }
    // The checksum: SHA-1 of the material for usage 254, else the sum of its bytes.
    int checkLength = s2kUsage == 254 ? 20 : 2;
    int length = plain.length() - checkLength;
    if (length < 0 || !checksumMatches(plain.getBytes(), length, checkLength))
      throw new CodedException2(123, "The passphrase is wrong: the secret key checksum does not match.");
    return readSecretKey(plain.getBytes(), length);
  }

  /** The cipher of the key protection in ECB mode without padding: cfb builds CFB from single blocks. */
  private BlockCipher2 createCipher() throws CryptoException3 {
    BlockCipher2 cipher = ArmorUtil.createCipher(encryptionAlgorithm);
    ArmorUtil.setMode(cipher, 2);
    ArmorUtil.setPadding(cipher, 1);
    return cipher;
  }

  /**
   * CFB with a full block of feedback (RFC 4880, 13.9 without the OpenPGP resync): each block of
   * output is the data XOR the encrypted previous ciphertext block, the IV first.
   */
  private static byte[] cfb(BlockCipher2 cipher, byte[] key, byte[] iv, byte[] data, boolean encrypt) throws Exception {
    int blockSize = iv.length;
    byte[] result = new byte[data.length];
    byte[] register = iv.clone();
    for (int pos = 0; pos < data.length; pos += blockSize) {
      byte[] mask = cipher.createEncryptor(key, new byte[blockSize]).processBytes(register, 0, blockSize);
      int n = Math.min(blockSize, data.length - pos);
      for (int i = 0; i < n; i++)
        result[pos + i] = (byte) (data[pos + i] ^ mask[i]);
      register = Arrays.copyOfRange(encrypt ? result : data, pos, pos + n);
      if (n < blockSize)
        break;
    }
    return result;
  }

  private byte[] deriveKey(String password) throws CryptoException {
    ByteBuffer2 key = new ByteBuffer2();
    s2k.generateKey(key, password, ArmorUtil.keyLength((byte) encryptionAlgorithm) * 8);
    return key.getBytes();
  }

  /**
   * Version 2 and 3 keys: the two bytes of each MPI's bit count and the checksum stay in the
   * clear, only the MPI data is encrypted, and the CFB state is resynchronized at each MPI: its
   * IV is the last block of the IV and ciphertext so far.
   */
  private void transformV3(BlockCipher2 cipher, byte[] key, ByteBuffer2 source, ByteBuffer2 target, boolean encrypt) throws Exception {
    byte[] data = source.getBytes();
    int blockSize = iv.length();
    ByteBuffer2 stream = new ByteBuffer2();
    stream.setBytes(iv.getBytes(), iv.length());
    int pos = 0;
    // The last two bytes are the checksum.
    while (pos < data.length - 2) {
      int count = (ItemAttribute.readNumber(data, pos, 2) + 7) / 8;
      target.append(Arrays.copyOfRange(data, pos, pos + 2));
      pos += 2;
      byte[] blockIv = stream.bytesFrom(stream.length() - blockSize);
      byte[] part = Arrays.copyOfRange(data, pos, pos + count);
      byte[] result = cfb(cipher, key, blockIv, part, encrypt);
      target.append(result);
      stream.append(encrypt ? result : part);
      pos += count;
    }
    target.append(Arrays.copyOfRange(data, pos, data.length));
  }

  private static boolean checksumMatches(byte[] data, int length, int checkLength) {
    byte[] expected = checksum(data, length, checkLength == 20);
    for (int i = 0; i < checkLength; i++) {
      if (expected[i] != data[length + i])
        return false;
    }
    return true;
  }

  private static byte[] checksum(byte[] data, int length, boolean sha1) {
    if (sha1) {
      try {
        return ArmorUtil.createDigest(2).digestRange(data, 0, length);
      } catch (CryptoException e) {
        throw new CodedException2(e, 123, "Cannot compute the secret key checksum.");
      }
    }
    int sum = 0;
    for (int i = 0; i < length; i++)
      sum += data[i] & 0xFF;
    return new byte[] { (byte) (sum >> 8), (byte) sum };
  }

  /**
   * Reads the secret MPIs and joins them to the public fields in the holder of the algorithm.
   * OpenPGP's u is p^-1 mod q, the coefficient of EncryptedKeyParts prime2^-1 mod prime1, so
   * OpenPGP's p is prime2 and q prime1.
   */
  private Object readSecretKey(byte[] data, int length) {
    int[] pos = new int[] { 0 };
    byte[] secret = Arrays.copyOf(data, length);
    switch (algorithm) {
      case 1:
      case 2:
      case 3:
        EncryptedKeyParts rsa = new EncryptedKeyParts();
        rsa.modulus = modulusN.getBytes();
        rsa.publicExponent = publicExponentE.getBytes();
        rsa.privateExponent = ItemAttribute.readMpi(secret, pos);
        rsa.prime2 = ItemAttribute.readMpi(secret, pos);
        rsa.prime1 = ItemAttribute.readMpi(secret, pos);
        rsa.coefficient = ItemAttribute.readMpi(secret, pos);
        BigInteger d = new BigInteger(1, rsa.privateExponent);
        rsa.exponent1 = ItemAttribute.unsignedBytes(d.mod(new BigInteger(1, rsa.prime1).subtract(BigInteger.ONE)));
        rsa.exponent2 = ItemAttribute.unsignedBytes(d.mod(new BigInteger(1, rsa.prime2).subtract(BigInteger.ONE)));
        return rsa;
      case 16:
        KeyParameters elGamal = new KeyParameters();
        elGamal.modulus = primeP.getBytes();
        elGamal.generator = generatorG.getBytes();
        elGamal.publicValue = publicY.getBytes();
        elGamal.privateValue = ItemAttribute.readMpi(secret, pos);
        return elGamal;
      case 17:
        DsaParams dsa = new DsaParams();
        dsa.p = primeP.getBytes();
        dsa.q = primeQ.getBytes();
        dsa.g = generatorG.getBytes();
        dsa.y = publicY.getBytes();
        dsa.x = ItemAttribute.readMpi(secret, pos);
        return dsa;
      default:
        throw new CodedException2(109, "Unsupport public-key algorithms: " + ArmorUtil.algorithmName(algorithm));
    }
  }

  /** Writes the secret MPIs of the key in OpenPGP order. */
  private void writeSecretKey(ByteBuffer2 buffer) {
    if (keyData instanceof EncryptedKeyParts) {
      EncryptedKeyParts rsa = (EncryptedKeyParts) keyData;
      BigInteger p = new BigInteger(1, rsa.prime1);
      BigInteger q = new BigInteger(1, rsa.prime2);
      // OpenPGP keeps p < q and u = p^-1 mod q.
      if (p.compareTo(q) > 0) {
        BigInteger t = p;
        p = q;
        q = t;
      }
      writeMpiValue(buffer, rsa.privateExponent);
      writeMpiValue(buffer, ItemAttribute.unsignedBytes(p));
      writeMpiValue(buffer, ItemAttribute.unsignedBytes(q));
      writeMpiValue(buffer, ItemAttribute.unsignedBytes(p.modInverse(q)));
    } else if (keyData instanceof DsaParams)
      writeMpiValue(buffer, ((DsaParams) keyData).x);
    else if (keyData instanceof KeyParameters)
      writeMpiValue(buffer, ((KeyParameters) keyData).privateValue);
    else
      throw new CodedException2(109, "Unsupport public-key algorithms: " + ArmorUtil.algorithmName(algorithm));
  }

  private static void writeMpiValue(ByteBuffer2 buffer, byte[] value) {
    writeMpi(buffer, value, value.length);
  }

  /**
   * Stores the secret key material: in the clear with a 2-byte sum for an empty password, else
   * encrypted with a key derived by a new S2K specifier: usage 254 with a SHA-1 check for v4,
   * usage 255 with a 2-byte sum in the clear for v2 and v3.
   */
  private void protect(String password) {
    ByteBuffer2 plain = new ByteBuffer2();
    writeSecretKey(plain);
    boolean v4 = getVersion() == 4;
    try {
      if (ArmorUtil.isEmpty(password)) {
        s2kUsage = 0;
        iv.clear();
        plain.append(checksum(plain.getBytes(), plain.length(), false));
        secretData.setBytes(plain.getBytes(), plain.length());
      } else {
        s2kUsage = v4 ? 254 : 255;
        s2k = new S2kSpecifier();
        BlockCipher2 cipher = createCipher();
        iv.clear();
        ArmorUtil.randomBytes(iv, ArmorUtil.getBlockBits(cipher) / 8);
        byte[] key = deriveKey(password);
        plain.append(checksum(plain.getBytes(), plain.length(), v4));
        secretData.clear();
        if (v4)
          secretData.setBytes(cfb(cipher, key, iv.getBytes(), plain.getBytes(), true));
        else
          transformV3(cipher, key, plain, secretData, true);
      }
    } catch (CodedException2 e) {
      throw e;
    } catch (Exception e) {
      throw new CodedException2(e, 123, "Cannot encrypt secret key.");
    }
    markModified();
  }

  @Override
  protected void writeBody(ByteBuffer2 buffer) throws CodedException2 {
    super.writeBody(buffer);
    writeNumber(buffer, s2kUsage, 1);
    if (s2kUsage == 254 || s2kUsage == 255) {
      writeNumber(buffer, encryptionAlgorithm, 1);
      writeS2k(buffer, s2k);
    }
    if (s2kUsage != 0)
      buffer.append(iv.getBytes(), iv.length());
    buffer.append(secretData.getBytes(), secretData.length());
  }

  @Override
  protected void readBody() throws CodedException2 {
    super.readBody();
    keyData = null;
    s2kUsage = readNumber(1);
    iv.clear();
    secretData.clear();
    if (s2kUsage == 254 || s2kUsage == 255) {
      encryptionAlgorithm = readNumber(1);
      s2k = new S2kSpecifier();
      readS2k(s2k);
    } else if (s2kUsage != 0) {
      // The usage byte is the cipher; the key is the hash of the passphrase (simple S2K).
      encryptionAlgorithm = s2kUsage;
      s2k = new S2kSpecifier();
      s2k.parse(new byte[] { 0, 1 }, 0);
    }
    if (s2kUsage != 0) {
      try {
        readBytes(iv, ArmorUtil.getBlockBits(ArmorUtil.createCipher(encryptionAlgorithm)) / 8);
      } catch (CryptoException3 e) {
        throw new CodedException2(e, 109, "Unsupported symmetric algorithm: " + encryptionAlgorithm);
      }
    }
    readBytes(secretData, -1);
  }
}
