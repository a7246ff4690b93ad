/*
 * Finds and reads a schema.ini file that describes a text table. A constructor works out the
 * schema file path and the table name. loadSchema reads file-wide settings from a [schema.ini]
 * section and then overrides them from the table's own section. From that section it also takes
 * the separator from the Format value and parses each Col key into a column. The *Set flags tell
 * whether a value came from the file rather than a default. loadSchema throws when the file is
 * missing and returns false when no section for the table exists.
 */
package GardeZa;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class SchemaIni
{
	public static final String COL_NAME_HEADER = "ColNameHeader";
	public static final String FORMAT = "Format";
	public static final String MAX_SCAN_ROWS = "MaxScanRows";
	public static final String CHARACTER_SET = "CharacterSet";
	
	/**
	 * Placeholders {0}, {1} and {2} are filled by StringUtil2.format.
	 */
	private final String MSG_INVALID_VALUE = "Invalid {0} specified in: [{1}] at section [{2}]";
	private final String MSG_SCHEMA_NOT_FOUND = "Cannot load schema file, the path: [{0}] does not exists.";
	private final String MSG_CHARSET_NOT_FOUND = "The charset: [{0}] was not found.";
	
	private boolean header = false;
	/**
	 * These defaults stay in place when the file gives no value; the separator changes only when a
	 * table section is found.
	 */
	private String formatString = "delimited(,)";
	private int maxScanRows = -1;
	private String charset = "UTF-8";
	private char separator = ',';
	private String tableName;
	private String schemaPath;
	private IniFile iniFile;
	private String section;
	private ColumnMetaDataList columns;
	/**
	 * When the table name has no extension, every extension here is tried, and a later match
	 * overrides an earlier one.
	 */
	private String[] extensions = new String[]{"csv", "txt"};
	private boolean colNameHeaderSet = false;
	private boolean formatSet = false;
	private boolean charsetSet = false;
	
	/**
	 * With checkUnderscore, a table name containing '_' is read as a subpath only when schemaPath
	 * itself has no schema.ini. Example: for a_b_orders with no root schema.ini, the table becomes
	 * orders and the schema becomes schemaPath/a/b/schema.ini.
	 */
	public SchemaIni(String schemaPath, String tableName, boolean checkUnderscore, String extList)
	{
		this.schemaPath = schemaPath;
		this.tableName = tableName;
		if (extList != null)
			extensions = StringUtil2.split(extList, ",");
		String schemaFile = StringUtil2.combinePath(this.schemaPath, "schema.ini");
		if (checkUnderscore && tableName.contains("_"))
			if (!StringUtil2.exists(schemaFile))
			{
				this.tableName = tableName.substring(tableName.lastIndexOf("_") + 1);
				String subDir = StringUtil2.replace(tableName.substring(0, tableName.lastIndexOf("_")), "_", File.separator);
				this.schemaPath = StringUtil2.combinePath(this.schemaPath, subDir);
			}
		this.schemaPath = StringUtil2.combinePath(this.schemaPath, "schema.ini");
		columns = new ColumnMetaDataList();
	}
	
	public SchemaIni(String path)
	{
		schemaPath = "";
		// Paths with one of these prefixes, and paths wrapped in braces, keep an empty schemaPath,
		// so schemaExists is false for them. Otherwise a directory is used as it is, and for any
		// other path its parent directory is used.
		if (!path.startsWith("http") && !path.startsWith("ftp") && !path.startsWith("s3") && !path.startsWith("sp") &&
			!path.startsWith("gdrive") && !path.startsWith("box"))
			if (!path.startsWith("{") || !path.endsWith("}"))
			{
				String resolved = path;
				if (!StringUtil2.isDirectory(path))
					resolved = StringUtil2.getParent(path);
				schemaPath = StringUtil2.combinePath(resolved, "schema.ini");
			}
		// If getFileName throws, the table name is the substring that starts at the last '/' (or
		// the last '\\' when there is no '/').
		try { tableName = StringUtil2.getFileName(path); }
		catch (RuntimeException e) { tableName = path.substring(path.contains("/") ? path.lastIndexOf("/") : path.lastIndexOf("\\")); }
		columns = new ColumnMetaDataList();
	}
	
	public boolean schemaExists()
	{
		return !StringUtil2.isEmpty(schemaPath) && StringUtil2.exists(schemaPath);
	}
	
	public boolean loadSchema() throws ApiException2
	{
		if (!schemaExists())
			throw new ApiException2("SchemaIni", StringUtil2.format(MSG_SCHEMA_NOT_FOUND, new String[]{schemaPath}));
		iniFile = IniFile.load(schemaPath);
		
		// Values in the [schema.ini] section apply to every table; the *Set flags record which of
		// them were present.
		if (iniFile.hasSection("schema.ini"))
		{
			colNameHeaderSet = !StringUtil2.isEmpty(iniFile.getValue("schema.ini", COL_NAME_HEADER));
			charsetSet = !StringUtil2.isEmpty(iniFile.getValue("schema.ini", CHARACTER_SET));
			formatSet = !StringUtil2.isEmpty(iniFile.getValue("schema.ini", FORMAT));
			header = StringUtil2.toBoolean(iniFile.getValue("schema.ini", COL_NAME_HEADER), header);
			formatString = StringUtil2.defaultIfEmpty(iniFile.getValue("schema.ini", FORMAT), formatString);
			maxScanRows = StringUtil2.toInt(iniFile.getValue("schema.ini", MAX_SCAN_ROWS), maxScanRows);
			charset = StringUtil2.defaultIfEmpty(iniFile.getValue("schema.ini", CHARACTER_SET), charset);
		}
		// A table name without an extension is matched against the section names name.ext for each
		// configured extension; otherwise the name itself is the section.
		if (StringUtil2.getExtension(tableName).equals(""))
		{
			for (String ext : extensions)
				if (iniFile.hasSection(tableName + "." + ext)) section = tableName + "." + ext;
		}
		else
			section = tableName;
		
		boolean found = section != null && iniFile.hasSection(section);
		if (found)
		{
			// Values in the table section override the file-wide ones, and each *Set flag stays
			// true if either section set that value.
			colNameHeaderSet = !StringUtil2.isEmpty(iniFile.getValue(section, COL_NAME_HEADER)) || colNameHeaderSet;
			charsetSet = !StringUtil2.isEmpty(iniFile.getValue(section, CHARACTER_SET)) || charsetSet;
			formatSet = !StringUtil2.isEmpty(iniFile.getValue(section, FORMAT)) || formatSet;
			header = StringUtil2.toBoolean(iniFile.getValue(section, COL_NAME_HEADER), header);
			formatString = StringUtil2.defaultIfEmpty(iniFile.getValue(section, FORMAT), formatString);
			maxScanRows = StringUtil2.toInt(iniFile.getValue(section, MAX_SCAN_ROWS), maxScanRows);
			charset = StringUtil2.defaultIfEmpty(iniFile.getValue(section, CHARACTER_SET), charset);
			
			charset = CodePageMap.resolveCharset(charset);
			
			// Format picks the separator: CSVDelimited gives ',', TabDelimited gives a tab,
			// FixedLength keeps the current one, and Delimited(x) takes the one character between
			// the first '(' and the last ')'. Example: Delimited(;) gives ';', while Delimited(),
			// Delimited(;;) and any unknown format throw.
			String format = formatString.toLowerCase();
			if (format.equals("csvdelimited"))
				separator = ',';
			else if (format.equals("tabdelimited"))
				separator = '\t';
			else if (format.equals("fixedlength"))
			{
				// fixed-length files keep the default separator
			}
			else if (format.startsWith("delimited"))
			{
				if (!formatString.contains("(") || !formatString.contains(")") || formatString.indexOf("(") > formatString.lastIndexOf(")"))
					throw new ApiException2("SchemaIni", StringUtil2.format(MSG_INVALID_VALUE, new String[]{"format", schemaPath, section}));
				String delim = formatString.substring(formatString.indexOf("(") + 1, formatString.lastIndexOf(")"));
				if (delim.length() != 1)
					throw new ApiException2("SchemaIni", StringUtil2.format(MSG_INVALID_VALUE, new String[]{"format", schemaPath, section}));
				separator = delim.charAt(0);
			}
			else
				throw new ApiException2("SchemaIni", StringUtil2.format(MSG_INVALID_VALUE, new String[]{"format", schemaPath, section}));
			
			// Each key returned for Col* is parsed as a column, except ColNameHeader (compared
			// ignoring case).
			String[] keys = iniFile.getKeys(section, "Col*");
			for (String colName : keys)
				if (!colName.toLowerCase().equals(COL_NAME_HEADER.toLowerCase()))
					columns.add(parseColumn(colName, iniFile.getValue(section, colName)));
		}

		return found;
	}
	
	/**
	 * Maps a type name, ignoring case, to a java.sql.Types code; unknown names, including the
	 * default Char, become VARCHAR.
	 */
	private static int sqlTypeCode(String typeName)
	{
		String lower = typeName.toLowerCase();
		if (lower.equals("numeric") || lower.equals("double"))
			return java.sql.Types.DOUBLE;
		else if (lower.equals("float"))
			return java.sql.Types.FLOAT;
		else if (lower.equals("boolean"))
			return java.sql.Types.BOOLEAN;
		else if (lower.equals("integer"))
			return java.sql.Types.INTEGER;
		else if (lower.equals("date"))
			return java.sql.Types.DATE;
		else if (lower.equals("time"))
			return java.sql.Types.TIME;
		else if (lower.equals("int") || lower.equals("tinyint") || lower.equals("integer") || lower.equals("smallint"))
			return java.sql.Types.INTEGER;
		else if (lower.equals("bigint") || lower.equals("long"))
			return java.sql.Types.BIGINT;
		else if (lower.equals("decimal"))
			return java.sql.Types.DECIMAL;
		return java.sql.Types.VARCHAR;
	}
	
	/**
	 * Turns a key such as Col3 into the zero-based index 2. The spec is split on spaces: the first
	 * field is the name, which may be double-quoted to hold spaces, and the second is the type.
	 * Later words alternate between attribute key and value, and only width is used, with 255 as
	 * the default.
	 */
	public static Column parseColumn(String attr, String spec) throws ApiException2
	{
		if (!attr.toLowerCase().startsWith("col"))
			throw new ApiException2("300", "Cannot parse attribute.");
		int index = -1;
		try
		{
			// Col0 gives index -1 and is rejected in the same way as a suffix that is not a
			// number.
			index = Integer.parseInt(attr.substring(3));
			index--;
		}
		catch (Exception e) { }
		if (index == -1)
			throw new ApiException2("300", "Column index should start from 1 and be a valid integer.");

		StringBuilder name = new StringBuilder();
		StringBuilder type = new StringBuilder();
		boolean isVariable = false;
		StringBuilder key = new StringBuilder();
		StringBuilder value = new StringBuilder();
		Hashtable attributes = new Hashtable();
		int width = 255;

		int field = 0;
		boolean quoted = false;
		boolean escaped = false;
		boolean quoteClosed = false;
		// The trailing space makes the space case store the last key and value pair.
		if (!spec.endsWith(" "))
			spec += " ";
		for (char ch : spec.toCharArray())
			switch (ch)
			{
				// Example: for "Name Text Width 20 ", the spaces move the field from 0 to 1 and
				// then to 2. The next space toggles isVariable so that 20 fills the value, and the
				// final space toggles it back and stores width=20.
				case ' ':
					if (field >= 2)
					{
						isVariable = !isVariable;
						if (key.length() != 0 && value.length() != 0)
						{
							attributes.put(key.toString().toLowerCase(), value.toString());
							key.setLength(0);
							value.setLength(0);
						}
					}
					// Inside a quoted name, a space becomes part of the name. The space right
					// after the closing quote is consumed without moving to the next field,
					// because the quote has already done that.
					if (quoted && (field == 0 || quoteClosed))
					{
						quoteClosed = false;
						if (field == 0)
							appendToColumnPart(name, type, key, value, field, quoteClosed, ch, isVariable);
						continue;
					}
					else
						field++;
					break;
				// A quote opens quoting only as the first unescaped character of the name, and the
				// next quote in field 0 closes it and moves on to the type; any other quote is
				// kept as literal text.
				case '\"':
					if (!escaped && field == 0 && name.length() == 0)
						quoted = true;
					else if (quoted && field == 0)
					{
						quoteClosed = true;
						field++;
					}
					else
						appendToColumnPart(name, type, key, value, field, quoteClosed, ch, isVariable);
					break;
				// A backslash is never kept; it marks the next character as escaped, which only
				// stops a quote from opening quoting, and any ordinary character clears the mark.
				case '\\':
					if (!escaped)
						escaped = true;
					break;
				default:
					escaped = false;
					appendToColumnPart(name, type, key, value, field, quoteClosed, ch, isVariable);
					break;
			}
		// A missing type defaults to Char, which sqlTypeCode maps to VARCHAR.
		if (type.length() == 0)
			type.append("Char");
		try
		{
			if (attributes.containsKey("width"))
				width = Integer.parseInt(attributes.get("width").toString());
		}
		catch (Exception e)
		{
			throw new ApiException2("300", "Invalid numeric value specified for variable: [width].");
		}
		return new Column(index, new Column(name.toString(), sqlTypeCode(type.toString()), width));
	}
	
	/**
	 * Sends a character to the name (field 0) or the type (field 1). In later fields it goes to
	 * the attribute key or value, depending on isVariable. Any character between a closing quote
	 * and the next space is an error.
	 */
	private static void appendToColumnPart(StringBuilder name, StringBuilder type, StringBuilder key, StringBuilder value,
		int field, boolean quoteClosed, char ch, boolean isVariable) throws ApiException2
	{
		if (quoteClosed) throw new ApiException2("300", "Expected end of string, found: [" + ch + "].");
		switch (field)
		{
			case 0:
				name.append(ch);
				break;
			case 1:
				type.append(ch);
				break;
			default:
				if (!isVariable)
					key.append(ch);
				else
					value.append(ch);
				break;
		}
	}
	
	public boolean isColNameHeaderSet()
	{
		return colNameHeaderSet;
	}
	
	public boolean isCharsetSet()
	{
		return charsetSet;
	}
	
	public boolean isFormatSet()
	{
		return formatSet;
	}
	
	public boolean getHeader()
	{
		return header;
	}
	
	public String getFormat()
	{
		return formatString;
	}
	
	public int getMaxScanRows()
	{
		return maxScanRows;
	}
	
	public String getCharacterSet()
	{
		return charset;
	}
	
	public char getSeparator()
	{
		return separator;
	}
	
	public ColumnMetaDataList getColumns()
	{
		return columns;
	}
}
