package LanneTro;

import java.util.Vector;

/**
 * One section of an INI file: its name (null for the global area before any section) and its
 * lines in file order, comments and blank lines included. A line "key = value" holds a key;
 * keys are compared case insensitively and values are escaped as IniFile.escapeValue does.
 */
class IniSection
{
	private String name;
	private Vector<String> lines = new Vector<String>();

	public IniSection(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The key of a line, or null for blank lines, comments and lines without '='.
	 */
	private static String keyOf(String line)
	{
		String trimmed = StringUtil.trim(line);
		int eq = trimmed.indexOf('=');
		if (eq <= 0 || trimmed.startsWith(";") || trimmed.startsWith("#"))
			return null;
		return StringUtil.trim(trimmed.substring(0, eq));
	}

	private static String valueOf(String line)
	{
		String trimmed = StringUtil.trim(line);
		return IniFile.unescapeValue(StringUtil.trim(trimmed.substring(trimmed.indexOf('=') + 1)));
	}

	private int indexOf(String key)
	{
		for (int i = 0; i < lines.size(); i++)
		{
			String k = keyOf(lines.get(i));
			if (k != null && k.equalsIgnoreCase(key))
				return i;
		}
		return -1;
	}

	public boolean hasKey(String key)
	{
		return indexOf(key) >= 0;
	}

	/**
	 * The value of the key, or null if the section has no such key.
	 */
	public String getValue(String key)
	{
		int i = indexOf(key);
		return i < 0 ? null : valueOf(lines.get(i));
	}

	/**
	 * The values of the keys that start with the prefix (case insensitive), or of all keys for a
	 * null prefix, in file order.
	 */
	public Vector<String> getValues(String keyPrefix)
	{
		Vector<String> values = new Vector<String>();
		for (String line : lines)
		{
			String k = keyOf(line);
			if (k != null && (keyPrefix == null || k.toLowerCase().startsWith(keyPrefix.toLowerCase())))
				values.add(valueOf(line));
		}
		return values;
	}

	/**
	 * Replaces the line of the key, or adds one at the end; a null value removes the key.
	 */
	public void putValue(String key, String value)
	{
		int i = indexOf(key);
		if (value == null)
		{
			if (i >= 0)
				lines.removeElementAt(i);
			return;
		}
		String line = key + "=" + IniFile.escapeValue(value);
		if (i >= 0)
			lines.set(i, line);
		else
			lines.add(line);
	}

	public void addLine(String line)
	{
		lines.add(line);
	}

	public void parseLine(String line)
	{
		addLine(line);
	}

	/**
	 * The section as it is written to the file: the header in brackets, except for the global
	 * area, then every line.
	 */
	public String toText()
	{
		StringBuffer text = new StringBuffer();
		if (name != null)
			text.append('[').append(name).append("]\n");
		for (String line : lines)
			text.append(line).append('\n');
		return text.toString();
	}
}
