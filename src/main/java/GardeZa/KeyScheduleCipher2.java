/*
 * Runs a block cipher through ModeEngine with three 32-int key schedules built from the key bytes
 * at offsets 0, 8 and, for a 24-byte key, 16; processBlock hands inputBuffer and all three
 * schedules to DataTypeUtil.
 */
package GardeZa;

class KeyScheduleCipher2
    extends ModeEngine {

  private int[] keyScheduleA;
  private int[] keyScheduleB;
  private int[] keyScheduleC;

  KeyScheduleCipher2(byte[] keyData, byte[] ivData,
                    int keyBlockSize, int subBlockSize) {
    super(ivData, 8, 8, keyBlockSize, subBlockSize);

    keyScheduleA = new int[32];
    keyScheduleB = new int[32];

    IntKeyCipher.expandKey(keyData, 0, keyScheduleA);
    IntKeyCipher.expandKey(keyData, 8, keyScheduleB);

    // without a third key part the first schedule is reused
    if (keyData.length == 24) {
      keyScheduleC = new int[32];
      IntKeyCipher.expandKey(keyData, 16, keyScheduleC);
    }
    else {
      keyScheduleC = keyScheduleA;
    }

    finalised = true;
    closed = true;
  }

  @Override
  protected void processBlock() throws
      Exception {
    // Modes 3 and 4 encrypt; every other mode value decrypts.
    if (this.mode == 4 || this.mode == 3) {
      DataTypeUtil.encryptBlock(inputBuffer, keyScheduleA, keyScheduleB, keyScheduleC);
    }
    else {
      DataTypeUtil.decryptBlock(inputBuffer, keyScheduleA, keyScheduleB, keyScheduleC);
    }

  }

}
