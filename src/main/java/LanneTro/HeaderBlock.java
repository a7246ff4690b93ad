/*
 * Parses and formats header blocks of "Name: value" lines separated by CRLF, where a line starting
 * with space or tab continues the one before it. An instance keeps raw text and the headers parsed
 * from it. setText only stores the text, so parseHeaders must follow before size, getName or
 * getValue reflect it. The static helpers work on any Vector of NamedValue, which parse fills and
 * format writes back out.
 */
package LanneTro;

import java.util.Vector;

class HeaderBlock
{
	private static boolean isWhitespace(char ch)
	{
		return ch == ' ' || ch == '\t';
	}

	HeaderBlock()
	{
	}

	HeaderBlock(String text)
	{
		setText(text);

		parseHeaders();
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public int size()
	{
		return headers.size();
	}

	public String getName(int idx)
	{
		return ((NamedValue) headers.elementAt(idx)).getName();
	}

	public String getValue(int idx)
	{
		return ((NamedValue) headers.elementAt(idx)).getValue();
	}

	public void parseHeaders()
	{
		parse(headers, text);
	}

	static String getHeaderName(String headerLine)
	{
		// A line starting with whitespace is a continuation and has no name; with no colon the
		// whole line counts as the name.
		if (headerLine == null || headerLine.length() == 0
				|| isWhitespace(headerLine.charAt(0)))
			return "";

		int i = headerLine.indexOf(':');

		if (i == -1)
			i = headerLine.length();

		return headerLine.substring(0, i);
	}

	static String getHeaderValue(String headerLine)
	{
		if (headerLine == null || headerLine.length() == 0
				|| isWhitespace(headerLine.charAt(0)))
			return headerLine.substring(0);

		// A ": " separator is preferred and both characters are skipped, so "A: b" and "A:b" both
		// give "b".
		int i = headerLine.indexOf(": ");

		if (i != -1)
			return headerLine.substring(i + 2);

		i = headerLine.indexOf(':');
		if (i == -1)
			return "";

		return headerLine.substring(i + 1);
	}

	public static void parse(Vector headers, String text)
	{
		parse(headers, text, null);
	}

	public static void parse(Vector headers, String text,
			String[] invalidReturn)
	{
		headers.clear();

		if (text == null || text.length() == 0)
			return;

		for (int pos = 0; pos < text.length();)
		{
			String line = "";

			// join folded continuation lines
			for (; pos < text.length();)
			{
				int nxtLine = text.indexOf("\r\n", pos);
				if (nxtLine == -1)
				{
					line += text.substring(pos);
					pos = text.length();
					break;
				}

				line += text.substring(pos, nxtLine);

				pos = nxtLine + 2;

				// A CRLF followed by space or tab folds: the break is kept inside the joined line
				// and the next physical line is appended.
				if (pos == text.length() || !isWhitespace(text.charAt(pos)))
					break;

				line += "\r\n";
			}

			if (line.length() == 0)
				continue;

			// find the first colon outside double quotes
			int quoteCount = 0;
			int idx;
			for (idx = 0; idx < line.length(); idx++)
			{
				char ch = line.charAt(idx);

				if (ch == '"')
					quoteCount++;

				// An odd quote count so far means the colon is quoted; for X-"a:b": c the first
				// colon is skipped and the split gives name X-"a:b" and value c.
				if (ch == ':' && (quoteCount & 1) == 0)
					break;
			}

			if (idx >= line.length())
			{
				// The line is dropped, and only the message for the most recent invalid line
				// remains in invalidReturn[0].
				if (invalidReturn != null)
					invalidReturn[0] = "Invalid header line '" + line + "'.";
				continue;
			}

			String name = line.substring(0, idx++).trim();

			for (; idx < line.length() && isWhitespace(line.charAt(idx)); idx++);

			String val = line.substring(idx).trim();

			// A line with an empty name adds its value to the previous header; if there is none
			// yet, it is kept as a header with an empty name.
			if (name.length() == 0 && !headers.isEmpty())
			{
				((NamedValue) headers.lastElement()).appendWord(val);
			}
			else
			{
				headers.addElement(new NamedValue(name, val));
			}
		}
	}

	public static String format(Vector headers)
	{
		String result = "";

		for (int i = 0; i < headers.size(); i++)
		{
			NamedValue header = (NamedValue) headers.elementAt(i);

			if (header.getName().length() > 0)
				result += header.getName() + ":";

			// A header with an empty name is written as a line starting with a space, which parse
			// would fold into the previous line.
			result += ' ' + header.getValue() + DEFAULT_LINE_SEPARATOR;
		}
		return result;
	}

	public static boolean containsHeader(Vector headers, String headerName)
	{
		for (int i = 0; i < headers.size(); i++)
		{
			NamedValue name = (NamedValue) headers.elementAt(i);
			if (name.equalsNameIgnoreCase(headerName))
				return true;
		}

		return false;
	}

	public static NamedValue findHeader(Vector headers, String name)
	{
		if (headers == null)
			return null;

		for (int i = 0; i < headers.size(); i++)
		{
			NamedValue header = (NamedValue) headers.elementAt(i);

			if (header.equalsNameIgnoreCase(name))
				return header;
		}

		return null;
	}

	public static String getHeaderValue(Vector messageHeaders, String name)
	{
		NamedValue value = findHeader(messageHeaders, name);
		// An absent header and a header with an empty value both give "".
		return value != null ? value.getValue() : "";
	}

	public static String unfold(String value)
	{
		String unfolded = "";
		int pos = 0;
		int next;

		while (pos < value.length())
		{
			// A CRLF followed by space or tab is removed while the whitespace stays, other CRLFs
			// are kept and a trailing one is dropped: "a\r\n b\r\n" gives "a b".
			next = value.indexOf("\r\n", pos);
			if (next < 0)
			{
				unfolded += value.substring(pos);
				pos = value.length();
			}
			else
			{
				unfolded += value.substring(pos, next);
				pos = next + 2;

				if (pos < value.length() && !isWhitespace(value.charAt(pos)))
					unfolded += DEFAULT_LINE_SEPARATOR;
			}
		}

		return unfolded;
	}

	private String text = "";
	private Vector headers = new Vector();
	private static final String DEFAULT_LINE_SEPARATOR = "\r\n";
}
