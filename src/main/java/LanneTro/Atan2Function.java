/*
 * Implements a two-argument ATN2 function. describe returns an rsb:info markup block naming both
 * inputs and the double output. evaluate parses each string argument as a double and returns
 * Math.atan2 of the pair as a string.
 */
package LanneTro;

public class Atan2Function extends FunctionBase implements FunctionDescriptor {
	public String describe() {
		return "<rsb:info " + "title='ATN2 ( float_expression1 , float_expression2 )' " +
			"desc='Returns the angle in radians between the positive x-axis and the " +
			"ray from the origin to the point " + "(y, x) where x and y are the values " +
			"of the two specified " + "float expressions.'>" + 
			"<ns prefix=SqlMath        name=http://www.formatters.example/formatters/string />" + 
			"<input name='float_expression1' desc='The float expression that is the " +
			"y-coordinate.' required='true' />" + 
			"<input name='float_expression2' desc='The float expression that is the " +
			"x-coordinate.' required='true' />" + 
			"<output desc='The angle in radians between the two coordinates.' xs:type='double'/>" + 
			"</rsb:info>";
	}

	public String evaluate(String[] args) throws FunctionException {
    if (args.length != 2) {
      throw ErrorFactory2.create("ATN2", "Two parameters are required.", new Object[0]);
    }

    double[] x1Val = new double[1];
    if (!NumberUtils.tryParse(args[0], x1Val)) {
      NumberUtils.reportInvalid("ATN2", args[0]);

    }

    double x1 = x1Val[0];

    double[] x2Val = new double[1];
    if (!NumberUtils.tryParse(args[1], x2Val)) {
      NumberUtils.reportInvalid("ATN2", args[1]);

    }

    double x2 = x2Val[0];

    // The first argument is passed as y and the second as x, so ("1", "1") yields
    // 0.7853981633974483 and ("1", "-1") yields 2.356194490309345. Concatenating with "" gives the
    // Double.toString form.
    return Math.atan2(x1, x2) + "";
  }
}
