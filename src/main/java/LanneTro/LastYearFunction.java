/*
 * Supplies "LAST_YEAR" as DATETIME strings formatted by the connection's writer settings: the
 * reader gives January 1 of the previous year and the writer gives January 1 of the current year.
 */
package LanneTro;

class LastYearFunction extends AbstractSourceBase {

	public LastYearFunction(RedisConnection2 source) {
		super(source);
	}

	@Override
	public String getName() {
		return("LAST_YEAR");
	}

	@Override
	public ResourceBinding createReader() {

		// January 1st of the previous year
		Context3 value = new Context3();
		// The year is shifted before truncation, so a current year N gives N-1, month 1, day 1.
		value.addYears(-1);
		value = new Context3(value.getYear(), 1, 1, 0, 0, 0);

		return(new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().formatDate(value)));
	}

	@Override
	public ResourceBinding createWriter() {

		// January 1st of the current year
		Context3 value = new Context3();
		value = new Context3(value.getYear(), 1, 1, 0, 0, 0);

		return(new ResourceBinding(DataType2.DATETIME, ((RedisConnection2)source).getWriterSettings().formatDate(value)));
	}
}
