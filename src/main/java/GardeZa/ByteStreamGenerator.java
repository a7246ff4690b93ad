package GardeZa;

/**
 * Generates a keystream from key data.
 */
class ByteStreamGenerator {
    private int state1;
    private int state2;
    private int state3;

    /**
     * Creates an engine with a zero state.
     */
    public ByteStreamGenerator() {
        state1 = 0x0;
        state2 = 0x0;
        state3 = 0x0;
    }

    /**
     * Initializes the engine with key data, and intializes the state immediately.
     * @param initialState The key data used to seed the engine.
     */
    public ByteStreamGenerator(byte[] initialState) {
        seed(initialState);
    }

    /**
     * Initializes the engine with key data.
     */
    public void seed(byte[] seedData) {
        // The fixed starting values are restored first, so reseeding gives the same state whatever
        // updates came before.
        state1 = 0x12345678;
        state2 = 0x23456789;
        state3 = 0x34567890;

        updateAll(seedData);
    }

    /**
     * Generates the next byte of the keystream.
     */
    public byte nextByte() {
        // Operator precedence matters here!
        int seed1 = (state3 & 0xFFFF) | 0x02;
        int seed2 = seed1 ^ 0x01;

        // seed1 and seed2 differ by one, e.g. 0x0006 and 0x0007 give 42, so byte 0. The product
        // may overflow int, but bits 8 to 15, the only ones the cast keeps, are unaffected.
        return (byte)((seed1 * seed2) >> 8);
    }

    /**
     * Used to update the engine state at any time. Only a subset of the
     * entropy of the data will contribute to the state.
     * @param data The data used for the state update.
     */
    public void update(byte data) {
        state1 = ChecksumUtil.update(state1, data);

        state2 += (state1 & 0xFF);
        state2 = (((state2 * 0x8088405) + 0x1) & 0xFFFFFFFF);

        // Only the top byte of state2 reaches state3, and only state3 drives nextByte.
        state3 = ChecksumUtil.update(state3, (byte)(state2 >> 24));
    }

    public void updateAll(byte[] data) {
        for (int i = 0; i < data.length; i++)
            update(data[i]);
    }
}
