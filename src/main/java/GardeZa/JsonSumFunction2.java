/*
 * Implements a JSON_SUM function, which selects values from a JSON text by a path filter and adds
 * them up. evaluate turns every argument into text and hands them to the static extractJsonValues.
 * That method rewrites the filter into a base path, an optional bracket selector and a postfix,
 * then collects one text value per chosen child node.
 */
package GardeZa;

import java.util.Vector;

/**
 * JSON_SUM() function
 */
public class JsonSumFunction2 extends FunctionBase {
	public JsonSumFunction2() {
		super("JSON_SUM", 8, 1, 2);
	}

	@Override
	public Object evaluate(Object[] p) throws Exception {
		checkArguments(p);

		String[] args = new String[p.length];

		for (int i = 0; i < p.length; i++) {
			Object o = p[i];
			args[i] = Convert.toText(o, (String) null);
		}

		Vector values = extractJsonValues(args);
		// result stays null until a non-null value is added, so a selection with no values yields
		// null rather than 0; e.g. "1.5", null, "2" give 3.5.
		Double result = null;
		double sum = 0;

		for (Object o : values) {
			if (o == null) {
				continue;
			}

			String v = (String) o;

			// A value that cannot be parsed as a number fails the whole call.
			try {
				sum += StringUtil.parseDouble(v, 0.0);
			}
			catch (Exception e) {
				throw ErrorMessages.createError("Function", ErrorMessages.format("The value {0} is not a numeric.", new Object[] { v }));
			}

			result = sum;
		}

		return result;
	}

	public static Vector extractJsonValues(String[] args) throws ApiException2 {
		try {
			String json = args[0];

			if (StringUtil.isNullOrEmpty(json)) {
				return new Vector();
			}

			String filter = "";

			if (args.length >= 2) {
				filter = args[1];
			}

			boolean relative = false;

			// Filters not starting with '/' are relative: their children are indexed from 0, while
			// absolute ones are indexed from 1.
			if (! filter.startsWith("/")) {
				relative = true;
			}

			if (filter.startsWith("$")) {
				filter = filter.substring(1);
			}

			StringBuffer path = new StringBuffer();
			StringBuffer postfix = new StringBuffer();
			String p = "";

			path.append("/json/");

			// E.g. "items[1..3].price" gives path /json/items/, postfix /price and selector 1..3.
			int brOpen = filter.indexOf("[");
			int brClose = filter.indexOf("]");

			// Brackets are only honored when both are present; otherwise the whole filter is the
			// base path and every child of that node is selected.
			if (brOpen != -1 && brClose != -1) {
				String bp = filter.substring(0, brOpen).replace('.', '/');

				path.append(bp);

				if (!bp.endsWith("/") && bp.length() > 0) {
					path.append("/");
				}

				postfix.append(filter.substring(brClose + 1).replace('.', '/'));

				if (!postfix.toString().startsWith("/") && (postfix.toString()).length() > 0) {
					postfix.insert(0, "/");
				}

				p = filter.substring(brOpen + 1, brClose);
			} else {
				String bp = filter.replace('.', '/');

				path.append(bp);

				if (!bp.endsWith("/") && bp.length() > 0) {
					path.append("/");
				}
			}

			boolean selectAll = false;
			boolean range = false;
			int start = -1;
			int end = -1;

			try {
				if (p.length() > 0) {
					// Selector forms: "a..b" is an inclusive range in which an end of -1 leaves it
					// open, "x" or an empty selector picks all, and anything else is one index.
					int idx = p.indexOf("..");

					if (idx > -1) {
						range = true;
						start = StringUtil.parseInt(p.substring(0, idx), -1);
						end = StringUtil.parseInt(p.substring(idx + 2), -1);
					}
					else if (p.equalsIgnoreCase("x")) {
						selectAll = true;
					}
					else {
						start = StringUtil.parseInt(p, -1);
					}
				}
				else {
					selectAll = true;
				}
			}
			catch (RuntimeException e) {
				throw ErrorMessages.createError("Function", ErrorMessages.format("Invalid path :{0}, {1}.", new Object[] { filter, ErrorUtil.getMessage(e) }));
			}

			JsonPathEngine jp = new JsonPathEngine(null, new Object());

			jp.setLenient(true);
			jp.setJson(json);
			jp.setRelative(relative);

			Vector values = new Vector();
			JsonPathNode js = jp.select(path.toString());

        if (js != null) {
				int n = js.getChildCount();

				for (int i = 0; i < n; i++) {
					// Each chosen child is read at path + [r] + postfix; e.g. relative child 1 of
					// the example above is /json/items/[1]/price.
					int r = (relative ? i : i + 1);
					boolean use = false;

					if (range) {
						if (r >= start && (r <= end || end == -1)) {
							use = true;
						}
					}
					else if (selectAll) {
						use = true;
					}
					else if (r == start) {
						use = true;
					}

					if (use) {
						String value = null;
						JsonPathNode o = jp.select(path.toString() + "[" + r + "]" + postfix.toString());

						// A child with no node at the postfix adds a null entry, which evaluate
						// skips.
						if (o != null) {
							value = o.getValue();
						}

						values.add(value);
					}
				}
        }

        return values;
		}
		catch (Exception e) {
			// Every failure, including a bad path, is rethrown as a Function error carrying its
			// message.
			throw ErrorMessages.createError("Function", ErrorUtil.getMessage(e));
		}
	}
}
