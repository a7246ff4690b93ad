package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * A table held in memory: its name, its columns and its rows.
 */
public class CachedTable
{
	private String name;
	private ColumnInfo2[] columns;
	private ArrayList<MetadataRow> rows;

	/**
	 * @param columns the columns, or null when the columns are taken from the first row added.
	 */
	public CachedTable(String name, List<ColumnInfo2> columns, ArrayList<MetadataRow> rows)
	{
		this.name = name;
		this.columns = (columns == null) ? null : columns.toArray(new ColumnInfo2[columns.size()]);
		this.rows = rows;
	}

	public String getName()
	{
		return name;
	}

	/** The columns, or null while the table has none. */
	public ColumnInfo2[] getColumns()
	{
		return columns;
	}

	public ArrayList<MetadataRow> getRows()
	{
		return rows;
	}

	/**
	 * Gives a table without columns one string column per field name; a table that has its
	 * columns keeps them.
	 */
	public void setColumnNames(List<String> names) throws FunctionException
	{
		if (columns != null)
			return;
		ColumnInfo2[] named = new ColumnInfo2[names.size()];
		for (int i = 0; i < named.length; i++)
			named[i] = ColumnFactory.createColumnDescriptor(null, null, name, names.get(i), i, "string", false, false);
		columns = named;
	}

	public void addRow(MetadataRow row)
	{
		rows.add(row);
	}
}
