/*
 * Splits a header parameter string such as a=1; b="x;y" into a Vector of name/value pairs. It then
 * joins continuation pieces into the piece whose name holds *0, and percent-decodes each value
 * whose name ended in *. An encoded value may begin with charset'language' ahead of its data, and
 * the charset is kept for decoding. containsName and findValue match names without regard to case
 * and use the first match.
 */
package GardeZa;

import java.util.Vector;

class HeaderParameter2
{
	private String name = "";
	private String value = "";
	private String charset;
	private String language;
	private boolean encoded = false;

	/**
	 * Whitespace is trimmed first, and then one leading and one trailing quote are dropped; with
	 * both flags, ` "a b" ` gives a b.
	 */
	private static String trimSlice(char[] source, int start, int end, boolean strip, boolean unquote)
	{
		if (strip)
		{
			for (; start < source.length && Character.isWhitespace(source[start]); start++)
			{
			}
			for (; end > start && Character.isWhitespace(source[end - 1]); end--)
			{
			}
		}

		if (unquote)
		{
			if (start < end && source[start] == '"')
			{
				start++;
			}

			if (start < end && source[end - 1] == '"')
			{
				end--;
			}
		}

		return new String(source, start, end - start);
	}

	public static Vector parseHeader(String headerValue) throws ProtocolException
	{
		return parseParams(headerValue, ';');
	}

	private static String decodeWithCharset(String value, String charset, String language)
	{

		byte[] raw = StringUtil4.getBytes(value);
		ByteArrayBuilder result = new ByteArrayBuilder();
		result.setEncoding(charset);

		int pos = 0;
		while (pos < raw.length)
		{
			byte item = raw[pos++];

			// Each % takes the next two bytes through CipherDecoder.parseHexByte and skips past
			// them; all other bytes are appended as they are.
			if (item == 37)
			{ // %
				item = CipherDecoder.parseHexByte(raw, pos);
				pos += 2;
			}
			result.append((int) item);
		}

		return result.getString();
	}

	public static Vector parseParams(String content, char separator) throws ProtocolException
	{
		Vector p = new Vector();
		int mode = 0;
		int apostrophe = 0;
		int quotes = 0;
		String attributeName = "";
		String attributeValue = "";
		int quoted = 0;
		char[] s = new char[]{};
		if (content != null && content.length() > 0) s = content.toCharArray();
		int pos = 0;
		int start = 0;
		for (; pos < s.length; pos++)
		{
			char ch = s[pos];
			// Mode 0 reads a name up to '=' and restarts it at each ';'; mode 1 reads a value up
			// to the separator when it is outside double quotes. For a=1; b="x;y" this yields a=1
			// and b=x;y.
			switch (mode)
			{
				case 0:
					if (ch == ';')
					{
						start = pos + 1;
					}
					else if (ch == '=')
					{
						attributeName = trimSlice(s, start, pos, true, false);
						start = pos + 1;
						mode = 1;
					}
					break;
				case 1:
					if (ch == '"')
					{
						quoted = quoted == 0 ? 1 : 0;
					}
					else if (ch == separator && quoted == 0)
					{
						attributeValue = trimSlice(s, start, pos, true, true);

						p.addElement(new HeaderParameter2(attributeName, attributeValue));
						start = pos + 1;
						mode = 0;
					}
					break;
			}
		}
		// A value that runs to the end of the input is still added, while a trailing name with no
		// '=' is dropped.
		if (mode == 1)
		{
			attributeValue = trimSlice(s, start, pos, true, true);

			p.addElement(new HeaderParameter2(attributeName, attributeValue));
		}

		//
		// now do the concatenation and forget about encoding
		//
		String current = "";
		String base = "";
		String value = "";
		HeaderParameter2 previous = null;

		for (int pix = 0; pix < p.size(); pix++)
		{
			HeaderParameter2 param = (HeaderParameter2) p.elementAt(pix);
			String name = param.getName();
			String val = param.getValue();
			int flag = name.indexOf("*0");

			// a name containing *0 starts a continuation block
			if (flag > 0)
			{
				current = name.substring(0, flag + 1);
				previous = param;
				param.setName(name.substring(0, flag));
			}

			// a trailing * marks encoded content
			if (name.endsWith("*"))
			{
				if (flag < 0)
				{
					param.setName(name.substring(0, name.length() - 1));
				}

				int f1 = val.indexOf('\'', 0);
				int f2 = val.indexOf('\'', f1 + 1);

				// The charset must be nonempty: us-ascii'en'%41 gives charset us-ascii, language
				// en and value %41, while 'en'%41 is left whole.
				if (f1 > 0 && f2 > f1)
				{
					String cs = val.substring(0, f1);
					String lang = val.substring(f1 + 1, f2);

					val = val.substring(f2 + 1);
					param.charset = cs;
					param.language = lang;
				}

				param.encoded = true;
				param.setValue(val);
			}

			// A piece whose original name starts with current, such as title*1*, is appended to
			// the first piece and removed, and pix steps back so that the element moved into this
			// slot is not skipped. A piece that does not match resets detection and is visited
			// again.
			if (previous != null && flag < 0)
			{
				if (name.startsWith(current))
				{
					previous.setValue(previous.getValue() + val);

					//parameter is now absorbed, remove from parameter list
					p.removeElementAt(pix);
				}
				else
				{
					//no match at all - reset block detection
					previous = null;
					current = "";
				}

				//correct position in params
				pix--;
			}
		}

		//
		// decode everything that has the encode flag
		//
		for (int pix = 0; pix < p.size(); pix++)
		{
			HeaderParameter2 param = (HeaderParameter2) p.elementAt(pix);

			if (param.encoded)
			{
				param.decodeValue();
			}
		}

		return p;
	}

	public static boolean containsName(Vector p, String n)
	{
		for (int pix = 0; pix < p.size(); pix++)
		{
			HeaderParameter2 param = (HeaderParameter2) p.elementAt(pix);

			if (param.matchesName(n))
			{
				return true;
			}
		}

		return false;
	}

	public static String findValue(Vector p, String n)
	{
		for (int pix = 0; pix < p.size(); pix++)
		{
			HeaderParameter2 param = (HeaderParameter2) p.elementAt(pix);

			if (param.matchesName(n))
			{
				return param.getValue();
			}
		}

		// Returned when no name matches.
		return "";
	}

	public HeaderParameter2(String n, String v)
	{
		name = n;
		value = v;
	}

	public void setName(String n)
	{
		name = n;
	}

	public String getName()
	{
		return name;
	}

	public void setValue(String v)
	{
		value = v;
	}

	public String getValue()
	{
		return value;
	}

	public boolean matchesName(String n)
	{
		return n.equalsIgnoreCase(name);
	}

	@Override
	public String toString()
	{
		return name + "=\"" + value + "\"";
	}

	private void decodeValue()
	{

		if (!encoded)
		{
			return;
		}
		value = decodeWithCharset(value, charset, language);
	}
}
