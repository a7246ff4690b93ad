package LanneTro;

/**
 * A convenience class to read options from a stream.
 */
public class ConfigOption
{
	/**
	 * The name of this property.
	 */
	private String name = "";
	/**
	 * The value of this property, if any.
	 */
	private String value = "";
	/**
	 * If true, this property has no value.
	 */
	private boolean hasNoValue = false;
	/**
	 * Cached integer value;
	 */
	private int cachedInt = -1;
	/**
	 * The subscript value for this property, if any.
	 */
	private String subscript = "";

	/**
	 * Creates a new property from a single line of text.  If the text has multiple "=" characters, the first one will define the
	 * boundary between the property's name and value.  The name and value will be trimmed of any preceding or trailing whitespace,
	 * and double quotes will be stripped.
	 *
	 * @param line The line of text to convert into a property
	 */
	public ConfigOption(String line)
	{
		this(line, false);
	}

	/**
	 * Creates a new property from a single line of text.  If the text has multiple "=" characters, the first one will define the
	 * boundary between the property's name and value.  The name and value will be trimmed of any preceding or trailing whitespace.
	 *
	 * @param line            The line of text to convert into a property
	 * @param process_escapes Process '\' as escape sequences
	 */
	public ConfigOption(String line, boolean process_escapes)
	{
		if ((line != null) && (line.length() != 0))
		{
			// Only the first "=" splits the line, so "a=b=c" gives name "a" and value "b=c".
			int index = line.indexOf("=");
			// No value
			if (index == -1)
			{
				hasNoValue = true;
				name = line.trim();
			}
			else
			{
				name = line.substring(0, index).trim();
				// Something follows the "="
				if (index < line.length() - 1)
				{
					// "key=" leaves value empty; hasNoValue stays false in that case.
					value = line.substring(index + 1).trim();
				}
				// Strip quotes
				if (value.startsWith("\""))
				{
					// Drop the trailing quote if there is one
					int len = value.length();
					// A lone opening quote ("\"") keeps len 1, so the value becomes empty; an
					// unclosed quote keeps the rest of the text.
					if (len > 1 && value.charAt(len - 1) == '\"')
					{
						len--;
					}
					value = value.substring(1, len);
					// Process escapes
					if (process_escapes)
					{
						StringBuffer buf = new StringBuffer();
						for (int i = 0; i < value.length(); i++)
						{
							// A trailing backslash with nothing after it is kept literally.
							if (value.charAt(i) == '\\' && i + 1 < value.length())
							{
								i++;
								if (value.charAt(i) == 'r')
								{
									buf.append('\r');
								}
								else if (value.charAt(i) == 'n')
								{
									buf.append('\n');
								}
								else if (value.charAt(i) == 't')
								{
									buf.append('\t');
								}
								else
								{
									// Unknown escapes keep just the character, so \\ gives \ and
									// \" gives ".
									buf.append(value.charAt(i));
								}
							}
							else
							{
								buf.append(value.charAt(i));
							}
						}
						value = buf.toString();
					}
				}
			}

			// Find a [...] subscript in the name
			index = name.indexOf("[");
			if (index != -1)
			{
				// Missing termination of subscript is OK anyway
				int pe = name.indexOf("]", index);
				if (pe < 0)
				{
					// An unclosed "[" makes the subscript run to the end of the name.
					pe = name.length();
				}
				if (pe != index)
				{
					subscript = name.substring(index + 1, pe).trim();
				}
				// The bracketed part is removed: "user[2]x" gives name "userx" and subscript "2".
				name = name.substring(0, index) + (pe == name.length() ? "" : name.substring(pe + 1));
			}
		}
	}

	/**
	 * Retrieves the subscript of this property as an integer.
	 *
	 * @return The integer subscript, or -1 if it is not a number
	 */
	public int getIntValue()
	{
		// Negative subscripts never cache, so they are parsed again on every call; a failed parse
		// returns -1.
		if (cachedInt < 0)
		{
			try
			{
				cachedInt = Integer.parseInt(subscript);
			}
			catch (Exception e)
			{}
		}
		return cachedInt;
	}

	public int getIndex() { return getIntValue(); }

	/**
	 * Retrieves an the subscript string value for a property.
	 *
	 * @return The subscript value of this property.
	 */
	public String getSubscript()
	{
		return subscript;
	}

	/**
	 * Indicates if this property has no value.
	 *
	 * @return true if this property has no value
	 */
	public boolean isValueless()
	{
		return hasNoValue;
	}

	public boolean isQuery() { return isValueless(); }

	public boolean isKeyOnly() { return isValueless(); }

	public boolean isGet() { return isValueless(); }

	public boolean isRead() { return isValueless(); }

	/**
	 * Indicates if the property's name matches a test string.
	 *
	 * @param s The test string to compare with this property's name
	 *
	 * @return true if this property's name matches the test string
	 */
	public boolean matchesName(String s)
	{
		// Comparison rules are those of ArrayUtils2.textEquals.
		return ArrayUtils2.textEquals(name, s);
	}

	public boolean is(String s) { return matchesName(s); }

	public boolean matchesKey(String s) { return matchesName(s); }

	public boolean hasName(String s) { return matchesName(s); }

	public boolean isNamed(String s) { return matchesName(s); }

	/**
	 * Retrieves the name of this property.
	 *
	 * @return The name of this property
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Retrieves the value for this property.
	 *
	 * @return The value of this property
	 */
	public String getValue()
	{
		return value;
	}

	public String getString() { return getValue(); }

	public String stringValue() { return getValue(); }

	/**
	 * Retrieves the raw value for this property.
	 *
	 * @return The value of this property
	 */
	public String getRawValue()
	{
		return value;
	}

	public String rawValue() { return getRawValue(); }

	public String getRawString() { return getRawValue(); }

	/**
	 * Returns the boolean value of this parameter.
	 *
	 * @return true for "1", "yes" or "true", false for "0", "no" or "false".
	 */
	public boolean getBoolean() throws ServiceException
	{
		// Matching ignores case and surrounding whitespace; anything else, including empty, throws
		// code 202.
		String lc = value.toLowerCase().trim();

		if (lc.equals("1") || lc.equals("yes") || lc.equals("true"))
		{
			return true;
		}
		else if (lc.equals("0") || lc.equals("no") || lc.equals("false"))
		{
			return false;
		}
		throw new ServiceException(202, "Error parsing boolean value \"" + name + "\": [" + value + "]");
	}

	public boolean booleanValue() throws ServiceException { return getBoolean(); }

	public boolean getBooleanValue() throws ServiceException { return getBoolean(); }

	/**
	 * Returns the integer value of this parameter.
	 *
	 * @return The converted integer value of this parameter
	 */
	public int getInteger() throws ServiceException
	{
		String lc = value.toLowerCase().trim();

		try
		{
			if (lc.startsWith("0x"))
			{
				// The "0x" prefix selects hex, for example "0x1F" gives 31; the long result is
				// cast, so values past 32 bits are truncated.
				return (int)ArrayUtils2.parseHex(lc.substring(2));
			}
			else
			{
				return Integer.parseInt(lc);
			}
		}
		catch (Exception e)
		{
			throw new ServiceException(202, "Error parsing integer value \"" + name + "\": [" + value + "]");
		}
	}

	public int getInt() throws ServiceException { return getInteger(); }

	public int intValue() throws ServiceException { return getInteger(); }

	/**
	 * Returns the long value of this parameter.
	 *
	 * @return The converted long value of this parameter
	 */
	public long getLong() throws ServiceException
	{
		String lc = value.toLowerCase().trim();

		try
		{
			if (lc.startsWith("0x"))
			{
				return ArrayUtils2.parseHexLong(lc.substring(2));
			}
			else
			{
				return Long.parseLong(lc);
			}
		}
		catch (Exception e)
		{
			throw new ServiceException(202, "Error parsing long value \"" + name + "\": [" + value + "]");
		}
	}

}
