/*
 * SYSDATETIME function that checks its argument count and then returns whatever
 * CurrentTimestampFunction evaluates to for the same arguments.
 */
package LanneTro;

public class SysDateTimeFunction extends AbstractFunction {
	public SysDateTimeFunction() {
		super("SYSDATETIME", 93, 0, 0);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception {
		checkArgCount(args);
		return new CurrentTimestampFunction().evaluate(args);
	}
}
