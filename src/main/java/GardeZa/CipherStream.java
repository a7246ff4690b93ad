package GardeZa;

class CipherStream extends ModeEngine
{
  private int[] keyWords = new int[16];
  private byte[] keyBytes = new byte[16];
  private int rounds = 16;

  CipherStream(byte[] key, byte[] vector,
    int encryptCount, int decryptCount)
  {
    // Block and vector sizes are both 8 bytes.
    super(vector, 8, 8, encryptCount, decryptCount);
    // The round count comes from the key expansion rather than the field default.
    rounds = BlockTransform.expandKey(key, keyWords, keyBytes);
    finalised = true;
    closed = true;
  }

  @Override
  protected void processBlock() throws Exception
  {
    // Transforms the current block in place.
    BlockTransform.transform(inputBuffer, keyWords, keyBytes, rounds);
  }
}
