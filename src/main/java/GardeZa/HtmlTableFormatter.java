/*
 * Renders one item's attributes as an HTML table: header and footer open and close the page, and
 * format writes one two-cell row per attribute name in sorted order, escaping names and values.
 */
package GardeZa;

import java.util.Arrays;

class HtmlTableFormatter implements Formatter {

	@Override
	public String footer() throws ApiException2
	{
		return "</body></html>";
	}

	@Override
	public String header(ConnectionSettings4 item, String[] formatters) throws ApiException2
	{
		return "<html><body>";
	}

	@Override
	public String format(ConnectionSettings4 item) throws ApiException2
	{
		String ret = "<table>";

		String[] cols = item.getAttributeNames();
		// Sorting gives a row order independent of how the item lists its attributes; the sort
		// works in place on the returned array.
		Arrays.sort(cols);

		for (int i = 0; i < cols.length; i++)
		{
			// Each value is looked up under the attribute name with "#1" appended.
			String val = item.getAttribute(cols[i] + "#1");
			// A null value stays null after escaping, and string concatenation then writes the
			// text null into the cell.
			ret += "<tr><td>" + escapeHtml(cols[i]) + "</td><td>" + escapeHtml(val) + "</td></tr>";
		}

		ret += "</table>";

		return ret;
	}

	private static String escapeHtml(String s)
	{
		// For example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public String describe()
	{
		return "<rsb:info title='[item.*]' descr='Formats the attributes of an item as a HTML table.'/>";
	}
}
