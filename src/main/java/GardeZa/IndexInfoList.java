package GardeZa;

/**
 * List of index entries of tables, looked up by index name and ordered by catalog, schema, table,
 * index and ordinal position.
 */
public class IndexInfoList extends SortableList<ForeignKeyInfo> {

  public IndexInfoList(ForeignKeyInfo[] indexes) {
    super(indexes);
  }

  public IndexInfoList() {
    super(new ForeignKeyInfo[0]);
  }

  public ForeignKeyInfo getIndexInfo(int index) throws ApiException2 {
    return get(index);
  }

  @Override
  public int compare(ForeignKeyInfo current, ForeignKeyInfo requested) {
    if ((current != null) && (requested != null)) {
      int diff = compareNames(current.getCatalogName(), requested.getCatalogName());
      if (diff != 0) return diff;
      diff = compareNames(current.getSchemaName(), requested.getSchemaName());
      if (diff != 0) return diff;
      diff = compareNames(current.getTableName(), requested.getTableName());
      if (diff != 0) return diff;
      diff = compareNames(current.getIndexName(), requested.getIndexName());
      if (diff != 0) return diff;
      return current.getOrdinalPosition() - requested.getOrdinalPosition();
    }
    return 0;
  }

  @Override
  protected String nameOf(ForeignKeyInfo item) {
    return item.getIndexName();
  }

  @Override
  protected String extraFor(ForeignKeyInfo item, String alias) {
    if (StringUtil.equalsIgnoreCase("CatalogName", alias)) {
      return item.getCatalogName();
    } else if (StringUtil.equalsIgnoreCase("SchemaName", alias)) {
      return item.getSchemaName();
    } else if (StringUtil.equalsIgnoreCase("TableName", alias)) {
      return item.getTableName();
    } else if (StringUtil.equalsIgnoreCase("ColumnName", alias)) {
      return item.getColumnName();
    }
    return item.getIndexName();
  }

  @Override
  protected void checkIndex(int index) throws ApiException2 {
    throw new ApiException2(
        "SqlException",
        ErrorFactory2.format("Invalid index position [{0}].", Integer.valueOf(index)));
  }

  @Override
  protected void checkKey(String key) throws ApiException2 {
    throw new ApiException2(
        "SqlException",
        ErrorFactory2.format("Invalid index name '{0}'", new Object[] {key}));
  }
}
