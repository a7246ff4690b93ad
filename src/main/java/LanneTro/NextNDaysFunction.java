/*
 * Supplies the NEXT_N_DAYS range as two DATETIME bindings formatted by the connection's writer
 * settings: createReader gives midnight of today, and createWriter gives midnight count days
 * ahead.
 */
package LanneTro;

class NextNDaysFunction extends AbstractSourceBase {

	public NextNDaysFunction(RedisConnection2 connection) {
		super(connection);
	}

	@Override
	public String getName() {
		return "NEXT_N_DAYS";
	}

	@Override
	public ResourceBinding createReader() {
		Context3 today = new Context3();
		Context3 date = new Context3(today.getYear(), today.getMonth(), today.getDay(), 0, 0, 0);

		return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) this.source).getWriterSettings().formatDate(date));
	}

	@Override
	public ResourceBinding createWriter() {
		Context3 today = new Context3();
		today.addDays(this.count);
		// Rebuilding the date with zero hour, minute and second drops the time of day, so the
		// bound falls at midnight.
		Context3 date = new Context3(today.getYear(), today.getMonth(), today.getDay(), 0, 0, 0);

		return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) this.source).getWriterSettings().formatDate(date));
	}

}
