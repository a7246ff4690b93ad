package GardeZa;

/**
 * Block cipher with a variable block size and rounds that come from the key expansion.
 */
class KeyScheduledEngine
  extends ModeEngine
{
  private int[] schedule = new int[120];
  private int blockSize = RoundBlockCipher.defaultBlockSize;
  private int rounds = 10;
  
  KeyScheduledEngine(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt1, int paramInt2, int paramInt3)
  {
    super(paramArrayOfByte2, paramInt3, paramInt3, paramInt1, paramInt2);
    this.blockSize = paramInt3;
    // The key schedule is built for the direction this instance works in
    if ((this.mode == 4) || (this.mode == 3)) {
      this.rounds = RoundBlockCipher.expandKey(paramArrayOfByte1, paramInt3, this.schedule, new int[120]);
    } else {
      this.rounds = RoundBlockCipher.expandKey(paramArrayOfByte1, paramInt3, new int[120], this.schedule);
    }
    this.finalised = true;
    this.closed = true;
  }
  
  @Override
  protected void processBlock()
    throws Exception
  {
    if ((this.mode == 4) || (this.mode == 3)) {
      RoundBlockCipher.inverseBlock(this.inputBuffer, this.schedule, this.rounds, this.blockSize);
    } else {
      RoundBlockCipher.forwardBlock(this.inputBuffer, this.schedule, this.rounds, this.blockSize);
    }
  }
}
