/*
 * Block engine with 8-byte blocks: the key is expanded once into 52 short round keys, and
 * IdeaCipher3.cipherBlock processes each buffered block with them.
 */
package GardeZa;

class IdeaCipher2 extends ModeEngine {

  private short[] roundKeys = new short[52];

  IdeaCipher2(byte[] key, byte[] iv, int populate, int inputLen) {
    super(iv, 8, 8, populate, inputLen);
    IdeaCipher3.expandKey(key, roundKeys);
    this.finalised = this.closed = true;
  }

  @Override
  protected void processBlock() throws Exception {
    IdeaCipher3.cipherBlock(this.inputBuffer, roundKeys);
  }

}
