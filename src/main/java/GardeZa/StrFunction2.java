package GardeZa;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Returns character data converted from numeric data.
 */
public class StrFunction2 implements Formatter2 {

	/**
	 * Returns XML documentation for the function.
	 * @return XML documentation for the function.
	 */
	@Override
	public String getDocumentation() {
		return "<rsb:info title='STR ( float_expression [ , integer_length [ , integer_decimal ] ] )' desc='Returns the character data converted from the numeric data. For example, STR(123.45, 6, 1) returns 123.5.'><ns prefix=SqlString         name=http://www.sqlformat.example/formatters/string /><input name='float_expression' desc='The float expression.' req='true' /><input name='length' desc='The optional total length to return. This includes decimal point, sign, digits, and spaces. The default is 10.'/><input name='decimal' desc='The optional number of places to the right of the decimal point. The decimal must be less than or equal to 16.'/><output desc='The string.'/></rsb:info>";
	}

	/**
	 * Formats the data.
	 * @param args Format data.
	 * @return The formatted value.
	 */
	@Override
	public String format(String[] args) throws ApiException2 {

		// check for errors
		double d = 0;
		// One to three arguments: number, optional length (default 10), optional decimal count.
		if (args.length < 1)
			throw ErrorFactory.createException("STR", "You must set one parameter.", new Object[0]);
		if (args.length > 3)
			throw ErrorFactory.createException("STR", "You can set at most three parameters.", new Object[0]);
		try {
			d = Double.parseDouble(args[0]);
		}
		catch (Exception e) {
			throw ErrorFactory.createException("STR", "You must provide a number to convert.", new Object[0]);
		}
		int n = 10;
		if (args.length > 1) {
			// A length that fails to parse stays at -1 and is rejected as non-positive below.
			n = -1;
			try {
				n = Integer.parseInt(args[1]);
			}
			catch (Exception e) {
			}
			if (n < 0)
				throw ErrorFactory.createException("STR", "You must specify a positive number for the length.", new Object[0]);
			// A length of zero returns null, not an empty string.
			if (n == 0) return null;
		}
		int decimals = -1;
		if (args.length > 2) {
			try {
				decimals = Integer.parseInt(args[2]);
			}
			catch (Exception e) {
			}
			if (decimals < 0)
				throw ErrorFactory.createException("STR", "You must provide a positive number for the decimal parameter.", new Object[0]);
			// Decimal counts above 16 are capped at 16 instead of rejected.
			if (decimals > 16) decimals = 16;
		}

		// build value
		String value = "";
		if (d < 0) {
			value = "-";
			d = Math.abs(d);
			// The minus sign uses one place of the total length.
			n--;
		}
		if (decimals > 0)
			d = roundTo(decimals, d);
		long l = toLong(Math.floor(d));
		String whole = "";
		String frac = "";
		// A whole part too long for the width gives n stars, e.g. 12345 with length 3 gives "***".
		if (longToString(l).length() > n) {
			String stars = "";
			for (; n-- > 0;) stars += "*";
			return stars;
		}
		whole = longToString(l);
		n -= whole.length();
		// When decimals are not given they stay -1, so only the whole part is returned, with no
		// rounding.
		if (decimals <= 0) {
			value += whole;
			return value;
		}
		// At most one place left cannot hold a point plus a digit, so the fraction is dropped.
		if (n <= 1) {
			value += whole;
			return value;
		}
		n--;
		whole += ".";
		double frac1 = roundTo(decimals, d % 1);
		int digits = Math.min(n, decimals);
		// Adding 1 keeps leading zeros: frac 0.05 with 2 digits gives 105, which becomes "05"
		// after the first character is removed.
		l = BigDecimal.valueOf(frac1).add(BigDecimal.ONE).movePointRight(digits).longValue();
		frac = longToString(l);
		frac = frac.substring(1);
		value += whole + frac;

		// return the value
		return value;

	}

	private static long toLong(double value) {
		return new Double(value).longValue();
	}

	private static String longToString(long value) {
		return value + "";
	}

	/**
	 * Rounds the value half up to the given number of decimals.
	 */
	private static double roundTo(int decimals, double frac) {
		return new BigDecimal(frac).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

}
