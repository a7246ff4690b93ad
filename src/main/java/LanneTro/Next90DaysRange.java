package LanneTro;

/**
 * Supplies a date range from today at midnight to 90 days ahead at midnight.
 */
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
		DateTime2 now = new DateTime2();
		// Time of day is dropped so the start is midnight today.
		DateTime2 today = new DateTime2(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0);
		return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)this.source).getWriterSettings().formatDate(today));
	}

	@Override
	public ResourceBinding createWriter() {
		DateTime2 now = new DateTime2();
		// Days are added before truncating, so the end is midnight of day 90.
		now.addDays(90);

		DateTime2 today = new DateTime2(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0);
		return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)this.source).getWriterSettings().formatDate(today));
	}
}
