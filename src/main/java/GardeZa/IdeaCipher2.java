package GardeZa;

class IdeaCipher2 extends BlockCipherBase {

  /**
   * Fifty-two 16-bit subkeys filled from the key.
   */
  private short[] roundKeys = new short[52];

  IdeaCipher2(byte[] key, byte[] iv, int populate, int inputLen) {
    // Block size 8 bytes, taken from the base constructor's arguments.
    super(iv, 8, 8, populate, inputLen);
    CipherCore.expandKey(key, roundKeys);
    this.hasKey = this.initialized = true;
  }

  @Override
  protected void processBlock() throws Exception {
    CipherCore.crypt(this.block, roundKeys);
  }

}
