package GardeZa;

/**
 * Two working buffers of 16 ints.
 */
class WorkBuffers {
    public int[] words;
    public int[] keys;

    public WorkBuffers() {
        // The two buffers have a fixed size of 16 and are public, so callers index into them
        // directly.
        words = new int[16];
        keys = new int[16];
    }
}
