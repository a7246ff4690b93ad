/*
 * Fixed 16-byte block processor on ModeEngine. The constructor expands the key into the forward
 * round-key slot for modes 3 and 4 and into the inverse slot otherwise, and processBlock applies
 * the matching forward or inverse transform in place on inputBuffer with the returned round count.
 */
package GardeZa;

class AesCipherCore extends ModeEngine {
    private int[] roundKeys = new int[64];
    private int rounds = 10;


    AesCipherCore(byte[] key, byte[] iv, int keyFlags, int flags) {
        super(iv, 16, 16, keyFlags, flags);
        if (mode == 4 || mode == 3) {
            rounds = BlockOps.expandKey(key, roundKeys,
                    new int[64]);
        } else {
            rounds = BlockOps.expandKey(key, new int[64],
                    roundKeys);
        }
        finalised = true;
        closed = true;
    }

    @Override
    protected void processBlock()
            throws Exception {
        if ((mode == 4) || (mode == 3)) {
            BlockOps.transformBlock(inputBuffer, roundKeys, rounds);
        } else {
            BlockOps.inverseTransformBlock(inputBuffer, roundKeys, rounds);
        }

    }
}
