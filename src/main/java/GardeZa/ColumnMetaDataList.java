package GardeZa;

/**
 * The columns of a table or a result, looked up by position or by name; names compare without
 * case.
 */
public class ColumnMetaDataList extends SortableList<Column>
{
   public ColumnMetaDataList(Column[] columns)
   {
      super(columns);
   }

   public ColumnMetaDataList()
   {
      super(new Column[0]);
   }

   public Column getColumn(int index)
      throws ApiException2
   {
      return get(index);
   }

   public Column columnAt(int index) throws ApiException2 { return getColumn(index); }

   public Column getColumn(String columnName)
      throws ApiException2
   {
      return getByName(columnName);
   }

   public String getColumnName(int index) throws ApiException2 { return get(index).getColumnName(); }

   public String getColumnName(String columnName) throws ApiException2 { return getByName(columnName).getColumnName(); }

   public String getTableName(int index) throws ApiException2 { return get(index).getTableName(); }

   public String getCatalogName(int index) throws ApiException2 { return get(index).getCatalogName(); }

   public String getSchemaName(int index) throws ApiException2 { return get(index).getSchemaName(); }

   public String getRemarks(int index) throws ApiException2 { return get(index).getRemarks(); }

   public String getDefaultValue(int index) throws ApiException2 { return get(index).getDefaultValue(); }

   public int getPrecision(int index) throws ApiException2 { return get(index).getPrecision(); }

   public int getScale(int index) throws ApiException2 { return get(index).getScale(); }

   public int getScale(String columnName) throws ApiException2 { return getByName(columnName).getScale(); }

   public int getColumnType(String columnName) throws ApiException2 { return getByName(columnName).getDataType(); }

   public boolean isReadOnly(int index) throws ApiException2 { return get(index).isReadOnly(); }

   public boolean isReadOnly(String columnName) throws ApiException2 { return getByName(columnName).isReadOnly(); }

   public boolean isAutoIncrement(int index) throws ApiException2 { return get(index).isAutoIncrement(); }

   public boolean isAutoIncrement(String columnName) throws ApiException2 { return getByName(columnName).isAutoIncrement(); }

   public boolean isPrimaryKey(String columnName) throws ApiException2 { return getByName(columnName).isPrimaryKey(); }

   public boolean isSigned(int index) throws ApiException2 { return get(index).isSigned(); }

   public boolean isCaseSensitive(int index) throws ApiException2 { return get(index).isCaseSensitive(); }

   public boolean isCurrency(int index) throws ApiException2 { return get(index).isCurrency(); }

   /**
    * Whether the column refers to another table's column (it has a reference).
    */
   public boolean isRelated(int index) throws ApiException2 { return !StringUtil.isNullOrEmpty(get(index).getReference()); }

   public int getColumnCount() { return size(); }

   public int getCount() { return getColumnCount(); }

   public int count() { return getColumnCount(); }

   /**
    * Whether a column of that name is in the list.
    */
   public boolean containsColumn(String columnName) { return containsName(columnName); }

   public boolean containsKey(String columnName) { return containsColumn(columnName); }

   public boolean hasColumnNamed(String columnName) { return containsColumn(columnName); }

   public boolean hasColumn(String columnName) { return containsColumn(columnName); }

   public boolean contains(String columnName) { return containsColumn(columnName); }

   /**
    * The position of the column of that name, or -1. When an alternate name is given and differs
    * from the name, the alternate name is matched against the column labels instead.
    */
   public int indexOfColumn(String columnName, String alternateName)
   {
      boolean matchAlternate = !StringUtil.isNullOrEmpty(alternateName) && !alternateName.equalsIgnoreCase(columnName);
      for (int i = 0; i < items.size(); i++)
      {
         Column column = items.get(i);
         if (matchAlternate ? alternateName.equalsIgnoreCase(column.getColumnAlias())
               : (columnName != null && columnName.equalsIgnoreCase(column.getColumnName())))
            return i;
      }
      return -1;
   }

   /**
    * The column found by indexOfColumn, or null.
    */
   public Column findColumn(String columnName, String alternateName)
   {
      int index = indexOfColumn(columnName, alternateName);
      return index > -1 ? items.get(index) : null;
   }

   public Column findColumn(String columnName) { return findColumn(columnName, null); }

   /**
    * The position of the column that indexOfColumn matches, among the columns of the table alias
    * when one is given, or -1.
    */
   public int findColumnIndex(String tableAlias, String columnName, String alternateName)
   {
      if (StringUtil.isNullOrEmpty(tableAlias))
         return indexOfColumn(columnName, alternateName);
      boolean matchAlternate = !StringUtil.isNullOrEmpty(alternateName) && !alternateName.equalsIgnoreCase(columnName);
      for (int i = 0; i < items.size(); i++)
      {
         Column column = items.get(i);
         if (tableAlias.equalsIgnoreCase(column.getTableAlias())
               && (matchAlternate ? alternateName.equalsIgnoreCase(column.getColumnAlias())
                     : (columnName != null && columnName.equalsIgnoreCase(column.getColumnName()))))
            return i;
      }
      return -1;
   }

   public boolean hasColumn(String columnName, String alternateName) { return findColumn(columnName, alternateName) != null; }

   public boolean contains(String columnName, String alternateName) { return hasColumn(columnName, alternateName); }

   public Column find(String columnName, String alternateName) { return findColumn(columnName, alternateName); }

   public void addColumn(Column column)
   {
      add(column);
      invalidateIndex();
   }

   public Column[] toArray() { return items.toArray(new Column[items.size()]); }

   public Column[] getColumns() { return toArray(); }

   @Override
   public String getExtraInfoByName(String columnName, String key)
      throws ApiException2
   {
      return getByName(columnName).getExtraInfo(key);
   }

   public String getProperty(String columnName, String key) throws ApiException2 { return getExtraInfoByName(columnName, key); }

   @Override
   public int compare(Column column1, Column column2)
   {
      return compareNames(column1.getColumnName(), column2.getColumnName());
   }

   @Override
   protected String nameOf(Column column)
   {
      return column.getColumnName();
   }

   /**
    * CatalogName, SchemaName, TableName and ColumnName read those names; any other key reads the
    * extra information of the column.
    */
   @Override
   protected String extraFor(Column column, String key)
   {
      if ("CatalogName".equalsIgnoreCase(key))
         return column.getCatalogName();
      if ("SchemaName".equalsIgnoreCase(key))
         return column.getSchemaName();
      if ("TableName".equalsIgnoreCase(key))
         return column.getTableName();
      if ("ColumnName".equalsIgnoreCase(key))
         return column.getColumnName();
      return column.getExtraInfo(key);
   }
}
