/*
 * Turns the connection's identity result into a query result. It builds a bracketed table name,
 * selects the visible columns of that table, and returns each stored record as a writable item
 * view with one property per selected column. Returns null when the connection has no identity
 * result or when the result set cannot be built, in which case the failure is logged.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class TableRowSource extends BaseStatement {

  public TableRowSource(RedisConnection2 connection) {
    this.connection = connection;
  }

  @Override
  protected QueryResult executeStatement() throws Exception {
    // Method is not supported.
    return null;
  }

  @Override
  public QueryResult execute(ParameterList parameters) throws Exception {

    ResultSetWrapper2 wrap = connection.getIdentityResult();
    if (wrap == null) return null;

    List keySet = new ArrayList();

    String tableName = "";

    // Catalog and schema are prefixed only when their config flag is on and the value is
    // non-empty: catalog c, schema s and table t give [c].[s].[t], and catalog c alone gives
    // [c].[t].
    if (ClassCache.instance.getBoolean(ConfigKey.SupportsMultipleCatalogs, false) && !FunctionUtil.isNullOrEmpty(wrap.getLocation().getCatalog())) tableName = "[" + wrap.getLocation().getCatalog() + "]";

    if (ClassCache.instance.getBoolean(ConfigKey.SupportsMultipleSchemas, false) && !FunctionUtil.isNullOrEmpty(wrap.getLocation().getSchema())) {
      if (tableName.length() > 0) tableName += ".";
      tableName += "[" + wrap.getLocation().getSchema() + "]" + ".";
    }

    // Adds the separating dot when the catalog was the last part written.
    if (tableName.length() > 0 && !tableName.endsWith(".")) tableName += ".";
    tableName += "[" + wrap.getTableName() + "]";

    if (!FunctionUtil.isNullOrEmpty(wrap.getTableName())) {

      SqlStatement allSelect = SqlStatement.parse("SELECT * FROM " + tableName + "");
      // Column maps are keyed by lower-cased table name, so both this lookup and the resolver map
      // below lower-case it.
      ColumnSet2 schema = connection.buildColumnMap(allSelect.getParsed()).get(wrap.getTableName().toLowerCase());

      StringBuilder columns = new StringBuilder();
      // Columns that are not visible are left out of the select list and so out of every row.
      for (int i = 0; i < schema.getColumnCount(); i++) {
        if (schema.isVisible(i)) {
          if (columns.length() > 0) columns.append(", ");
          columns.append("[").append(schema.getColumnName(i)).append("]");
        }
      }

      setQuery(SqlStatement.parse("SELECT " + columns.toString() + " FROM " + tableName + " "));

      Hashtable u = new Hashtable();
      u.put(wrap.getTableName().toLowerCase(), schema);
      ColumnResolver resolver = new ColumnResolver(connection, null, null, null, wrap.getTableName(), u);
      query.getSelect().accept(resolver);

      List records = wrap.getRecords();

      if (records != null) {

        // One writable view per record, holding every selected column.
        for (SettingsStore2 record : (List<SettingsStore2>)records) {

          ODataAnnotations odataObj = new ODataAnnotations();
          ItemView objView = new ItemView(odataObj);
          objView.setWritable(true);

          for (QualifiedObject col : query.getSelectList().getItems()) {
            String value = col.getName();
            // Each property takes the record's string value stored under the column name.
            objView.addProperty(value, record.getStringProperty(value));
          }
          keySet.add(objView);

        }

      }

    }

    try {
      QueryResult e;
      e = new QueryResultSet(keySet, query.getSelect(), connection, this);
      return e;
    }
    catch (Exception y) {
      connection.log(ServiceException.messageOf(y), 0);
      return null;
    }

  }

}
