package LanneTro;

/**
 * Makes the rows of named properties that the metadata tables and the cache pass around.
 */
public class RowFactory {

    public static MetadataRow create() {
        return new InMemoryDataItem();
    }

    public static MetadataRow createRow() { return create(); }

    /**
     * A new row holding the properties of the given one.
     */
    public static MetadataRow copyRow(MetadataRow row) throws FunctionException {
        MetadataRow copy = create();
        copy.copyFrom(row);
        return copy;
    }
}
