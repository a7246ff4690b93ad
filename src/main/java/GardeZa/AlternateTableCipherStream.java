/*
 * Applies TableCipher to each buffered block for ModeEngine. The constructor expands the key once
 * into 18 round keys and four 256-entry tables. processBlock then decrypts in modes 3 and 4 and
 * encrypts in every other mode.
 */
package GardeZa;

class AlternateTableCipherStream extends ModeEngine {
  private int[] roundKeys = new int[18];
  private int[] sBox0 = new int[256];
  private int[] sBox1 = new int[256];
  private int[] sBox2 = new int[256];
  private int[] sBox3 = new int[256];

  AlternateTableCipherStream(byte[] key, byte[] counter, int readBlockLen, int writeBlockLen) {
    super(counter, 8, 8, readBlockLen, writeBlockLen);
    TableCipher.expandKey(key, roundKeys, sBox0, sBox1, sBox2, sBox3);
    // These flags are set only after key expansion, so the tables are filled before any block is
    // processed.
    finalised = true;
    closed = true;
  }

  @Override
  protected void processBlock() throws Exception {
    if ((mode == 4) || (mode == 3)) {
      TableCipher.decryptBlock(inputBuffer, roundKeys, sBox0, sBox1, sBox2, sBox3);
    }
    else {
      TableCipher.encryptBlock(inputBuffer, roundKeys, sBox0, sBox1, sBox2, sBox3);
    }
  }
}
