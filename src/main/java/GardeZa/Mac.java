package GardeZa;

/**
 * A keyed hash: a key is set, data is fed through update and doFinal returns the code.
 */
abstract class Mac {

  /** Length of the code in bits. */
  protected int macLength;
  protected byte[] macResult;
  protected byte[] secretKey;

  public abstract void setKey(byte[] key) throws CryptoException3;

  public abstract void reset() throws CryptoException3;

  protected abstract void update(byte[] in, int pos, int len) throws CryptoException3;

  protected abstract byte[] doFinal() throws CryptoException3;
}
