/*
 * Expands a secret and a seed into exactly length key bytes. deriveKeyFirst and deriveKeySecond
 * run the chain in deriveBytes with a MAC built from Sha256Digest4 or Sha384Digest2. deriveKeyXor
 * XORs two such chains, keyed by the two halves of the secret. deriveKeyMd5Sha1 instead builds
 * blocks from nested SHA1 and MD5 hashes over a growing pad.
 */
package LanneTro;

public class KeyDerivation3
{
  public static byte[] deriveKeyFirst(byte[] secret, byte[] seed, int length) throws CryptoException3
  {
    Hmac hmac = new Sha256Digest4(secret);
    return deriveBytes(hmac, seed, length);
  }

  public static byte[] deriveKeySecond(byte[] secret, byte[] seed, int length) throws CryptoException3
  {
    Hmac hmac = new Sha384Digest2(secret);
   return deriveBytes(hmac, seed, length);
  }

  public static byte[] deriveKeyXor(byte[] secret, byte[] seed, int length) throws CryptoException3
  {
    int i = secret.length;
    // For an even length the halves do not overlap. For a 47-byte secret j is 24, so the second
    // half starts at 23 and byte 23 is in both halves.
    int j = (int)Math.ceil(i / 2.0);
    byte[] firstHalf = new byte[j];
    byte[] secondHalf = new byte[j];
    System.arraycopy(secret, 0, firstHalf, 0, j);
    System.arraycopy(secret, i - j, secondHalf, 0, j);
    Hmac hmacMd5 = new Md5Hmac(firstHalf);
   Hmac hmacSha1 = new HmacSha1Key(secondHalf);
   byte[] md5Bytes = deriveBytes(hmacMd5, seed, length);
  byte[] sha1Bytes = deriveBytes(hmacSha1, seed, length);
    byte[] output = new byte[md5Bytes.length];
   for (int k = 0; k < output.length; k++) {
      output[k] = ((byte)(md5Bytes[k] ^ sha1Bytes[k]));
   }
   return output;
  }

 public static byte[] deriveKeyMd5Sha1(byte[] secret, byte[] seed, int length) throws CryptoException3
  {
    DigestBase md5 = DigestBase.forName("MD5");
    DigestBase sha1 = DigestBase.forName("SHA1");
    // The pad byte starts at 65 and rises by one per block while the pad count k also grows. Block
    // 1 hashes one 65, block 2 two 66s, and so on. The pad array holds at most 100 bytes.
    byte b = 65;
    byte[] output = new byte[length];
    byte[] pad = new byte[100];
    int j = 0;
    int k = 1;
    int m = output.length;
    while (m > 0)
    {
     int i;
      for (i = 0; i < k; i++) {
        pad[i] = b;
     }
      sha1.reset();
      sha1.transformInto(pad, 0, k, pad, 0);
      sha1.transformInto(secret, 0, secret.length, secret, 0);
      sha1.transform(seed, 0, seed.length);
      byte[] sha1Hash = ArrayUtils.getDigest(sha1);
      md5.reset();
      md5.transformInto(secret, 0, secret.length, secret, 0);
    md5.transform(sha1Hash, 0, sha1Hash.length);
     byte[] md5Hash = ArrayUtils.getDigest(md5);
    // Example with a 16-byte MD5 output and length 40: the blocks copy 16, 16 and then 8 bytes,
    // and m goes 40, 24, 8, -8, which ends the loop.
    System.arraycopy(md5Hash, 0, output, j, Math.min(md5Hash.length, m));
     m -= md5Hash.length;
      j += md5Hash.length;
      k++;
     b = (byte)(b + 1);
    }
    return output;
}

 /**
  * Chains MAC outputs: A(i) is the MAC of A(i-1), starting from the seed. Each output block is the
  * MAC of A(i) followed by the seed, until length bytes are filled.
  */
 private static byte[] deriveBytes(Hmac hmac, byte[] seed, int length) throws CryptoException3
 {
    byte[] output = new byte[length];
    byte[] a = seed;

    // getDigestLength is divided by 8 to size the front slot of macInput that holds A(i). The seed
    // is copied behind that slot once and reused for every block.
    int k = hmac.getDigestLength() / 8;
   byte[] macInput = new byte[k + seed.length];
    System.arraycopy(seed, 0, macInput, k, seed.length);

    int i = length;
   int j = 0;
    while (i > 0)
    {
      byte[] nextA = hmac.digest(a).clone();
      System.arraycopy(nextA, 0, macInput, 0, nextA.length);

      byte[] block = hmac.digest(macInput).clone();
      // Example: with 32-byte blocks and length 50, the first pass copies 32 bytes, the second
      // copies 18, and i reaches 0.
      int m = Math.min(block.length, i);
      System.arraycopy(block, 0, output, j, m);

     j += m;
      i -= m;
     a = nextA;
   }
    return output;
 }
}
