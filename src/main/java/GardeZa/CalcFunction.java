/*
 * Evaluates one arithmetic, bitwise, comparison or boolean expression string through Expression2
 * and returns the result as text. evaluate parses the expression, evaluates it with a null
 * argument, and turns a parse failure into an XmlWriterException whose message marks the failing
 * column. runSelfTests passes fixed expressions to check, which prints Passed or a Failed line
 * with the expected and actual text instead of throwing.
 */
package GardeZa;

public class CalcFunction implements Formatter2 {
	@Override
	public String getInfo() {
		return "<rsb:info title='[rss:attr | expr(expression)]' desc='Evaluates the mathematical expression.'>"
				+ "<ns prefix=String "
				+ "        name=http://www.vendor.example/formatters/string />"
				+ "<input name='expression' desc='The expression.'/>"
				+ "<output desc='The value of the expression.'/>"
				+ "</rsb:info>";
	}
	
	@Override
	public String evaluate(String[] attrs, String[] args)
			throws ApiException2 {
		// Only args[0] is used. Extra arguments are ignored and attrs is never read.
		if (args.length < 1) {
			throw new ApiException2(StringUtil.shortName(this), 
					"You must set one parameter.");
		}

		String expr = args[0];
		// A null or empty expression is returned unchanged instead of being parsed.
		if (StringUtil.isNullOrEmpty(expr)) {
			return expr;
		}

		try {
			Expression2 calc = Expression2.parse(expr);

			return calc.evaluate(null);
		} catch (CodedException ex) {
			String msg = "Invalid expression syntax.";
			// A positive error code is treated as a 1-based column. Code 5 puts four spaces before
			// the caret, so the caret sits under the fifth character of the echoed expression.
			if (ex.getErrorCode() > 0) {
				msg += StringUtil.NEWLINE + expr + StringUtil.NEWLINE;
				for (int i = 0; i < ex.getErrorCode() - 1; i++) {
					msg += " ";
				}
				msg += "^";
			}
			
			throw new XmlWriterException(msg);
		}
	}

	public static void runSelfTests(String[] args) {
		
		// add
		check("12+34+56+78+90", "270");
		
		// sub mul div
		check("-15*2+3*(1+2)", "-21");
		
		// mod
		check("1+((2-3)*4/5%(6+7)-8)*9", "-78.2");
		
		// neg
		check("-1--1", "0");
		
		// acc
		check("1.1+2.2-3.3*4.4/5.5%6.6", "0.6600000000000001");
		
		// int_conv_bit_xor bit_and
		check("~1|2&3^4", "-2");
		
		// bool_or bool_and bool_not
		check("true || true && false", "true");
		
		// comp_ge comp_le comp_ne comp_eq
		check("1>=2 || 3!=4 && 5<=5", "true");
		
		// > < priority
		check("1+2-3* 4/5 >=6<=7", "true");
		
		// && || & | **
		check("1+2-3* 4/5 >=6<=7>8 <9&&10||11& 12|13**14%15^(16+17)", "true");
		
		// float_from_int int_from_bool
		check("!!!!true+~~~~~2", "-2");
		
		// pow priority
		check("3**3*2", "54");
	}
	
	private static void check(String expr, String expect) {
		try {
			Expression2 calc = Expression2.parse(expr);
			
			String s = calc.evaluate(null);
			if (s.equals(expect)) {
				System.out.println("Passed...");
			} else {
				System.out.println("Failed:[calc:" + expr + ", expected:" + expect + ", result:" + s + "]...");
			}
			
		} catch (CodedException ex) {
			System.out.println("Failed:" + StringUtil.describe(ex));
		}
	}

}
