package GardeZa;

/**
 * Defines values for specifying the origin for seek operations of streams.
 */
public enum SeekOrigin {
    /**
     * Specifies the origin at the beginning of the stream.
     */
    BEGIN,
    /**
     * Specifies the origin at the current position in the stream.
     */
    CURRENT,
    /**
     * Specifies the origin at the end of the stream.
     */
    END
}
