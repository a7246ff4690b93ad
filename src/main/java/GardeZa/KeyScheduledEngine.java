/*
 * Runs RoundBlockCipher on one block of the configured size at a time. It uses a single key
 * schedule, built by the constructor for this instance's direction.
 */
package GardeZa;

class KeyScheduledEngine
  extends ModeEngine
{
  private int[] schedule = new int[120];
  private int blockSize = RoundBlockCipher.defaultBlockSize;
  private int rounds = 10;
  
  KeyScheduledEngine(byte[] key, byte[] iv, int mode, int padding, int blockSize)
  {
    super(iv, blockSize, blockSize, mode, padding);
    this.blockSize = blockSize;
    // The key schedule is built for the direction this instance works in
    if ((this.mode == 4) || (this.mode == 3)) {
      // expandKey fills two schedules and returns the round count. The one kept depends on the
      // mode; the other goes to a scratch array.
      this.rounds = RoundBlockCipher.expandKey(key, blockSize, this.schedule, new int[120]);
    } else {
      this.rounds = RoundBlockCipher.expandKey(key, blockSize, new int[120], this.schedule);
    }
    this.finalised = true;
    this.closed = true;
  }
  
  @Override
  protected void processBlock()
    throws Exception
  {
    // Modes 3 and 4 run forwardBlock in place on inputBuffer; other modes run inverseBlock.
    if ((this.mode == 4) || (this.mode == 3)) {
      RoundBlockCipher.forwardBlock(this.inputBuffer, this.schedule, this.rounds, this.blockSize);
    } else {
      RoundBlockCipher.inverseBlock(this.inputBuffer, this.schedule, this.rounds, this.blockSize);
    }
  }
}
