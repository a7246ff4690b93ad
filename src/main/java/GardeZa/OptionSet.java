package GardeZa;

import java.util.ArrayList;
import java.util.List;

/**
 * A table held in memory: its name, its columns and its rows.
 */
public class OptionSet
{
	private String name;
	private Column[] items;
	private ArrayList<ConnectionSettings4> sources;

	/**
	 * @param items the columns, or null when the columns are taken from the first row added.
	 */
	public OptionSet(String name, List<Column> items, ArrayList<ConnectionSettings4> sources)
	{
		this.name = name;
		this.items = (items == null) ? null : items.toArray(new Column[items.size()]);
		this.sources = sources;
	}

	/** A table with no name, no columns and no rows. */
	public static OptionSet empty()
	{
		return new OptionSet(null, null, new ArrayList<ConnectionSettings4>());
	}

	public String getName()
	{
		return name;
	}

	/** The columns, or null while the table has none. */
	public Column[] getItems()
	{
		return items;
	}

	public ArrayList<ConnectionSettings4> getSources()
	{
		return sources;
	}

	/**
	 * Gives a table without columns one string column per field name; a table that has its
	 * columns keeps them.
	 */
	public void addItems(List<String> fields) throws ApiException2
	{
		if (items != null)
			return;
		Column[] columns = new Column[fields.size()];
		for (int i = 0; i < columns.length; i++)
			columns[i] = NameNormalizer.createColumnMetadata(null, null, name, fields.get(i), i, "string", false, false);
		items = columns;
	}

	public void addSource(ConnectionSettings4 source)
	{
		sources.add(source);
	}
}
