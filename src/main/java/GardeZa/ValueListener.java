package GardeZa;

/**
 * Callback receiving column values as strings or long values.
 */
public interface ValueListener {
    void writeString(int colIndex, String colValue);
    void writeLong(long valueIndex, int colIndex);
}
