package GardeZa;

/**
 * The outcome of writing rows into a cache table: the rows written, the latest change time seen
 * in the time check column, and the error that stopped the transfer, if any.
 */
class BulkResult
{
    public int affectedRows;
    public CalendarDate lastRecordTime;
    public Exception errorCause;

    /**
     * Adds the rows of another batch; the later change time and the first error are kept.
     */
    public void merge(BulkResult other)
    {
        affectedRows += other.affectedRows;
        if (lastRecordTime == null || (other.lastRecordTime != null && other.lastRecordTime.compareTo(lastRecordTime) > 0))
            lastRecordTime = other.lastRecordTime;
        if (errorCause == null)
            errorCause = other.errorCause;
    }
}
