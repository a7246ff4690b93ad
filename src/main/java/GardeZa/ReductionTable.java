package GardeZa;

/**
 * A modulus of the form 2^bits - c that {@link Tables} reduces by (the Ed448 group order): it
 * takes length 32-bit words, the top word holding shift bits (all 32 when shift is 0), and c is
 * the little-endian value of the first count words of data.
 */
class ReductionTable {
    public final int length;
    public final int shift;
    public final int count;
    public final int[] data;

    public ReductionTable(int length, int shift, int count, int[] data) {
        this.length = length;
        this.shift = shift;
        this.count = count;
        this.data = data;
    }
}
