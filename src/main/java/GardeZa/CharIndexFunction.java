/*
 * Evaluates CHARINDEX by passing its arguments to a shared IndexOfFunction and turning the
 * returned string into an int, or -1 when it does not convert.
 */
package GardeZa;

/**
 * CHARINDEX: position of a substring within a string.
 *
 */
public class CharIndexFunction extends FunctionBase {
	
	private static final IndexOfFunction searcher = new IndexOfFunction();

	public CharIndexFunction() {
		super("CHARINDEX", 4, 2, 3);
	}
	
	@Override
	public Object evaluate(Object[] args) throws Exception {
		String str;
		String lkup;
		
		checkArguments(args);
		
		// A null first or second argument yields null, not -1.
		if (args[0] == null || args[1] == null) return null;
		
		// 2 arguments (no start position)
		if (args.length == 2) {
			// The searched string is args[1]; args[0], and args[2] when given, go in as the
			// parameters.
			str = searcher.evaluate(converter.asString(args[1], (String)null), new String[] {converter.asString(args[0], (String)null)});		
		}
		// 3 arguments (start position given)
		else {
			lkup = searcher.evaluate(converter.asString(args[1], (String)null), new String[] {converter.asString(args[0], (String)null), converter.asString(args[2], (String)null)});
			
			return converter.asInt(lkup, -1);
		}
		
		return converter.asInt(str, -1);
	}

}
