/*
 * Splits a comma- or semicolon-separated address list into items, each an optional display name
 * plus an address, and keeps them as EmailAddress entries of one type in a Vector. parseInto calls
 * hasNext repeatedly and reads getName and getValue after each true result. joinValues turns the
 * entries of one type back into a single string. Cursor and scanner state persist between calls,
 * so an instance walks its text once.
 */
package LanneTro;

import java.util.Vector;

class AddressListParser
{
	/**
	 * Scanner state: 0 between items, 1 inside an item before any accepted '<', 2 after a '<' that
	 * followed a name.
	 */
	private int state = 0;
	private int pos = 0;
	private int length = 0;
	private char[] chars = null;
	private String value = "";
	private String name = "";

	public static void parseInto(Vector addresses, String text, int type)
	{
		// Walks backwards so that removing an entry does not shift entries not yet checked.
		int i = addresses.size() - 1;
		while (i >= 0)
		{
			EmailAddress address = (EmailAddress) addresses.get(i);
			if (address.getType() == type)
			{
				addresses.removeElementAt(i);
			}
			i--;
		}
		AddressListParser parser = new AddressListParser(text);
		while (parser.hasNext())
		{
			addresses.add(new EmailAddress(parser.getName(), parser.getValue(), "", type));
		}
	}

	public static String joinValues(Vector addresses, int type)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0;
			 i < addresses.size();
			 i++)
		{
			EmailAddress address = (EmailAddress) addresses.elementAt(i);
			if (address.getType() == type)
			{
				if (buffer.length() != 0)
				{
					buffer.append(", ");
				}
				buffer.append(address.getFullAddress());
			}
		}
		return buffer.toString();
	}

	AddressListParser(String text)
	{
		this.chars = text.toCharArray();
		this.length = this.chars.length;
	}

	public boolean hasNext()
	{
		// When input is exhausted the previous item's name and value stay readable, since they are
		// reset only below.
		if (this.pos == this.length)
		{
			return false;
		}
		this.value = "";
		this.name = "";
		// i marks the start of the current piece and j the end of its last non-whitespace
		// character, so trailing spaces never enter a name or value.
		int i = this.pos;
		int j = this.pos;

		int k = 0;
		while (this.pos < this.length)
		{
			char c = this.chars[(this.pos++)];
			if (Character.isWhitespace(c))
			{
				continue;
			}
			switch (this.state)
			{
				case 0:
					if ((c == ',') || (c == ';'))
					{
						continue;
					}
					i = this.pos - 1;
					this.state = 1;

				case 1:
					if ((c == '<') && (j > i) && (k == 0))
					{
						if (this.chars[i] == '"')
						{
							i++;
						}
						if (this.chars[(j - 1)] == '"')
						{
							j--;
						}
						this.name = new String(this.chars, i, j - i);

						i = this.pos - 1;

						this.state = 2;
					}
					else if (!Character.isWhitespace(c))
					{
						if (c == '"')
						{
							k = k == 0 ? 1 : 0;
						}
						if (((k == 0) && (c == ',')) ||
								(c == ';'))
						{
							if (this.chars[i] == '<')
							{
								i++;
							}
							if (this.chars[(j - 1)] == '>')
							{
								j--;
							}
							this.value = new String(this.chars, i, j - i);
							this.state = 0;

							return true;
						}
						if ((c == '\\') && (k != 0) && (this.pos < this.length))
						{
							this.pos += 1;
						}
					}
					j = this.pos;

					break;
				case 2:
					if (!Character.isWhitespace(c))
					{
						if ((c == ',') || (c == ';'))
						{
							if (this.chars[i] == '<')
							{
								i++;
							}
							if (this.chars[(j - 1)] == '>')
							{
								j--;
							}
							this.value = new String(this.chars, i, j - i);
							this.state = 0;

							return true;
						}
					}
					j = this.pos;
			}
		}
		if (i != j)
		{
			if (this.chars[i] == '<')
			{
				i++;
			}
			if (this.chars[(j - 1)] == '>')
			{
				j--;
			}
			this.value = new String(this.chars, i, j - i);
		}
		return i != j;
	}

	public String getValue()
	{
		return this.value;
	}

	public String getName()
	{
		return this.name;
	}
}
