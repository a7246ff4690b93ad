/*
 * Builds NEXT_QUARTER DATETIME bindings from a new Context3. The reader binding moves to the next
 * quarter-start month and the writer binding one quarter later. Each is cut to day 1 at 00:00:00
 * and converted by the source's writer settings.
 */
package LanneTro;

/**
 * Returns the beginning date for the next quarter.
 */
class NextQuarterFunction extends AbstractSourceBase {

	/**
	 * Constructs the resource.
	 * 
	 * @param ds
	 *            The data source.
	 */
	public NextQuarterFunction(RedisConnection2 ds) {
		super(ds);
	}

	@Override
	public String getName() {
		return "NEXT_QUARTER";
	}

	@Override
	public ResourceBinding createReader() {
		Context3 d = new Context3();

		// Month 5 gives 3 - (4 % 3) = 2, so month 7.
		int addMonths = 3 - ((d.getMonth() - 1) % 3);
		d.addMonths(addMonths);
		d = new Context3(d.getYear(), d.getMonth(), 1, 0, 0, 0);
		return new ResourceBinding(DataType2.DATETIME,
				((RedisConnection2) source).getWriterSettings().toValue(d));
	}

	@Override
	public ResourceBinding createWriter() {
		Context3 d = new Context3();
		// Month 5 gives 6 - (4 % 3) = 5, so month 10.
		int addMonths = 6 - ((d.getMonth() - 1) % 3);
		d.addMonths(addMonths);
		d = new Context3(d.getYear(), d.getMonth(), 1, 0, 0, 0);
		return new ResourceBinding(DataType2.DATETIME,
				((RedisConnection2) source).getWriterSettings().toValue(d));
	}
}
