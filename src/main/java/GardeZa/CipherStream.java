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
    rounds = Cast5Cipher.expandKey(key, keyWords, keyBytes);
    finalised = true;
    closed = true;
  }

  @Override
  protected void processBlock() throws Exception
  {
    // Transforms the current block in place; modes 3 and 4 (the stream modes) take the forward
    // cipher for their keystream.
    if (mode == 4 || mode == 3)
      Cast5Cipher.encryptBlock(inputBuffer, keyWords, keyBytes, rounds);
    else
      Cast5Cipher.decryptBlock(inputBuffer, keyWords, keyBytes, rounds);
  }
}
