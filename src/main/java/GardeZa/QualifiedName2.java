package GardeZa;

/**
 * A name of four parts: catalog, schema, table and column. A new one has all four empty.
 */
public class QualifiedName2
{
	private String catalog = "";
	private String schema = "";
	private String table = "";
	private String column = "";

	/**
	 * Sets the four parts at once, in the order catalog, schema, table, column.
	 */
	public void set(String catalog, String schema, String table, String column)
	{
		this.catalog = catalog;
		this.schema = schema;
		this.table = table;
		this.column = column;
	}

	public String getCatalog()
	{
		return catalog;
	}

	public String getSchema()
	{
		return schema;
	}

	public String getTable()
	{
		return table;
	}

	public String getColumn()
	{
		return column;
	}
}
