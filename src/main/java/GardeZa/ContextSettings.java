/*
 * Exposes a request context as an item. Resolving a name returns a comma-joined list of another
 * item's attributes, and listing returns context variable names that match both the requested
 * pattern and the stored filter. Writes only change the output format setting. filter() returns a
 * new view over the same context instead of changing this one.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.Vector;

class ContextSettings extends TempAttributeItem {
	// the _context variable
	public static final String CONTEXT_NAME = "_context";
	// filter used for listing variables
	public String filter = "*";
	// the context being viewed
	private RequestContext context = null;

	@Override
	public void setValue(String attr, String value) throws ApiException2 {
		// Any name that contains "settings:" passes this check. The text after the prefix length
		// is then compared case-insensitively with "outputformat", so "settings:OutputFormat" sets
		// the format and any other setting throws.
		if (attr.indexOf("settings:") == -1) {
			throw new ApiException2("rsb:context",
					"You can only change the settings using the context object.");
		}

		if (attr.substring("settings:".length()).toLowerCase().equals("outputformat")) {
			this.context.options.format = value;
		} else {
			throw new ApiException2("rsb:context", "Invalid setting " + attr);
		}
	}

	public ContextSettings(RequestContext con) {
		context = con;
		itemName = CONTEXT_NAME;
	}

	@Override
	public RsbItem filter(String match, boolean forWrite) {
		ContextSettings settings = new ContextSettings(context);
		settings.filter = match;
		return settings;
	}

	@Override
	public String resolveAttribute(String name, boolean forWrite)
			throws ApiException2 {
		// For any other name, an item with a=1 and b set twice to x and y resolves to
		// "a=1,b#1=x,b#2=y". Null values print as empty, and an unknown item gives an empty
		// string.
		if (name.equals(CONTEXT_NAME)) {
			return "CONTEXT";
		} else {
			RsbItem item = context.getItem(name);
			String result = "";

			if (item != null) {
				// list all attributes of the item
				Vector list = item.findItems("*");

				for (int i = 0; i < list.size(); i++) {
					if (i != 0)
						result += ",";
					String attr = (String) list.get(i);

					int count = item.getAttributeCount(attr);
					if (count <= 1) {
						// get the only variable
						String value = item.getAttribute(attr);

						if (value == null)
							value = "";

						result += attr + "=" + value;
					} else {
						// output all the numbered attributes
						for (int j = 1; j <= count; j++) {
							if (j != 1)
								result += ",";
							String value = item.getAttributeValue(attr, j);

							if (value == null)
								value = "";

							result += attr + "#" + j + "=" + value;
						}
					}
				}
			}

			return result;
		}
	}

	@Override
	public Vector listMatches(String match, boolean forWrite) {
		if (match == null)
			match = "*";

		// list variables from the current context
		Vector list = new Vector();
		Enumeration e = context.getVariables().keys();
		while (e.hasMoreElements()) {
			// read the key
			String key = (String) e.nextElement();
			// A key is kept only if it matches both the requested pattern (null becomes "*") and
			// the filter set through filter().
			if (WildcardMatch.matchPattern(key, match)
					&& WildcardMatch.matchPattern(key, filter))
				list.add(key);
		}

		return list;
	}
}
