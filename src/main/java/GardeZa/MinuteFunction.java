/*
 * Implements MINUTE: after the argument check, the first parameter is converted to a date and its
 * minute is returned.
 */
package GardeZa;

public class MinuteFunction extends FunctionBase {
	public MinuteFunction() {
		super("MINUTE", -5, 1, 1);
	}

	@Override
	public Object evaluate(Object[] params) throws Exception {
		this.checkArgs(params);
		DateValue2 value = Convert.toDate(params[0], new DateValue2());
		return value.getMinute();
	}
}
