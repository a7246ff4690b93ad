package LanneTro;

/**
 * Derives key bytes of a requested length from a secret and a seed.
 */
public class KeyDerivation3
{
  public static byte[] deriveKeyFirst(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt) throws CryptoException3
  {
    Hmac localDigestBase = new Sha256Digest4(paramArrayOfByte1);
    return deriveBytes(localDigestBase, paramArrayOfByte2, paramInt);
  }

  public static byte[] deriveKeySecond(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt) throws CryptoException3
  {
    Hmac localDigestBase = new Sha384Digest2(paramArrayOfByte1);
   return deriveBytes(localDigestBase, paramArrayOfByte2, paramInt);
  }

  public static byte[] deriveKeyXor(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt) throws CryptoException3
  {
    int i = paramArrayOfByte1.length;
    // Splits the secret into two halves that share the middle byte when the length is odd. For 5
    // bytes, j is 3, so the halves are bytes 0-2 and 2-4.
    int j = (int)Math.ceil(i / 2.0);
    byte[] arrayOfByte1 = new byte[j];
    byte[] arrayOfByte2 = new byte[j];
    System.arraycopy(paramArrayOfByte1, 0, arrayOfByte1, 0, j);
    System.arraycopy(paramArrayOfByte1, i - j, arrayOfByte2, 0, j);
    Hmac localDigestBase1 = new Md5Hmac(arrayOfByte1);
   Hmac localDigestBase2 = new HmacSha1Key(arrayOfByte2);
   byte[] arrayOfByte3 = deriveBytes(localDigestBase1, paramArrayOfByte2, paramInt);
  byte[] arrayOfByte4 = deriveBytes(localDigestBase2, paramArrayOfByte2, paramInt);
    byte[] arrayOfByte5 = new byte[arrayOfByte3.length];
   // The two derived streams have equal length, so the XOR covers every byte.
   for (int k = 0; k < arrayOfByte5.length; k++) {
      arrayOfByte5[k] = ((byte)(arrayOfByte3[k] ^ arrayOfByte4[k]));
   }
   return arrayOfByte5;
  }

 public static byte[] deriveKeyMd5Sha1(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt) throws CryptoException3
  {
    DigestBase localDigest2 = DigestBase.forName("MD5");
    DigestBase localSha1 = DigestBase.forName("SHA1");
    // The round n pad is n copies of the byte 'A'+n-1: "A", then "BB", then "CCC".
    byte b = 65;
    byte[] arrayOfByte1 = new byte[paramInt];
    byte[] arrayOfByte2 = new byte[100];
    int j = 0;
    int k = 1;
    int m = arrayOfByte1.length;
    while (m > 0)
    {
     int i;
      for (i = 0; i < k; i++) {
        arrayOfByte2[i] = b;
     }
      localSha1.reset();
      localSha1.transformInto(arrayOfByte2, 0, k, arrayOfByte2, 0);
      localSha1.transformInto(paramArrayOfByte1, 0, paramArrayOfByte1.length, paramArrayOfByte1, 0);
      localSha1.transform(paramArrayOfByte2, 0, paramArrayOfByte2.length);
      byte[] arrayOfByte1Sha = ArrayUtils.getDigest(localSha1);
      localDigest2.reset();
      localDigest2.transformInto(paramArrayOfByte1, 0, paramArrayOfByte1.length, paramArrayOfByte1, 0);
    localDigest2.transform(arrayOfByte1Sha, 0, arrayOfByte1Sha.length);
     byte[] arrayOfByte2MD5 = ArrayUtils.getDigest(localDigest2);
    // Each round adds one MD5 block of 16 bytes; the last block is truncated to fill the requested
    // length exactly.
    System.arraycopy(arrayOfByte2MD5, 0, arrayOfByte1, j, Math.min(arrayOfByte2MD5.length, m));
     m -= arrayOfByte2MD5.length;
      j += arrayOfByte2MD5.length;
      k++;
     b = (byte)(b + 1);
    }
    return arrayOfByte1;
}

 /**
  * Chains MAC outputs: A(i) is the MAC of A(i-1), starting from the seed. Each output block is the
  * MAC of A(i) followed by the seed, until paramInt bytes are filled.
  */
 private static byte[] deriveBytes(Hmac paramDigestBase, byte[] paramArrayOfByte1, int paramInt) throws CryptoException3
 {
    byte[] arrayOfByte1 = new byte[paramInt];
    byte[] arrayOfByte2 = paramArrayOfByte1;

    int k = paramDigestBase.getDigestLength() / 8;
   // Reserves the first MAC-length bytes for A(i), with the seed stored after them, so each round
   // only overwrites the prefix.
   byte[] arrayOfByte3 = new byte[k + paramArrayOfByte1.length];
    System.arraycopy(paramArrayOfByte1, 0, arrayOfByte3, k, paramArrayOfByte1.length);

    int i = paramInt;
   int j = 0;
    while (i > 0)
    {
      // Cloned because compute may return a buffer that the next call reuses.
      byte[] arrayOfByte4 = paramDigestBase.digest(arrayOfByte2).clone();
      System.arraycopy(arrayOfByte4, 0, arrayOfByte3, 0, arrayOfByte4.length);

      byte[] arrayOfByte5 = paramDigestBase.digest(arrayOfByte3).clone();
      int m = Math.min(arrayOfByte5.length, i);
      System.arraycopy(arrayOfByte5, 0, arrayOfByte1, j, m);

     j += m;
      i -= m;
     arrayOfByte2 = arrayOfByte4;
   }
    return arrayOfByte1;
 }
}
