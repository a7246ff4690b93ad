/*
 * Holds a pair of shorts and tests bit masks against the second one only.
 */
package LanneTro;

public class ShortFlags extends ShortBase {
    
    public static int LIMIT = 254;
    
    private short first;
    private short second;
    
    /**
     * Always returns 0 and stores both values as given.
     */
    public int set(final short first, final short second) {
        this.first = first;
        this.second = second;
        return 0;
    }

    public short getFirst() {
        return first;
    }

    public short getSecond() {
        return second;
    }
    
    public boolean hasFlags(short mask) {
        // Tests only the second value. For example, with second 5 and mask 4, 5 & 4 = 4, which is
        // greater than 0, so it returns true.
        return (second & mask) > 0;
    }
}
