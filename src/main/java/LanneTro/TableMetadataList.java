/*
 * Holds TableInfo3 entries and exposes their catalog, schema, table name, type, remarks, hidden
 * flag and extra info. Each can be read by index through get or by name through getByName, both
 * inherited from ColumnCollection. The overrides fill in base-class methods: the table name as
 * each entry's key, a catalog-schema-table ordering, per-property keys, a hidden-table filter, and
 * the FunctionException messages for a bad index or name.
 */
package LanneTro;

public class TableMetadataList extends ColumnCollection<TableInfo3>
{
   public TableMetadataList(TableInfo3[] tables) {
    super(tables);
  }

  public TableMetadataList() {
   super(new TableInfo3[0]);
  }

  public TableInfo3 getTable(int index) throws FunctionException {
    return get(index);
 }

  public TableInfo3 findTable(String name) throws FunctionException {
    return getByName(name);
  }

  public String getCatalogName(int index) throws FunctionException {
    return get(index).getCatalogName();
  }

  public String findCatalogName(String name) throws FunctionException {
   return getByName(name).getCatalogName();
  }

  public String getSchemaName(int index) throws FunctionException {
    return get(index).getSchemaName();
  }

  public String findSchemaName(String name) throws FunctionException {
   return getByName(name).getSchemaName();
 }

  public String getTableName(int index) throws FunctionException {
    return get(index).getTableName();
  }

  public String findTableName(String name) throws FunctionException {
   return getByName(name).getTableName();
 }

  public String getTableType(int index) throws FunctionException {
    return get(index).getTableType();
  }

  public String findTableType(String name) throws FunctionException {
   return getByName(name).getTableType();
 }

  public String getTableRemarks(int index) throws FunctionException {
    return get(index).getRemarks();
  }

  public String findTableRemarks(String name) throws FunctionException {
   return getByName(name).getRemarks();
  }

  public boolean isHidden(int index) throws FunctionException {
    return get(index).isHidden();
  }

  public boolean isHiddenByName(String name) throws FunctionException {
   return getByName(name).isHidden();
 }

 public TableInfo3[] buildIndex() {
    // Copies the current items into a new array in their stored order.
    return this.items.toArray(new TableInfo3[this.items.size()]);
  }

  public int indexOfTable(String catalogName, String schemaName, String tableName) {
    int i = size();
    // The probe sets only the three name fields, which are all that compare reads.
    TableInfo3 probe = new TableInfo3(catalogName, schemaName, tableName, null, null, null, false, null);
    for (int j = 0; j < i; j++) {
      // An exception from getTable skips that index rather than ending the search. With no match
      // the result is -1.
      try {
       if (compare(probe, getTable(j)) == 0) {
         return j;
        }
      }
      catch (Exception e)
      {
      }
    }
    return -1;
  }

  /**
   * Operator code that matches treats as "keep only tables that are not hidden".
   */
  public static final int HIDDEN_FILTER = 1001;

  @Override
  protected void throwIndexOutOfRange(int index) throws FunctionException {
    throw new FunctionException("SqlException", Messages2.format("Invalid table index [{0}].", Integer.valueOf(index)));
}

  @Override
  protected void throwKeyNotFound(String name) throws FunctionException {
    throw new FunctionException("SqlException", Messages2.format("Invalid table name '{0}'", new Object[] { name }));
  }

 @Override
 public int compare(TableInfo3 a, TableInfo3 b) {
    // A null on either side counts as equal.
    if ((a == null) || (b == null)) {
     return 0;
    }
    // Catalog decides first, then schema, then table name. Two tables sharing catalog and schema
    // are ordered by table name alone.
    int i = compareKeys(a.getCatalogName(), b.getCatalogName());
    if (i != 0) return i;
    i = compareKeys(a.getSchemaName(), b.getSchemaName());
    if (i != 0) return i;
    return compareKeys(a.getTableName(), b.getTableName());
 }

 @Override
 protected String getKey(TableInfo3 table)
 {
   return table.getTableName();
  }

  @Override
  protected String getKeyFor(TableInfo3 table, String propertyName) {
   // Names are compared through FunctionUtil.sameName. Any name other than CatalogName or
   // SchemaName yields the table name.
   if (FunctionUtil.sameName("CatalogName", propertyName))
      return table.getCatalogName();
    if (FunctionUtil.sameName("SchemaName", propertyName))
      return table.getSchemaName();
    if (FunctionUtil.sameName("TableName", propertyName)) {
      return table.getTableName();
    }
    return table.getTableName();
  }

  @Override
  protected boolean matches(TableInfo3 table, int operator, String value, String columnName) {
    if (operator == HIDDEN_FILTER) {
     // Only HIDDEN_FILTER rejects anything, and only hidden tables. The value and columnName
     // arguments are not read.
     return !table.isHidden();
    }
    return true;
  }

  @Override
  public String getExtraInfo(int index, String key) throws FunctionException {
    return get(index).getExtraInfo(key);
 }

  @Override
  public String getExtraInfoByName(String name, String key) throws FunctionException
  {
    return getByName(name).getExtraInfo(key);
  }

  @Override
  public String[] getExtraInfoList(int index, String key) throws FunctionException {
    // Returns the table's extra-info names. The key argument is not read.
    return get(index).getExtraInfoNames();
  }

  @Override
  public String[] getExtraInfoNames(String name) throws FunctionException {
    return getByName(name).getExtraInfoNames();
  }
}
