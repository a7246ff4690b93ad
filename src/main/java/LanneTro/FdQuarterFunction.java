/*
 * Returns the first day of a date's quarter, with the date defaulting to now and optionally
 * shifted by args[1] quarters. For example, a May date with offset 1 moves to August, then back
 * (8-1)%3=1 month to July, which gives July 1.
 */
package LanneTro;

public class FdQuarterFunction extends AbstractFunction {

	/**
	 * Constructor for the FdQuarterFunction object.
	 */
	public FdQuarterFunction() {
		super("FDQUARTER", 93, 1, 2);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception {
		checkArgCount(args);

		Context3 date = sharedRegistry.toDateTime(args[0], Context3.now());
		if (args.length >= 2) {
			date.addMonths(sharedRegistry.toInt(args[1], 0) * 3);
		}
		
		date.addMonths(-1 * ( (date.getMonth()-1) % 3));

		return new Context3(date.getYear(), date.getMonth(), 1);
	}
}
