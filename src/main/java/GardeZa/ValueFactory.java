package GardeZa;

/**
 * Writes the rows of a cursor into a cache table.
 */
public interface ValueFactory {
    /**
     * Writes the rows of the cursor into the referenced table and returns the outcome.
     */
    BulkResult create(ResultCursor row, TableRef ref, CacheSettings factory) throws Exception;
}
