package GardeZa;

/**
 * A non-aggregate function that returns its first argument if it is neither
 * NULL nor empty, and its second argument otherwise.
 * 
 *  <br/>
 * <b>Declaration:</b>
 * <blockquote>
 * <tt>varchar ISNULL(varchar <i>value</i>, varchar <i>substitute</i>)</tt>
 * </blockquote>
 * E.g.
 * SELECT ISNULL(country,'Unknown') FROM customer
 */
public class IsNullFunction2 extends FunctionBase {

	public IsNullFunction2() {
		// The last two arguments give exactly two arguments, the minimum and maximum.
		super("ISNULL", -1, 2, 2);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception {
		checkArguments(args);
		// A value whose text form is empty counts as missing, just like null.
		if (args[0] == null || Convert.toText(args[0], (String) null).length() <= 0)
			return args[1];
		else
			return args[0];
	}
}
