package LanneTro;

class ThisYearPeriod extends AbstractSourceBase {

	public ThisYearPeriod(RedisConnection2 source) {
		super(source);
	}

	@Override
	public String getName() {
		return("THIS_YEAR");
	}

	@Override
	public ResourceBinding createReader() {

		// January 1st of the current year
		Context3 value = new Context3();
		value = new Context3(value.getYear(), 1, 1, 0, 0, 0);

		return(new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().formatDate(value)));
	}

	@Override
	public ResourceBinding createWriter() {

		// January 1st of the next year, so the range runs up to but not including it
		Context3 value = new Context3();
		value.addYears(1);
		value = new Context3(value.getYear(), 1, 1, 0, 0, 0);

		return(new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().formatDate(value)));
	}
}
