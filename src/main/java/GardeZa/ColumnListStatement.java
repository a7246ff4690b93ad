package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Lists the keys the connection's last insert generated: one row for each record it left, with
 * the visible columns of its table.
 */
class ColumnListStatement extends Config2 {

  public ColumnListStatement(AbstractCsvConnection connection) {
    this.connection = connection;
  }

  @Override
  protected ResultCursor runQuery() throws Exception {
    return listKeys();
  }

  @Override
  public ResultCursor execute(ExecutionContext parameters) throws Exception {
    return listKeys();
  }

  private ResultCursor listKeys() throws Exception {
    Transaction last = connection.getTransaction();
    TableRef table = (last == null) ? null : last.getTable();
    if (table == null || StringUtil.isNullOrEmpty(table.getName()))
      throw ErrorFactory2.create("ExecuteException", "There are no generated keys: no insert has run on the connection.", new Object[] {});

    String tableName = "";

    // Catalog and schema become bracketed prefixes only when supported and non-empty, e.g.
    // [cat].[sch].[tbl].
    if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleCatalogs, false) && !StringUtil.isNullOrEmpty(table.getCatalog()))
      tableName = "[" + table.getCatalog() + "]";

    if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleSchemas, false) && !StringUtil.isNullOrEmpty(table.getSchema())) {
      if (tableName.length() > 0) tableName += ".";
      tableName += "[" + table.getSchema() + "]" + ".";
    }
    else if (tableName.length() > 0) {
      tableName += ".";
    }

    tableName += "[" + table.getName() + "]";

    ColumnMetaDataList columns = connection.getTableColumns(table.getCatalog(), table.getSchema(), table.getName());

    // Only visible columns are selected, each bracketed and comma separated.
    List<String> names = new ArrayList<String>();
    StringBuilder selected = new StringBuilder();
    for (int i = 0; i < columns.size(); i++) {
      Column column = columns.get(i);
      if (!column.isHidden()) {
        if (selected.length() > 0) selected.append(", ");
        selected.append("[").append(column.getColumnName()).append("]");
        names.add(column.getColumnName());
      }
    }

    setQuery(SqlText.parse("SELECT " + selected.toString() + " FROM " + tableName));

    // The metadata is keyed by lower-case table name, as the resolvers look it up.
    Hashtable<String, ColumnMetaDataList> tables = new Hashtable<String, ColumnMetaDataList>();
    tables.put(table.getName().toLowerCase(), columns);
    TableResolver2 resolver = new TableResolver2(connection);
    resolver.loadFromParse(query2, tables);
    query2.getSelect().setColumnResolver(new MetadataColumnResolver(connection, resolver, table.getCatalog(), table.getSchema(), table.getName(), tables));

    // One row per record, each column filled from the record field of the same name.
    List<ConnectionSettings4> keySet = new ArrayList<ConnectionSettings4>();
    List<ConnectionSettings4> records = last.getRecords();
    if (records != null) {
      for (ConnectionSettings4 record : records) {
        ConnectionSettings4 row = ContextFactory.newContext();
        for (String name : names) {
          row.setValue(name, record.getValue(name));
        }
        keySet.add(row);
      }
    }

    return new ResultWrapper(new QueryResultSet(keySet, query2.getSelect(), connection, this));
  }
}
