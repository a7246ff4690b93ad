/*
 * Runs a 64-bit-style block cipher inside the block-chaining base. The constructor expands the key
 * into four words through XteaCipher7 and keeps the round count, and processBlock transforms
 * workBlock in place.
 */
package GardeZa;

class BlockCipherStream extends CipherBlockMode {
  private int[] keyWords = new int[4];
  private int rounds = 32;

  BlockCipherStream(byte[] key, byte[] iv, int mode, int inputEnc, int rounds) {
    super(iv, 8, 8, mode, inputEnc);

    XteaCipher7.bytesToKey(key, keyWords);
    this.rounds = rounds;

    padded  = true;
    finalized = true;
  }

  @Override
  protected void processBlock() throws Exception {
    // Modes 3 and 4 encipher; every other mode deciphers.
    if (this.mode == 4 || this.mode == 3) {
      XteaCipher7.encipher(workBlock, keyWords, rounds);
    } else  {
      XteaCipher7.decipher(workBlock, keyWords, rounds);
    }
  }
}
