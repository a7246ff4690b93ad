package LanneTro;

/** Transparent ChaCha stream
 */
class ChaChaStream extends BaseBlockCipher {
  private int[] state               = new int[16];
  private int[] workingState        = new int[16];
  private byte[] keyStreamBuffer    = new byte[64];
  private int bufferOffset          = 0;

  ChaChaStream(byte[] key, byte[] nonce, int mode, int options, long initCounter) {
    super(nonce, 64, 64, mode, options);
    ChaCha20Engine.initState(state, key, nonce, initCounter);
    streaming = true;
    noPadding = true;
    inPlace = true;
  }

  @Override protected void processBlock() throws Exception {
    ChaCha20Engine.processBytes(block, state, workingState, keyStreamBuffer, bufferOffset);
    bufferOffset += block.length;
    bufferOffset %= 64;
  }
}
