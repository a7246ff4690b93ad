package LanneTro;

/**
 * A dynamic expression source that provides the start of the next year.
 */
class PowerFunction2 extends AbstractSourceBase {

    /**
     * basic constructor
     * @param c
     */
    public PowerFunction2(RedisConnection2 c)
    {
        super(c);
    }

    /**
     * @return the name of this source
     */
    public String getName()
    {
        return "NEXT_YEAR";
    }

    /**
     * @return the first day of the next year
     */
    public ResourceBinding createReader()
    {
        Context3 dtSource = new Context3();
        dtSource.addYears(1);
        // Rebuilding from the year alone drops month, day and time. For example, a current date in
        // the middle of 2030 plus one year gives 2031-01-01 00:00:00.
        dtSource = new Context3(dtSource.getYear(), 1, 1, 0, 0, 0);
        return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().convertDate(dtSource));
    }

    /**
     * @return the first day of the year after the next one
     */
    public ResourceBinding createWriter()
    {
        Context3 dtSource = new Context3();
        dtSource.addYears(2);
        dtSource = new Context3(dtSource.getYear(), 1, 1, 0, 0, 0);
        return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().convertDate(dtSource));
    }
}
