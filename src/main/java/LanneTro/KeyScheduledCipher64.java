/*
 * A block cipher mode with 16-byte blocks whose subkeys and round count come from
 * AesCipherCore.expandKey. The second table it fills is thrown away. processBlock always encrypts,
 * whatever the mode.
 */
package LanneTro;

class KeyScheduledCipher64 extends BlockCipherBase {
  private int[] subkeys = new int[64];
  private int rounds = 10;

  KeyScheduledCipher64(byte[] password, byte[] iv, int mode, int padding) {
    super(iv, 16, 16, mode, padding);
    this.rounds = AesCipherCore.expandKey(password, this.subkeys, new int[64]);
    this.started = true;
    this.finished = true;
  }

  @Override
  protected void processBlock() throws Exception {
    AesCipherCore.encryptBlock(this.workingBlock, this.subkeys, this.rounds);
  }
}
