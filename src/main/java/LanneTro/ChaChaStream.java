/*
 * Stream cipher mode over 64-byte blocks: the constructor builds the ChaCha20 state from key,
 * nonce and start counter, and each processBlock XORs the working block with keystream taken from
 * keyStreamBuffer at bufferOffset.
 */
package LanneTro;

/** Transparent ChaCha stream
 */
class ChaChaStream extends BlockCipherMode3 {
  private int[] state               = new int[16];
  private int[] workingState        = new int[16];
  private byte[] keyStreamBuffer    = new byte[64];
  private int bufferOffset          = 0;

  ChaChaStream(byte[] key, byte[] nonce, int mode, int options, long initCounter) {
    super(nonce, 64, 64, mode, options);
    ChaCha20.setupState(state, key, nonce, initCounter);
    direct = true;
    started = true;
    finished = true;
  }

  @Override protected void processBlock() throws Exception {
    ChaCha20.xorKeystream(workingBlock, state, workingState, keyStreamBuffer, bufferOffset);
    bufferOffset += workingBlock.length;
    // The offset wraps at the 64-byte buffer, so the next block resumes mid-keystream; e.g. offset
    // 50 plus a 20-byte block gives 6.
    bufferOffset %= 64;
  }
}
