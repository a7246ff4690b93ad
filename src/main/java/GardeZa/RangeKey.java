/*
 * Immutable holder for two int bounds and a long seed; the superclass receives the byte tag -2.
 */
package GardeZa;

final class RangeKey extends ByteTagBase
{
    public final int lowBound;
    public final int highBound;
    public final long seed;

    public RangeKey(int lowBound, int highBound, long seed) {
        super((byte) -2);
        this.lowBound = lowBound;
        this.highBound = highBound;
        this.seed = seed;
    }
}
