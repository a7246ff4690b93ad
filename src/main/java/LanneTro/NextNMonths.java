/*
 * Produces datetimes at midnight on the first of a month, converted through the source's writer
 * settings: one month ahead for the reader and count + 1 months ahead for the writer.
 */
package LanneTro;

class NextNMonths extends AbstractSourceBase {

	public NextNMonths(RedisConnection2 source) {
		super(source);
	}

	@Override
	public String getName() {
		return "NEXT_N_MONTHS";
	}

	@Override
	public ResourceBinding createReader() {
		Context3 dt = new Context3();
		dt.addMonths(1);
		Context3 start = new Context3(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
		return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().convert(start));
	}

	@Override
	public ResourceBinding createWriter() {
		Context3 dt = new Context3();
		// If the new Context3 falls in March and count is 2, the writer gives June 1 while the
		// reader gives April 1.
		dt.addMonths(1 + count);
		Context3 start = new Context3(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
		return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().convert(start));
	}
}
