/*
 * Derives key bytes from a passphrase and salt by repeated hashing with a configurable digest, MD5
 * unless changed. The three public methods differ only in the 64-byte ID block, filled with 1, 2
 * or 3, that starts every hash. Set the passphrase, salt and algorithm before calling them.
 */
package GardeZa;

public class KeyDerivation {

  private String hashAlgorithm = "MD5";
  private String passphrase = "";
  private byte[] salt = new byte[0];

  public void setHashAlgorithm(String ha) {
    hashAlgorithm = ha;
  }

  public void setPassphrase(String pw) {
    passphrase = pw;
  }

  public void setSalt(byte[] s) {
    salt = s;
  }

  public byte[] deriveKeyId1(int iterations, int numBytes) throws Exception {
    byte[] id1 = new byte[64];
    for (int i = 0; i < id1.length; i++) id1[i] = 1;
    return deriveKeyBlocks(iterations, id1, numBytes);
  }

  public byte[] deriveKeyId2(int iterations, int numBytes) throws Exception {
    byte[] id2 = new byte[64];
    for (int i = 0; i < id2.length; i++) id2[i] = 2;
    return deriveKeyBlocks(iterations, id2, numBytes);
  }

  public byte[] deriveKeyId3(int iterations, int numBytes) throws Exception {
    byte[] id3 = new byte[64];
    for (int i = 0; i < id3.length; i++) id3[i] = 3;
    return deriveKeyBlocks(iterations, id3, numBytes);
  }

  /**
   * Salt and passphrase are each repeated up to a multiple of 64 bytes, so 10 salt bytes become 64
   * and 70 become 128. Each block hashes the ID, then salt and passphrase, re-hashes iterations-1
   * times and appends the digest to key. Blocks are rounded up, so 24 bytes with a 16-byte digest
   * take 2 blocks, 32 bytes in all.
   */
  private byte[] deriveKeyBlocks(int iterations, byte[] id, int numBytes) throws Exception {
    HashAlgorithm consumer = CryptoFactory.createDigest(hashAlgorithm);
    int digestSize = consumer.getDigestSizeBits() / 8;

    byte[] keySalt = null;
    if (salt == null || salt.length == 0) {
      keySalt = ByteDefaults.EMPTY_BYTES;
    }
    else {
      keySalt = new byte[64 * (int)Math.ceil(salt.length / 64.0)];
      for (int i = 0; i < keySalt.length; i++) keySalt[i] = salt[i % salt.length];
    }

    byte[] pw = null;
    byte[] pp = passphraseBytes();
    if (pp == null || pp.length == 0) {
      pw = ByteDefaults.EMPTY_BYTES;
    }
    else {
      pw = new byte[64 * (int)Math.ceil(pp.length / 64.0)];
      for (int i = 0; i < pw.length; i++) pw[i] = pp[i % pp.length];
    }

    XmlWriter buf = new XmlWriter();
    buf.write(keySalt);
    buf.write(pw);
    byte[] saltAndPw = buf.toByteArray();

    int numBlocks = (int)Math.ceil(numBytes / (double)digestSize);
    byte[] key = ByteDefaults.EMPTY_BYTES;

    for (int i = 0; i < numBlocks; i++) {
      consumer.reset();
      consumer.processBlock(id, 0, id.length, id, 0);
      consumer.update(saltAndPw, 0, saltAndPw.length);

      byte[] buffer = CryptoFactory.doFinal(consumer);

      for (int c = 1; c < iterations; ++c) {
        consumer.reset();
        buffer = consumer.digest(buffer);
      }

      byte[] b = new byte[64];
      for (int bb = 0; bb < b.length; bb++) b[bb] = buffer[bb % buffer.length];

      // Add the block to each 64-byte chunk of salt and passphrase, plus one, with carry
      for (int a = 0; a < saltAndPw.length / 64; a++) {
        // Each chunk is a big-endian 512-bit number and overflow past its top byte is dropped. A
        // last byte of 0xFF plus 0x00 plus 1 becomes 0 and carries 1 left. The updated chunks feed
        // the next block's hash.
        int num = 1;

        for (int j = 63; j >= 0; --j) {
          num += (saltAndPw[a * 64 + j] & 255) + (b[j] & 255);
          saltAndPw[a * 64 + j] = (byte)num;
          num >>= 8;
        }
      }

      byte[] keyOrg = StringUtil4.copyOf(key);
      key = new byte[keyOrg.length + buffer.length];
      System.arraycopy(keyOrg, 0, key, 0, keyOrg.length);
      System.arraycopy(buffer, 0, key, keyOrg.length, buffer.length);
    }

    XmlWriter result = new XmlWriter();
    result.write(key);
    return result.getBytes(0, numBytes);
  }

  private byte[] passphraseBytes() throws Exception {
    if (passphrase.length() == 0) return ByteDefaults.EMPTY_BYTES;
    // UTF-16BE gives two bytes per char, so the array ends with two zero bytes after the text.
    byte[] result = new byte[(passphrase.length() + 1) * 2];
    byte[] strBytes = passphrase.getBytes("UTF-16BE");
    System.arraycopy(strBytes, 0, result, 0, strBytes.length);
    return result;
  }

}
