/*
 * Produces datetimes at midnight on the first of a month, converted through the source's writer
 * settings: the month of a new Context3 for the reader and the month after it for the writer.
 */
package LanneTro;

class ThisMonth extends AbstractSourceBase {

	public ThisMonth(RedisConnection2 source) {
		super(source);
	}

	@Override
	public String getName() {
		return "THIS_MONTH";
	}

	@Override
	public ResourceBinding createReader() {
		Context3 dt = new Context3();
		Context3 start = new Context3(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
		return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().convert(start));
	}

	@Override
	public ResourceBinding createWriter() {
		Context3 dt = new Context3();
		dt.addMonths(1);
		Context3 start = new Context3(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
		return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().convert(start));
	}
}
