/*
 * Runs XxteaCipher as the per-block step of BlockCipherMode. The constructor loads the key into
 * four words and marks the mode started and finished. processBlock encrypts the working block for
 * modes 3 and 4 and decrypts it for any other mode.
 */
package LanneTro;

class BlockCipherEngine extends BlockCipherMode {

  private int[] keyWords = new int[4];

  BlockCipherEngine(byte[] cipherKey, byte[] iv, int direction, int cipherType) {
    super(iv, iv.length, iv.length, direction, cipherType);
    XxteaCipher.loadKey(cipherKey, this.keyWords);
    this.started = true;
    this.finished = true;
  }

  @Override
  protected void processBlock() throws Exception {
    if (this.mode == 4 || this.mode == 3) {
      XxteaCipher.encrypt(this.workingBlock, this.keyWords);
    } else {
      XxteaCipher.decrypt(this.workingBlock, this.keyWords);
    }
  }

}
