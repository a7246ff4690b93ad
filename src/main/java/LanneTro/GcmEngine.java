package LanneTro;

/**
 * Block mode whose block step passes each block through a ChaCha20 instance set up from the key,
 * IV and nonce.
 */
class GcmEngine extends BlockCipherMode4
{
  private ChaCha20 gmac = new ChaCha20();

  GcmEngine(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt1, int paramInt2, long paramLong)
  {
    // Uses 64-byte blocks and runs as a reusable multi-block stream.
    super(paramArrayOfByte2, 64, 64, paramInt1, paramInt2);
    this.gmac.init(paramArrayOfByte1, paramArrayOfByte2, paramLong);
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
