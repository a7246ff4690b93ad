/*
 * Hands each working block to a ChaCha20 instance set up from the key, IV and nonce; the
 * constructor marks the mode direct, started and finished at once.
 */
package LanneTro;

class GcmEngine extends BlockCipherMode4
{
  private ChaCha20 gmac = new ChaCha20();

  GcmEngine(byte[] key, byte[] iv, int mode, int padding, long nonce)
  {
    super(iv, 64, 64, mode, padding);
    this.gmac.init(key, iv, nonce);
    this.direct = true;
    this.started = true;
    this.finished = true;
  }

  @Override
  protected void processBlock()
    throws Exception
  {
    this.gmac.process(this.workingBlock);
  }
}
