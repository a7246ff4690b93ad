package LanneTro;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Sections kept in file order; sectionIndex maps each lower-cased section name to its position in
 * sections, and every add or remove must keep the two in step.
 */
public class IniFile
{
	// mapping of section names to their indices in the section list
	private HashMap<String, Integer> sectionIndex = new HashMap<String, Integer>();
	private Vector<IniSection> sections = new Vector<IniSection>();

	// "global" section comes first by default
	public IniFile()
	{
		// The nameless global section always sits at index 0 under the key "", so lookups with a
		// null section land here and read() can start filling it.
		sectionIndex.put("", sections.size());
		sections.add(new IniSection(null));
	}

	/**
	 * Gets a vector of the names of all sections.
	 */
	public Vector<String> sectionNames()
	{
		Vector<String> names = new Vector<String>();

		for (int i = 0; i < sections.size(); i++)
			names.add(sections.get(i).getName());

		return names;
	}

	/**
	 * Gets a vector of values in a given section.
	 */
	public Vector<String> getValues(String section)
	{
		return getValues(section, null);
	}

	/**
	 * Gets a vector of values in a given section, filtered by a key prefix.
	 * 
	 * A null section stands for the global area outside any section. Section
	 * names are compared case insensitively.
	 * 
	 * @param section
	 *            the section whose values you want returned.
	 * @param keyPrefix
	 *            the key prefix or null if not filtering the results on
	 *            <keyPrefix>.
	 * 
	 * @return the values of the given section, or null if the section doesn't
	 *         exist within the INI file.
	 */
	public Vector<String> getValues(String section, String keyPrefix)
	{
		if (section == null)
			section = "";
		// Section names are looked up lower-cased, so "Main" and "MAIN" reach the same section;
		// the section keeps the case it was created with.
		section = section.toLowerCase();

		if (!sectionIndex.containsKey(section))
			return null;

		return sections.get(sectionIndex.get(section)).getValues(keyPrefix);
	}

	/**
	 * Checks whether a section exists in the INI file.
	 * 
	 * @return true if the named section exists in the INI file, or false
	 *         otherwise.
	 */
	public boolean hasSection(String section)
	{
		if (section == null)
			section = "";
		section = section.toLowerCase();

		return sectionIndex.containsKey(section);
	}

	/**
	 * Checks whether a given key exists in an INI file under a given section.
	 * A null section stands for the global area outside any section.
	 * 
	 * @return true if the key exists in the given section, false otherwise.
	 */
	public boolean hasKey(String section, String key)
	{
		if (section == null)
			section = "";
		section = section.toLowerCase();

		if (!sectionIndex.containsKey(section))
			return false;

		return sections.get(sectionIndex.get(section)).hasKey(key);
	}

	/**
	 * Retrieves the value of a key in a given section.
	 * 
	 * @param section
	 *            the name of the section to search.
	 * @param key
	 *            the key to search for.
	 * 
	 * @return the value of the key, or null if the section doesn't exist.
	 */
	public String getValue(String section, String key)
	{
		if (section == null)
			section = "";
		section = section.toLowerCase();

		if (!sectionIndex.containsKey(section))
			return null;

		return sections.get(sectionIndex.get(section)).getValue(key);
	}

	/**
	 * Sets a key in a section.
	 * <p>
	 * Section look-ups are performed case insensitively. If <section> is null,
	 * the global area outside any section is used.
	 * <p>
	 * If <section> doesn't exist in the file and value != null, the section is
	 * appended to the end of the file. A null value never creates a section.
	 * 
	 * @param section
	 *            the name of the section in which to put <key> = <value>. Case
	 *            insensitive.
	 * @param key
	 *            the key to replace or create.
	 * @param value
	 *            the value to set <key> to, or null to remove <key>.
	 */
	public void putValue(String section, String key, String value)
	{
		if (section == null)
			section = "";
		String lowSection = section.toLowerCase();

		IniSection curSection = null;
		// A missing section is created only for a non-null value, so removing a key from an absent
		// section leaves the file unchanged.
		if (!sectionIndex.containsKey(lowSection))
		{
			if (value != null)
			{
				curSection = new IniSection(section);
				// The index is recorded before the add, so it equals the new section's position at
				// the end of the list.
				sectionIndex.put(lowSection, sections.size());
				sections.add(curSection);
			}
		}
		else
		{
			curSection = sections.get(sectionIndex.get(lowSection));
		}

		if (curSection != null)
			curSection.putValue(key, value);
	}

	/**
	 * Removes the given key from a given section.
	 * 
	 * @param section
	 *            the name of the section to remove the key from. Case
	 *            insensitive.
	 * @param key
	 *            the key to remove from the given section.
	 */
	public void removeKey(String section, String key)
	{
		putValue(section, key, null);
	}

	/**
	 * Removes the given section and shifts the indices of the sections after
	 * it.
	 * 
	 * @param section
	 *            the section name to remove. Case insensitive.
	 */
	public void removeSection(String section)
	{
		if (section == null)
			section = "";
		section = section.toLowerCase();

		if (sectionIndex.containsKey(section))
		{
			int index = sectionIndex.get(section);
			sectionIndex.remove(section);
			// Removing from the Vector shifts every later section down by one; the loop below
			// lowers their stored indices to match. Example: removing index 2 turns a stored 3
			// into 2 and leaves 1 as it is.
			sections.removeElementAt(index);

			for (Enumeration<String> en = StringUtil.keys(sectionIndex); en
					.hasMoreElements();)
			{
				String key = en.nextElement();
				int i = sectionIndex.get(key);
				if (i > index)
					sectionIndex.put(key, i - 1);
			}
		}
	}

	/**
	 * Adds a raw line to a section, creating the section if needed. A null
	 * line is ignored.
	 * 
	 * @param section
	 *            the section in which to add the line to.
	 * @param line
	 *            the line to add.
	 */
	public void addLine(String section, String line)
	{
		if (line == null)
			return;

		if (section == null)
			section = "";
		String lowSection = section.toLowerCase();

		IniSection curSection = null;
		if (!sectionIndex.containsKey(lowSection))
		{
			curSection = new IniSection(section);
			sectionIndex.put(lowSection, sections.size());
			sections.add(curSection);
		}
		else
		{
			curSection = sections.get(sectionIndex.get(lowSection));
		}

		if (curSection != null)
			curSection.addLine(line);
	}

	/**
	 * Saves the INI file to <filename> + ".tmp", deletes any original file and
	 * moves the temporary file to the original filename, retrying the move a
	 * few times.
	 * 
	 * @param filename
	 *            the filename to save the file to.
	 */
	public void saveSafely(String filename) throws FunctionException
	{
		String tmp = filename + ".tmp";

		StringUtil.deleteFile(tmp);
		save(tmp);

		// The move is tried at most five times, sleeping 10 ms between failures; the fifth failure
		// is rethrown. The ".tmp" file stays behind if every try fails.
		for (int i = 0;;)
		{
			try
			{
				// The target is deleted first, before the move, so moveFile is not asked to
				// overwrite an existing file.
				StringUtil.deleteFile(filename);

				if (!StringUtil.moveFile(tmp, filename))
					throw new FunctionException("safeSave", "Can't move file from "
							+ tmp + " to " + filename);

				break;
			}
			catch (FunctionException e)
			{
				if (++i < 5)
				{
					try
					{
						Thread.sleep(10);
					}
					catch (Throwable t)
					{
					}
				}
				else
					throw e;
			}
		}
	}

	/**
	 * Saves the INI file to a given file.
	 * 
	 * @param filename
	 *            the filename to save the file to.
	 */
	public void save(String filename) throws FunctionException
	{
		saveToFile((TokenStore) null, filename);
	}

	/**
	 * Saves the INI file to a given file.
	 * 
	 * @param tokenStore
	 *            the store used to open the file, or null to write to the file
	 *            system directly.
	 * @param filename
	 *            the filename to save the file to.
	 */
	public void saveToFile(TokenStore tokenStore, String filename)
			throws FunctionException
	{
		if (StringUtil.isEmpty(filename))
			throw new WrappedException2("Filename must be set.");

		OutputStream os = null;
		if (tokenStore == null)
		{
			try
			{
				os = new FileOutputStream(filename);
			}
			catch (FileNotFoundException e)
			{
				throw new WrappedException2("Cannot open file: "
						+ StringUtil.getErrorMessage(e));
			}
		}
		else
		{
			os = openOutputStream(tokenStore, filename, true);
		}

		// The stream is closed even when writing fails; an error while closing is ignored so it
		// cannot hide the write error.
		try
		{
			writeTo(os);
		}
		finally
		{
			if (os != null)
				try
				{
					os.close();
				}
				catch (IOException e)
				{
				}
		}
	}

	/**
	 * Writes the INI content to the given OutputStream.
	 * 
	 * @param outputStream
	 *            the OutputStream to write the INI file to in UTF8 encoding.
	 */
	public void writeTo(OutputStream outputStream) throws FunctionException
	{
		if (outputStream == null)
			throw new WrappedException2("OutputStream is null.");

		for (int i = 0; i < sections.size(); i++)
		{
			// Sections are written in list order, global first, each as UTF-8 text.
			byte[] bin = ByteUtils.encode(sections.get(i)
					.toText(), "utf-8");
			if (bin != null)
			{
				try
				{
					outputStream.write(bin);
				}
				catch (IOException e)
				{
					throw new WrappedException2("Write error: "
							+ StringUtil.getErrorMessage(e));
				}
			}
		}
	}

	/**
	 * Waits briefly while a temporary save file exists, then loads the file.
	 */
	public static IniFile loadSafely(String filename) throws FunctionException
	{
		String tmp = filename + ".tmp";
		int timeout = 0;
		// Waits up to about 100 ms, in 10 ms steps, for a ".tmp" file from saveSafely to
		// disappear, then loads the target file whether or not it is still there.
		while (StringUtil.fileExists(tmp) && timeout < 100)
		{
			try
			{
				Thread.sleep(10);
				timeout += 10;
			}
			catch (Throwable t)
			{
				throw new FunctionException("SafeLoad", StringUtil
						.getErrorMessage(t), t);
			}
		}

		return load(filename);
	}

	/**
	 * Loads an INI file and parses its sections.
	 * 
	 * @param filename
	 *            the name of the file to load.
	 * 
	 * @throws FunctionException
	 *             if the file name is empty, the file doesn't exist or cannot
	 *             be opened.
	 */
	public static IniFile load(String filename) throws FunctionException
	{
		return loadFrom((TokenStore) null, filename);
	}

	/**
	 * Loads an INI file and parses its sections.
	 * 
	 * @param tokenStore
	 *            the store used to open the file, or null to read from the
	 *            file system directly.
	 * @param filename
	 *            the name of the file to load.
	 */
	public static IniFile loadFrom(TokenStore tokenStore, String filename)
			throws FunctionException
	{
		if (StringUtil.isEmpty(filename))
			throw new WrappedException2("Filename must be set.");

		if (!StringUtil.fileExists(filename))
			throw new WrappedException2("\"" + filename + "\" does not exist.");

		InputStream is = null;
		if (tokenStore == null)
		{
			try
			{
				is = new FileInputStream(filename);
			}
			catch (FileNotFoundException e)
			{
				throw new WrappedException2("Cannot open file: "
						+ StringUtil.getErrorMessage(e));
			}
		}
		else
		{
			is = openInputStream(tokenStore, filename);
		}
		// The input stream opened here is closed even when reading fails.
		try
		{
			return read(is);
		}
		finally
		{
			if (is != null)
				try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
		}
	}

	/**
	 * Reads an INI file from a stream and parses its sections.
	 * 
	 * @param inputStream
	 *            the stream to load from.
	 * 
	 * @throws FunctionException
	 *             if the stream is null.
	 */
	public static IniFile read(InputStream inputStream)
			throws FunctionException
	{
		if (inputStream == null)
			throw new WrappedException2("InputStream is null.");

		IniFile retval = new IniFile();
		String text;
		try
		{
			text = StringUtil
				.decode(StringUtil.readAll(inputStream),
						"utf-8");
		}
		catch (IOException e)
		{
			throw new WrappedException2("Cannot read file: "
					+ StringUtil.getErrorMessage(e));
		}
		String[] lines = StringUtil.split(text, false, "\n");

		int i;
		IniSection curSection = retval.sections.get(0); // globals first,
		// but if no [section]s,
		// everything goes
		// into globals.

		for (i = 0; i < lines.length; i++)
		{
			String curLine = StringUtil.trim(lines[i]);
			// A trimmed line wrapped in brackets starts a new section; everything else goes to the
			// current section, so lines before any header belong to the global section.
			if (curLine.startsWith("[") && curLine.endsWith("]"))
			{
				String sectionName = curLine.substring(1, curLine.length() - 1);
				curSection = new IniSection(sectionName);
				// A repeated section name points the index at the later section; the earlier one
				// stays in the list and is still written on save.
				retval.sectionIndex.put(sectionName.toLowerCase(),
						retval.sections.size());
				retval.sections.add(curSection);
			}
			else
			{
				curSection.parseLine(curLine);
			}
		}

		return retval;
	}

	public static String escapeValue(String s)
	{
		if (StringUtil.isEmpty(s))
			return "";

		StringBuffer result = new StringBuffer();
		boolean quoted = false;

		// detects if quotes will also be needed due to remaining whitespace at
		// beginning or end
		if (StringUtil.trim(s).length() != s.length())
		{
			quoted = true;
		}

		// These characters can act as comment, separator or quote markers in INI lines, so a value
		// containing them is quoted.
		if (!quoted
				&& (s.contains(";") || s.contains("#") || s.contains("=")
						|| s.contains(":") || s.contains("\"") || s
						.contains("'")))
		{
			quoted = true;
		}

		if (quoted)
			result.append('"');

		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\0':
					result.append("\\0");
					break;
				case '\b':
					result.append("\\b");
					break;
				case '\t':
					result.append("\\t");
					break;
				case '\n':
					result.append("\\n");
					break;
				case '\f':
					result.append("\\f");
					break;
				case '\r':
					result.append("\\r");
					break;
				case '\\':
					result.append("\\\\");
					break;
				case '"':
					// A double quote is escaped only inside quotes; an unquoted value never
					// contains one, because a quote already forces quoting.
					if (quoted)
						result.append('\\');
					result.append(c);
					break;
				default:
					// Control characters, the C1 range and the U+2000 to U+20FF block are written
					// as \x plus exactly four hex digits. Example: U+0001 becomes \x0001.
					if (c < '\u0020' || (c >= '\u0080' && c < '\u00a0')
							|| (c >= '\u2000' && c < '\u2100'))
					{
						// Padding with "000" and keeping the last four characters gives a fixed
						// width of four.
						String hex = "000"
								+ StringUtil.toHex(c, 4, false);
						result.append("\\x" + hex.substring(hex.length() - 4));
					}
					else
					{
						result.append(c);
					}
					break;
			}
		}

		if (quoted)
			result.append('"');

		return result.toString();
	}

	public static String unescapeValue(String s)
	{
		StringBuffer result = new StringBuffer();
		if (s == null)
			return result.toString();

		// strip off quotes
		if (s.startsWith("\"") && s.endsWith("\"")
				|| s.startsWith("'") && s.endsWith("'"))
		{
			s = s.substring(1, s.length() - 1);
		}

		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			// A trailing backslash with nothing after it is kept as a literal backslash.
			if (c == '\\' && i < s.length() - 1)
			{
				switch (s.charAt(i + 1))
				{
					case 'n':
						result.append('\n');
						i++;
						continue;
					case 't':
						result.append('\t');
						i++;
						continue;
					case 'b':
						result.append('\b');
						i++;
						continue;
					case 'f':
						result.append('\f');
						i++;
						continue;
					case 'r':
						result.append('\r');
						i++;
						continue;
					case '0':
						result.append('\0');
						i++;
						continue;
					case '\\':
					case '"':
					case '\'':
					case '#':
					case ';':
					case ':':
					case '=':
						result.append(s.charAt(i + 1));
						i++;
						continue;
					case 'x':
					{
						// \x needs four more characters after the 'x'; if they are missing or not
						// all hex, the backslash is kept literally and the rest is read as normal
						// text.
						if (i < s.length() - 5)
						{
							char c1 = s.charAt(i + 2);
							char c2 = s.charAt(i + 3);
							char c3 = s.charAt(i + 4);
							char c4 = s.charAt(i + 5);

							if (isHexDigit(c1) && isHexDigit(c2)
									&& isHexDigit(c3) && isHexDigit(c4))
							{
								// Example: \x00e9 gives (14 << 4) + 9 = 233.
								int x = (hexValue(c1) << 12)
										+ (hexValue(c2) << 8)
										+ (hexValue(c3) << 4) + hexValue(c4);
								result.append((char) x);
								i += 5;
								continue;
							}
						}
					}
				}
			}

			result.append(c);
		}

		return result.toString();
	}

	private static boolean isHexDigit(char c)
	{
		return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')
				|| (c >= 'a' && c <= 'f');
	}

	/**
	 * Expects a digit already accepted by isHexDigit. Lower case moves down by 32 to match upper
	 * case, then letters move down by 7. Example: 'c' gives 51, then 19, then 12.
	 */
	private static int hexValue(char c)
	{
		int retval = c - '0';
		if (c >= 'a' && c <= 'f')
			retval -= 32;
		if (retval > 9)
			retval -= 7;
		return retval;
	}

	/**
	 * Opens the file for writing when a settings store is given. As for the script files the
	 * store reads (NameUtils.readText), the store holds no files of its own: the file is the
	 * local one, replaced when overwrite is set and appended to otherwise.
	 */
	private static OutputStream openOutputStream(TokenStore tokenStore, String filename, boolean overwrite)
			throws FunctionException
	{
		try
		{
			return new FileOutputStream(filename, !overwrite);
		}
		catch (FileNotFoundException e)
		{
			throw new WrappedException2("Cannot open file: "
					+ StringUtil.getErrorMessage(e));
		}
	}

	/**
	 * Opens the file for reading when a settings store is given: the local file, as
	 * openOutputStream.
	 */
	private static InputStream openInputStream(TokenStore tokenStore, String filename)
			throws FunctionException
	{
		try
		{
			return new FileInputStream(filename);
		}
		catch (FileNotFoundException e)
		{
			throw new WrappedException2("Cannot open file: "
					+ StringUtil.getErrorMessage(e));
		}
	}
}
