package GardeZa;

/**
 * A digest made of two digests whose results are concatenated.
 */

public class ConcatenatedDigest extends HashAlgorithm {
  private HashAlgorithm firstDigest;
  private HashAlgorithm secondDigest;

  public ConcatenatedDigest() {
    // 288 bits is 36 bytes, the sum of both inner results. With SHA1 as the second (20 bytes), the
    // first must give 16.
    digestLength = 288;

    try {
      reset();
    }
    catch (Exception ex) {}
  }

  /**
   * Feeds the data to both digests.
   *
   * @param data the input
   * @param offset the start of the input
   * @param length the number of bytes
   * @throws CryptoException
   */
  @Override
  protected void update(byte[] data, int offset, int
                                             length) throws
      CryptoException {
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
   * @throws CryptoException
   */
  @Override
  protected byte[] finish() throws CryptoException {
    byte[] dummy = new byte[0];

    // finish both digests without further input.
    firstDigest.finish(dummy, 0, dummy.length);
    secondDigest.finish(dummy, 0, dummy.length);

    byte[] d1 = CryptoUtils3.getBytes(firstDigest);
    byte[] d2 = CryptoUtils3.getBytes(secondDigest);

    digest = new byte[digestLength / 8];

    // The first result fills the front of digest and the second follows it. If their total
    // differs from digestLength / 8, the copy fails or leaves trailing zeros.
    System.arraycopy(d1, 0, digest, 0, d1.length);
    System.arraycopy(d2, 0, digest, d1.length, d2.length);

    return digest;
  }

  /**
   * Creates the two inner digests.
   *
   * @throws CryptoException
   */
  @Override
  public void reset() throws
      CryptoException {
    firstDigest = new Md5Digest3();
    secondDigest = HashAlgorithm.getInstance("SHA1");
  }
}
