/*
 * NEGATE expression function: returns the arithmetic negation of its single argument, passes null
 * through, and rejects non-numeric types.
 */
package GardeZa;

import java.math.BigDecimal;

public class NegateFunction extends FunctionBase {
	public NegateFunction() {
		super("NEGATE", -99, 1, 1);
	}

	@Override
	public Object evaluate(Object[] opts) throws Exception {
		checkArgs(opts);
		if (opts[0] == null)
			return null;
		if(opts[0] instanceof Short){
			// Short arithmetic is promoted to int, so a Short argument yields an Integer result.
			return (short)0 - (short)opts[0];
		}
		if(opts[0] instanceof Integer){
			// Negating Integer.MIN_VALUE overflows and returns the same value; Long.MIN_VALUE
			// behaves the same way.
			return 0 - (int)opts[0];
		}
		if(opts[0] instanceof Long){
			return 0 - (long)opts[0];
		}
		if(opts[0] instanceof Double){
			return 0 - (double)opts[0];
		}
		if(opts[0] instanceof Float){
			return 0 - (float)opts[0];
		}
		if(opts[0] instanceof BigDecimal) {
			BigDecimal value = ((BigDecimal) opts[0]);
			return new BigDecimal("0").subtract(value);
		}
		// Any other type, such as Byte or a String, ends here with an error.
		throw ErrorMessages.create("Function", ErrorMessages.get("Invalid dataTypes for Function NEGATE."), new Object[0]);
	}

}
