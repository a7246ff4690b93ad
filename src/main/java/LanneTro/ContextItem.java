package LanneTro;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The "_context" item: lists the items of the request context with their attributes, and changes
 * the settings of the context.
 */
class ContextItem extends UnsupportedItem {

	/**
	 * Scripts reach this item under the "_context" item name.
	 */
	public static final String CONTEXT_NAME = "_context";

	// filter used for listing the items
	public String filterPattern = "*";

	// the context being viewed
	private RequestContext context = null;

	public ContextItem(RequestContext context) {
		this.context = context;
		this.itemName = CONTEXT_NAME;
	}

	/**
	 * Only the settings can be written, as "settings:outputformat"; any other name is an error.
	 */
	@Override
	public void setAttr(String attr, String value) throws FunctionException {
		if (attr.indexOf("settings:") == -1) {
			throw new FunctionException("rsb:context",
					"You can only change the settings using the context object.");
		}

		if (attr.substring("settings:".length()).toLowerCase().equals("outputformat")) {
			this.context.options.format = value;
		} else {
			throw new FunctionException("rsb:context", "Invalid setting " + attr);
		}
	}

	@Override
	public ODataAnnotations filter(String filter, boolean lowerCase) {
		// The filter only records the pattern on a new item bound to the same context.
		ContextItem ret = new ContextItem(context);
		ret.filterPattern = filter;
		return ret;
	}

	/**
	 * The item's own name gives "CONTEXT"; the name of another item gives its attributes as
	 * "name=value" pairs joined by commas, an attribute of several values as "name#1=value",
	 * "name#2=value"... A missing value is written as "".
	 */
	@Override
	public String getAttr(String name, boolean lowerCase) throws FunctionException {
		if (name.equals(CONTEXT_NAME)) {
			return "CONTEXT";
		}

		ODataAnnotations item = context.getItem(name);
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

	/**
	 * The names of the items of the context that match both the given pattern and this item's
	 * filter.
	 */
	@Override
	public Vector getAttrList(String filter, boolean lowerCase) {
		if (filter == null)
			filter = "*";

		Vector ret = new Vector();
		Enumeration e = context.getItems().keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (GlobMatcher.matches(key, filter) && GlobMatcher.matches(key, filterPattern))
				ret.add(key);
		}
		return ret;
	}
}
