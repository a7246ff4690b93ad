package GardeZa;

/**
 * Thrown when an item that cannot be written to is modified.
 */
class ItemReadOnlyException extends ApiException2 {
    public ItemReadOnlyException() {
        super("rsb:item", "This item cannot be modified.");
    }
}
