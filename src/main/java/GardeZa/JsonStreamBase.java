package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base of the JSON streams: turns URI and JSON Query paths into JSON Pointer paths, normalizes
 * the column mappings, and keeps the first error a stream callback caught.
 */
public class JsonStreamBase
{
	protected String charset = "utf-8";
	// True lowercases the mapped column names.
	protected boolean keyMode = true;
	public Exception error;

	// candidate prime hash table sizes
	static int[] hashSizes = new int[] {11,23,31,43,61,83,101,127,149,163,181,211,233,251,271,293,313,347,373,401};

	/**
	 * Throws the error a callback caught, wrapped unless it is already an ApiException2.
	 */
	public void resetState() throws ApiException2
	{
		if (error != null) {
			if (error instanceof ApiException2) {
				throw (ApiException2) error;
			} else {
				throw new ApiException2("JSON parsing error.", StringUtil3.getStackTrace(error));
			}
		}
	}

	/**
	 * The JSON pointer of a URI path or "$" JSON Query path, always starting with "/json" and
	 * without a trailing slash; numeric and "i" bracket indexes are kept in brackets.
	 */
	public static String normalizePath(String uriPath)
	{
		StringBuilder tempString = new StringBuilder(1024);
		StringBuilder buffer = new StringBuilder(1024);
		if (uriPath.length() <= 0) {
			return "";
		}

		try {
			// If path parsing fails the raw path is used as is.
			uriPath = parsePathMode(uriPath, true);
		} catch (Exception e) {}

		boolean matching = false;
		for (int i = 0; i < uriPath.length(); i++) {
			if (uriPath.charAt(i) == '[') {
				matching = true;
				buffer.setLength(0);
			} else if (uriPath.charAt(i) == ']') {
				matching = false;
				if (uriPath.charAt(i - 1) == '\'') {
					// a quoted name: copied without the brackets
					tempString.append(buffer.toString());
				} else if (StringUtil.isNumeric(buffer.toString()) || buffer.toString().toLowerCase().equals("i")) {
					tempString.append("[" + buffer.toString() + "]");
				} else {
					tempString.append(buffer.toString());
				}
				buffer.setLength(0);
			} else if (matching) {
				// Quotes next to the brackets are dropped.
				if (uriPath.charAt(i) != '\'' || (uriPath.charAt(i - 1) != '[' && uriPath.charAt(i + 1) != ']')) {
					buffer.append(uriPath.charAt(i));
				}
			} else if (uriPath.charAt(i) == '\\' || uriPath.charAt(i) == '.') {
				tempString.append("/");
			} else if (i > 0 && uriPath.charAt(i) == '/' && uriPath.charAt(i - 1) == '/') {
				// an extra slash is skipped
			} else {
				tempString.append(uriPath.charAt(i));
			}
		}

		String r = tempString.toString();
		if (!r.startsWith("/")) {
			r = "/" + r;
		}
		if (!r.toLowerCase().startsWith("/json") || (r.length() > 5 && r.charAt(5) != '/' && r.charAt(5) != '[')) {
			r = "/json" + r;
		}
		if (r.endsWith("/")) {
			r = r.substring(0, r.length() - 1);
		}
		return r;
	}

	/**
	 * The mappings with each key turned into a JSON pointer; a true lowercase flag lowercases the
	 * column names. Keys and values must be Strings.
	 */
	public Hashtable normalizeMappings(Hashtable h, boolean lowercase)
	{
		if (h == null) {
			return new Hashtable(1);
		}

		// next-best hash size from the list
		int defaultSize = h.size() * 2;
		for (int i = 0; i < hashSizes.length; i++) {
			if (hashSizes[i] > defaultSize) {
				defaultSize = hashSizes[i];
				break;
			}
		}

		Hashtable result = new Hashtable(defaultSize);
		Enumeration i = h.keys();
		while (i.hasMoreElements()) {
			String key = (String) i.nextElement();
			String value = (String) h.get(key);
			result.put(normalizePath(key), lowercase ? value.toLowerCase() : value);
		}
		return result;
	}

	/**
	 * Converts a "$" JSON Query path to JSON Pointer form; other paths come back unchanged.
	 */
	private static String parsePathMode(String searchPath, boolean caseSensitive)
	{
		// inside a quoted segment '.' is kept as is
		boolean inQuotedSegment = false;

		if (searchPath.indexOf('$') == 0) {
			searchPath = searchPath.substring(1);
			StringBuilder jsonPointerPath = new StringBuilder("/");

			char lastChar = '/';
			for (int i = 0; i < searchPath.length(); i++) {
				if (searchPath.charAt(i) == '.') {
					if (inQuotedSegment) {
						jsonPointerPath.append(".");
					} else if (jsonPointerPath.charAt(jsonPointerPath.length() - 1) != '/') {
						jsonPointerPath.append("/");
					}
				} else if (searchPath.charAt(i) == '[') {
					if (searchPath.charAt(i + 1) != '\'') {
						jsonPointerPath.append("[");
					} else if (caseSensitive) {
						// after a bracket like [1] a slash comes first
						if (i > 1 && searchPath.charAt(i - 1) == ']') {
							jsonPointerPath.append("/");
						}
						jsonPointerPath.append("[");
					} else if (jsonPointerPath.charAt(jsonPointerPath.length() - 1) != '/') {
						jsonPointerPath.append("/");
					}
				} else if (searchPath.charAt(i) == '\'') {
					inQuotedSegment = !inQuotedSegment;
				} else if (searchPath.charAt(i) == ']') {
					// A ']' that closes a quoted name is dropped unless caseSensitive is set.
					if (lastChar != '\'' || caseSensitive) {
						jsonPointerPath.append(']');
					}
				} else {
					jsonPointerPath.append(searchPath.charAt(i));
				}
				lastChar = searchPath.charAt(i);
			}
			return jsonPointerPath.toString();
		}
		return searchPath;
	}

	/**
	 * The value without its surrounding double quotes, when it has both.
	 */
	public static String convertValue(String input)
	{
		if (!StringUtil.isEmpty(input)) {
			if (input.charAt(0) == '"') {
				int last = input.length() - 1;
				if (last > 0 && input.charAt(last) == '"') {
					input = input.substring(1, last);
				}
			}
		}
		return input;
	}
}
