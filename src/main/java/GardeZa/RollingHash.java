package GardeZa;

class RollingHash
{
    private int
        state = 0, accumulator = 0, mix = 0;

    public RollingHash()
    {
    }

    /**
     * 
     * @return A byte value of the current mixed state of this <code>RollingHash</code>.
     */
    public byte nextByte()
    {
        // OR-ing in 2 keeps val at least 2, so val and val^1 are never both zero; the product uses
        // the low 16 bits of mix.
        int val = (0xffff & mix) | 2;

        return (byte) ((val * (val ^ 1)) >> 8);

    }

    /**
     * 
     * @param byt Byte to mix into the state.
     */
    public void update(byte byt)
    {
        // 'next' state is a function of the previous state and the byt
        state = CrcCalculator.update(state, byt);

        // Only the low byte of state feeds the accumulator, which then steps as a linear
        // congruential generator.
        accumulator += state & 255;
        accumulator = accumulator * 134775813 + 1;

        // The top byte of the accumulator is folded into mix through the CRC update.
        mix = CrcCalculator.update(mix, (byte) (accumulator >> 24));
    }

}
