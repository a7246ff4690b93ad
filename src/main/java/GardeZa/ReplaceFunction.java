/*
 * Implements REPLACE over three arguments: it returns null when any argument is null or the
 * subject is empty, otherwise every match of the search text is replaced.
 */
package GardeZa;

/**
 * Replaces a string by other.
 *
 *
 */
public class ReplaceFunction extends FunctionBase {
	public ReplaceFunction() {
		super("REPLACE", 12, 3, 3);
	}

	@Override
	public Object evaluate(Object[] parms) throws Exception {
		checkArguments(parms);
		if (parms[0] == null || parms[1] == null || parms[2] == null)
			return null;
		String subject = converter.asString(parms[0], (String) null);
		if (StringUtil.isEmpty(subject))
			return null;
		String search = converter.asString(parms[1], (String) null);
		// An empty search text returns the replacement alone; for example, REPLACE('abc', '', 'x')
		// gives 'x'.
		if ("".equals(search))
			return converter.asString(parms[2], (String) null);
		String replace = converter.asString(parms[2], (String) null);
		return StringUtil.replaceAll(subject, search, replace);
	}
}
