package GardeZa;

/**
 * List of procedures, looked up by procedure name and ordered by catalog, schema and name.
 */
public class ProcedureList extends SortableList<IndexInfo> {

  public ProcedureList(IndexInfo[] procedures) {
    super(procedures);
  }

  public IndexInfo getProcedureInfo(int index) throws ApiException2 {
    return get(index);
  }

  public String getCatalogName(int index) throws ApiException2 {
    return get(index).getCatalogName();
  }

  public String getCatalog(int index) throws ApiException2 { return getCatalogName(index); }

  public String getSchemaName(int index) throws ApiException2 {
    return get(index).getSchemaName();
  }

  public String getSchema(int index) throws ApiException2 { return getSchemaName(index); }

  public String getProcedureName(int index) throws ApiException2 {
    return get(index).getProcedureName();
  }

  public String getName(int index) throws ApiException2 { return getProcedureName(index); }

  @Override
  public int compare(IndexInfo current, IndexInfo requested) {
    if ((current != null) && (requested != null)) {
      int diff = compareNames(current.getCatalogName(), requested.getCatalogName());
      if (diff != 0) return diff;
      diff = compareNames(current.getSchemaName(), requested.getSchemaName());
      if (diff != 0) return diff;
      return compareNames(current.getProcedureName(), requested.getProcedureName());
    }
    return 0;
  }

  @Override
  protected String nameOf(IndexInfo item) {
    return item.getProcedureName();
  }

  @Override
  protected String extraFor(IndexInfo item, String alias) {
    if (StringUtil.equalsIgnoreCase("CatalogName", alias)) {
      return item.getCatalogName();
    } else if (StringUtil.equalsIgnoreCase("SchemaName", alias)) {
      return item.getSchemaName();
    }
    return item.getProcedureName();
  }

  @Override
  protected void checkIndex(int index) throws ApiException2 {
    throw new ApiException2(
        "SqlException",
        ErrorFactory2.format("Invalid procedure index [{0}].", Integer.valueOf(index)));
  }

  @Override
  protected void checkKey(String key) throws ApiException2 {
    throw new ApiException2(
        "SqlException",
        ErrorFactory2.format("Invalid procedure name '{0}'", new Object[] {key}));
  }
}
