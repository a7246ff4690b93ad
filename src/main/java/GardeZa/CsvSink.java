/*
 * Contract for a sink that receives SqlText items, optionally with an ExecutionContext, and
 * reports per-id status and errors before commit and close.
 */
package GardeZa;

public interface CsvSink
{

    public void send(SqlText elem) throws Exception;

    public void send(SqlText elem, ExecutionContext ctx) throws Exception;

    public void flush() throws Exception;

    public int[] getPendingIds() throws Exception;

    public int getStatus(int id);

    public Exception getError(int id);

    public int getCount();

    /** Commits what was sent. */
    public void commit() throws Exception;

    /** Closes the sink. */
    public void close() throws Exception;

}
