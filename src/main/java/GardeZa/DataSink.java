package GardeZa;

/**
 * The batch a statement queues and then runs in one go: statements are added, executeBatch runs
 * them and gives one count per entry, getState and getError read an entry back, clearBatch
 * empties the batch for reuse.
 */
public interface DataSink
{
    public void addBatch(ParsedStatement statement) throws Exception;

    public void addBatch(ParsedStatement statement, ExecutionContext parameters) throws Exception;

    public void clearBatch() throws Exception;

    public int[] executeBatch() throws Exception;

    public int getState(int index);

    public Exception getError(int index);

    public int count();

    public default void add(ParsedStatement statement) throws Exception { addBatch(statement); }

    public default void addWithParameters(ParsedStatement statement, ExecutionContext parameters) throws Exception { addBatch(statement, parameters); }

    public default Exception getException(int index) { return getError(index); }

    public default void reset() throws Exception { clearBatch(); }
}
