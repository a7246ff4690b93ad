/*
 * Supplies DATETIME bindings formatted through the source's writer settings, so the source must be
 * a RedisConnection2. The reader gets midnight of the date from a new Context3, and the writer
 * gets midnight 90 days later.
 */
package LanneTro;

class Next90DaysRange extends AbstractSourceBase
{
	public Next90DaysRange(RedisConnection2 conn)
	{
		super(conn);
	}

	@Override
	public String getName() {
		return "NEXT_90_DAYS";
	}

	@Override
	public ResourceBinding createReader()
	{
		Context3 now = new Context3();
		// Rebuilding from year, month and day with zeros drops the time of day.
		Context3 today = new Context3(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0);
		return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)this.source).getWriterSettings().formatDate(today));
	}

	@Override
	public ResourceBinding createWriter() {
		Context3 now = new Context3();
		now.addDays(90);

		Context3 today = new Context3(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0);
		return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)this.source).getWriterSettings().formatDate(today));
	}
}
