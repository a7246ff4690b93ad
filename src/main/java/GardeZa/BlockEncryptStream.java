/*
 * Expands the key once with CipherKeys.expandKey, then sends each 8-byte block through the inverse
 * transform, or through the forward transform when mode is 3 or 4.
 */
package GardeZa;

class BlockEncryptStream extends CipherBlockMode {
  private int[] roundKeys;

  BlockEncryptStream(byte[] key, byte[] iv, int paddingType, int streamSize) {
    super(iv, 8, 8, paddingType, streamSize);

    if (mode != 4 && mode != 3)
      roundKeys = CipherKeys.expandKey(key);
    else
      roundKeys = CipherKeys.expandKey(key);

    valid = true;
    onDecrypt = true;
  }

  @Override
  protected void processBlock() throws Exception {
    if (mode != 4 && mode != 3)
      CipherKeys.inverseTransformBlock(block, roundKeys);
    else
      CipherKeys.transformBlock(block, roundKeys);
  }
}
