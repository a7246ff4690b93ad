package GardeZa;

/**
 *
 * Callback interface for handling string values with a numeric index.
 */
public interface IndexedStringHandler
{
    /**
     * Handles a string value at the given index.
     *
     * @param index the index
     * @param value the string value
     */
    public void accept(int index, String value);
}
