/*
 * Wraps an array of IndexInfo entries in a ColumnCollection and reads each index attribute either
 * by position or by name. The by-number accessors read get(number), and the by-name accessors go
 * through getColumnByName, which calls the inherited getByName; the attribute is then taken from
 * the IndexInfo that was found. getKeyFor maps a field name to the value used as a lookup key,
 * compare orders entries by index name, and getKey yields null for every entry.
 */
package LanneTro;

public class ColumnSet3 extends ColumnCollection<IndexInfo> {

	public ColumnSet3(IndexInfo[] columns) {
		super(columns);
	}

	public ColumnSet3(IndexInfo column) {
		super(column);
	}
	
	/**
	 * Starts from an empty array, so the collection has no entries.
	 */
	public ColumnSet3() {
		super(new IndexInfo[]{});
	}

	public IndexInfo getColumn(int number) throws FunctionException {
		return get(number);
	}

	/**
	 * All the String overloads below resolve their entry through this method, so its name matching
	 * applies to each of them.
	 */
	public IndexInfo getColumnByName(String name) throws FunctionException {
		return getByName(name);
	}

	public String getCatalogName(int number) throws FunctionException {
		return get(number).getCatalogName();
	}

	public String getCatalogName(String name) throws FunctionException {
		return getColumnByName(name).getCatalogName();
	}

	public String getSchemaName(int number) throws FunctionException {
		return get(number).getSchemaName();
	}

	public String getSchemaName(String name) throws FunctionException {
		return getColumnByName(name).getSchemaName();
	}

	public String getTableName(int number) throws FunctionException {
		return get(number).getTableName();
	}

	public String getTableName(String name) throws FunctionException {
		return getColumnByName(name).getTableName();
	}

	public String getColumnName(int number) throws FunctionException {
		return get(number).getColumnName();
	}

	public String getColumnName(String name) throws FunctionException {
		return getColumnByName(name).getColumnName();
	}

	public String getIndexName(int number) throws FunctionException {
		return get(number).getIndexName();
	}

	public String getIndexName(String name) throws FunctionException {
		return getColumnByName(name).getIndexName();
	}

	public int getOrdinalPosition(int number) throws FunctionException {
		return get(number).getOrdinalPosition();
	}

	public int getOrdinalPosition(String name) throws FunctionException {
		return getColumnByName(name).getOrdinalPosition();
	}

	public String getSortOrder(int number) throws FunctionException {
		return get(number).getSortOrder();
	}

	public String getSortOrder(String name) throws FunctionException {
		return getColumnByName(name).getSortOrder();
	}

	public boolean isUnique(int number) throws FunctionException {
		return get(number).isUnique();
	}

	public boolean isUnique(String name) throws FunctionException {
		return getColumnByName(name).isUnique();
	}

	public boolean isPrimaryKey(int number) throws FunctionException {
		return get(number).isPrimaryKey();
	}

	public boolean isPrimaryKey(String name) throws FunctionException {
		return getColumnByName(name).isPrimaryKey();
	}

	public int getType(int number) throws FunctionException {
		return get(number).getType();
	}

	public int getType(String name) throws FunctionException {
		return getColumnByName(name).getType();
	}

	@Override
	protected String getKeyFor(IndexInfo el, String name) {
		// Field names are matched ignoring case, so "tablename" and "TableName" both select the
		// table name.
		if(StringHelper.equalsIgnoreCase("CatalogName", name)) {
			return el.getCatalogName();
		} else if(StringHelper.equalsIgnoreCase("SchemaName", name)) {
			return el.getSchemaName();
		} else if(StringHelper.equalsIgnoreCase("TableName", name)) {
			return el.getTableName();
		} else if(StringHelper.equalsIgnoreCase("ColumnName", name)) {
			return el.getColumnName();
		} else {
			// Any other field name, such as "IndexName" or "SortOrder", falls back to the table
			// name instead of failing.
			return el.getTableName();
		}
	}

	@Override
	public int compare(IndexInfo o1, IndexInfo o2)
	{
		// If either entry is null the two count as equal and 0 is returned; otherwise
		// String.compareTo compares the index names case-sensitively, so "a" sorts after "B".
		if (o1 != null && o2 != null) {
			return o1.getIndexName().compareTo(o2.getIndexName());
		}
		return 0;
	}

	@Override
	protected String getKey(IndexInfo el) {
		return null;
	}

}
