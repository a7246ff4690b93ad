package GardeZa;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Signature packet, tag 2 (RFC 4880, 5.2), the signatures an ItemCollection and a key ring hold.
 * Version 3: type, creation time, issuer key id, key and hash algorithms, the first two bytes of
 * the hash and the signature MPIs. Version 4: type, key and hash algorithms, the hashed and
 * unhashed subpacket areas, the first two bytes of the hash and the signature MPIs. New
 * signatures are made as version 4.
 */
class ItemAttribute extends BaseAttribute {
  private int version = 4;
  private int type = 0;
  private byte keyAlgorithm = 1;
  private byte hashAlgorithm = 8;
  // Version 3 keeps the creation time and issuer in the packet; version 4 in subpackets.
  private long creationTime = ArmorUtil.currentTime();
  private ByteBuffer2 issuerKeyId = new ByteBuffer2();
  // The subpacket areas as stored: each subpacket is its length, its type and its data.
  private ByteBuffer2 hashedArea = new ByteBuffer2();
  private ByteBuffer2 unhashedArea = new ByteBuffer2();
  private ByteBuffer2 hashStart = new ByteBuffer2();
  // The signature MPIs as stored: RSA m^d; DSA r and s.
  private ByteBuffer2 signatureMpis = new ByteBuffer2();
  // The designated revoker (subpacket 12) and its sensitive flag, kept until both are set.
  private ByteBuffer2 revokerFingerprint = new ByteBuffer2();
  private boolean sensitive = false;

  public ItemAttribute() {
    setPacketTag(2);
  }

  public int getVersion() {
    ensureParsed();
    return version;
  }

  /** The signature type, such as 0 for binary data or 16 to 19 for a User Id certification. */
  public int getSignatureType() {
    ensureParsed();
    return type;
  }

  public void setSignatureType(int value) {
    ensureParsed();
    type = value;
    markModified();
  }

  public byte getKeyAlgorithm() {
    ensureParsed();
    return keyAlgorithm;
  }

  public void setKeyAlgorithm(byte algorithm) {
    ensureParsed();
    keyAlgorithm = algorithm;
    markModified();
  }

  public byte getHashAlgorithm() {
    ensureParsed();
    return hashAlgorithm;
  }

  public void setHashAlgorithm(byte algorithm) {
    ensureParsed();
    hashAlgorithm = algorithm;
    markModified();
  }

  /** The creation time in milliseconds: of the packet for v3, of subpacket 2 for v4. */
  public long getCreationTime() {
    ensureParsed();
    if (version == 4) {
      byte[] value = findSubpacket(2);
      if (value != null && value.length >= 4)
        return (readNumber(value, 0, 4) & 0xFFFFFFFFL) * 1000;
    }
    return creationTime;
  }

  /** The 8 bytes of the issuer key id: of the packet for v3, of subpacket 16 for v4. */
  public byte[] getIssuerKeyId() {
    ensureParsed();
    if (version == 4) {
      byte[] value = findSubpacket(16);
      return value != null ? value : new byte[8];
    }
    return issuerKeyId.getBytes();
  }

  /** True when the signature holds key flags (subpacket 27). */
  public boolean hasKeyFlags() {
    ensureParsed();
    byte[] value = findSubpacket(27);
    return value != null && value.length > 0;
  }

  /** The first byte of the key flags of subpacket 27; 0 when there are none. */
  public int getKeyFlags() {
    ensureParsed();
    byte[] value = findSubpacket(27);
    return value != null && value.length > 0 ? value[0] & 0xFF : 0;
  }

  /** The key flags of subpacket 27 (1 certify, 2 sign, 4 and 8 encrypt). */
  public void setKeyFlags(int flags) {
    ensureParsed();
    putSubpacket(27, new byte[] { (byte) flags });
  }

  /** The key expiration of subpacket 9, in seconds after the key creation; 0 when none. */
  public int getKeyExpiration() {
    ensureParsed();
    byte[] value = findSubpacket(9);
    return value != null && value.length >= 4 ? readNumber(value, 0, 4) : 0;
  }

  /** The key expiration of subpacket 9 in seconds after the key creation; 0 means none. */
  public void setKeyExpiration(int seconds) {
    ensureParsed();
    if (seconds > 0)
      putSubpacket(9, toBytes(seconds, 4));
    else {
      removeSubpacket(hashedArea, 9);
      markModified();
    }
  }

  /** Appends the data of the subpacket of the type (11, 21, 22: the preferred algorithms). */
  public void writeSubpacket(int subpacketType, ByteBuffer2 out) {
    ensureParsed();
    byte[] value = findSubpacket(subpacketType);
    if (value != null)
      out.append(value, value.length);
  }

  /** The reason code of the revocation (subpacket 29), before its text. */
  public void setReasonCode(int code) {
    ensureParsed();
    byte[] old = findSubpacket(29);
    ByteBuffer2 value = new ByteBuffer2();
    value.append((byte) code);
    if (old != null && old.length > 1)
      value.append(Arrays.copyOfRange(old, 1, old.length));
    putSubpacket(29, value.getBytes());
  }

  /** The text of the revocation reason (subpacket 29), after its code. */
  public void setReasonText(String text) {
    ensureParsed();
    byte[] old = findSubpacket(29);
    ByteBuffer2 value = new ByteBuffer2();
    value.append(old != null && old.length > 0 ? old[0] : (byte) 0);
    ArmorUtil.writeString(value, text);
    putSubpacket(29, value.getBytes());
  }

  /** The reason code of the revocation (subpacket 29); 0 when there is none. */
  public int getReasonCode() {
    ensureParsed();
    byte[] value = findSubpacket(29);
    return value != null && value.length > 0 ? value[0] & 0xFF : 0;
  }

  /** Appends the text of the revocation reason (subpacket 29), when there is one. */
  public void writeReasonText(ByteBuffer2 out) {
    ensureParsed();
    byte[] value = findSubpacket(29);
    if (value != null && value.length > 1)
      out.append(Arrays.copyOfRange(value, 1, value.length));
  }

  /** The fingerprint of the designated revoker (subpacket 12); null when there is none. */
  public byte[] getRevokerFingerprint() {
    ensureParsed();
    byte[] value = findSubpacket(12);
    if (value == null || value.length < 2)
      return null;
    return Arrays.copyOfRange(value, 2, value.length);
  }

  /** Designates the key with this fingerprint as revoker (subpacket 12). */
  public void setRevokerFingerprint(byte[] fingerprint, int length) {
    ensureParsed();
    revokerFingerprint.setBytes(fingerprint, length);
    putRevoker();
  }

  /** Marks the revoker designation sensitive: class 0x80 with 0x40 set. */
  public void setSensitive(boolean value) {
    ensureParsed();
    sensitive = value;
    if (revokerFingerprint.length() > 0)
      putRevoker();
  }

  /** Whether the signature can be revoked later (subpacket 7). */
  public void setRevocable(boolean value) {
    ensureParsed();
    putSubpacket(7, new byte[] { (byte) (value ? 1 : 0) });
  }

  private void putRevoker() {
    // Class, the revoker's public-key algorithm (not known from a fingerprint: 0), fingerprint.
    ByteBuffer2 value = new ByteBuffer2();
    value.append((byte) (0x80 | (sensitive ? 0x40 : 0)));
    value.append((byte) 0);
    value.append(revokerFingerprint.getBytes(), revokerFingerprint.length());
    putSubpacket(12, value.getBytes());
  }

  // Signing

  /** Signs data that the digest has taken in (signature types 0 and 1). */
  public void sign(SecretKeyPacket signer, String password, HashAlgorithm digest) {
    Object key = signer.decryptKeyData(password);
    prepare(signer);
    finishSignature(key, digest);
  }

  /** Signs a User Id or a key with the signer, which is also the primary key the signature belongs to. */
  public void sign(SecretKeyPacket signer, String password, BaseAttribute target) {
    sign(signer, signer, password, target);
  }

  /**
   * Signs the target of the primary key: a User Id or user attribute (types 16 to 19) after the
   * primary key, a subkey (types 24, 25 and 40) after the primary key, or the key alone (types
   * 31 and 32).
   */
  public void sign(SecretKeyPacket signer, PublicKeyPacket2 primaryKey, String password, BaseAttribute target) {
    Object key = signer.decryptKeyData(password);
    prepare(signer);
    HashAlgorithm digest = createDigest();
    hashSigned(digest, primaryKey, target);
    finishSignature(key, digest);
  }

  /** Sets version 4, the creation time and the issuer key id of the signer. */
  private void prepare(SecretKeyPacket signer) {
    ensureParsed();
    version = 4;
    creationTime = ArmorUtil.currentTime();
    putSubpacket(2, toBytes(creationTime / 1000, 4));
    ByteBuffer2 keyId = new ByteBuffer2();
    signer.writeKeyId(keyId);
    removeSubpacket(hashedArea, 16);
    removeSubpacket(unhashedArea, 16);
    appendSubpacket(unhashedArea, 16, keyId.getBytes());
    keyAlgorithm = signer.getAlgorithm();
  }

  private void finishSignature(Object key, HashAlgorithm digest) {
    byte[] hash = finishHash(digest);
    hashStart.setBytes(Arrays.copyOfRange(hash, 0, 2));
    signatureMpis.clear();
    try {
      if (key instanceof EncryptedKeyParts) {
        byte[] value = BinaryCodec.signDataDefault(key, hash, hashName());
        writeMpi(signatureMpis, value, value.length);
      } else if (key instanceof DsaParams) {
        DsaParams dsa = (DsaParams) key;
        BigInteger p = new BigInteger(1, dsa.p);
        BigInteger q = new BigInteger(1, dsa.q);
        BigInteger g = new BigInteger(1, dsa.g);
        BigInteger x = new BigInteger(1, dsa.x);
        BigInteger h = dsaHash(hash, q);
        BigInteger r;
        BigInteger s;
        do {
          BigInteger k = new BigInteger(1, BinaryCodec.randomBytes((q.bitLength() + 7) / 8));
          if (k.signum() == 0 || k.compareTo(q) >= 0)
            continue;
          r = g.modPow(k, p).mod(q);
          s = k.modInverse(q).multiply(h.add(x.multiply(r))).mod(q);
          if (r.signum() != 0 && s.signum() != 0)
            break;
        } while (true);
        byte[] rb = unsignedBytes(r);
        byte[] sb = unsignedBytes(s);
        writeMpi(signatureMpis, rb, rb.length);
        writeMpi(signatureMpis, sb, sb.length);
      } else
        throw new CodedException2(109, "Unsupport public-key algorithms: " + ArmorUtil.algorithmName(keyAlgorithm));
    } catch (CryptoException e) {
      throw new CodedException2(e, 508, "Cannot sign the data.");
    }
    markModified();
  }

  // Verifying

  /** Verifies a signature of data that the digest has taken in. */
  public boolean verify(PublicKeyPacket2 signer, HashAlgorithm digest) {
    ensureParsed();
    return checkSignature(signer, digest);
  }

  /** Verifies a signature over the signer's own key and the target (User Id or subkey). */
  public boolean verify(PublicKeyPacket2 signer, BaseAttribute target) {
    return verify(signer, signer, target);
  }

  /** Verifies a signature by the signer over the primary key and the target. */
  public boolean verify(PublicKeyPacket2 signer, PublicKeyPacket2 primaryKey, BaseAttribute target) {
    ensureParsed();
    HashAlgorithm digest = createDigest();
    hashSigned(digest, primaryKey, target);
    return checkSignature(signer, digest);
  }

  private boolean checkSignature(PublicKeyPacket2 signer, HashAlgorithm digest) {
    byte[] hash = finishHash(digest);
    // The first two bytes of the hash are stored in the clear.
    if (hashStart.length() != 2 || !hashStart.equalsBytes(hash, 2))
      return false;
    Object key = signer.toPublicKey();
    int[] pos = new int[] { 0 };
    byte[] mpis = signatureMpis.getBytes();
    if (key instanceof EncryptedKeyParts) {
      byte[] value = readMpi(mpis, pos);
      // The signature takes the full length of the modulus.
      byte[] modulus = stripLeadingZero(((EncryptedKeyParts) key).modulus);
      if (value.length < modulus.length) {
        byte[] padded = new byte[modulus.length];
        System.arraycopy(value, 0, padded, padded.length - value.length, value.length);
        value = padded;
      }
      return BinaryCodec.verifySignatureDefault(key, value, hash, hashName());
    }
    if (key instanceof DsaParams) {
      DsaParams dsa = (DsaParams) key;
      BigInteger p = new BigInteger(1, dsa.p);
      BigInteger q = new BigInteger(1, dsa.q);
      BigInteger g = new BigInteger(1, dsa.g);
      BigInteger y = new BigInteger(1, dsa.y);
      BigInteger r = new BigInteger(1, readMpi(mpis, pos));
      BigInteger s = new BigInteger(1, readMpi(mpis, pos));
      if (r.signum() <= 0 || r.compareTo(q) >= 0 || s.signum() <= 0 || s.compareTo(q) >= 0)
        return false;
      BigInteger w = s.modInverse(q);
      BigInteger u1 = dsaHash(hash, q).multiply(w).mod(q);
      BigInteger u2 = r.multiply(w).mod(q);
      BigInteger v = g.modPow(u1, p).multiply(y.modPow(u2, p)).mod(p).mod(q);
      return v.equals(r);
    }
    throw new CodedException2(109, "Unsupport public-key algorithms: " + ArmorUtil.algorithmName(signer.getAlgorithm()));
  }

  /** The leftmost bits of the hash, as many as q has (FIPS 186-3). */
  private static BigInteger dsaHash(byte[] hash, BigInteger q) {
    BigInteger h = new BigInteger(1, hash);
    int extra = hash.length * 8 - q.bitLength();
    return extra > 0 ? h.shiftRight(extra) : h;
  }

  // Hashing

  private HashAlgorithm createDigest() {
    try {
      return ArmorUtil.createDigest(hashAlgorithm);
    } catch (CryptoException e) {
      throw new CodedException2(e, 109, "Unsupported hash algorithm: " + ArmorUtil.hashAlgorithmName(hashAlgorithm));
    }
  }

  private String hashName() {
    switch (hashAlgorithm) {
      case 1: return "MD5";
      case 2: return "SHA1";
      case 3: return "RIPEMD160";
      case 8: return "SHA256";
      case 9: return "SHA384";
      case 10: return "SHA512";
      case 11: return "SHA224";
      default: throw new CodedException2(109, "Unsupported hash algorithm: " + ArmorUtil.hashAlgorithmName(hashAlgorithm));
    }
  }

  /**
   * Hashes what a key signature covers: the primary key and then the target, or for types 31
   * and 32 only the key signed.
   */
  private void hashSigned(HashAlgorithm digest, PublicKeyPacket2 primaryKey, BaseAttribute target) {
    if (type == 31 || type == 32) {
      hashKey(digest, target instanceof PublicKeyPacket2 ? (PublicKeyPacket2) target : primaryKey);
      return;
    }
    hashKey(digest, primaryKey);
    if (target instanceof PublicKeyPacket2)
      hashKey(digest, (PublicKeyPacket2) target);
    else if (target != null) {
      // A User Id (0xB4) or user attribute (0xD1) with a four-byte length; v3 hashes the bytes alone.
      byte[] body = target.getBody();
      int length = target.bodyLength();
      ByteBuffer2 data = new ByteBuffer2();
      if (version == 4) {
        data.append((byte) (target.getTag() == 17 ? 0xD1 : 0xB4));
        writeNumber(data, length, 4);
      }
      data.append(body, length);
      update(digest, data);
    }
  }

  /** Hashes a key: 0x99, the two-byte length and the body of its public part. */
  private static void hashKey(HashAlgorithm digest, PublicKeyPacket2 key) {
    int length = key.getBodyLength();
    ByteBuffer2 data = new ByteBuffer2();
    data.append((byte) 0x99);
    writeNumber(data, length, 2);
    data.append(key.getBody(), length);
    update(digest, data);
  }

  private static void update(HashAlgorithm digest, ByteBuffer2 data) {
    try {
      ArmorUtil.updateDigest(digest, data.getBytes(), data.length());
    } catch (CryptoException e) {
      throw new CodedException2(e, 508, "Cannot hash the data.");
    }
  }

  /**
   * Ends the hash with the signature's own data: for v4 the bytes from the version to the end of
   * the hashed subpackets, then 0x04, 0xFF and their length in four bytes; for v3 the type and the
   * creation time.
   */
  private byte[] finishHash(HashAlgorithm digest) {
    ByteBuffer2 data = new ByteBuffer2();
    if (version == 4) {
      writeNumber(data, 4, 1);
      writeNumber(data, type, 1);
      writeNumber(data, keyAlgorithm & 0xFF, 1);
      writeNumber(data, hashAlgorithm & 0xFF, 1);
      writeNumber(data, hashedArea.length(), 2);
      data.append(hashedArea.getBytes(), hashedArea.length());
      int length = data.length();
      data.append((byte) 0x04);
      data.append((byte) 0xFF);
      writeNumber(data, length, 4);
    } else {
      writeNumber(data, type, 1);
      writeTime(data, creationTime);
    }
    try {
      return digest.digestRange(data.getBytes(), 0, data.length());
    } catch (CryptoException e) {
      throw new CodedException2(e, 508, "Cannot hash the data.");
    }
  }

  // Subpackets

  /** The data of the first subpacket of the type, hashed area first; null when there is none. */
  private byte[] findSubpacket(int subpacketType) {
    byte[] value = findSubpacket(hashedArea, subpacketType);
    return value != null ? value : findSubpacket(unhashedArea, subpacketType);
  }

  private static byte[] findSubpacket(ByteBuffer2 area, int subpacketType) {
    byte[] data = area.getBytes();
    int pos = 0;
    while (pos < data.length) {
      int[] header = subpacketHeader(data, pos);
      int start = pos + header[0];
      int length = header[1];
      if (length < 1 || start + length > data.length)
        return null;
      if ((data[start] & 0x7F) == subpacketType)
        return Arrays.copyOfRange(data, start + 1, start + length);
      pos = start + length;
    }
    return null;
  }

  /** The size of the length bytes of a subpacket and its length (type and data). */
  private static int[] subpacketHeader(byte[] data, int pos) {
    int first = data[pos] & 0xFF;
    if (first < 192)
      return new int[] { 1, first };
    if (first < 255)
      return new int[] { 2, pos + 1 < data.length ? ((first - 192) << 8) + (data[pos + 1] & 0xFF) + 192 : -1 };
    return new int[] { 5, pos + 4 < data.length ? readNumber(data, pos + 1, 4) : -1 };
  }

  private static void removeSubpacket(ByteBuffer2 area, int subpacketType) {
    byte[] data = area.getBytes();
    ByteBuffer2 kept = new ByteBuffer2();
    int pos = 0;
    while (pos < data.length) {
      int[] header = subpacketHeader(data, pos);
      int end = pos + header[0] + header[1];
      if (header[1] < 1 || end > data.length) {
        kept.append(Arrays.copyOfRange(data, pos, data.length));
        break;
      }
      if ((data[pos + header[0]] & 0x7F) != subpacketType)
        kept.append(Arrays.copyOfRange(data, pos, end));
      pos = end;
    }
    area.setBytes(kept.getBytes(), kept.length());
  }

  private static void appendSubpacket(ByteBuffer2 area, int subpacketType, byte[] value) {
    writeLength(area, value.length + 1, false);
    area.append((byte) subpacketType);
    area.append(value, value.length);
  }

  /** Puts the subpacket in the hashed area in place of one of the same type. */
  private void putSubpacket(int subpacketType, byte[] value) {
    removeSubpacket(hashedArea, subpacketType);
    appendSubpacket(hashedArea, subpacketType, value);
    markModified();
  }

  private static byte[] toBytes(long value, int length) {
    byte[] result = new byte[length];
    for (int i = length - 1; i >= 0; i--, value >>= 8)
      result[i] = (byte) value;
    return result;
  }

  /** An unsigned number of 1 to 4 bytes of the data, high byte first. */
  static int readNumber(byte[] data, int pos, int length) {
    int value = 0;
    for (int i = 0; i < length; i++)
      value = (value << 8) | (data[pos + i] & 0xFF);
    return value;
  }

  /** The bytes of a multiprecision integer at pos, which moves past it. */
  static byte[] readMpi(byte[] data, int[] pos) {
    if (pos[0] + 2 > data.length)
      throw new CodedException2(105, ArmorUtil.errorMessage(105));
    int count = (readNumber(data, pos[0], 2) + 7) / 8;
    pos[0] += 2;
    if (pos[0] + count > data.length)
      throw new CodedException2(105, ArmorUtil.errorMessage(105));
    byte[] value = Arrays.copyOfRange(data, pos[0], pos[0] + count);
    pos[0] += count;
    return value;
  }

  static byte[] unsignedBytes(BigInteger value) {
    return stripLeadingZero(value.toByteArray());
  }

  static byte[] stripLeadingZero(byte[] value) {
    int start = 0;
    while (start < value.length - 1 && value[start] == 0)
      start++;
    return Arrays.copyOfRange(value, start, value.length);
  }

  // Body

  @Override
  protected void writeBody(ByteBuffer2 buffer) throws CodedException2 {
    writeNumber(buffer, version, 1);
    if (version == 4) {
      writeNumber(buffer, type, 1);
      writeNumber(buffer, keyAlgorithm & 0xFF, 1);
      writeNumber(buffer, hashAlgorithm & 0xFF, 1);
      writeNumber(buffer, hashedArea.length(), 2);
      buffer.append(hashedArea.getBytes(), hashedArea.length());
      writeNumber(buffer, unhashedArea.length(), 2);
      buffer.append(unhashedArea.getBytes(), unhashedArea.length());
    } else {
      // The hashed material of v3 is 5 bytes: type and creation time.
      writeNumber(buffer, 5, 1);
      writeNumber(buffer, type, 1);
      writeTime(buffer, creationTime);
      buffer.append(issuerKeyId.getBytes(), issuerKeyId.length());
      writeNumber(buffer, keyAlgorithm & 0xFF, 1);
      writeNumber(buffer, hashAlgorithm & 0xFF, 1);
    }
    buffer.append(hashStart.getBytes(), hashStart.length());
    buffer.append(signatureMpis.getBytes(), signatureMpis.length());
  }

  @Override
  protected void readBody() throws CodedException2 {
    version = readNumber(1);
    hashedArea.clear();
    unhashedArea.clear();
    issuerKeyId.clear();
    hashStart.clear();
    signatureMpis.clear();
    if (version == 4) {
      type = readNumber(1);
      keyAlgorithm = (byte) readNumber(1);
      hashAlgorithm = (byte) readNumber(1);
      readBytes(hashedArea, readNumber(2));
      readBytes(unhashedArea, readNumber(2));
    } else if (version == 2 || version == 3) {
      if (readNumber(1) != 5)
        throw new CodedException2(105, ArmorUtil.errorMessage(105));
      type = readNumber(1);
      creationTime = readTime();
      readKeyId(issuerKeyId);
      keyAlgorithm = (byte) readNumber(1);
      hashAlgorithm = (byte) readNumber(1);
    } else
      throw new CodedException2(108, "Do not support version " + version + " signature packet");
    readBytes(hashStart, 2);
    readBytes(signatureMpis, -1);
  }
}
