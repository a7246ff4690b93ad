/*
 * Immutable record holding flags, a count and a timestamp, passing type byte -3 to TypedRecord;
 * each helper tests one flag bit.
 */
package LanneTro;

public class FlaggedRecord extends TypedRecord {
    public final int flags;
    public final int count;
    public final long timestamp;

    public FlaggedRecord(int flags, int count, long timestamp) {
        super((byte) -3);
        this.flags = flags;
        this.count = count;
        this.timestamp = timestamp;
    }

    public boolean hasFlagOne() {
        return (flags & 1) > 0;
    }

    public boolean hasFlagTwo() {
        return (flags & 2) > 0;
    }

    public boolean hasFlagFour() {
        return (flags & 4) > 0;
    }
}
