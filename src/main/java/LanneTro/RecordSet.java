package LanneTro;

/**
 * The outcome of loading rows into a cache table: the rows written, the latest change time seen
 * in the time check column, and the error that stopped the load, if any.
 */
class RecordSet
{
    public int affectedRows;
    public Context3 maxTime;
    public Exception error;

    /**
     * Adds the rows of another batch; the later change time and the first error are kept.
     */
    public void merge(RecordSet other)
    {
        affectedRows += other.affectedRows;
        if (maxTime == null || (other.maxTime != null && other.maxTime.compareTo(maxTime) > 0))
            maxTime = other.maxTime;
        if (error == null)
            error = other.error;
    }
}
