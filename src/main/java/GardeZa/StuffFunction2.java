/*
 * Implements STUFF, which replaces count characters of the first argument with the fourth
 * argument, starting at the 1-based position given in the second argument.
 */
package GardeZa;

public class StuffFunction2 extends FunctionBase {
	public StuffFunction2() {
		super("STUFF", 12, 4, 4);
	}
	
	@Override
	public Object evaluate(Object[] varArgs) throws Exception {
		checkArgs(varArgs);
		
		Object o = varArgs[0];
		if (o == null) return null;
		
		String s = Convert.asString(varArgs[0], (String)null);
		String what = Convert.asString(varArgs[3], (String)null);
		int where;
		try {
			where = Convert.asInt(varArgs[1], 0) - 1;
		} catch (Exception ex) {
			throw ErrorMessages.create("Function", ErrorMessages.translate("You must specify an integer for the start position."), new Object[0]);
		}
		int count;
		try {
			count = Convert.asInt(varArgs[2], 0);
		} catch (Exception ex) {
			throw ErrorMessages.create("Function", ErrorMessages.translate("You must specify an integer for the length."), new Object[0]);
		}
		
		// Returns null for a position before 1 or past the last character, or for a negative
		// length. Example: ("abcdef", 2, 3, "XY") gives where 1 and returns "a" + "XY" + "ef" =
		// "aXYef". A length that runs past the end just drops the rest of the string.
		if (where < 0 || where >= s.length() || count < 0) return null;
		
		return s.substring(0, where) + what + s.substring(Math.min(s.length(), where + count));
	}
}
