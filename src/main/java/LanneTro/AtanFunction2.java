package LanneTro;

public class AtanFunction2 extends FunctionBase implements FunctionDescriptor {
	@Override
	public String describe() {
		return "<rsb:info title='ATAN ( float_expression )' desc='Returns the arc tangent, the angle in radians whose tangent is the specified float expression.'><ns prefix=SqlMath        name=http://www.rssbus.com/formatters/string /><input name='float_expression' desc='The float expression that specifies the tangent of the angle to be returned.' required='true' /><output desc='The angle in radians.' xs:type='double'/></rsb:info>";
	}

	@Override
	public String evaluate(final String[] args) throws FunctionException {
		// Exactly one argument is accepted; zero or two or more are rejected.
		if (args.length != 1) {
			throw ErrorFactory2.createError("ATAN", "You must set one parameter.");
		}
		final double[] value = new double[1];
		// throwCastToNumber is expected to throw; if it returned, value[0] would still be 0.0 and
		// the result would be "0.0".
		if (!NumberUtils.tryParseDouble(args[0], value)) {
			NumberUtils.throwCastToNumber("ATAN", args[0]);
		}
		// Math.atan gives a result in the range -pi/2 to pi/2, and NaN for NaN input; "" + turns
		// the double into its Java string, such as "0.7853981633974483" for input 1.
		return "" + Math.atan(value[0]);
	}
}
