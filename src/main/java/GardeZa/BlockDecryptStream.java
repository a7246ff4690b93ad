/*
 * Pairs a mode engine working on 8-byte blocks with key tables filled by CipherTables.setupKey,
 * and runs each block it buffers in place through CipherTables.transformBlock with those same
 * tables.
 */
package GardeZa;

class BlockDecryptStream extends ModeEngine {
  /* Key schedule: 18 subkeys and four 256-entry substitution boxes */
  private int[] roundKeys = new int[18];

  private int[] sBox1 = new int[256];
  private int[] sBox2 = new int[256];
  private int[] sBox3 = new int[256];
  private int[] sBox4 = new int[256];

  BlockDecryptStream(byte[] key, byte[] iv, int paddingType, int streamSize) {
    super(iv, 8, 8, paddingType, streamSize);

    CipherTables.setupKey(key, roundKeys, sBox1, sBox2, sBox3, sBox4);
    finalised = true;
    closed = true;
  }

  @Override
  protected void processBlock() throws Exception {
    CipherTables.transformBlock(inputBuffer, roundKeys, sBox1, sBox2, sBox3, sBox4);
  }
}
