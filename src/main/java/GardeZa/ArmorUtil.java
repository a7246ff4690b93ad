package GardeZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers of the OpenPGP code: error texts, algorithm ids and names (RFC 4880, section 9), key
 * files, byte and digest helpers and the CRC-24 table of ASCII armor.
 */
class ArmorUtil {

  private static boolean fipsMode = false;

  /** Bytes of a key id shown in listings: 4, or 8 for the long form. */
  static int keyIdLength = 4;

  /** Value of the "Version" header of ASCII armor; none is written while it is empty. */
  private static String versionHeader = "";

  private static final SecureRandom random = new SecureRandom();

  /** CRC-24 of ASCII armor (RFC 4880, 6.1), generator 0x864CFB, one entry per byte value. */
  static final int[] crc24Table = makeCrc24Table();

  private static int[] makeCrc24Table() {
    int[] table = new int[256];
    for (int i = 0; i < 256; i++) {
      int crc = i << 16;
      for (int bit = 0; bit < 8; bit++) {
        crc <<= 1;
        if ((crc & 0x1000000) != 0)
          crc ^= 0x1864CFB;
      }
      table[i] = crc & 0xFFFFFF;
    }
    return table;
  }

  // Error texts

  /** The text of an OpenPGP error code. */
  public static String errorMessage(int code) {
    switch (code) {
      case 101: return "Invalid ASCII armor: the BEGIN or END line is missing.";
      case 102: return "Unknown ASCII armor type.";
      case 103: return "ASCII armor checksum mismatch.";
      case 104: return "Invalid ASCII armor header.";
      case 105: return "Unexpected end of packet data.";
      case 106: return "Invalid packet field.";
      case 107: return "Unknown packet type.";
      case 108: return "Unsupported packet version.";
      case 109: return "Unsupported public-key algorithm.";
      case 113: return "No data to write.";
      case 114: return "Key not found.";
      case 121: return "Invalid UserId.";
      case 122: return "Passphrase must not be empty.";
      case 123: return "Error encrypting data.";
      case 128: return "No usable signing key.";
      case 130: return "Error decrypting data.";
      case 131: return "No input data.";
      case 141: return "Input data is empty.";
      default: return "OpenPGP error " + code + ".";
    }
  }

  public static String getErrorText(int code) { return errorMessage(code); }
  public static String errorMessageOf(int code) { return errorMessage(code); }
  public static String getErrorMessage(int code) { return errorMessage(code); }
  public static String getMessage(int code) { return errorMessage(code); }

  // Algorithm ids and names

  /** Public-key algorithm name of an id. */
  public static String algorithmName(int id) {
    switch (id) {
      case 1: return "RSA";
      case 2: return "RSA Encrypt-Only";
      case 3: return "RSA Sign-Only";
      case 16: return "Elgamal";
      case 17: return "DSA";
      case 18: return "ECDH";
      case 19: return "ECDSA";
      case 20: return "Elgamal (Encrypt or Sign)";
      case 22: return "EdDSA";
      default: return "Unknown(" + id + ")";
    }
  }

  public static String algorithmName(byte id) { return algorithmName(id & 0xFF); }
  public static String publicKeyAlgorithmName(int id) { return algorithmName(id); }
  public static String getPublicKeyAlgorithmName(int id) { return algorithmName(id); }

  public static String hashAlgorithmName(int id) {
    switch (id) {
      case 1: return "MD5";
      case 2: return "SHA1";
      case 3: return "RIPEMD160";
      case 8: return "SHA256";
      case 9: return "SHA384";
      case 10: return "SHA512";
      case 11: return "SHA224";
      default: return "Unknown(" + id + ")";
    }
  }

  public static String hashName(int id) { return hashAlgorithmName(id); }

  public static String getSymmetricAlgorithmName(byte id) {
    switch (id & 0xFF) {
      case 0: return "Plaintext";
      case 1: return "IDEA";
      case 2: return "TripleDES";
      case 3: return "CAST5";
      case 4: return "Blowfish";
      case 7: return "AES128";
      case 8: return "AES192";
      case 9: return "AES256";
      case 10: return "Twofish";
      default: return "Unknown(" + (id & 0xFF) + ")";
    }
  }

  public static String getCompressionAlgorithmName(byte id) {
    switch (id & 0xFF) {
      case 0: return "Uncompressed";
      case 1: return "ZIP";
      case 2: return "ZLIB";
      case 3: return "BZip2";
      default: return "Unknown(" + (id & 0xFF) + ")";
    }
  }

  public static String signatureTypeName(int type) {
    switch (type) {
      case 0x00: return "Signature of a binary document";
      case 0x01: return "Signature of a canonical text document";
      case 0x02: return "Standalone signature";
      case 0x10: return "Generic certification of a User ID and Public-Key packet";
      case 0x11: return "Persona certification of a User ID and Public-Key packet";
      case 0x12: return "Casual certification of a User ID and Public-Key packet";
      case 0x13: return "Positive certification of a User ID and Public-Key packet";
      case 0x18: return "Subkey Binding Signature";
      case 0x19: return "Primary Key Binding Signature";
      case 0x1F: return "Signature directly on a key";
      case 0x20: return "Key revocation signature";
      case 0x28: return "Subkey revocation signature";
      case 0x30: return "Certification revocation signature";
      case 0x40: return "Timestamp signature";
      case 0x50: return "Third-Party Confirmation signature";
      default: return "Unknown(" + type + ")";
    }
  }

  public static String packetTagName(int tag) {
    switch (tag) {
      case 1: return "Public-Key Encrypted Session Key Packet";
      case 2: return "Signature Packet";
      case 3: return "Symmetric-Key Encrypted Session Key Packet";
      case 4: return "One-Pass Signature Packet";
      case 5: return "Secret-Key Packet";
      case 6: return "Public-Key Packet";
      case 7: return "Secret-Subkey Packet";
      case 8: return "Compressed Data Packet";
      case 9: return "Symmetrically Encrypted Data Packet";
      case 10: return "Marker Packet";
      case 11: return "Literal Data Packet";
      case 12: return "Trust Packet";
      case 13: return "User ID Packet";
      case 14: return "Public-Subkey Packet";
      case 17: return "User Attribute Packet";
      case 18: return "Sym. Encrypted and Integrity Protected Data Packet";
      case 19: return "Modification Detection Code Packet";
      default: return "Unknown(" + tag + ")";
    }
  }

  public static String subpacketTypeName(int type) {
    switch (type) {
      case 2: return "Signature Creation Time";
      case 3: return "Signature Expiration Time";
      case 4: return "Exportable Certification";
      case 5: return "Trust Signature";
      case 6: return "Regular Expression";
      case 7: return "Revocable";
      case 9: return "Key Expiration Time";
      case 11: return "Preferred Symmetric Algorithms";
      case 12: return "Revocation Key";
      case 16: return "Issuer";
      case 20: return "Notation Data";
      case 21: return "Preferred Hash Algorithms";
      case 22: return "Preferred Compression Algorithms";
      case 23: return "Key Server Preferences";
      case 24: return "Preferred Key Server";
      case 25: return "Primary User ID";
      case 26: return "Policy URI";
      case 27: return "Key Flags";
      case 28: return "Signer's User ID";
      case 29: return "Reason for Revocation";
      case 30: return "Features";
      case 31: return "Signature Target";
      case 32: return "Embedded Signature";
      default: return "Unknown(" + type + ")";
    }
  }

  /** Hash id of a name such as "SHA256" or "sha-256"; 0 for an unknown name. */
  public static byte hashIdOf(String name) {
    String n = normalize(name);
    for (int id = 1; id <= 11; id++) {
      if (normalize(hashAlgorithmName(id)).equals(n))
        return (byte) id;
    }
    return 0;
  }

  /** Symmetric algorithm id of a name such as "AES256" or "CAST5"; 0 for an unknown name. */
  public static byte symmetricIdOf(String name) {
    String n = normalize(name);
    if (n.equals("3DES"))
      return 2;
    for (int id = 1; id <= 10; id++) {
      if (normalize(getSymmetricAlgorithmName((byte) id)).equals(n))
        return (byte) id;
    }
    return 0;
  }

  /** Public-key algorithm id of a name such as "RSA", "DSA" or "ELGAMAL"; 0 for an unknown name. */
  public static byte publicKeyIdOf(String name) {
    String n = normalize(name);
    for (int id = 1; id <= 22; id++) {
      if (normalize(algorithmName(id)).equals(n))
        return (byte) id;
    }
    return 0;
  }

  private static String normalize(String name) {
    return name == null ? "" : name.replace("-", "").replace("_", "").trim().toUpperCase(Locale.ROOT);
  }

  /** True when one of the first count ids equals id. */
  public static boolean containsId(int[] ids, int count, int id) {
    for (int i = 0; i < count && i < ids.length; i++) {
      if (ids[i] == id)
        return true;
    }
    return false;
  }

  /** Key length in bytes of a symmetric algorithm id. */
  public static int keyLength(byte id) {
    switch (id & 0xFF) {
      case 2: return 24;
      case 8: return 24;
      case 9: return 32;
      case 10: return 32;
      default: return 16;
    }
  }

  public static String getVersionHeader() { return versionHeader; }
  public static void setVersionHeader(String value) { versionHeader = value; }
  public static String getVersion() { return getVersionHeader(); }

  public static boolean isFipsMode() { return fipsMode; }
  public static void setFipsMode(boolean value) { fipsMode = value; }

  // The preferred algorithms listed for a key without a self-signature: symmetric, hash, compression.
  private static byte[] preferredSymmetric = {3, 2, 9, 8, 7, 4, 10, 1};
  private static byte[] preferredHash = {2, 8, 9, 10, 11, 1, 3};
  private static byte[] preferredCompression = {1, 2, 3, 0};

  /**
   * The hash for a signature of the algorithm: for DSA and ECDSA the smallest hash of at least the
   * given bits (the size of q) when the chosen one is shorter, else the chosen one.
   */
  public static byte selectHashAlgorithm(String algorithm, int bits, byte hash) {
    if (algorithm == null || !(algorithm.equalsIgnoreCase("DSA") || algorithm.equalsIgnoreCase("ECDSA")))
      return hash;
    byte[] bySize = {hash, 2, 11, 8, 9, 10};
    for (int i = 0; i < bySize.length; i++) {
      if (hashBits(bySize[i]) >= bits)
        return bySize[i];
    }
    return 10;
  }

  private static int hashBits(byte id) {
    switch (id) {
      case 1: return 128;
      case 2: case 3: return 160;
      case 11: return 224;
      case 8: return 256;
      case 9: return 384;
      case 10: return 512;
      default: return 0;
    }
  }

  public static byte[] getPreferredSymmetricAlgorithms() { return preferredSymmetric; }
  public static void setPreferredSymmetricAlgorithms(byte[] ids, int count) { preferredSymmetric = java.util.Arrays.copyOf(ids, count); }
  public static byte[] getPreferredHashAlgorithms() { return preferredHash; }
  public static void setPreferredHashAlgorithms(byte[] ids, int count) { preferredHash = java.util.Arrays.copyOf(ids, count); }
  public static byte[] getPreferredCompressionAlgorithms() { return preferredCompression; }
  public static void setPreferredCompressionAlgorithms(byte[] ids, int count) { preferredCompression = java.util.Arrays.copyOf(ids, count); }

  /**
   * Names of the algorithm ids of a preferences subpacket, separated by ", ": symmetric (type 11),
   * hash (type 21) or compression (type 22).
   */
  public static String formatAlgorithmList(int type, byte[] ids) {
    StringBuilder names = new StringBuilder();
    for (int i = 0; ids != null && i < ids.length; i++) {
      if (i > 0)
        names.append(", ");
      if (type == 11)
        names.append(getSymmetricAlgorithmName(ids[i]));
      else if (type == 21)
        names.append(hashAlgorithmName(ids[i] & 0xFF));
      else
        names.append(getCompressionAlgorithmName(ids[i]));
    }
    return names.toString();
  }

  /** A validity given in days, in seconds. */
  public static int validityPeriod(int days) { return days * 86400; }

  /** Cuts a hex key id to its last keyIdLength bytes. */
  public static void formatKeyId(ByteBuffer2 keyId) {
    int digits = keyIdLength * 2;
    if (keyId.length() > digits)
      keyId.removeFirst(keyId.length() - digits);
  }

  // Text

  public static int length(String value) { return value == null ? 0 : value.length(); }

  public static boolean isEmpty(String value) { return value == null || value.length() == 0; }

  public static boolean isBlank(String value) { return value == null || value.trim().length() == 0; }

  /** A user id must hold some text other than white space. */
  public static boolean isValidUserId(String userId) { return !isBlank(userId); }

  /** Drops the CR and LF bytes at the end of the line. */
  public static void stripLineEnding(ByteBuffer2 line) {
    int end = line.length();
    while (end > 0 && (line.byteAt(end - 1) == '\r' || line.byteAt(end - 1) == '\n'))
      end--;
    line.setSize(end);
  }

  /** Appends the text as UTF-8 bytes. */
  public static void writeString(ByteBuffer2 out, String value) {
    out.append(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  /** Appends length bytes as upper-case hex digits. */
  public static void appendHex(byte[] bytes, int length, ByteBuffer2 out) {
    for (int i = 0; i < length; i++)
      out.append(String.format("%02X", bytes[i] & 0xFF));
  }

  /** Appends a time in milliseconds in the given date pattern. */
  public static void appendDate(long time, String pattern, ByteBuffer2 out) {
    out.append(new SimpleDateFormat(pattern, Locale.US).format(new Date(time)));
  }

  /** Appends value as size bytes, high byte first. */
  public static void appendInt(ByteBuffer2 out, int value, int size) {
    for (int i = size - 1; i >= 0; i--)
      out.append((byte) (value >>> (8 * i)));
  }

  // Bytes

  public static int min(int a, int b) { return a < b ? a : b; }

  public static void copy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
    System.arraycopy(src, srcPos, dest, destPos, length);
  }

  public static void copyBytes(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
    copy(src, srcPos, dest, destPos, length);
  }

  /** Binary OpenPGP data starts with a packet tag, whose high bit is set; armor is text. */
  public static boolean isArmored(byte first) { return (first & 0x80) == 0; }

  public static boolean isArmorStart(byte first) { return isArmored(first); }

  /** Appends the OpenPGP session key checksum: the sum of the key bytes modulo 65536, two bytes. */
  public static void computeChecksum(byte[] key, int length, ByteBuffer2 out) {
    int sum = 0;
    for (int i = 0; i < length; i++)
      sum += key[i] & 0xFF;
    appendInt(out, sum & 0xFFFF, 2);
  }

  /** Sets the buffer to count random bytes. */
  public static void randomBytes(ByteBuffer2 out, int count) {
    byte[] bytes = new byte[count];
    random.nextBytes(bytes);
    out.setBytes(bytes, count);
  }

  public static void fillRandom(ByteBuffer2 out, int count) { randomBytes(out, count); }

  /** The time now in milliseconds. */
  public static long currentTime() { return System.currentTimeMillis(); }

  // Digests

  /** The digest of an OpenPGP hash id. */
  public static HashAlgorithm createDigest(int id) throws CryptoException {
    return HashAlgorithm.forName(hashAlgorithmName(id).toLowerCase(Locale.ROOT));
  }

  public static HashAlgorithm digestFor(int id) throws CryptoException { return createDigest(id); }

  public static void updateRange(HashAlgorithm digest, byte[] data, int offset, int length) throws CryptoException {
    digest.updateTo(data, offset, length, new byte[length], 0);
  }

  public static void updateDigest(HashAlgorithm digest, byte[] data, int length) throws CryptoException {
    updateRange(digest, data, 0, length);
  }

  public static void update(HashAlgorithm digest, byte[] data, int length) throws CryptoException {
    updateRange(digest, data, 0, length);
  }

  /** Ends the digest and sets the buffer to its value. */
  public static void finishDigest(HashAlgorithm digest, ByteBuffer2 out) throws CryptoException {
    byte[] value = digest.digestRange(new byte[0], 0, 0);
    out.setBytes(value, value.length);
  }

  /** Ends the digest and appends its value to the buffer. */
  public static void finish(HashAlgorithm digest, ByteBuffer2 out) throws CryptoException {
    byte[] value = digest.digestRange(new byte[0], 0, 0);
    out.append(value, value.length);
  }

  // Symmetric ciphers

  /** The cipher of a symmetric algorithm id, with its key size in bits set. */
  public static BlockCipher2 createCipher(int id) throws CryptoException3 {
    BlockCipher2 cipher;
    switch (id & 0xFF) {
      case 1: cipher = BinaryCodec.getSymmetricCipher("idea"); cipher.setKeySize(128); break;
      case 2: cipher = BinaryCodec.getSymmetricCipher("3des"); cipher.setKeySize(192); break;
      case 3: cipher = BinaryCodec.getSymmetricCipher("cast5"); cipher.setKeySize(128); break;
      case 4: cipher = BinaryCodec.getSymmetricCipher("blowfish"); cipher.setKeySize(128); break;
      case 7: cipher = BinaryCodec.getSymmetricCipher("aes"); cipher.setKeySize(128); break;
      case 8: cipher = BinaryCodec.getSymmetricCipher("aes"); cipher.setKeySize(192); break;
      case 9: cipher = BinaryCodec.getSymmetricCipher("aes"); cipher.setKeySize(256); break;
      case 10: cipher = BinaryCodec.getSymmetricCipher("twofish"); cipher.setKeySize(256); break;
      default: throw new CryptoException("Symmetric algorithm " + id + " is not supported.");
    }
    return cipher;
  }

  public static void setMode(BlockCipher2 cipher, int mode) { cipher.setMode(mode); }

  public static void setPadding(BlockCipher2 cipher, int padding) { cipher.setPadding(padding); }

  /** The block size of the cipher in bits. */
  public static int getBlockBits(BlockCipher2 cipher) { return cipher.getBlockSize(); }

  public static int blockSize(BlockCipher2 cipher) { return getBlockBits(cipher); }

  // Key files

  /** Separate public and secret key files are used when the keyring path is a folder. */
  public static boolean hasKeyFiles(String keyringFile, String publicKeyFile, String secretKeyFile) {
    return !isEmpty(keyringFile) && isDirectory(keyringFile) && !isEmpty(publicKeyFile) && !isEmpty(secretKeyFile);
  }

  /** Sets the buffer to the path of the key file in the keyring folder. */
  public static void loadKeyFile(String keyringFile, String fileName, ByteBuffer2 out) {
    out.setText(new File(keyringFile, fileName).getPath());
  }

  public static boolean exists(String path) { return new File(path).exists(); }

  public static boolean isDirectory(String path) { return new File(path).isDirectory(); }

  /** Sets the buffer to the bytes of the file. */
  public static void readFile(String path, ByteBuffer2 out) {
    File file = new File(path);
    byte[] bytes = new byte[(int) file.length()];
    try (FileInputStream in = new FileInputStream(file)) {
      int read = 0;
      while (read < bytes.length) {
        int n = in.read(bytes, read, bytes.length - read);
        if (n < 0)
          break;
        read += n;
      }
      out.setBytes(bytes, read);
    } catch (IOException e) {
      throw new CodedException2(e, 104, "An I/O exception has occurred: " + e.getMessage());
    }
  }
}
