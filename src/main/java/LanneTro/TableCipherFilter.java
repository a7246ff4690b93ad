/*
 * Adapts Cast5Cipher to BlockCipherMode4: the key is expanded once in the constructor, which keeps
 * the returned key length, and processBlock passes every working block to the encrypt routine.
 */
package LanneTro;

class TableCipherFilter extends BlockCipherMode4 {
  private int[] sBox = new int[16];
  
  private byte[] keyData = new byte[16];
  
  private int keyLen = 16;
  
  TableCipherFilter(byte[] skey, byte[] iv, int keyOffset, int keyLength) {
    super(iv, 8, 8, keyOffset, keyLength);
    this.keyLen = Cast5Cipher.expandKey(skey, this.sBox, this.keyData);
    this.started = true;
    this.finished = true;
  }
  
  @Override
  protected void processBlock() throws Exception {
    Cast5Cipher.encryptBlock(this.workingBlock, this.sBox, this.keyData, this.keyLen);
  }
}
