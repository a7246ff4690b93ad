package LanneTro;

/**
 * An attribute name of an item, parsed: "prefix:name", "name#n" for the n-th value, "name#" for
 * the number of values, and wildcards ('*', '?') to match several names.
 */
class AnnotationName {

	/** The value position of "name#n", 1-based; -1 for "name#". */
	int statusCode = -1;
	/** The whole name without the "#" suffix, "prefix:name" or "name". */
	String errorMessage = null;
	/** The name without the namespace prefix. */
	String requestId = null;
	/** The namespace prefix, or null when the name has none. */
	String token = null;
	/** True for "name#n" and "name#". */
	boolean retryable = false;
	/** True when the name holds a wildcard. */
	boolean complete = false;

	/**
	 * Parses the name; unless caseSensitive, in upper case as the stores keep their names. A ':'
	 * after an '@' is part of the name, not a prefix separator. Null for an empty name or a "#"
	 * suffix that is not a number.
	 */
	static AnnotationName parse(String name, boolean caseSensitive) {
		if (name == null || name.length() == 0)
			return null;
		AnnotationName parsed = new AnnotationName();
		int hash = name.lastIndexOf('#');
		if (hash != -1) {
			String pos = name.substring(hash + 1);
			name = name.substring(0, hash);
			parsed.retryable = true;
			if (pos.length() > 0) {
				try {
					parsed.statusCode = Integer.parseInt(pos);
				} catch (NumberFormatException e) {
					return null;
				}
				if (parsed.statusCode < 1)
					return null;
			}
		}
		if (!caseSensitive)
			name = StringUtil.toUpperCase(name);
		int idx = name.indexOf(':');
		int at = name.indexOf('@');
		if (idx != -1 && at >= 0 && idx > at)
			idx = -1;
		if (idx != -1) {
			parsed.token = name.substring(0, idx);
			parsed.requestId = name.substring(idx + 1);
		} else {
			parsed.requestId = name;
		}
		parsed.errorMessage = name;
		parsed.complete = name.indexOf('*') != -1 || name.indexOf('?') != -1;
		return parsed;
	}
}
