package GardeZa;

/**
 * A digest made of two digests whose results are concatenated.
 */

public class ConcatenatedDigest extends Digest {
  private Digest firstDigest;
  private Digest secondDigest;

  public ConcatenatedDigest() {
    // 288 bits is 36 bytes, the sum of both inner results. With SHA1 as the second (20 bytes), the
    // first must give 16.
    digestBits = 288;

    try {
      init();
    }
    catch (Exception ex) {}
  }

  /**
   * Feeds the data to both digests.
   *
   * @param data the input
   * @param offset the start of the input
   * @param length the number of bytes
   * @throws ConfigException
   */
  @Override
  protected void engineUpdate(byte[] data, int offset, int
                                             length) throws
      ConfigException {
    if (data == null) {
      throw new NullArgumentException("data");
    }

    // The same range is fed to both digests, so their states stay aligned on one input.
    firstDigest.update(data, offset, length, data, offset);
    secondDigest.update(data, offset, length, data, offset);
  }

  /**
   * Completes both digests and returns their results one after the other.
   *
   * @return byte[]
   * @throws ConfigException
   */
  @Override
  protected byte[] engineDigest() throws ConfigException {
    byte[] dummy = new byte[0];

    // finish both digests without further input.
    firstDigest.finish(dummy, 0, dummy.length);
    secondDigest.finish(dummy, 0, dummy.length);

    byte[] d1 = CipherUtil2.getBytes(firstDigest);
    byte[] d2 = CipherUtil2.getBytes(secondDigest);

    digestValue = new byte[digestBits / 8];

    // The first result fills the front of digestValue and the second follows it. If their total
    // differs from digestBits / 8, the copy fails or leaves trailing zeros.
    System.arraycopy(d1, 0, digestValue, 0, d1.length);
    System.arraycopy(d2, 0, digestValue, d1.length, d2.length);

    return digestValue;
  }

  /**
   * Creates the two inner digests.
   *
   * @throws ConfigException
   */
  @Override
  public void init() throws
      ConfigException {
    firstDigest = new Connection5();
    secondDigest = Digest.getInstance("SHA1");
  }
}
