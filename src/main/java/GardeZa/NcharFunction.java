package GardeZa;

/**
 * Implements the SQL function NCHAR(unicode). This function operates by
 * accepting a unicode numeric value and returns the unicode character
 * representation. A null input returns the NUL character. If the unicode
 * value is not valid then NULL is returned.
 */
public class NcharFunction extends FunctionBase {
	public NcharFunction() {
		super("NCHAR", 12, 1, 1);
	}

	/**
	 * Evaluates the NCHAR(unicode) function.
	 * 
	 * @param input
	 *            the input object that will be evaluated via the NCHAR function.
	 * @throws Exception
	 *             thrown if unable to check arguments.
	 * @return the processed output from this function execution.
	 */
	@Override
	public Object evaluate(Object[] input) throws Exception {
		checkArguments(input);

		if (input[0] == null)
			return "\0";

		// A value that does not convert falls back to -1 and so returns null.
		int unicodeVal = Convert.toInt(input[0], -1);

		// Only 0 to 65535 is accepted: 65 gives "A", and code points above 0xFFFF give null.
		if (unicodeVal < 0 || unicodeVal > Character.MAX_VALUE)
			return null;

		char character = (char) unicodeVal;
		return "" + character;
	}
}
