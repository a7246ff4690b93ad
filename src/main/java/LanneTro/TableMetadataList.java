package LanneTro;

/**
 * A list of table metadata looked up by index or by table name. Out-of-range indexes and unknown
 * names throw FunctionException.
 */
public class TableMetadataList extends ColumnCollection<TableInfo3>
{
   public TableMetadataList(TableInfo3[] paramArrayOfTableRowSet) {
    super(paramArrayOfTableRowSet);
  }

  public TableMetadataList() {
   super(new TableInfo3[0]);
  }

  public TableInfo3 getTable(int paramInt) throws FunctionException {
    return get(paramInt);
 }

  public TableInfo3 findTable(String paramString) throws FunctionException {
    return getByName(paramString);
  }

  public String getCatalogName(int paramInt) throws FunctionException {
    return get(paramInt).getCatalogName();
  }

  public String findCatalogName(String paramString) throws FunctionException {
   return getByName(paramString).getCatalogName();
  }

  public String getSchemaName(int paramInt) throws FunctionException {
    return get(paramInt).getSchemaName();
  }

  public String findSchemaName(String paramString) throws FunctionException {
   return getByName(paramString).getSchemaName();
 }

  public String getTableName(int paramInt) throws FunctionException {
    return get(paramInt).getTableName();
  }

  public String findTableName(String paramString) throws FunctionException {
   return getByName(paramString).getTableName();
 }

  public String getTableType(int paramInt) throws FunctionException {
    return get(paramInt).getTableType();
  }

  public String findTableType(String paramString) throws FunctionException {
   return getByName(paramString).getTableType();
 }

  public String getTableRemarks(int paramInt) throws FunctionException {
    return get(paramInt).getRemarks();
  }

  public String findTableRemarks(String paramString) throws FunctionException {
   return getByName(paramString).getRemarks();
  }

  public boolean isHidden(int paramInt) throws FunctionException {
    return get(paramInt).isHidden();
  }

  public boolean isHiddenByName(String paramString) throws FunctionException {
   return getByName(paramString).isHidden();
 }

 /**
  * Returns a new array snapshot of the current items.
  */
 public TableInfo3[] buildIndex() {
    return this.items.toArray(new TableInfo3[this.items.size()]);
  }

  /**
   * Finds the first table whose catalog, schema and name all compare equal, or returns -1. Lookup
   * errors for single entries are skipped.
   */
  public int indexOfTable(String paramString1, String paramString2, String paramString3) {
    int i = size();
    TableInfo3 localTableRowSet = new TableInfo3(paramString1, paramString2, paramString3, null, null, null, false, null);
    for (int j = 0; j < i; j++) {
      try {
       if (compare(localTableRowSet, getTable(j)) == 0) {
         return j;
        }
      }
      catch (Exception localException)
      {
      }
    }
    return -1;
  }

  /**
   * The filter code that matches() uses to drop hidden tables.
   */
  public static final int HIDDEN_FILTER = 1001;

  @Override
  protected void throwIndexOutOfRange(int paramInt) throws FunctionException {
    throw new FunctionException("SqlException", Messages2.format("Invalid table index [{0}].", Integer.valueOf(paramInt)));
}

  @Override
  protected void throwKeyNotFound(String paramString) throws FunctionException {
    throw new FunctionException("SqlException", Messages2.format("Invalid table name '{0}'", new Object[] { paramString }));
  }

 @Override
 public int compare(TableInfo3 paramTableRowSet1, TableInfo3 paramTableRowSet2) {
    // A null on either side compares as equal, so nulls never break ordering.
    if ((paramTableRowSet1 == null) || (paramTableRowSet2 == null)) {
     return 0;
    }
    // Orders by catalog, then schema, then table name.
    int i = compareKeys(paramTableRowSet1.getCatalogName(), paramTableRowSet2.getCatalogName());
    if (i != 0) return i;
    i = compareKeys(paramTableRowSet1.getSchemaName(), paramTableRowSet2.getSchemaName());
    if (i != 0) return i;
    return compareKeys(paramTableRowSet1.getTableName(), paramTableRowSet2.getTableName());
 }

 @Override
 protected String getKey(TableInfo3 paramTableRowSet)
 {
   return paramTableRowSet.getTableName();
  }

  /**
   * Unrecognised key names fall back to the table name.
   */
  @Override
  protected String getKeyFor(TableInfo3 paramTableRowSet, String paramString) {
   if (FunctionUtil.sameName("CatalogName", paramString))
      return paramTableRowSet.getCatalogName();
    if (FunctionUtil.sameName("SchemaName", paramString))
      return paramTableRowSet.getSchemaName();
    if (FunctionUtil.sameName("TableName", paramString)) {
      return paramTableRowSet.getTableName();
    }
    return paramTableRowSet.getTableName();
  }

  @Override
  protected boolean matches(TableInfo3 paramTableRowSet, int paramInt, String paramString1, String paramString2) {
    // Only HIDDEN_FILTER excludes anything; every other filter code accepts all tables.
    if (paramInt == 1001) {
     return !paramTableRowSet.isHidden();
    }
    return true;
  }

  @Override
  public String getExtraInfo(int paramInt, String paramString) throws FunctionException {
    return get(paramInt).getExtraInfo(paramString);
 }

  @Override
  public String getExtraInfoByName(String paramString1, String paramString2) throws FunctionException
  {
    return getByName(paramString1).getExtraInfo(paramString2);
  }

  /**
   * The second argument is ignored; names come from the indexed table.
   */
  @Override
  public String[] getExtraInfoList(int paramInt, String paramString) throws FunctionException {
    return get(paramInt).getExtraInfoNames();
  }

  @Override
  public String[] getExtraInfoNames(String paramString) throws FunctionException {
    return getByName(paramString).getExtraInfoNames();
  }
}
