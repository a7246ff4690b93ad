package GardeZa;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * An INI file read into sections of key = value lines, such as a schema.ini. Section and key
 * names are compared case insensitively; keys keep their file order.
 */
public class IniFile
{
	// lower-cased section name to its keys (lower-cased key to the key line's name and value)
	private HashMap<String, LinkedHashMap<String, String[]>> sections = new HashMap<String, LinkedHashMap<String, String[]>>();

	public IniFile()
	{
		// The nameless global section holds the lines that come before any [section].
		sections.put("", new LinkedHashMap<String, String[]>());
	}

	/**
	 * Loads an INI file (UTF-8) and parses its sections.
	 *
	 * @throws ApiException2 if the file name is empty, the file doesn't exist or cannot be read.
	 */
	public static IniFile load(String filename) throws ApiException2
	{
		if (StringUtil.isEmpty(filename))
			throw new ApiException2("IniFile", "Filename must be set.");
		if (!Files.exists(Paths.get(filename)))
			throw new ApiException2("IniFile", "\"" + filename + "\" does not exist.");

		String text;
		try
		{
			text = new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new ApiException2("IniFile", "Cannot open file: " + e.getMessage(), e);
		}

		IniFile retval = new IniFile();
		LinkedHashMap<String, String[]> current = retval.sections.get("");
		for (String line : text.split("\n"))
		{
			String curLine = line.trim();
			// A line wrapped in brackets starts a new section; a repeated name goes on filling the
			// section it names.
			if (curLine.startsWith("[") && curLine.endsWith("]"))
			{
				String sectionName = curLine.substring(1, curLine.length() - 1).trim().toLowerCase();
				current = retval.sections.get(sectionName);
				if (current == null)
				{
					current = new LinkedHashMap<String, String[]>();
					retval.sections.put(sectionName, current);
				}
				continue;
			}
			// Empty lines, comments and lines without '=' hold no key.
			int eq = curLine.indexOf('=');
			if (curLine.length() == 0 || curLine.startsWith(";") || curLine.startsWith("#") || eq <= 0)
				continue;
			String key = curLine.substring(0, eq).trim();
			String value = curLine.substring(eq + 1).trim();
			current.put(key.toLowerCase(), new String[] { key, value });
		}
		return retval;
	}

	/**
	 * Checks whether a section exists; a null section stands for the global area.
	 */
	public boolean hasSection(String section)
	{
		return sections.containsKey(section == null ? "" : section.toLowerCase());
	}

	/**
	 * The value of a key in a section, or null if the section or the key doesn't exist.
	 */
	public String getValue(String section, String key)
	{
		LinkedHashMap<String, String[]> keys = sections.get(section == null ? "" : section.toLowerCase());
		if (keys == null || key == null)
			return null;
		String[] entry = keys.get(key.toLowerCase());
		return entry == null ? null : entry[1];
	}

	/**
	 * The names of the keys of a section that match a pattern, where '*' stands for any text and
	 * '?' for one character (case insensitive), in file order. An absent section has no keys.
	 */
	public String[] getKeys(String section, String pattern)
	{
		Vector<String> names = new Vector<String>();
		LinkedHashMap<String, String[]> keys = sections.get(section == null ? "" : section.toLowerCase());
		if (keys != null)
		{
			StringBuilder regex = new StringBuilder();
			for (char c : pattern.toCharArray())
			{
				if (c == '*')
					regex.append(".*");
				else if (c == '?')
					regex.append('.');
				else
					regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
			}
			java.util.regex.Pattern p = java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE);
			for (String[] entry : keys.values())
			{
				if (p.matcher(entry[0]).matches())
					names.add(entry[0]);
			}
		}
		return names.toArray(new String[names.size()]);
	}
}
