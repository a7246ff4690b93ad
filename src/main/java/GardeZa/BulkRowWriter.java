package GardeZa;

/**
 * A writer that takes the rows of statements in batches: each batch is written, closed, and
 * reports how many records went out and the error it met.
 */
public interface BulkRowWriter {
    void write(SqlText cmd) throws Exception;

    void write(SqlText cmd, ExecutionContext ps) throws Exception;

    /**
     * Closes the batch's output, if one is open.
     */
    void createDefaultLogger() throws Exception;

    int[] closeAndGetCounts() throws Exception;

    int getRecordCount(int index);

    Exception getError(int i);

    int getRowCount3();
}
