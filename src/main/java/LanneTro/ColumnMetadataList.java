package LanneTro;

/**
 * An ordered list of column metadata objects.
 */
public class ColumnMetadataList extends ColumnCollection<SettingsStore2>
{
	/**
	 * Creates a list sorted by column name from the specified list of columns.
	 *
	 * @param columns list to add.
	 */
	public ColumnMetadataList(SettingsStore2[] columns)
	{
		super(columns);
	}

	/**
	 * Retrieves the name of the column with the specified index.
	 *
	 * @param idx the index of the column to find.
	 *
	 * @return the column name.
	 */
	public String getColumnName(int idx) throws FunctionException
	{
		// Reads "NAME", while sorting and keys use "ColumnName".
		return get(idx).getStringProperty("NAME");
	}

	/**
	 * Retrieves the name of the column with the specified name.
	 *
	 * @param name the name of the column to find.
	 *
	 * @return the column name.
	 */
	public String getColumnName(String name) throws FunctionException
	{
		return getByName(name).getStringProperty("NAME");
	}

	/**
	 * Retrieves the value of the column at the specified position.
	 *
	 * @param idx the index of the column to find.
	 *
	 * @return column value.
	 */
	public String getColumnValue(int idx) throws FunctionException
	{
		return get(idx).getStringProperty("VALUE");
	}

	/**
	 * Retrieves the value of the column with the specified name.
	 *
	 * @param name name of the column to find.
	 *
	 * @return column value.
	 */
	public String getColumnValue(String name) throws FunctionException
	{
		return getByName(name).getStringProperty("VALUE");
	}

	/**
	 * Compares two columns for sorting.
	 *
	 * @param md1 left metadata to compare.
	 * @param md2 right metadata to compare.
	 *
	 * @return a negative value, zero or a positive value as md1 name is lower than, equal to or greater than md2 name; 0 if either is null.
	 */
	@Override
	public int compare(SettingsStore2 md1, SettingsStore2 md2)
	{
		// A null entry compares equal to everything, so the sort order around nulls is not
		// defined.
		if (md1 == null || md2 == null)
		{
			return 0;
		}

		String[] keys = new String[] { "ColumnName" };
		int result = 0;

		try
		{
			for (int i = 0; i < keys.length; i++)
			{
				// A null property throws NullPointerException, which the FunctionException handler
				// does not catch.
				result = md1.getStringProperty(keys[i]).compareTo(md2.getStringProperty(keys[i]));

				if (result != 0)
				{
					break;
				}
			}
		}
		catch (FunctionException re)
		{}

		return result;
	}

	/**
	 * Retrieves the name of the column associated with the specified metadata.
	 *
	 * @param md metadata.
	 *
	 * @return the corresponding column name.
	 */
	@Override
	protected String getKey(SettingsStore2 md)
	{
		try
		{
			return md.getStringProperty("ColumnName");
		}
		catch (FunctionException re)
		{
			// A column with no name gets the empty key.
			return "";
		}
	}
}
