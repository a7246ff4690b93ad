/*
 * Produces and checks DSA signatures over a hash the caller has already computed. SetParameters
 * must run first to load p, q, g and the public or private value. SignHash draws a random k below
 * q, computes r = (g^k mod p) mod q and s = k^-1 (h + x r) mod q, and emits either r followed by s
 * or a DER SEQUENCE of two INTEGERs, as chosen with SetSignatureFormat. VerifyRaw accepts either
 * layout, telling them apart with isDerEncoded, and recomputes r from y. Sign and Verify only
 * check the digest name against a fixed list before delegating.
 */
package GardeZa;

import java.math.BigInteger;

public class DsaSigner extends AbstractDigestBase
{
  public DsaSigner()
  {
    this(false);
  }

  public DsaSigner(boolean checkStrength)
  {
    // When true, SetParameters rejects a p whose bit length falls outside 512..4096 in steps of
    // 64.
    m_checkStrength = checkStrength;
    // Legal key sizes: 512 to 4096 bits in steps of 64
    frames = new KeySizeRange[] { new KeySizeRange(512, 4096, 64) };

    // Default key size is 1024
    position = 1024;
  }

  /**
   * Any value other than 0 or 1 makes SignHash throw after r and s have been computed.
   */
  public void SetSignatureFormat(int sigFormat){ m_format = sigFormat; }

  private static BigInteger TWO = BigInteger.valueOf(2);
  private static BigInteger ORDER_LIMIT = TWO.pow(160);

  public byte[] SignHash(byte[] rgbHash) throws ConfigException
  {
    if (rgbHash == null)
      throw new NullArgumentException("rgbHash");

    if (m_g == null)
      throw new ConfigException("DSA parameters not set.");

    if (m_x == null)
      throw new ConfigException("Cannot sign without a private key.");

    // Generate a message signature number (k)
    int szk = m_q.bitLength() / 8;
    BigInteger k;
    while (true)
    {
      // szk is the bit length of q divided by 8, rounded down: 20 bytes for a 160-bit q. The loop
      // draws until k is nonzero and below q.
      byte[] rgbK = CryptoUtils3.randomBytes(szk);
      k = new BigInteger(1, rgbK);  /* Number is positive */
      // k must lie in [1, q)
      if (k.equals(BigInteger.ZERO))
        continue;
      if (k.compareTo(m_q)<0)
        break;
    }

    // Start the signature
    BigInteger fieldhash = new BigInteger(1, rgbHash).shiftRight(Math.max(0, rgbHash.length * 8 - m_q.bitLength()));
    // The hash was just cut to its leftmost q-length bits, so a 32-byte hash with a 160-bit q is
    // shifted right by 96. r is (g^k mod p) mod q.
    BigInteger exp1 = m_g.modPow(k, m_p);
    BigInteger r = exp1.mod(m_q);
    BigInteger exp2 = k.modInverse(m_q);
    BigInteger s = exp2.multiply(fieldhash.add(m_x.multiply(r))).mod(m_q);

    byte[] rgbR = CryptoUtils3.toUnsignedBytes(r);
    byte[] rgbS = CryptoUtils3.toUnsignedBytes(s);

    // R and S must both be szk bytes long; otherwise try another k
    if (rgbR.length != szk || rgbS.length != szk)
    {
      // If r or s does not encode to exactly szk bytes, signing restarts with a fresh k, so both
      // halves always have a fixed width.
      return SignHash(rgbHash);
    }

    byte[] rgbSignature = null;

    if (m_format==1)
    {
      // Build the signature in ASN.1 format
      //SEQUENCE {
      //   r INTEGER,
      //   s INTEGER
      //}

      if ((rgbR[0] & 0x80) != 0)
      {
        // A DER INTEGER is signed, so a leading 0x00 keeps a high first bit from reading as
        // negative: a 20-byte r starting 0x9A becomes 21 bytes.
        byte[] t = new byte[rgbR.length+1];
        System.arraycopy(rgbR,0,t,1,rgbR.length);
        rgbR = t;
      }
      if ((rgbS[0] & 0x80) != 0)
      {
        byte[] t = new byte[rgbS.length+1];
        System.arraycopy(rgbS,0,t,1,rgbS.length);
        rgbS = t;
      }

      // The layout is 0x30 len 0x02 lenR R 0x02 lenS S, each length a single short-form byte; two
      // 21-byte values give 2+21+2+21 = 46 content bytes.
      rgbSignature = new byte[2+2+rgbR.length+2+rgbS.length];
      int ptr = 0;

      rgbSignature[ptr++] = 0x30;
      rgbSignature[ptr++] = (byte)((2+rgbR.length+2+rgbS.length) & 0xff);

      rgbSignature[ptr++] = 2;
      rgbSignature[ptr++] = (byte)(rgbR.length & 0xff);
      System.arraycopy(rgbR,0,rgbSignature,ptr,rgbR.length);
      ptr += rgbR.length;

      rgbSignature[ptr++] = 2;
      rgbSignature[ptr++] = (byte)(rgbS.length & 0xff);
      System.arraycopy(rgbS,0,rgbSignature,ptr,rgbS.length);
    }
    else if (m_format==0)
    {
      // Concatenate R and S
      rgbSignature = new byte[rgbR.length+rgbS.length];
      // Plain layout: R then S, each szk bytes, so 40 bytes for a 160-bit q.
      int ptr = 0;

      System.arraycopy(rgbR,0,rgbSignature,ptr,rgbR.length);
      ptr += rgbR.length;
      System.arraycopy(rgbS,0,rgbSignature,ptr,rgbS.length);
    }
    else
    {
      throw new ConfigException("Unknown signature format");
    }

    return rgbSignature;
  }

  public void SetParameters(DsaParams keyParams) throws ConfigException
  {
    // P and Q are assigned inside the validity test. Either y or x must be supplied, along with p,
    // q and g.
    BigInteger P = null;
    BigInteger Q = null;

    // If these values are invalid, we cannot perform the operation.
    if (keyParams.p == null || (P = new BigInteger(1,keyParams.p)).intValue() == 0 ||
      keyParams.q == null || (Q = new BigInteger(1,keyParams.q)).intValue() == 0 ||
      keyParams.g == null || (keyParams.y == null && keyParams.x == null))
      throw new ConfigException("Specified DSA parameters are invalid.");

    // The key size reported by position follows the actual bit length of p, not the default of
    // 1024.
    if (m_checkStrength==true && !CryptoUtils3.isValidKeySize(frames, P.bitLength()))
      CryptoUtils3.throwInvalidKeySize(frames);

    position = P.bitLength();
    m_p = P;
    m_q = Q;
    m_g = new BigInteger(1, keyParams.g);
    // With only x given, y is derived as g^x mod p so the same object can also verify; x is
    // cleared when absent so SignHash refuses to sign.
    if (keyParams.y != null)
      m_y = new BigInteger(1, keyParams.y);
    else
      m_y = m_g.modPow(new BigInteger(1, keyParams.x), m_p);
    if (keyParams.x != null)
      m_x = new BigInteger(1, keyParams.x);
    else
      m_x = null;
  }

  public byte[] Sign(byte[] rgbHash, String digest) throws ConfigException
  {
    if (rgbHash == null)
      throw new NullArgumentException("rgbHash");

    // Digests are accepted by name or by dotted identifier; the length of the hash is not compared
    // with the named digest.
    if (digest == null || (
      !digest.equals("SHA1") &&
      !digest.equals("1.3.14.3.2.26") &&
      !digest.equals("SHA256") &&
      !digest.equals("2.16.840.1.101.3.4.2.1") &&
      !digest.equals("SHA384") &&
      !digest.equals("2.16.840.1.101.3.4.2.2") &&
      !digest.equals("SHA512") &&
      !digest.equals("2.16.840.1.101.3.4.2.3") &&
      !digest.equals("SHA224") &&
      !digest.equals("2.16.840.1.101.3.4.2.4") &&
      !digest.equals("RIPEMD160")))
      throw new ConfigException("DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160.");

    return SignHash(rgbHash);
  }

  public boolean Verify(byte[] rgbHash, String digest, byte[] rgbSignature) throws ConfigException
  {
    if (rgbHash == null)
      throw new NullArgumentException("rgbHash");

    // The same list as in Sign; the two must be changed together.
    if (digest == null || (
      !digest.equals("SHA1") &&
      !digest.equals("1.3.14.3.2.26") &&
      !digest.equals("SHA256") &&
      !digest.equals("2.16.840.1.101.3.4.2.1") &&
      !digest.equals("SHA384") &&
      !digest.equals("2.16.840.1.101.3.4.2.2") &&
      !digest.equals("SHA512") &&
      !digest.equals("2.16.840.1.101.3.4.2.3") &&
      !digest.equals("SHA224") &&
      !digest.equals("2.16.840.1.101.3.4.2.4") &&
      !digest.equals("RIPEMD160")))
      throw new ConfigException("DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160.");

    return VerifyRaw(rgbHash, rgbSignature);
  }

  public boolean VerifyRaw(byte[] rgbHash, byte[] rgbSignature) throws ConfigException
  {
    if (rgbHash == null)
      throw new NullArgumentException("rgbHash");

    if (rgbSignature == null)
      throw new NullArgumentException("rgbSignature");

    if (m_g == null)
      throw new ConfigException("DSA parameters not set.");

    // szq is the byte length of q rounded up; a non-DER signature shorter than that is rejected
    // before any parsing.
    int szq = (m_q.bitLength() + 7) / 8;
    if (!isDerEncoded(rgbSignature) && rgbSignature.length < szq)
      return false;

    // Reorganize the signature in R and S parts
    BigInteger R = null;
    BigInteger S = null;

    if (isDerEncoded(rgbSignature))
    {
      // Walks the DER bytes: byte 1 is the sequence length, byte 3 the R length, R begins at
      // offset 4, and then the S tag is skipped and the S length read. Lengths are signed bytes,
      // so 0x80 and above read as negative and are rejected.
      int ptr = 0;

      // Get SEQUENCE length
      byte len = rgbSignature[ptr+1];
      ptr += 2;

      // Get R length
      byte lenR = rgbSignature[ptr+1];
      ptr += 2;
      if (lenR <= 0)
        return false;
      byte[] rgbR = new byte[lenR];
      System.arraycopy(rgbSignature, ptr, rgbR, 0, rgbR.length);
      ptr += rgbR.length + 1;

      // Get S length
      byte lenS = rgbSignature[ptr++];
      if (lenS <= 0)
        return false;
      byte[] rgbS = new byte[lenS];
      System.arraycopy(rgbSignature, ptr, rgbS, 0, rgbS.length);

      R = new BigInteger(1, rgbR);
      S = new BigInteger(1, rgbS);

      // Make sure SEQUENCE is the right length
      if (len != (2 + rgbR.length) + (2 + rgbS.length))
        return false;
    }
    else
    {
      // The first szq bytes are R and the rest are S, so a 40-byte signature with a 20-byte q
      // splits 20/20; nothing left for S means failure.
      byte[] rgbR = new byte[szq];
      System.arraycopy(rgbSignature, 0, rgbR, 0, szq);
      byte[] rgbS = new byte[rgbSignature.length-szq];
      if (rgbS.length <= 0)
        return false;
      System.arraycopy(rgbSignature, szq, rgbS, 0, rgbSignature.length-szq);

      R = new BigInteger(1, rgbR);
      S = new BigInteger(1, rgbS);
    }

    // Constraints on R and S
    if (BigInteger.ZERO.compareTo(R) >= 0 || m_q.compareTo(R) <= 0)
      return false;
    if (BigInteger.ZERO.compareTo(S) >= 0 || m_q.compareTo(S) <= 0)
      return false;

    // Start the signature
    BigInteger Mu = new BigInteger(1, rgbHash).shiftRight(Math.max(0, rgbHash.length * 8 - m_q.bitLength()));
    // w = s^-1, u1 = h w, u2 = r w, and v = (g^u1 y^u2 mod p) mod q; the signature holds only when
    // v equals r.
    BigInteger W = S.modInverse(m_q);
    BigInteger U1 = Mu.multiply(W).mod(m_q);
    BigInteger U2 = R.multiply(W).mod(m_q);
    BigInteger R0 = m_g.modPow(U1, m_p).multiply(m_y.modPow(U2, m_p)).mod(m_p).mod(m_q);

    return R0.equals(R);
  }

  private static boolean isDerEncoded(final byte[] signature)
  {
    // Checks only the structure: at least six bytes, the 0x30 and 0x02 tags, and that each
    // declared length stays inside the array.
    if(signature==null || signature.length<6)
      return false;

    int ptr = 0;
    if (0x30!=signature[ptr++])
      return false; //Correctly formatted sequence follows.
    if (ptr + (signature[ptr++] & 0xFF) > signature.length)
      return false; //Length is valid.

    if (0x02!=signature[ptr++])
      return false; //First value is integer.
    // Skips the first integer's length byte and its content, landing on the second tag.
    ptr += ((signature[ptr] & 0xFF)+1);
    if (ptr + 1 >= signature.length)
      return false; //Length of first value is valid and leaves room for at least one more

    if (0x02!=signature[ptr++])
      return false; //Second value is integer too.

    //Length of second value is valid.
    return ptr + (signature[ptr] & 0xFF) < signature.length;
  }

  private boolean m_checkStrength = false;
  // 0: R and S concatenated, 1: DER encoded SEQUENCE
  private int m_format = 0;

  private int m_counter = 0;
  private HashAlgorithm m_random = new Sha1Digest3();
  private BigInteger m_p = null;
  private BigInteger m_q = null;
  private BigInteger m_g = null;
  private BigInteger m_y = null;
  private BigInteger m_x = null;
  private BigInteger m_s = null;
}
