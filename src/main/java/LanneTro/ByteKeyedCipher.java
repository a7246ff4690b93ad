/*
 * A block cipher mode with 8-byte blocks whose key schedule comes from Cast5Cipher.expandKey. That
 * call fills the subkey and sbox tables and returns the round count. processBlock encrypts the
 * working block in modes 3 and 4 and decrypts it in every other mode.
 */
package LanneTro;

class ByteKeyedCipher extends BlockCipherMode3 {
  private int[] subkeys = new int[16];
  private byte[] sbox = new byte[16];
  private int rounds = 16;

  ByteKeyedCipher(byte[] password, byte[] iv, int mode, int padding) {
    super(iv, 8, 8, mode, padding);
    this.rounds = Cast5Cipher.expandKey(password, this.subkeys, this.sbox);
    this.started = true;
    this.finished = true;
  }

  @Override
  protected void processBlock() throws Exception {
    if (this.mode == 4 || this.mode == 3) {
      Cast5Cipher.encryptBlock(this.workingBlock, this.subkeys, this.sbox, this.rounds);
    } else {
      Cast5Cipher.decryptBlock(this.workingBlock, this.subkeys, this.sbox, this.rounds);
    }
  }
}
