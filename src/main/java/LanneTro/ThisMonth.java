package LanneTro;

class ThisMonth extends AbstractSourceBase {

	public ThisMonth(RedisConnection2 source) {
		super(source);
	}

	@Override
	public String getName() {
		return "THIS_MONTH";
	}

	/**
	 * Start of this month at midnight.
	 */
	@Override
	public ResourceBinding createReader() {
		DateTime2 dt = new DateTime2();
		DateTime2 start = new DateTime2(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
		return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().convert(start));
	}

	/**
	 * End bound is the first day of next month, so the range runs up to but not including it.
	 */
	@Override
	public ResourceBinding createWriter() {
		DateTime2 dt = new DateTime2();
		dt.addMonths(1);
		DateTime2 start = new DateTime2(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
		return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().convert(start));
	}
}
