package LanneTro;

/**
 * Provides "LAST_90_DAYS" option
 */
class Last90DaysRange extends AbstractSourceBase {

    /**
     * Creates a new instance of Last90DaysRange
     */
    public Last90DaysRange(RedisConnection2 source) {
        super(source);
    }

    /**
     * @return the name of the option
     */
    @Override
    public String getName() {
        return "LAST_90_DAYS";
    }

    /**
     * @return the start of the day 90 days ago
     */
    @Override
    public ResourceBinding createReader() {
        Context3 dt = new Context3();
        // Step back 90 days, then drop the time so the range starts at midnight.
        dt.addDays(-90);
        dt = new Context3(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);
        // The date is formatted with the connection's writer settings, so the text depends on the
        // source.
        return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().formatDate(dt));
    }

    /**
     * @return the start of the current day
     */
    @Override
    public ResourceBinding createWriter() {
        Context3 dt = new Context3();
        // The range ends at midnight today, so the current day itself is not covered.
        dt = new Context3(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);
        return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().formatDate(dt));
    }
}
