/*
 * Formats each item's named values as text and writes it to the context's response stream after
 * each item. handleResponse first sets the mode and width from the options. process then builds
 * one item's strings, buffers them and writes them out. Output is either a list of name and value
 * lines per item or a fixed-width table whose columns come from the first item.
 */
package LanneTro;

import java.util.Arrays;
import java.util.Vector;

public class ResponseRenderer implements RequestHandler {
	/**
	 * Width used for every padded cell; an option can set it, with a floor of 10.
	 */
	private int columnWidth = 20;
	/**
	 * 0 means list output and 1 means table output.
	 */
	private int tableMode = 0;
	private int columnCount = 0;
	/**
	 * Table column names, fixed by the first item and reused for later items.
	 */
	private Vector syntaxHighlighter = null;
	/**
	 * Pending output; it is replaced by an empty buffer after each write.
	 */
	private StringBuffer requestHandler = new StringBuffer();
	/**
	 * Count of items processed, so the first item has the value 1.
	 */
	private int httpClient4 = 0;
	/**
	 * Table header line, built for each item but written only for the first.
	 */
	private String httpClient5 = "";
	private String httpClient6 = "";

	/**
	 * Builds one item's header and row strings from the sorted value names. In list mode a name is
	 * listed only when NameUtils.findColumn knows it.
	 */
	private void appendEntries(ODataAnnotations results) {
		Vector entries = results.getNames((String) null, false);

		String[] orderedNames = new String[entries.size()];
		for (int n = 0; n < entries.size(); n++)
			orderedNames[n] = (String) entries.elementAt(n);
		// Sorting gives a stable alphabetical column and line order.
		Arrays.sort(orderedNames);

		if (tableMode == 0) {
			httpClient6 = httpClient6 + "\n  ##### Item " + httpClient4 + "#####\n";

			for (int n = 0; n < orderedNames.length; n++) {
				String entryName = orderedNames[n];
				ColumnInfo3 prop = NameUtils.findColumn(entryName);

				if (prop != null)
					httpClient6 = httpClient6 + "\n" + (padValue(entryName) + " : " + joinValues(results.getValues(entryName, true)));
			}
		} else {
			if (syntaxHighlighter == null) {
				syntaxHighlighter = new Vector<String>();
				for (int n = 0; n < orderedNames.length; n++) {
					String entryName = orderedNames[n];
					ColumnInfo3 prop = NameUtils.findColumn(entryName);
					if (prop != null && (prop.title == null || !prop.title.equals("rss"))) {
						syntaxHighlighter.add(entryName);
						httpClient5 = httpClient5 + padValue(prop.description);
						httpClient6 = httpClient6 + padValue(joinValues(results.getValues(entryName, true)));
						columnCount++;
					}
				}
				// When no known non-"rss" property was found, every name becomes a column. A name
				// unknown to findColumn then has a null prop.
				if (columnCount == 0) {
					for (int n = 0; n < orderedNames.length; n++) {
						String entryName = orderedNames[n];
						ColumnInfo3 prop = NameUtils.findColumn(entryName);
						syntaxHighlighter.add(entryName);
						httpClient5 = httpClient5 + padValue(prop != null ? prop.description : entryName);
						httpClient6 = httpClient6 + padValue(joinValues(results.getValues(entryName, true)));
						columnCount++;
					}
				}
			} else {
				// Later items follow the first item's columns even if their own names differ.
				for (int n = 0; n < syntaxHighlighter.size(); n++) {
					String entryName = (String) syntaxHighlighter.elementAt(n);
					httpClient6 = httpClient6 + padValue(joinValues(results.getValues(entryName, true)));
				}
			}
		}
	}

	@Override
	public void process(RequestContext context, ODataAnnotations requestMeta) throws FunctionException {
		// Resets per-item state, but the column list and item count carry over.
		columnCount = 0;
		httpClient4++;
		httpClient5 = "";
		httpClient6 = "";
		appendEntries(requestMeta);

		// Writes the header only once, above the first row.
		if (httpClient4 == 1)
			requestHandler.append(httpClient5 + "\n");
		requestHandler.append(httpClient6 + "\n");
		writeOutput(context);
	}

	@Override
	public void handleRequest(RequestContext context) throws FunctionException {
		writeOutput(context);
	}

	private void writeOutput(RequestContext context) throws FunctionException {
		try {
			byte[] bytes = StringUtil4.toBytes(requestHandler
					.toString());
			// With no stream the buffer is still cleared, so the text is dropped.
			if (context.responseStream != null) {
				context.responseStream.write(bytes);
				context.responseStream.flush();
			}

			requestHandler = new StringBuffer();
		} catch (Exception e) {
			throw new FunctionException("rsb:console_repsonse",
					"Unable to write to the console.The write failed because of the following error."
							+ ExceptionUtil.messageOf(e));
		}
	}

	private String joinValues(Vector values) {
		String val = "";
		if (values != null) {
			// A single value is returned without escaping; two or more are escaped through
			// NameUtils.escape and joined with commas.
			if (values.size() == 1)
				val = (String) values.elementAt(0);
			else {
				for (int n = 0; n < values.size(); n++) {
					if (n != 0)
						val = val + ',';
					val = val + NameUtils.escape(
							(String) values.elementAt(n), new char[] { ',' },
							'/');
				}
			}
		}
		return val;
	}

	private String padValue(String val) {
		// At width 20, a value of 20 or more characters becomes its first 14 characters plus "
		// ...", 18 in total, and is then padded to 20.
		if (val.length() > columnWidth - 1)
			val = val.substring(0, columnWidth - 6) + " ...";
		// List mode pads on the right, so cells are left-aligned; table mode pads on the left.
		while (columnWidth - val.length() > 0)
			if (tableMode == 0)
				val = val + " ";
			else
				val = " " + val;
		return val;
	}

	@Override
	public void handleRequestError(RequestContext context, FunctionException error) throws FunctionException {
		throw error;
	}

	@Override
	public void handleResponse(RequestContext context) throws FunctionException {
		// Nothing here turns table mode back off.
		if (context.options.tableFormat)
			tableMode = 1;

		String size = context.options.columnWidth;
		if (size != null) {
			// A parsed 0 keeps the current width; any result under 10, such as 5, becomes 10.
			int s = NameUtils.parseInt(size);
			if (s != 0)
				columnWidth = s;
			if (columnWidth < 10)
				columnWidth = 10;
		}
	}
}
