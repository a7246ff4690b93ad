package GardeZa;

public class PasswordKeyDeriver extends DeriveBytesBase
{
	private String hashAlgorithm;
  public PasswordKeyDeriver()
  {
    hashAlgorithm = "SHA1";
  }

  public void setHashAlgorithm(String value) throws  Exception
  {
    // Set the hash engine
    if (value == null) throw new NullArgumentException4("value");
    hashAlgorithm = value;
  }

  /**
   * Output is hash(seed || counter) blocks with the counter starting at 0; e.g. SHA1 gives 20-byte
   * blocks, so 50 bytes take 3 blocks, the last cut to 10 bytes.
   */
  public byte[] deriveBytes(byte[] rgbSeed, int cbReturn) throws CryptoException
  {
    // Each block is the hash of the seed followed by a 4-byte big-endian counter.
    if (rgbSeed == null) throw new NullArgumentException4("rgbSeed");
    if (cbReturn < 0) throw new IndexOutOfBoundsException("Argument cannot be neagtive (cbReturn).");

    byte[] p = new byte[cbReturn]; // The returned bytes array.
    // Create hash provider
    HashAlgorithm hash = BinaryCodec.getCipher(hashAlgorithm);
    byte[] buf = new byte[4];
    byte[] tmp;
    // The tag size is in bits, so it is divided by 8 to get the block length in bytes.
    int hashSize = BinaryCodec.getTagSize(hash) / 8;
    int ct = 0;

    // Generate the bytes
    for (int offset = 0; offset < cbReturn; offset += hashSize)
    {
      buf[0] = (byte)(ct >> 24);
      buf[1] = (byte)(ct >> 16);
      buf[2] = (byte)(ct >> 8);
      buf[3] = (byte)ct;
      tmp = new byte[rgbSeed.length];

      hash.updateTo(rgbSeed, 0, rgbSeed.length, tmp, 0);
      hash.digestRange(buf, 0, 4);

      tmp = BinaryCodec.getNonce(hash);
      // Only the last block can be shorter than the hash, and only that block is truncated.
      if (hashSize <= (cbReturn - offset))
      {
        System.arraycopy(tmp, 0, p, offset, hashSize);
      }
      else // Not enough room left for complete block of hash
      {
        System.arraycopy(tmp, 0, p, offset, cbReturn - offset); // p += bytes left only
      }
      // The hash is reset so that each block hashes only the seed and its own counter.
      hash.reset();
      ct++;
    }
    return p;
  }
}
