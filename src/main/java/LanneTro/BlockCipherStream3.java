package LanneTro;

class BlockCipherStream3 extends BlockCipherMode4
{
  private int[] keySchedule = new int[16];
  private byte[] counter = new byte[16];
  private int rounds = 16;

  BlockCipherStream3(byte[] key, byte[] counter, int blockSize, int frameSize)
  {
    super(counter, 8, 8, blockSize, frameSize);
    rounds = BlockCipherCore.expandKey(key, keySchedule, this.counter);
    started = true;
    this.encrypting = true;
  }

  @Override
  protected void processBlock() throws Exception
  {
    BlockCipherCore.encryptBlock(workingBlock, keySchedule, counter, rounds);
  }
}
