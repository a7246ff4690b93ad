/*
 * Date source named THIS_WEEK. createReader gives midnight at the start of the current week and
 * createWriter gives midnight at the start of the next week, both formatted by the connection's
 * writer settings.
 */
package LanneTro;

class ThisWeekRange extends AbstractSourceBase
{
    public ThisWeekRange(RedisConnection2 connection)
    {
        super(connection);
    }

	@Override
	public String getName()
    {
        return "THIS_WEEK";
    }

	@Override
	public ResourceBinding createReader()
    {
        Context3 td = new Context3();
        // Subtracting the day-of-week index lands on day 0 of this week. If the index is 3, the
        // reader steps back 3 days and the writer steps forward 4, so the two bounds are 7 days
        // apart.
        td.addDays(-1 * td.getDayOfWeek());
        Context3 time = new Context3(td.getYear(), td.getMonth(), td.getDay(), 0, 0, 0);
        return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().formatDateTime(time));
    }

	@Override
	public ResourceBinding createWriter()
    {
        Context3 td = new Context3();
        td.addDays(7 - td.getDayOfWeek());
        Context3 time = new Context3(td.getYear(), td.getMonth(), td.getDay(), 0, 0, 0);
        return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().formatDateTime(time));
    }
}
