package LanneTro;

/**
 * Base for records that carry a one-byte type tag fixed at construction.
 */
public abstract class TypedRecord {

    /**
     * Record type
     */
    public final byte type;

    /**
     * Constructor
     * 
     * @param type data type
     */
    protected TypedRecord(byte type) {
        this.type = type;
    }

    
}
