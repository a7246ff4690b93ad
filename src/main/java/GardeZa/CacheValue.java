/*
 * Ordered list of ColumnInfo descriptors with accessors for each column property, by position or
 * by name. The index overloads go through get and the name overloads through getByName, both
 * inherited from SortableList. findColumnIndex searches by table alias, column name or label, and
 * findColumn and hasColumn build on it. filterColumns returns a new list without excluded pseudo
 * columns and, optionally, hidden columns. checkIndex and checkKey build the SqlException messages
 * for a bad position or name, and compare orders columns by name.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CacheValue extends SortableList<ColumnInfo>
{
	public CacheValue(ColumnInfo[] columns)
	{
		super(columns);
	}
	
	public CacheValue(ColumnInfo columnInfo)
	{
		super(columnInfo);
	}
	
	public CacheValue()
	{
		super(new ColumnInfo[] {});
	}

	/**
	 * Each accessor pair below reads one property of the ColumnInfo found by position through get
	 * or by name through getByName.
	 */
	public ColumnInfo getColumn(int index) throws ApiException2
	{
		return get(index);
	}

	public ColumnInfo getColumn(String columnName) throws ApiException2
	{
		return getByName(columnName);
	}

	public String getLabel(int index) throws ApiException2
	{
		return get(index).getLabel();
	}

	public String getLabel(String columnName) throws ApiException2
	{
		return getByName(columnName).getLabel();
	}

	public int getPrecision(int index) throws ApiException2
	{
		return get(index).getPrecision();
	}

	public int getPrecision(String columnName) throws ApiException2
	{
		return getByName(columnName).getPrecision();
	}

	public String getCatalogName(int index) throws ApiException2
	{
		return get(index).getCatalogName();
	}

	public String getCatalogName(String columnName) throws ApiException2
	{
		return getByName(columnName).getCatalogName();
	}

	public String getSchemaName(int index) throws ApiException2
	{
		return get(index).getSchemaName();
	}

	public String getSchemaName(String columnName) throws ApiException2
	{
		return getByName(columnName).getSchemaName();
	}

	public String getTableName(int index) throws ApiException2
	{
		return get(index).getTableName();
	}

	public String getTableName(String columnName) throws ApiException2
	{
		return getByName(columnName).getTableName();
	}

	public String getColumnName(int index) throws ApiException2
	{
		return get(index).getColumnName();
	}

	public String getColumnName(String columnName) throws ApiException2
	{
		return getByName(columnName).getColumnName();
	}

	public String getDefaultValue(int index) throws ApiException2
	{
		return get(index).getDefaultValue();
	}

	public String getDefaultValue(String columnName) throws ApiException2
	{
		return getByName(columnName).getDefaultValue();
	}

	public int getScale(int index) throws ApiException2
	{
		return get(index).getScale();
	}

	public int getScale(String columnName) throws ApiException2
	{
		return getByName(columnName).getScale();
	}

	public String getRemarks(int index) throws ApiException2
	{
		return get(index).getRemarks();
	}

	public String getRemarks(String columnName) throws ApiException2
	{
		return getByName(columnName).getRemarks();
	}

	public int getDisplaySize(int index) throws ApiException2
	{
		return get(index).getDisplaySize();
	}

	public int getDisplaySize(String columnName) throws ApiException2
	{
		return getByName(columnName).getDisplaySize();
	}

	public int getRadix(int index) throws ApiException2
	{
		return get(index).getRadix();
	}

	public int getRadix(String columnName) throws ApiException2
	{
		return getByName(columnName).getRadix();
	}

	public int getNullable(int index) throws ApiException2
	{
		return get(index).getNullable();
	}

	public int getNullable(String columnName) throws ApiException2
	{
		return getByName(columnName).getNullable();
	}

	public String getDataTypeName(int index) throws ApiException2
	{
		return get(index).getDataTypeName();
	}

	public String getDataTypeName(String columnName) throws ApiException2
	{
		return getByName(columnName).getDataTypeName();
	}

	public boolean isSigned(int index) throws ApiException2
	{
		return get(index).isSigned();
	}

	public boolean isSigned(String columnName) throws ApiException2
	{
		return getByName(columnName).isSigned();
	}

	public boolean isCaseSensitive(int index) throws ApiException2
	{
		return get(index).isCaseSensitive();
	}

	public boolean isCaseSensitive(String columnName) throws ApiException2
	{
		return getByName(columnName).isCaseSensitive();
	}

	public boolean isSearchable(int index) throws ApiException2
	{
		return get(index).isSearchable();
	}

	public boolean isSearchable(String columnName) throws ApiException2
	{
		return getByName(columnName).isSearchable();
	}

	public boolean isCurrency(int index) throws ApiException2
	{
		return get(index).isCurrency();
	}

	public boolean isCurrency(String columnName) throws ApiException2
	{
		return getByName(columnName).isCurrency();
	}

	public boolean isAutoIncrement(int index) throws ApiException2
	{
		return get(index).isAutoIncrement();
	}

	public boolean isAutoIncrement(String columnName) throws ApiException2
	{
		return getByName(columnName).isAutoIncrement();
	}

	public boolean isReadOnly(int index) throws ApiException2
	{
		return get(index).isReadOnly();
	}

	public boolean isReadOnly(String columnName) throws ApiException2
	{
		return getByName(columnName).isReadOnly();
	}

	public boolean isWritable(int index) throws ApiException2
	{
		return get(index).isWritable();
	}

	public boolean isWritable(String columnName) throws ApiException2
	{
		return getByName(columnName).isWritable();
	}

	public String getJavaClassName(int index) throws ApiException2
	{
		return get(index).getJavaClassName();
	}

	public String getJavaClassName(String columnName) throws ApiException2
	{
		return getByName(columnName).getJavaClassName();
	}

	public boolean hasColumn(String tableName, String columnName)
	{
		return findColumn(tableName, columnName) != null;
	}

	/**
	 * Field names are matched ignoring case; any other field name yields the table name.
	 */
	@Override
	protected String extraFor(ColumnInfo item, String columnField)
	{
		if (StringUtil2.equalsIgnoreCase("CatalogName", columnField))
		{
			return item.getCatalogName();
		} 
		else if (StringUtil2.equalsIgnoreCase("SchemaName", columnField))
		{
			return item.getSchemaName();
		}
		else if (StringUtil2.equalsIgnoreCase("TableName", columnField))
		{
			return item.getTableName();
		}
		else if (StringUtil2.equalsIgnoreCase("ColumnName", columnField))
		{
			return item.getColumnName();
		}
		else
		{
			return item.getTableName();
		}
	}

	/**
	 * Returns null when no column matches or when get throws.
	 */
	public ColumnInfo findColumn(String tableName, String columnName)
	{
		int columnIndex = indexOfColumn(tableName, columnName);
		try
		{
			return columnIndex > -1 ? get(columnIndex) : null;
		}
		catch (ApiException2 se)
		{
			return  null;
		}
	}

	/**
	 * The arguments are passed on shifted one place: no table filter, tableName as the column name
	 * and columnName as the label. For ("T", "C") the columns' default values are searched for C,
	 * because C is non-empty and differs from T.
	 */
	public int indexOfColumn(String tableName, String columnName)
	{
		return findColumnIndex(null, tableName, columnName);
	}

	/**
	 * A null or empty tableName matches every column; otherwise it is compared with the table
	 * alias, ignoring case. When a label is given and differs from columnName, only
	 * getDefaultValue is compared with it; otherwise columnName is compared with getColumnName.
	 * For name ID and label id, the name is used. The first match wins, and any exception gives
	 * -1.
	 */
	public int findColumnIndex(String tableName, String columnName, String columnLabel)
	{
		try
		{
			boolean searchForLabel = !StringUtil2.isNullOrEmpty(columnLabel)
					&& !columnLabel.equalsIgnoreCase(columnName);
			for (int i = 0; i < size(); i++)
			{
				ColumnInfo column = get(i);
				if (StringUtil2.isNullOrEmpty(tableName)
						|| tableName.equalsIgnoreCase(column.getTableAlias()))
				{
					if (searchForLabel)
					{
						// both label and name are present => cannot use a fallback.
						if (columnLabel.equalsIgnoreCase(column.getDefaultValue()))
						{
							return i;
						}
					}
					else
					{
						if (columnName != null)
						{
							if (columnName.equalsIgnoreCase(column.getColumnName()))
							{
								return i;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return -1;
	}

	/**
	 * Returns a new array on each call, but the ColumnInfo objects in it are the list's own.
	 */
	public ColumnInfo[] getColumns()
	{
		return items.toArray(new ColumnInfo[items.size()]);
	}

	public ColumnInfo[] toArray() { return getColumns(); }

	public int getColumnCount() { return size(); }

	public int getRowCount() { return getColumnCount(); }

	public boolean contains(String columnName) { return containsName(columnName); }

	public boolean containsColumn(String columnName) { return contains(columnName); }

	public void addColumn(ColumnInfo column) { add(column); }

	public void remove(Column column)
	{
		items.remove(column);
	}

	/**
	 * Drops the name index, so that lookups by name see the columns added since.
	 */
	public void update() { invalidateIndex(); }

	public String getColumnProperty(int index, String key) throws ApiException2 { return getExtraInfo(index, key); }

	public String getProperty(String columnName, String key) throws ApiException2 { return getExtraInfoByName(columnName, key); }

	/**
	 * A pseudo column is kept only if its table's list includes it; a null table name uses p.
	 * Lists are cached by upper-cased table name, so each table is looked up once. Any failure is
	 * rethrown as a ApiException2.
	 */
	public CacheValue filterColumns(String p, boolean includeHiddenColumns, String identifierQuoteString) throws Exception
	{
		// A null default table name is treated as empty.
		if (p == null)
		{
			p = "";
		}
		List<ColumnInfo> result = new ArrayList<ColumnInfo>();
		try
		{
			Hashtable<String, List<NameAliasType>> columnCache=new Hashtable<String, List<NameAliasType>>();
			for (ColumnInfo column : this.items) 
			{
				if (StringUtil2.parseBoolean(
						column.getExtraInfo("IsPseudoColumn"), false))
				{
					String tableName=column.getTableName();
					//Get the correct table name
					if(tableName==null)
					{
						tableName=p;
					}
					List<NameAliasType> pseudoColumns=null;
					// Keys are upper-cased, so Orders and ORDERS share one entry.
					if(columnCache.containsKey(tableName.toUpperCase()))
					{
						pseudoColumns=columnCache.get(tableName.toUpperCase());
					}
					else
					{
						//Using the table name and the correct qualifier string from the connection 
						pseudoColumns=NameNormalizer.filterPseudoColumns(identifierQuoteString,tableName);
						columnCache.put(tableName.toUpperCase(), pseudoColumns);
					}
					//Skip the pseudo column unless it is in the list
					if(!NameNormalizer.isColumnIncluded(pseudoColumns,column.getColumnName()))
					{
						continue;
					}
				}
				// Without includeHiddenColumns, hidden columns are left out.
				if ((!includeHiddenColumns) && column.isHidden()) continue;
					result.add(column);
			}
		}
		catch (Exception e)
		{
			// Any failure, including one from NameNormalizer, is wrapped with the
			// ConnectionException state.
			throw new ApiException2("ConnectionException",
					ExceptionFormatter.getMessage(e));
		}
		// The new list keeps the original order and shares the same ColumnInfo objects.
		return new CacheValue(result.toArray(new ColumnInfo[result.size()]));
	}

	@Override
	public String getExtraInfo(int index, String key) throws ApiException2
	{
		return get(index).getExtraInfo(key);
	}


	@Override
	public String getExtraInfoByName(String columnName, String key) throws ApiException2
	{
		return getByName(columnName).getExtraInfo(key);
	}

	/**
	 * key is not used; all extra-info keys of the column are returned.
	 */
	@Override
	public String[] getExtraInfoArray(int index, String key)
			throws ApiException2
	{
		return get(index).getExtraInfoKeys();
	}

	@Override
	public String[] getExtraInfoArrayByName(String columnName)
			throws ApiException2
	{
		return getByName(columnName).getExtraInfoKeys();
	}

	/**
	 * A null on either side compares as equal. Otherwise String.compareTo orders by column name
	 * with case mattering, so Name sorts before id.
	 */
	@Override
	public int compare(ColumnInfo item1, ColumnInfo item2) 
	{
		if (item1 == null || item2 == null) return 0;
		return item1.getColumnName().compareTo(item2.getColumnName());
	}

	@Override
	protected String nameOf(ColumnInfo item) 
	{
		return item.getColumnName();
	}

	/**
	 * Always throws; when the list has columns, the message names the table of the first column.
	 */
	@Override
	protected void checkIndex(int index) throws ApiException2
	{
		if (size() > 0)
		{
			throw new ApiException2("SqlException", ErrorFactory5.format(
					"Invalid column index [{0}] for table '{1}'.", index,
					getTableName(0)));
		}
		throw new ApiException2("SqlException", ErrorFactory5.format(
				"Invalid column index [{0}]", index));
	}
	
	/**
	 * Like checkIndex, always throws and adds the first column's table name when the list is
	 * non-empty.
	 */
	@Override
	protected void checkKey(String columnName) throws ApiException2
	{
		if (size()>0)
		{
			throw new ApiException2("SqlException", ErrorFactory5.format(
					"Invalid column name '{0}' for table '{1}'.", columnName,
					getTableName(0)));
		}
		else
		{
			throw new ApiException2("SqlException", ErrorFactory5.format("Invalid column name '{0}'.", columnName));
		}		
	}
	
	
}
