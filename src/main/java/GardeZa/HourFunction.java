/*
 * HOUR converts its argument to a date value, falling back to a new DateValue2, and returns that
 * value's hour.
 */
package GardeZa;

public class HourFunction extends FunctionBase {
	public HourFunction() {
		super("HOUR", -5, 1, 1);
	}
	
	@Override
	public Object evaluate(Object[] args) throws Exception {
		validateArgs(args);
		DateValue2 dt=Convert.toDateValue(args[0], new DateValue2());
		return dt.getHour();
	}
}
