package LanneTro;

/**
 * implements key derivation mechanisms
 *
 */
public class KeyDerivation {

  /**
   * derives a key with a Sha256Digest4 keyed by the password
   *
   * @param password  password
   * @param salt      salt
   * @param lengthInt length
   * @return a key
   * @throws CryptoException3 on error
   */
  public static byte[] deriveKeyPrimary(byte[] password, byte[] salt, int lengthInt)
      throws CryptoException3 {

    Sha256Digest4 sha256 = new Sha256Digest4(password);

    return deriveKeyCore(sha256, salt, lengthInt);
  }

  /**
   * derives a key with a Sha384Digest2 keyed by the password
   *
   * @param password  password
   * @param salt      salt
   * @param lengthInt length
   * @return a key
   * @throws CryptoException3 on error
   */
  public static byte[] deriveKeySecondary(byte[] password, byte[] salt, int lengthInt)
      throws CryptoException3 {

    Sha384Digest2 sha384 = new Sha384Digest2(password);

    return deriveKeyCore(sha384, salt, lengthInt);
  }

  /**
   * XOR'ing key halves
   *
   * @param password  password
   * @param salt      salt
   * @param lengthInt length
   * @return a key
   * @throws CryptoException3 on error
   */
  public static byte[] deriveKeyXorHalves(byte[] password, byte[] salt, int lengthInt)
      throws CryptoException3 {

    int len = password.length;
    // Halves overlap for odd lengths; a 5-byte password gives halves of bytes 0 to 2 and 2 to 4.
    int half = (int) Math.ceil(len / 2.0);

    byte[] firstHalf = new byte[half];
    byte[] secondHalf = new byte[half];

    System.arraycopy(password, 0, firstHalf, 0, half);
    System.arraycopy(password, len - half, secondHalf, 0, half);

    HmacMd5Key hmacMd5 = new HmacMd5Key(firstHalf);
    HmacSha1Key hmacSha1 = new HmacSha1Key(secondHalf);

    byte[] b1 = deriveKeyCore(hmacMd5, salt, lengthInt);
    byte[] b2 = deriveKeyCore(hmacSha1, salt, lengthInt);

    // Sized from the MD5 result; both results are lengthInt long, so the XOR lines up.
    byte[] output = new byte[b1.length];

    for (int i = 0; i < output.length; i++) {
      output[i] = (byte) (b1[i] ^ b2[i]);
    }

    return output;
  }

  /**
   * SSL password
   *
   * @param password  password
   * @param salt      salt
   * @param lengthInt length
   * @return a key
   * @throws CryptoException3 on error
   */
  public static byte[] deriveKeyMd5Sha1(byte[] password, byte[] salt, int lengthInt)
      throws CryptoException3 {

    DigestBase md5 = DigestBase.forName("MD5");
    DigestBase sha1 = DigestBase.forName("SHA1");

    // The marker starts at 'A' and repeats loopCount times per round: "A", "BB", "CCC". The
    // 100-byte buffer limits the number of rounds.
    byte loop = 65;
    byte[] output = new byte[lengthInt];

    byte[] loopArr = new byte[100];
    int loopCount = 1;
    int length = output.length;
    int off = 0;

    while (length > 0) {

      for (int i = 0; i < loopCount; i++) {
        loopArr[i] = loop;
      }

      sha1.reset();
      sha1.transformInto(loopArr, 0, loopCount, loopArr, 0);
      sha1.transformInto(password, 0, password.length, password, 0);
      sha1.transform(salt, 0, salt.length);

      byte[] b = ArrayUtils.getDigest(sha1);

      md5.reset();
      md5.transformInto(password, 0, password.length, password, 0);
      md5.transform(b, 0, b.length);
      b = ArrayUtils.getDigest(md5);

      // Each round adds one MD5 digest; the last round is cut to the bytes still needed.
      System.arraycopy(b, 0, output, off, Math.min(b.length, length));
      length -= b.length;
      off += b.length;
      loopCount++;
      loop++;
    }

    return output;
  }

  private static byte[] deriveKeyCore(Hmac hmac, byte[] salt, int lengthInt)
      throws CryptoException3 {

    byte[] key = new byte[lengthInt];
    // Each round MACs the previous u, starting from the salt, then MACs u followed by the salt.
    byte[] u = salt;
    int hLen = hmac.getMacSize() / 8;

    // The salt is copied once after hLen leading bytes; only the front is overwritten each round.
    byte[] tmp = new byte[hLen + salt.length];

    System.arraycopy(salt, 0, tmp, hLen, salt.length);

    int length = lengthInt;
    int off = 0;

    while (length > 0) {

      u = (byte[]) hmac.computeMac(u).clone();
      System.arraycopy(u, 0, tmp, 0, u.length);

      byte[] t = (byte[]) hmac.computeMac(tmp).clone();
      int copyLen = Math.min(t.length, length);

      System.arraycopy(t, 0, key, off, copyLen);
      off += copyLen;
      length -= copyLen;
    }

    return key;
  }
}
