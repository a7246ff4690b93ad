/*
 * Adapts an XorUtil keyed block routine to BlockCipherMode3: the constructor expands the key once
 * into an 18-entry array and four 256-entry tables, and processBlock runs each working block
 * through them.
 */
package LanneTro;

class KeyedBlockFilter extends BlockCipherMode3 {
  private int[] xp = new int[18];
  private int[] xs0 = new int[256];
  private int[] xs1 = new int[256];
  private int[] xs2 = new int[256];
  private int[] xs3 = new int[256];
  
  KeyedBlockFilter(byte[] skey, byte[] iv, int keyOffset, int keyLength) {
    super(iv, 8, 8, keyOffset, keyLength);
    XorUtil.expandKey(skey, this.xp, this.xs0, this.xs1, this.xs2, this.xs3);
    this.started = true;
    this.finished = true;
  }
  
  @Override
  protected void processBlock() throws Exception {
    // Modes 3 and 4 decrypt; every other mode encrypts.
    if (this.mode == 4 || this.mode == 3) {
      XorUtil.decryptBlock(this.workingBlock, this.xp, this.xs0, this.xs1, this.xs2, this.xs3);
    } else {
      XorUtil.encryptBlock(this.workingBlock, this.xp, this.xs0, this.xs1, this.xs2, this.xs3);
    } 
  }
}
