/*
 * A mode engine with 16-byte blocks that expands the key once into round keys and transforms each
 * input block in place.
 */
package GardeZa;

class RoundKeyCipher extends ModeEngine 
{

    private int[] roundKeys;
    private int rounds;

    RoundKeyCipher(byte[] key, byte[] iv, int operation, int padding) 
    {
        super(iv, 16, 16, operation, padding);
        // Both key schedules get 64 ints. expandKey fills them and returns the round count, which
        // replaces the default of 10.
        this.roundKeys = new int[64];
        this.rounds = 10;
        // Modes 3 and 4 keep the first schedule from expandKey. Every other mode keeps the second.
        // processBlock must use the same mode test so that each schedule is paired with the
        // matching transform.
        if (this.mode == 4 || this.mode == 3)
            this.rounds = BlockOps.expandKey(key, this.roundKeys, new int[64]);
        else
            this.rounds = BlockOps.expandKey(key, new int[64], this.roundKeys);
        this.finalised = true;
        this.closed = true;
    }

    @Override
    protected void processBlock() throws Exception 
    {
        // Modes 3 and 4 run the forward transform, and all other modes run the inverse transform,
        // on the current input buffer.
        if (this.mode == 4 || this.mode == 3)
            BlockOps.transformBlock(this.inputBuffer, this.roundKeys, this.rounds);
        else
            BlockOps.inverseTransformBlock(this.inputBuffer, this.roundKeys, this.rounds);
    }
}
