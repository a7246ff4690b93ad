/*
 * An 8-byte block cipher that loads the key into four ints; the caller's round count and initial
 * sum are stored and passed with the key to OperationKind for every block.
 */
package GardeZa;

class XteaCipher5 extends CipherStreamBase {
    private int[] key;
    private int rounds;
    private int initialSum;

    XteaCipher5(byte[] keyBytes, byte[] iv, int mode, int feedbackSize, int rounds, int initialSum) {
        super(iv, 8, 8, mode, feedbackSize);
        this.key = new int[4];
        this.rounds = 32;
        this.initialSum = 0;
        OperationKind.loadKey(keyBytes, key);
        this.rounds = rounds;
        this.initialSum = initialSum;
        finished = true;
        closed = true;
    }

    @Override
    protected void nextBlock() throws Exception {
        OperationKind.processBlock(block, key, rounds, initialSum);
    }
}
