/*
 * Stream mode over 8-byte blocks: the constructor keys one Rc4Cipher9 engine, and each
 * processBlock XORs the working block with that engine's keystream.
 */
package LanneTro;

class EightByteBlockStream extends BlockCipherMode4 {
  private Rc4Cipher9 engine;

  EightByteBlockStream(byte[] key, byte[] nonce, int mode, int options) {
    super(nonce, 8, 8, mode, options);
    engine = new Rc4Cipher9();
    engine.setKey(key);
    direct = true;
    started = true;
    finished = true;
  }

  @Override protected void processBlock() throws Exception {
      XorHelper.xorKeystream(workingBlock, engine);
  }
}
