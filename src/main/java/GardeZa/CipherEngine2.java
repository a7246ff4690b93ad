/*
 * Runs TripleBlockCipher over three key schedules expanded from one key, one block at a time. The
 * constructor fills the schedules from key bytes at offsets 0, 8 and 16 and marks the engine
 * ready. CipherBlockMode then calls processBlock on its block buffer.
 */
package GardeZa;

class CipherEngine2
  extends CipherBlockMode
{
  private int[] schedule1 = new int[32];
  private int[] schedule2 = new int[32];
  private int[] schedule3 = new int[32];
  
  CipherEngine2(byte[] key, byte[] iv, int mode, int padding)
  {
    super(iv, 8, 8, mode, padding);
    IntKeyCipher.expandKey(key, 0, this.schedule1);
    IntKeyCipher.expandKey(key, 8, this.schedule2);
    // A 24-byte key carries a third part; otherwise the first part is reused
    if (key.length == 24)
    {
      this.schedule3 = new int[32];
      IntKeyCipher.expandKey(key, 16, this.schedule3);
    }
    else
    {
      this.schedule3 = this.schedule1;
    }
    this.keyReady = true;
    this.cipherReady = true;
  }
  
  @Override
  protected void processBlock()
    throws Exception
  {
    // Directions 3 and 4 take the inverse pass; every other direction runs the forward pass.
    if ((this.direction == 4) || (this.direction == 3)) {
      TripleBlockCipher.inverseBlock(this.block, this.schedule1, this.schedule2, this.schedule3);
    } else {
      TripleBlockCipher.forwardBlock(this.block, this.schedule1, this.schedule2, this.schedule3);
    }
  }
}
