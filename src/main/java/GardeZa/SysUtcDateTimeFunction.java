/*
 * SYSUTCDATETIME with TIMESTAMP type: it checks its arguments and returns the current time
 * converted to UTC.
 */
package GardeZa;

import java.sql.Types;

/**
 * Returns the UTC datetime.
 *
 *
 */
public class SysUtcDateTimeFunction extends FunctionBase {
	public SysUtcDateTimeFunction() {
		super("SYSUTCDATETIME", Types.TIMESTAMP, 0, 0);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception {
		checkArguments(args);
		return DateValue2.now().toUtc();

	}
}
