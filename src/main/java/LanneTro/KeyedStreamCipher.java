/*
 * Cipher mode over 8-byte blocks. It sets the key on one Rc4Cipher7 state in the constructor and
 * XORs each working block through XorKeystreamCipher with that same state.
 */
package LanneTro;

class KeyedStreamCipher extends BlockCipherMode5 {
   private Rc4Cipher7 keyState = new Rc4Cipher7();

   KeyedStreamCipher(byte[] key, byte[] iv, int direction, int mode) {
      super(iv, 8, 8, direction, mode);
      this.keyState.setKey(key);
      this.direct = true;
      this.started = true;
      this.finished = true;
   }

   @Override
   protected void processBlock() throws Exception {
      XorKeystreamCipher.xorDecrypt(this.workingBlock, this.keyState);
   }
}
