package GardeZa;

/**
 * Provides the raw bytes of a key value.
 */
public interface RawKeyBytes extends BlockTransform2
{
    /**
     * Callers get the stored array, not a copy.
     */
    public byte[] getBytes();
}
