package GardeZa;

/**
 * Creates column values for a result row.
 */
public interface ValueFactory {
    /**
     * Builds a column value for the given row and table reference.
     */
    ColumnValue create(ResultCursor row, TableRef ref, CacheSettings factory) throws Exception;
}
