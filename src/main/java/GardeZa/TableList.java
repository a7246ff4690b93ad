/*
 * Holds RowSet table descriptors on top of SortableList. Lookups by position use get and lookups
 * by table name use getByName, since nameOf makes the table name the key. compare orders rows by
 * catalog, then schema, then table name, and indexOf reuses it to find a row by all three.
 * extraFor and matches supply alias values and the VISIBLE_FLAG filter test. checkIndex and
 * checkKey raise ApiException2 with category "SqlException".
 */
package GardeZa;

public class TableList extends SortableList<RowSet> {

  /**
   * With this request type, matches returns true for rows whose isVisible() is false.
   */
  public static final int VISIBLE_FLAG = 1001;

  public TableList(RowSet columns[]) {
    super(columns);
  }

  public TableList() {
    // Starts from an empty array, so the list begins with no rows.
    super(new RowSet[0]);
  }

  public RowSet getColumn(int index) throws ApiException2 {
    return get(index);
  }

  public RowSet getColumnByName(String name) throws ApiException2 {
    return getByName(name);
  }

  public String getCatalogName(int index) throws ApiException2 {
    return (get(index)).getCatalogName();
  }

  public String getCatalogName(String name) throws ApiException2 {
    return (getByName(name)).getCatalogName();
  }

  public String getSchemaName(int index) throws ApiException2 {
    return (get(index)).getSchemaName();
  }

  public String getSchemaName(String name) throws ApiException2 {
    return (getByName(name)).getSchemaName();
  }

  public String getTableName(int index) throws ApiException2 {
    return (get(index)).getTableName();
  }

  public String getTableName(String name) throws ApiException2 {
    return (getByName(name)).getTableName();
  }

  public String getTableType(int index) throws ApiException2 {
    return (get(index)).getTableType();
  }

  public String getTableType(String name) throws ApiException2 {
    return (getByName(name)).getTableType();
  }

  public String getRemarks(int index) throws ApiException2 {
    return (get(index)).getRemarks();
  }

  public String getRemarks(String name) throws ApiException2 {
    return (getByName(name)).getRemarks();
  }

  public boolean isVisible(int index) throws ApiException2 {
    return (get(index)).isVisible();
  }

  public boolean isVisible(String name) throws ApiException2 {
    return (getByName(name)).isVisible();
  }

  /**
   * Returns a new array of the current rows. Resizing it does not change the list, but its
   * elements are the same RowSet objects.
   */
  public RowSet[] buildIndex() {
    return this.items.toArray(new RowSet[this.items.size()]);
  }

  public RowSet[] toArray() { return buildIndex(); }

  public String getCatalog(int index) throws ApiException2 { return getCatalogName(index); }

  public String getSchema(int index) throws ApiException2 { return getSchemaName(index); }

  public int getCount() { return size(); }

  public boolean contains(String name) { return containsName(name); }

  public void applyFilter(int matchType, String value, String alias) { filterBy(matchType, value, alias); }

  /**
   * Builds a probe row from the three names and scans in order, returning the first index where
   * compare gives 0. For ("C", "S", "T") that is the first row with all three names equal under
   * compareNames. Rows whose fetch throws are skipped, and -1 means no match.
   */
  public int indexOf(String catalog, String schema, String table) {
    int size = size();
    RowSet checkItem =
        new RowSet(catalog, schema, table, null, null
            , null, false, null);

    for (int i = 0; i < size; i++)
      try {
        if (compare(checkItem, getColumn(i)) == 0) {
          return i;
        }
      } catch (Exception ex) {
      }

    return -1;
  }

  @Override
  public String getExtraInfo(int ix, String keyword) throws ApiException2 {
    return get(ix).getExtraInfo(keyword);
  }

  @Override
  public String getExtraInfoByName(String name, String keyword) throws ApiException2 {
    return getByName(name).getExtraInfo(keyword);
  }

  @Override
  public String[] getExtraInfoArray(int ix, String keyword) throws ApiException2 {
    // Returns the row's whole extra-info array.
    return get(ix).getExtraInfoArray();
  }

  @Override
  public String[] getExtraInfoArrayByName(String name) throws ApiException2 {
    return getByName(name).getExtraInfoArray();
  }


  /**
   * Orders by catalog, then schema, then table name, and stops at the first difference. If either
   * row is null the result is 0, so null counts as equal.
   */
  @Override
  public int compare(RowSet current, RowSet requested) {
    if ((current != null) && (requested != null)) {
      int diff = compareNames(current.getCatalogName(), requested.getCatalogName());
      if (diff != 0) return diff;
      diff = compareNames(current.getSchemaName(), requested.getSchemaName());
      if (diff != 0) return diff;
      return compareNames(current.getTableName(), requested.getTableName());
    }
    return 0;
  }

  @Override
  protected String nameOf(RowSet item) {
    return item.getTableName();
  }

  /**
   * The three aliases are compared case-insensitively. Any other alias falls back to the table
   * name.
   */
  @Override
  protected String extraFor(RowSet item, String alias) {
    if (StringUtil.equalsIgnoreCase("CatalogName", alias)) {
      return item.getCatalogName();
    } else if (StringUtil.equalsIgnoreCase("SchemaName", alias)) {
      return item.getSchemaName();
    } else if (StringUtil.equalsIgnoreCase("TableName", alias)) {
      return item.getTableName();
    }
    return item.getTableName();
  }

  @Override
  protected boolean matches(RowSet item, int requestType, String token, String value) {
    // Any request type other than VISIBLE_FLAG matches every row.
    if (requestType == VISIBLE_FLAG) return !item.isVisible();
    return true;
  }

  /**
   * Raises the error for every call, with the index put into the message.
   */
  @Override
  protected void checkIndex(int index) throws ApiException2 {
    throw new ApiException2(
        "SqlException",
        ErrorFactory2.format("Invalid table index [{0}].", Integer.valueOf(index)));
  }

  /**
   * Raises the error for every call, with the key put into the message.
   */
  @Override
  protected void checkKey(String key) throws ApiException2 {
    throw new ApiException2(
        "SqlException",
        ErrorFactory2.format("Invalid table name '{0}'", new Object[] {key}));
  }



}
