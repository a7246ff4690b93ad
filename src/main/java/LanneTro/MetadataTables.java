/*
 * Serves read-only sys_ metadata tables over the connection held in the connection field:
 * catalogs, schemas, tables, views, columns, keys, indexes, procedures and their parameters,
 * connection properties, SQL capabilities, query stats, sync status, identity results and options.
 * getColumns maps a sys_ table name to its column layout, which is built once into a static list
 * under a shared lock and copied out on every call. execute accepts only a SELECT, reads catalog,
 * schema, table, column and similar values from its WHERE clause or bound parameters, builds
 * MetadataRow lists from the connection or configuration, and wraps them in a QueryResultSet. The
 * schema, table, column and procedure filters are instance fields that execute writes and the row
 * builders read, so a connection must be set before execute runs.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Acts both as a delegating connection and as the query evaluator for the sys_ tables; column
 * layouts are static and shared, while filter values and the typed connection are per instance.
 */
public class MetadataTables extends DelegatingConnection implements QueryEvaluator {
  /**
   * One monitor guards every static cache below; each lazy builder checks its list for null and
   * fills it inside synchronized(lock), so each list is built once per loaded class and then
   * shared by all instances.
   */
  private static Object     lock                      = new Object();
  /**
   * Rows of sys_sqlinfo built by sqlInfoRows from configuration and keyword checks; the list
   * itself is returned to callers, not a copy.
   */
  private static List<MetadataRow>         sqlInfoCache;
  /**
   * Rows of sys_options, one per ConfigKey whose configured value is a String, Boolean, Integer or
   * String array, built by connectionPropertyRows.
   */
  private static List<MetadataRow> connectionPropCache;
  /**
   * Column layouts, one list per sys_ table, each filled on first use by its matching *Columns
   * method and then copied into a new array for every ColumnSet2 handed out.
   */
  private static List<ColumnInfo2> catalogColumnsCache;
  private static List<ColumnInfo2> schemaColumnsCache;
  private static List<ColumnInfo2> tablesViewsColumnsCache;
  private static List<ColumnInfo2> tablesColumnsCache;
  private static List<ColumnInfo2> viewColumnsCache;
  /**
   * Layouts for sys_tablecolumns and sys_viewcolumns: the fixed column list from
   * addColumnDefinitions followed by any configured extra columns.
   */
  private static List<ColumnInfo2> tableColumnsCustomCache;
  private static List<ColumnInfo2> viewColumnsCustomCache;
  private static List<ColumnInfo2> procedureColumnsCache;
  private static List<ColumnInfo2> procedureParamColumnsCache;
  private static List<ColumnInfo2> keyColumnsCache;
  private static List<ColumnInfo2> connectionPropColumnsCache;
  private static List<ColumnInfo2> sqlInfoColumnsCache;
  private static List<ColumnInfo2> querystatsColumnsCache;
  private static List<ColumnInfo2> syncStatusColumnsCache;
  private static List<ColumnInfo2> identityColumnsCache;
  private static List<ColumnInfo2> indexColumnsCache;
  private static List<ColumnInfo2> optionsColumnsCache;

  /**
   * Extra output columns for sys_tablecolumns, read from ConfigKey.CustomizedSysTableColumns;
   * stays null until tableColumnsCustom first runs, and execute passes the field as it stands, so
   * rows carry the extra properties only after that layout has been built.
   */
  private static List<ExtraColumn> customTableColumns;
  /**
   * Same as customTableColumns but for sys_viewcolumns, loaded from
   * ConfigKey.CustomizedSysViewColumns by viewColumnsCustom.
   */
  private static List<ExtraColumn> customViewColumns;

  // Filter modes for 'getColumnRows'
  private static final int MODE_PLAIN = 1, MODE_PRIMARY = 2, MODE_KEYS = 3, MODE_FOREIGN = 4;

  private static String FK_NAME_PATTERN = "FK_{0}_{1}_REF_{2}_{3}";

  /**
   * Raw values that execute resolves with like=true; each row builder re-checks them with
   * tryUnquote and, when it reports true, narrows its list with filter or restrict (mode 5) on the
   * matching property instead of passing an exact name to the connection.
   */
  private String                  schemaFilter;
  private String                  tableFilter;
  private String                  columnFilter;
  /**
   * Set only while handling sys_procedures or sys_procedureparameters, and resolved without like;
   * on other tables it keeps whatever an earlier execute stored.
   */
  private String                  procedureFilter;
  /**
   * Typed view of the connection, assigned only when setConnection receives a RedisConnection2; it
   * is null before that, and execute and every row builder dereference it.
   */
  private RedisConnection2     connection;

  /**
   * One configured extra column: name is the property written on each output row, source is the
   * column property whose value is copied into it by getColumnRows.
   */
  private class ExtraColumn {
    public String name;
    public String source;

    public ExtraColumn(String n, String s) {
      name = n;
      source = s;
    }
  }

  /**
   * Starts with no delegate; setConnection, setSession, setSchema or attach must supply a
   * RedisConnection2 before getColumns or execute can reach the connection.
   */
  public MetadataTables() {
    super(null);
  }

  public MetadataTables(Connection3 delegate) {
    super(delegate);
  }

  /**
   * Routes through setSession and so ends in setConnection, which is where the typed connection
   * field is assigned.
   */
  public void attach(RedisSession session) { setSession(session); }

  /**
   * Same lookup as getColumns, under a different name; the table argument alone picks the layout.
   */
  public ColumnInfo2[] readColumns(String catalog, String schema, String table) throws Exception { return getColumns(catalog, schema, table); }

  @Override
  public void setConnection(Connection6 conn) {
    // Any other connection type leaves the field at its previous value, so an earlier
    // RedisConnection2 stays in use.
    if (conn instanceof RedisConnection2) {
      connection = (RedisConnection2) conn;
    }
    // The delegate is always passed on, whatever its type.
    super.setConnection(conn);
  }

  @Override
  public void setSchema(RedisSession schema) { setConnection(schema); }

  @Override
  public void setSession(RedisSession session) { setConnection(session); }

  @Override
  public Fetcher analyze(CallContext context) throws Exception {
    return new RowFetcher(CompletionState.Partial);
  }

  @Override
  public RedisSession getSchema() {
    // Returns the typed connection, which is null until a RedisConnection2 has been set.
    return connection;
  }

  @Override
  public ColumnInfo2[] getColumns(String catalog, String schema, String table) throws Exception {
    ColumnSet2 columns;
    String tableName = table;

    // The lower-cased table name is passed as the descriptors' table, but it only takes effect on
    // the very first build of each cached layout.
    if (tableName.equalsIgnoreCase("sys_catalogs"))
      columns = catalogColumns();
    else if (tableName.equalsIgnoreCase("sys_schemas"))
      columns = schemaColumns(catalog);
    else if (tableName.equalsIgnoreCase("sys_tables"))
      columns = tablesColumns(catalog, schema, tableName.toLowerCase());
    else if (tableName.equalsIgnoreCase("sys_views"))
      columns = viewColumns(catalog, schema, tableName.toLowerCase());
    else if (tableName.equalsIgnoreCase("sys_tablesviews"))
      columns = tablesViewsColumns(catalog, schema, tableName.toLowerCase());
    else if (tableName.equalsIgnoreCase("sys_tablecolumns"))
      columns = tableColumnsCustom(catalog, schema, tableName.toLowerCase());
    else if (tableName.equalsIgnoreCase("sys_viewcolumns"))
      columns = viewColumnsCustom(catalog, schema, tableName.toLowerCase());
    else if (tableName.equalsIgnoreCase("sys_procedures"))
      columns = procedureColumns(catalog, schema, tableName.toLowerCase());
    else if (tableName.equalsIgnoreCase("sys_procedureparameters"))
      columns = procedureParamColumns(catalog, schema, tableName.toLowerCase());
    else if (tableName.equalsIgnoreCase("sys_keycolumns"))
      columns = keyColumns(catalog, schema, tableName.toLowerCase());
    else if (tableName.equalsIgnoreCase("sys_connection_props") || tableName.equalsIgnoreCase("sys_connection_properties"))
      columns = connectionPropColumns(catalog, schema, tableName.toLowerCase());
    else if (tableName.equalsIgnoreCase("sys_sqlinfo"))
      columns = sqlInfoColumns(catalog, schema, tableName.toLowerCase());
    else if (tableName.equalsIgnoreCase("sys_querystats"))
      columns = querystatsColumns(catalog, schema, tableName.toLowerCase());
    else if (tableName.equalsIgnoreCase("sys_syncstatus"))
      columns = syncStatusColumns(catalog, schema, tableName.toLowerCase());
    else if (tableName.equalsIgnoreCase("sys_identity"))
      columns = identityColumns(catalog, schema, tableName.toLowerCase());
    else if (table.equalsIgnoreCase("sys_indexes"))
      columns = indexColumns(catalog, schema, tableName.toLowerCase());
    else if (tableName.equalsIgnoreCase("sys_options"))
      columns = optionsColumns(catalog, schema, tableName.toLowerCase());
    else
      // Unknown table: return zero columns
      columns = new ColumnSet2(new ColumnInfo2[] {});

    // Converts the chosen ColumnSet2 to an array; for unknown tables this is a zero-length array,
    // not null.
    return columns.toArray();
  }

  @Override
  public QueryResult execute(CallContext context, ParameterList parameters, int timeout) throws Exception {
    SqlStatement statement = context.getStatement();
    // Any statement without a select query is refused with a 400 error before any filter is read.
    if (statement.getSelectQuery() == null) {
      throw ErrorCodes2.createExceptionWithDetail(400, Messages2.getMessage("Only SELECT queries can be executed on metadata tables."));
    }

    AbstractSelectQuery query = statement.getSelectQuery();
    List<MetadataRow> records = null;
    String catalog = null;
    String schema = null;
    String tableName = null;
    String column = null;

    // Extract the properties we may use as filter from the specified query
    // If a parameter is found the actual value is extracted from the parameter binding passed in
    catalog = resolveName(query, "CatalogName", parameters);

    // Resolved with like=true, so a LIKE pattern on these columns is captured in the fields for
    // the row builders to apply.
    schemaFilter = resolveName(query, "SchemaName", parameters, true);
    tableFilter = resolveName(query, "TableName", parameters, true);
    columnFilter = resolveName(query, "ColumnName", parameters, true);

    // Now remove any '' quoting from the filters (if needed)
    StringBuilder tmpBuilder = new StringBuilder();
    // If no LIKE-style value exists the exact value is used; otherwise, when tryUnquote reports
    // false, the text it wrote into tmpBuilder becomes the exact name, and when it reports true
    // null is passed and the pattern is applied later from the field.
    schema = (schemaFilter == null) ? resolveName(query, "SchemaName", parameters)
        : ((!StringUtil.tryUnquote(schemaFilter, tmpBuilder)) ? tmpBuilder.toString() : null);
    tableName = (tableFilter == null) ? resolveName(query, "TableName", parameters)
        : ((!StringUtil.tryUnquote(tableFilter, tmpBuilder)) ? tmpBuilder.toString() : null);
    column = (columnFilter == null) ? resolveName(query, "ColumnName", parameters)
        : ((!StringUtil.tryUnquote(columnFilter, tmpBuilder)) ? tmpBuilder.toString() : null);

    // The filter's own value type decides whether any rows are built: with no WHERE clause, or
    // with a type that is set and not equal to false, the table is read; a null type or one equal
    // to false leaves records null and the result empty.
    ColumnValue trType = (query.getFilter() == null) ? null : query.getFilter().getType();

    // Check if the query contains a simple clause that results in no rows
    if ((query.getFilter() == null) || ((trType != null) && !trType.equals(false))) {
      // Table names are matched with nameEquals, one branch per sys_ table; a name matching none
      // of them also leaves records null.
      if (StringUtil.nameEquals("sys_catalogs", query.getTableName())) {
        records = getCatalogRows();
      } else if (StringUtil.nameEquals("sys_schemas", query.getTableName())) {
        records = getSchemaRows(catalog);
      } else if (StringUtil.nameEquals("sys_tables", query.getTableName())) {
        records = getTableRows(catalog, schema, tableName);
      } else if (StringUtil.nameEquals("sys_views", query.getTableName())) {
        records = getViewRows(catalog, schema, tableName);
      } else if (StringUtil.nameEquals("sys_tablesviews", query.getTableName())) {
        records = getTableViewRows(catalog, schema, tableName);
      } else if (StringUtil.nameEquals("sys_tablecolumns", query.getTableName())) {
        // A true IsKey value in the WHERE clause switches to MODE_KEYS so only key columns come
        // back; the configured extra columns are added in either mode.
        records = getColumnRows(catalog, schema, tableName, column, StringUtil.toBoolean(resolveName(query, "IsKey", parameters), false) ? MODE_KEYS : MODE_PLAIN, customTableColumns);
      } else if (StringUtil.nameEquals("sys_viewcolumns", query.getTableName())) {
        records = getColumnRows(catalog, schema, tableName, column, StringUtil.toBoolean(resolveName(query, "IsKey", parameters), false) ? MODE_KEYS : MODE_PLAIN, customViewColumns);
      } else if (StringUtil.nameEquals("sys_indexes", query.getTableName())) {
        records = getIndexRows(catalog, schema, tableName);
      } else if (StringUtil.nameEquals("sys_procedures", query.getTableName())) {
        // Catalog and schema are re-resolved without like here, so a schema pattern reaches
        // getProcedureRows only through schemaFilter.
        catalog = resolveName(query, "CatalogName", parameters);
        schema = resolveName(query, "SchemaName", parameters);
        procedureFilter = resolveName(query, "ProcedureName", parameters);
        // When tryUnquote reports true the procedure name is left to the procedureFilter pattern
        // and null is passed; otherwise the unquoted text is the exact procedure name.
        String procedure = (StringUtil.tryUnquote(procedureFilter, tmpBuilder)) ? null : tmpBuilder.toString();

        records = getProcedureRows(catalog, schema, procedure);
      } else if (StringUtil.nameEquals("sys_procedureparameters", query.getTableName())) {
        catalog = resolveName(query, "CatalogName", parameters);
        schema = resolveName(query, "SchemaName", parameters);
        procedureFilter = resolveName(query, "ProcedureName", parameters);
        String procedure = (StringUtil.tryUnquote(procedureFilter, tmpBuilder)) ? null : tmpBuilder.toString();

        records = getProcedureParamRows(catalog, schema, procedure);
      } else if (StringUtil.nameEquals("sys_keycolumns", query.getTableName())) {
        // sys_keycolumns uses MODE_FOREIGN when IsForeignKey resolves to true and MODE_PRIMARY
        // otherwise, with no extra columns.
        records = getColumnRows(catalog, schema, tableName, column, StringUtil.toBoolean(resolveName(query, "IsForeignKey", parameters), false) ? MODE_FOREIGN : MODE_PRIMARY, null);
      } else if (StringUtil.nameEquals("sys_connection_props", query.getTableName()) || StringUtil.nameEquals("sys_connection_properties", query.getTableName())) {
        // Populate the values of the known properties and add the session properties (which start with '_persist_')
        ConnectionPropertyList infoList = ConnectionPropertyInfo.getConnectionProperties();
        // Names of the properties actually set on this connection; a known property gets a Value
        // only if it appears here.
        List<String> allProps = connection.getPropertyNames();
        for (int i = 0; i < infoList.size(); i++) {
          String prop = StringUtil.nullToEmpty(infoList.get(i).getStringProperty("PropertyName"), "");
          // RTK, OAuthClientId and OAuthClientSecret never receive a Value, even when set on the
          // connection.
          if (!prop.equalsIgnoreCase("RTK") && !prop.equalsIgnoreCase("OAuthClientId") && !prop.equalsIgnoreCase("OAuthClientSecret")
              && allProps.contains(prop)) {
            infoList.get(i).addProperty("Value", connection.getProperty(prop));
          }
        }
        for (int i = 0; i < allProps.size(); i++) {
          String propName = allProps.get(i).toLowerCase();
          // Only lower-cased names starting with _persist_ become session rows, and any whose name
          // contains rtk, oauthclientid or oauthclientsecret is skipped.
          if (!propName.startsWith("_persist_") || propName.contains("rtk")
              || propName.contains("oauthclientid") || propName.contains("oauthclientsecret")) {
            continue;
          }
          // Ten values in ConnectionPropertyList.propertyNames order: the name, a fixed
          // description, type string, empty values and default, category Session, required false,
          // the current value, a True session flag, and the name again.
          List<String> propRow = new ArrayList<String>();
          propRow.add(propName);
          propRow.add("This is a session property, used to save information about this connection.");
          propRow.add("string");
          propRow.add("");
          propRow.add("");
          propRow.add("Session");
          propRow.add("false");
          propRow.add(connection.getProperty(propName));
          propRow.add("True");
          propRow.add(propName);
          infoList.populate(propRow.toArray(new String[propRow.size()]), ConnectionPropertyList.propertyNames);
        }
        // Sorting happens after the session rows are appended, so they are merged into the known
        // properties rather than trailing them.
        infoList.sort();

        records = infoList.getItems();
      } else if (StringUtil.nameEquals("sys_sqlinfo", query.getTableName())) {
        // Only a single column comparison in the WHERE clause narrows sys_sqlinfo; any other
        // filter shape returns every row.
        records = filterSqlInfo(query.getFilter());
      } else if (StringUtil.nameEquals("sys_querystats", query.getTableName())) {
        // Both values may be null, in which case SessionRegistry.findAll decides how wide the
        // match is.
        String queryStatId = resolveName(query, "Id", parameters);
        String connectionId = resolveName(query, "ConnectionId", parameters);

        records = getQueryStatRows(connectionId, queryStatId);
      } else if (StringUtil.nameEquals("sys_syncstatus", query.getTableName())) {
        // Resolved without like, so TableName is an exact name; a blank value lists every sync
        // entry.
        String statusTable = resolveName(query, "TableName", parameters);
        records = getSyncStatusRows(statusTable);
      } else if (StringUtil.nameEquals("sys_identity", query.getTableName())) {
        records = getIdentityRows();
      } else if (StringUtil.nameEquals("sys_options", query.getTableName())) {
        // sys_options is filtered the same way as sys_sqlinfo, but over rows built from
        // configuration keys.
        records = filterConnectionProps(query.getFilter());
      }
    }

    // Create a schema cache with the list of tables referenced by this query.
    Hashtable<String, ColumnSet2> allColumns = new Hashtable<String, ColumnSet2>();
    // A column resolver is attached only when the query's target names a column; otherwise the
    // query runs without one.
    SqlIdentifier target = query.getTarget();
    if ((target != null) && !StringUtil.isBlank(target.getColumn())) {
      // The target's schema, table and column are passed as getColumns' catalog, schema and table,
      // so it is the target's column part that selects the sys_ layout.
      ColumnInfo2[] columns = getColumns(target.getSchema(), target.getTable(), target.getColumn());
      if (!StringUtil.isBlank(query.getTableName()))
        allColumns.put(query.getTableName().toLowerCase(), new ColumnSet2(columns));

      // The cache is loaded from the whole statement together with the layout just stored, so
      // other tables the statement references are resolved as well.
      SchemaCache cache = new SchemaCache(connection);
      cache.loadFromCommand(statement, allColumns);

      // Attach the schema cache to the query
      query.setColumnResolver(new ColumnResolver(connection, cache, target.getSchema(), target.getTable(), target.getColumn(), allColumns));
    }

    // A null records list becomes an empty one, so a skipped or unmatched table still yields a
    // valid, empty result.
    QueryResultSet result = new QueryResultSet(((records == null) ? (new ArrayList<MetadataRow>()) : records), query, connection, findStatement());
    // -1 is passed as the trial row limit so the metadata result is not cut short by it.
    result.setTrialRowLimit(-1);

    return result;
  }

  /**
   * Each catalog name becomes one row with only CatalogName; a null array yields no rows.
   */
  private List<MetadataRow> getCatalogRows() throws FunctionException {
    List<MetadataRow> rows = new ArrayList<MetadataRow>();
    MetadataRow row = null;

    String[] catalogs = null;
    try {
      // Any failure of the connection is rethrown as a FunctionException carrying the described
      // cause.
      catalogs = connection.getCatalogs();
    } catch (Exception e) {
      throw new FunctionException("GetSchemas", StringUtil.describe(e));
    }

    if (catalogs != null) {
      for (String catalog : catalogs) {
        row = RecordFactory.create();
        row.addProperty("CatalogName", catalog);
        rows.add(row);
      }
    }

    return rows;
  }

  /**
   * Each returned TableInfo becomes one row with its catalog and schema; a null array yields no
   * rows.
   */
  private List<MetadataRow> getSchemaRows(String catalog) throws FunctionException {
    List<MetadataRow> rows = new ArrayList<MetadataRow>();
    MetadataRow row = null;

    TableInfo[] schemas = null;
    try {
      schemas = connection.getSchemas(catalog);
    } catch (Exception e) {
      throw new FunctionException("GetCatalogs", StringUtil.describe(e));
    }

    if (schemas != null) {
      for (TableInfo schema : schemas) {
        row = RecordFactory.create();
        row.addProperty("CatalogName", schema.getCatalog());
        row.addProperty("SchemaName", schema.getSchema());
        rows.add(row);
      }
    }

    return rows;
  }

  /**
   * Reads tables from the connection with the exact names, then applies the LIKE-style schema and
   * table fields, then emits one row per remaining table with its type and remarks.
   */
  private List<MetadataRow> getTableRows(String catalog, String schema, String table) throws FunctionException {
    List<MetadataRow> rows = new ArrayList<MetadataRow>();
    MetadataRow row = null;

    TableMetadataList tables = connection.getTableList(catalog, schema, table);
    // tryUnquote is called with a null builder here only for its answer; the null check on the
    // field follows it, so tryUnquote must accept null.
    if (StringUtil.tryUnquote(schemaFilter, null) && (schemaFilter != null)) {
      tables.filter(5, schemaFilter, "SchemaName");
    }
    if (StringUtil.tryUnquote(tableFilter, null) && (tableFilter != null)) {
      tables.filter(5, tableFilter, "TableName");
    }
    // Now convert them to MetadataRows
    for (int i=0; i<tables.size(); i++) {
      row = RecordFactory.create();
      TableInfo3 tableInfo = tables.getTable(i);
      row.addProperty("CatalogName", tableInfo.getCatalog());
      row.addProperty("SchemaName", tableInfo.getSchema());
      row.addProperty("TableName", tableInfo.getName());
      row.addProperty("TableType", tableInfo.getType());
      row.addProperty("Description", tableInfo.getRemarks());
      rows.add(row);
    }

    return rows;
  }

  /**
   * Turns the connection's identity result into rows of Id, Batch, Operation and Message; a null
   * result gives no rows.
   */
  private List<MetadataRow> getIdentityRows() throws FunctionException {
    List<MetadataRow> rows = new ArrayList<MetadataRow>();

    ResultSetWrapper2 result = connection.getIdentity();
    if (result == null)
      return rows;

    // Get the name from the table
    String columnName = identityColumnName(result.getTable());

    if (result != null) {
      List<MetadataRow> records = result.getRecords();
      if (records != null) {
        MetadataRow row = null;
        for (MetadataRow record : records) {
          row = RecordFactory.create();
          row.addProperty("Id", record.getStringProperty(StringUtil.isBlank(columnName) ? "Id" : columnName));
          row.addProperty("Batch", record.getStringProperty("Batch"));
          row.addProperty("Operation", record.getStringProperty("Operation"));
          row.addProperty("Message", record.getStringProperty("Message"));
          rows.add(row);
        }
      }
    }
    return rows;
  }

  /**
   * One row per index column, after the same schema and table pattern filtering as getTableRows.
   */
  private List<MetadataRow> getIndexRows(String catalog, String schema, String table) throws FunctionException {
    List<MetadataRow> rows = new ArrayList<MetadataRow>();
    MetadataRow row = null;

    ColumnSet3 indexes = connection.getIndexes(catalog, schema, table);
    if (StringUtil.tryUnquote(schemaFilter, null) && (schemaFilter != null)) {
      indexes.filter(5, schemaFilter, "SchemaName");
    }
    if (StringUtil.tryUnquote(tableFilter, null) && (tableFilter != null)) {
      indexes.filter(5, tableFilter, "TableName");
    }
    // Now convert them to MetadataRows
    IndexInfo indexInfo = null;
    for (int i=0; i<indexes.size(); i++) {
      indexInfo = indexes.getColumn(i);
      row = RecordFactory.create();

      row.addProperty("CatalogName", indexInfo.getCatalog());
      row.addProperty("SchemaName", indexInfo.getSchema());
      row.addProperty("TableName", indexInfo.getTable());
      row.addProperty("IndexName", indexInfo.getIndexName());
      row.addProperty("ColumnName", indexInfo.getColumnName());
      // Booleans and numbers are stored as their string form, for example true or 3, to match the
      // string-valued row properties.
      row.addProperty("IsUnique", indexInfo.isUnique()+"");
      row.addProperty("IsPrimary", indexInfo.isPrimary()+"");
      row.addProperty("Type", indexInfo.getType()+"");
      row.addProperty("SortOrder", indexInfo.getSortOrder());
      row.addProperty("OrdinalPosition", indexInfo.getOrdinalPosition() + "");

      rows.add(row);
    }

    return rows;
  }

  /**
   * Returns the name of the first key column of the identity table, or an empty string when the
   * table is null, has no key column, or looking up its columns throws; the exception is dropped
   * so getIdentityRows still falls back to Id.
   */
  private String identityColumnName(SqlIdentifier idTable) {
    String result = "";

    try {
      if (idTable != null) {
        ColumnInfo2[] infos = connection.getColumnInfos(idTable.getSchema(), idTable.getTable(), idTable.getColumn());
        for (ColumnInfo2 colInfo : infos) {
          if (colInfo.isKey()){
            result = colInfo.getName();
            break;
          }
        }
      }
    } catch (Exception e) {
    }

    return result;
  }

  /**
   * Like getTableRows but reads views, and adds IsUpdateable with VIEW as the assumed type.
   */
  private List<MetadataRow> getViewRows(String catalog, String schema, String table) throws FunctionException {
    List<MetadataRow> rows = new ArrayList<MetadataRow>();
    MetadataRow row = null;

    TableMetadataList tables = connection.getViewList(catalog, schema, table);
    if (StringUtil.tryUnquote(schemaFilter, null) && (schemaFilter != null)) {
      tables.filter(5, schemaFilter, "SchemaName");
    }
    if (StringUtil.tryUnquote(tableFilter, null) && (tableFilter != null)) {
      tables.filter(5, tableFilter, "TableName");
    }
    // Now convert them to MetadataRows
    for (int i=0; i<tables.size(); i++) {
      row = RecordFactory.create();
      TableInfo3 tableInfo = tables.getTable(i);
      row.addProperty("CatalogName", tableInfo.getCatalog());
      row.addProperty("SchemaName", tableInfo.getSchema());
      row.addProperty("TableName", tableInfo.getName());
      row.addProperty("TableType", tableInfo.getType());
      row.addProperty("Description", tableInfo.getRemarks());
      // With the type forced to VIEW the default is false, and only the view's own IsUpdateable
      // property can turn it true.
      row.addProperty("IsUpdateable", isUpdateable(tableInfo, "VIEW"));
      rows.add(row);
    }

    return rows;
  }

  /**
   * Combines tables and views in one list, pattern-filters it, sorts it when the SortTables
   * setting is true (default true), and drops repeated entries.
   */
  private List<MetadataRow> getTableViewRows(String catalog, String schema, String table) throws FunctionException {
    List<MetadataRow> records = new ArrayList<MetadataRow>();
    MetadataRow row = null;

    TableMetadataList tables = connection.getTablesAndViews(catalog, schema, table);
    if (StringUtil.tryUnquote(schemaFilter, null) && (schemaFilter != null)) {
      tables.filter(5, schemaFilter, "SchemaName");
    }
    if (StringUtil.tryUnquote(tableFilter, null) && (tableFilter != null)) {
      tables.filter(5, tableFilter, "TableName");
    }
    // Now sort the list (if needed) and convert them to MetadataRows
    if (ClassCache.config.getBoolean(ConfigKey.SortTables, true))
      tables.sort();

    // Entries already emitted are tracked here; contains relies on TableInfo3 equality, so two
    // equal entries in the list yield one row.
    List<TableInfo3> processed = new ArrayList<TableInfo3>();
    for (int i=0; i<tables.size(); i++) {
      row = RecordFactory.create();
      TableInfo3 tableInfo = tables.getTable(i);
      // The row created above for a repeated entry is simply discarded.
      if (processed.contains(tableInfo))
        continue;

      row.addProperty("CatalogName", tableInfo.getCatalog());
      row.addProperty("SchemaName", tableInfo.getSchema());
      row.addProperty("TableName", tableInfo.getName());
      row.addProperty("TableType", tableInfo.getType());
      row.addProperty("Description", tableInfo.getRemarks());
      // Null is passed as the type, so isUpdateable falls back to the entry's own type to choose
      // the default.
      row.addProperty("IsUpdateable", isUpdateable(tableInfo, null));
      records.add(row);
      processed.add(tableInfo);
    }

    return records;
  }

  /**
   * Builds column rows for sys_tablecolumns, sys_viewcolumns and sys_keycolumns; mode decides the
   * source and which columns survive, and MODE_PRIMARY or MODE_FOREIGN additionally expands each
   * parsed reference into a foreign key row.
   */
  private List<MetadataRow> getColumnRows(String catalog, String schema, String table, String column, int mode, List<ExtraColumn> extCols) throws FunctionException {
    List<MetadataRow> rows = new ArrayList<MetadataRow>();
    MetadataRow row = null;

    ColumnSet2 columns;
    // Every mode from MODE_PRIMARY upward, that is MODE_PRIMARY, MODE_KEYS and MODE_FOREIGN, reads
    // the extended column set; only MODE_PLAIN uses plain columns.
    if (mode >= MODE_PRIMARY)
      columns = connection.getExtendedColumns(catalog, schema, table);
    else
      columns = connection.getColumns(catalog, schema, table);

    // Restrict columns to the schema/table/column patterns
    if (StringUtil.tryUnquote(schemaFilter, null) && (schemaFilter != null)) {
      // The column set uses restrict where the table and index lists use filter, with the same
      // mode 5 and property name.
      columns.restrict(5, schemaFilter, "SchemaName");
    }
    if (StringUtil.tryUnquote(tableFilter, null) && (tableFilter != null)) {
      columns.restrict(5, tableFilter, "TableName");
    }
    if (StringUtil.tryUnquote(columnFilter, null) && (columnFilter != null)) {
      columns.restrict(5, columnFilter, "ColumnName");
    }

    // Now convert the column infos to rows, but take any pseudo-column information into account
    List pseudoDefs = SchemaMetadata.filterPseudoColumns((connection.getProperty("PseudoColumns")), table);

    // Each column passes, in order, the pseudo-column check, the mode check, and the exact
    // column-name check before any property is set.
    for (int i=0; i<columns.size(); i++) {
      row = RecordFactory.create();
      ColumnInfo2 col = columns.getColumn(i);

      // Skip pseudo columns that are not listed in the 'PseudoColumns' property
      if (StringUtil.toBoolean(col.getProperty("IsPseudoColumn"), false) && !SchemaMetadata.hasPseudoColumn(pseudoDefs, col.getName())) {
        continue;
      }

      // For keys only the key columns are used
      if ((mode == MODE_KEYS) && !(((ColumnNullChecker)columns).isKeyColumn(i)))
        continue;
      // For foreign keys the column set decides which columns are used
      if ((mode == MODE_FOREIGN) && !((ColumnNullChecker)columns).isNotNullAt(i))
        continue;

      //check that primary or foreign key column matches the parameters passed into filter
      if (column != null && !StringUtil.nameEquals(column, columns.getColumnName(i))) {
         continue;
      }

      // Use this column
      row.addProperty("CatalogName", col.getCatalog());
      row.addProperty("SchemaName", col.getSchema());
      row.addProperty("TableName", col.getTable());
      row.addProperty("ColumnName", col.getName());
      row.addProperty("DataType", col.getType()+"");
      row.addProperty("DataTypeName", col.getTypeName());
      // A length, scale or precision below 0 leaves that property off the row entirely, so the
      // column reads as null.
      if (col.getLength() > -1)
        row.addProperty("Length", col.getLength()+"");
      if (col.getScale() > -1)
      row.addProperty("NumericScale", col.getScale()+"");
      // Flags are written as true or false strings.
      row.addProperty("IsNullable", col.isNullable()+"");
      row.addProperty("Description", col.getDescription());
      row.addProperty("Ordinal", col.getOrdinal()+"");
      row.addProperty("IsAutoIncrement", col.isAutoIncrement()+"");
      row.addProperty("IsGeneratedColumn", col.isGenerated()+"");
      row.addProperty("IsReadOnly", col.isReadOnly()+"");
      row.addProperty("IsKey", col.isKey()+"");
      if (col.getPrecision() > -1)
        row.addProperty("NumericPrecision", col.getPrecision()+"");

      // Set the extra columns of the 'sys_tablecolumns' or 'sys_viewcolumns' table
      if (extCols != null)
        for (ExtraColumn extCol : extCols)
          row.addProperty(extCol.name, col.getProperty(extCol.source));

      // Add the 'IsHidden' property
      row.addProperty("IsHidden", col.isHidden() + "");

      // For the sys_keycolumns table
      if (mode == MODE_KEYS) {
        // Sets IsKey to true again and IsForeignKey to false, since every row surviving MODE_KEYS
        // is a key column.
        row.addProperty("IsKey", "true");
        row.addProperty("IsForeignKey", "false");
      }

      // MODE_PLAIN and MODE_KEYS add the row as is; MODE_PRIMARY adds it only for key columns, and
      // both MODE_PRIMARY and MODE_FOREIGN go on to add one row per reference.
      if ((mode != MODE_FOREIGN) && (mode != MODE_PRIMARY)) {
        rows.add(row);
      } else {
        // Render the primary key entry, then the foreign key entries referenced by this column
        if (mode == MODE_PRIMARY && col.isKey()) {
          row.addProperty("IsForeignKey", "false");
          rows.add(row);
        }

        // Now try to generate the foreign key column entries
        String relation = col.getReference();
        // A blank reference adds nothing more; in MODE_FOREIGN such a column produces no rows at
        // all.
        if (!StringUtil.isBlank(relation)) {
          // Parse the relation
          AbstractValue expr = null;
          try {
            // The reference text is wrapped in parentheses so that a single reference and a
            // comma-separated list both parse. A list comes back as a ValueListExpression, and a
            // single one is wrapped into a list just below.
            expr = MetadataBinder.parseExpression(new KeyedHasher("(" + relation + ")"), new GroupedQuery(null));
          } catch (Exception e) {
            // Any parse failure is replaced by a generic invalid-reference error; the original
            // cause is not kept.
            throw new FunctionException("ParseReference", Messages2.getMessage("Reference value is invalid."));
          }
          // Prepare the (one or many) reference entries
          ValueListExpression refs = null;
          // A single reference is wrapped into a one-item list so the loop below handles both
          // shapes the same way.
          if (expr instanceof ValueListExpression)
            refs = (ValueListExpression)expr;
          else
            refs = new ValueListExpression(new AbstractValue[] { expr });
          for (AbstractValue parm : refs.getItems()) {
            // Each reference starts from a copy of the column's row, so the key row and every
            // foreign key row keep the same base properties.
            MetadataRow nrow = RecordFactory.copy(row);
            // Prepare the foreign key relationship attributes
            String columnName = "", relatedCat = "", relatedSch = "", relatedTab = "", relatedCol = "";
            // In the binary form the left side names the foreign key and the right side is the
            // referenced column; a bare column reference gives only the target, and any other
            // expression leaves all five values empty.
            if (parm instanceof BinaryExpression2) {
              // Extract the foreign key name
              AbstractValue left = ((BinaryExpression2)parm).getLeft();
              if (left instanceof ColumnRef4)
                columnName = ((ColumnRef4)left).getColumnName();
              AbstractValue right = ((BinaryExpression2)parm).getRight();
              if (right instanceof ColumnRef4) {
                // Extract the referenced attributes
                SqlIdentifier fkId = ((ColumnRef4)right).getIdentifier();
                if (fkId == null)
                  throw new FunctionException("ParseReference", Messages2.getMessage("Reference value is invalid."));
                // The identifier's schema part is stored as the referenced catalog and its table
                // part as the referenced schema; table and column names come from the reference
                // itself.
                relatedCat = fkId.getSchema();
                relatedSch = fkId.getTable();
                relatedTab = ((ColumnRef4)right).getTableName();
                relatedCol = ((ColumnRef4)right).getColumnName();
              }
            } else if (parm instanceof ColumnRef4) {
              // A reference with no identifier is treated as invalid.
              SqlIdentifier fkId =((ColumnRef4)parm).getIdentifier();
              if (fkId == null)
                throw new FunctionException("ParseReference", Messages2.getMessage("Reference value is invalid."));
              relatedCat = fkId.getSchema();
              relatedSch = fkId.getTable();
              relatedTab = ((ColumnRef4)parm).getTableName();
              relatedCol = ((ColumnRef4)parm).getColumnName();
            }
            // The foreign key name may not have been set above
            if (StringUtil.isBlank(columnName))
              columnName = foreignKeyName(col, relatedCat, relatedSch, relatedTab, relatedCol);
            // Finally setup the row values
            nrow.addProperty("IsKey", "false");
            // Foreign key rows always carry IsKey false, overriding the value copied from the
            // column's row.
            nrow.addProperty("IsForeignKey", "true");

            // Build the primary key name
            nrow.addProperty("PrimaryKeyName", primaryKeyName(relatedCat, relatedSch, relatedTab, relatedCol));

            // Build the foreign key name
            String foreignKeyName = columnName;
            // Either the name written on the left of the reference, or one built by
            // foreignKeyName, for example FK_Orders_CustId_REF_Customers_Id when multiple catalogs
            // and schemas are off.
            nrow.addProperty("ForeignKeyName", foreignKeyName);

            // And finally the relationship information
            nrow.addProperty("ReferencedCatalogName", relatedCat != null ? relatedCat : connection.getCatalogName());
            nrow.addProperty("ReferencedSchemaName", relatedSch != null ? relatedSch : connection.getSchemaName());
            nrow.addProperty("ReferencedTableName", relatedTab);
            nrow.addProperty("ReferencedColumnName", relatedCol);

            rows.add(nrow);
          }
        }
      }
    } // end (for all columns)

    return rows;
  }

  /**
   * Reads procedures by exact name, then narrows by the schema and procedure patterns before
   * emitting one row each.
   */
  private List<MetadataRow> getProcedureRows(String catalog, String schema, String procedure) throws FunctionException {
    List<MetadataRow> records = new ArrayList<MetadataRow>();
    MetadataRow row = null;

    ProcedureList procList = connection.getProcedures(catalog, schema, procedure);
    // Restrict records to the schema and procedure name patterns
    if (StringUtil.tryUnquote(schemaFilter, null) && (schemaFilter != null)) {
      procList.filter(5, schemaFilter, "SchemaName");
    }
    if (StringUtil.tryUnquote(procedureFilter, null) && (procedureFilter != null)) {
      procList.filter(5, procedureFilter, "ProcedureName");
    }
    ProcedureInfo procInfo = null;
    for (int i=0; i<procList.size(); i++) {
      row = RecordFactory.create();
      procInfo = procList.getProcedure(i);
      row.addProperty("CatalogName", procInfo.getCatalog());
      row.addProperty("SchemaName", procInfo.getSchema());
      row.addProperty("ProcedureName", procInfo.getName());
      row.addProperty("Description", procInfo.getDescription());
      records.add(row);
    }

    return records;
  }

  /**
   * Reads procedure parameters, narrows them by schema, procedure and column patterns, and emits
   * one row per parameter with every number written as a string.
   */
  private List<MetadataRow> getProcedureParamRows(String catalog, String schema, String procedure) throws FunctionException {
    List<MetadataRow> records = new ArrayList<MetadataRow>();
    MetadataRow row = null;

    ParameterSet paramList = connection.getProcedureParams(catalog, schema, procedure);
    // Restrict records to the schema, procedure and column name patterns
    if (StringUtil.tryUnquote(schemaFilter, null) && (schemaFilter != null)) {
      paramList.restrict(5, schemaFilter, "SchemaName");
    }
    if (StringUtil.tryUnquote(procedureFilter, null) && (procedureFilter != null)) {
      paramList.restrict(5, procedureFilter, "ProcedureName");
    }
    if (StringUtil.tryUnquote(columnFilter, null) && (columnFilter != null)) {
      paramList.restrict(5, columnFilter, "ColumnName");
    }
    ProcedureParamInfo paramInfo = null;
    for (int i=0; i<paramList.size(); i++) {
      row = RecordFactory.create();
      paramInfo = paramList.getParam(i);
      row.addProperty("CatalogName", paramInfo.getCatalog());
      row.addProperty("SchemaName", paramInfo.getSchema());
      row.addProperty("ProcedureName", paramInfo.getProcedureName());
      row.addProperty("ColumnName", paramInfo.getColumnName());
      row.addProperty("Direction", paramInfo.getDirection()+"");
      row.addProperty("DataType", paramInfo.getDataType()+"");
      row.addProperty("DataTypeName", paramInfo.getTypeName());
      row.addProperty("NumericPrecision", paramInfo.getPrecision()+"");
      row.addProperty("Length", paramInfo.getLength()+"");
      // The property name matches the NumbericScale column declared in procedureParamColumns, so
      // the value lands in that column.
      row.addProperty("NumbericScale", paramInfo.getScale()+"");
      row.addProperty("IsNullable", paramInfo.isNullable()+"");
      row.addProperty("Description", paramInfo.getDescription());
      row.addProperty("Ordinal", paramInfo.getOrdinal() + "");
      records.add(row);
    }

    return records;
  }

  /**
   * Delegates all matching to SessionRegistry.findAll and maps each returned statistic to a row
   * with queryStatRow.
   */
  private List<MetadataRow> getQueryStatRows(String connId, String queryStatId) throws FunctionException {
    List<MetadataRow> rows = new ArrayList<MetadataRow>();

    QueryStat[] queryStats = SessionRegistry.findAll(connId, queryStatId);
    for (QueryStat queryStat : queryStats)
      rows.add(queryStatRow(queryStat));

    return rows;
  }

  /**
   * Opens a key-value connection for the sync status table, reads one named entry or all of them,
   * and maps each to a row; the table name is matched exactly, not as a pattern.
   */
  private List<MetadataRow> getSyncStatusRows(String tableName) throws Exception {
    List<MetadataRow> rows = new ArrayList<MetadataRow>();

    Connection3 conn = null;
    try {
      // Uses the connection's system settings to open it; whether the result is a separate
      // connection decides the close in the finally block.
      conn = KeyValue.openConnection(connection, connection.getSystemSettings());
      KeyValue table = new KeyValue(conn);

      List<Descriptor> descriptors = null;
      if (StringUtil.isBlank(tableName)) {
        descriptors = table.findAll();
      } else {
        descriptors = new ArrayList<Descriptor>();
        Descriptor tableDescr = table.find(tableName);
        // An unknown table name yields no rows rather than an error.
        if (tableDescr != null) {
          descriptors.add(tableDescr);
        }
      }

      for (Descriptor descriptor : descriptors) {
        MetadataRow row = RecordFactory.create();

        row.addProperty("TableName", descriptor.name);
        if (descriptor.type != null) {
          // Both times use an ISO-like pattern with zone offset, for example
          // 2020-01-31T12:00:00+0000, and are left off when unset.
          row.addProperty("LastModTime", descriptor.type.format("yyyy-MM-dd'T'HH:mm:ssZ"));
        }
        if (descriptor.defaultType != null) {
          row.addProperty("LastRunTime", descriptor.defaultType.format("yyyy-MM-dd'T'HH:mm:ssZ"));
        }
        // Always present; the descriptor's position is written as its string form.
        row.addProperty("AffectedRows", descriptor.position + "");
        if (descriptor.description != null) {
          row.addProperty("Info", descriptor.description);
        }
        if (descriptor.label != null) {
          row.addProperty("Status", descriptor.label);
        }

        rows.add(row);
      }
    } finally {
      // The connection is closed only when it is one of its own (useSeparateConnection); a shared
      // one is left to its owner. This runs even if
      // reading failed.
      if (conn != null && conn.getInfo().useSeparateConnection) {
        conn.close();
      }
    }

    return rows;
  }

  /**
   * Maps one query statistic to a row; StartTime is formatted as yyyy-MM-dd HH:mm:ss or left null,
   * and AffectedRows comes from the byteCount field.
   */
  private static MetadataRow queryStatRow(QueryStat queryStat) throws FunctionException {
    MetadataRow row = RecordFactory.create();

    row.addProperty("Id", queryStat.id);
    row.addProperty("ConnectionId", queryStat.owner);
    row.addProperty("Sql", queryStat.sql);
    // The enabled flag is reported as the IsRunning value, true or false.
    row.addProperty("IsRunning", queryStat.enabled ? "true" : "false");
    row.addProperty("StartTime", queryStat.startTime == null ? null : queryStat.startTime.format("yyyy-MM-dd HH:mm:ss"));
    row.addProperty("AffectedRows", queryStat.byteCount + "");

    return row;
  }

  /**
   * Single CatalogName column built on first use; catalog, schema and table are null here, so no
   * call affects it.
   */
  private ColumnSet2 catalogColumns() throws FunctionException {
    synchronized(lock) {
      if (catalogColumnsCache == null) {
        catalogColumnsCache = new ArrayList<ColumnInfo2>();

        int ord=0;
        catalogColumnsCache.add(SchemaMetadata.createColumnDescriptor(null, null, null,"CatalogName", "255", ord++,"string", false, true, null, "", "", "", false, null, false));
      }
    }
    return new ColumnSet2(catalogColumnsCache.toArray(new ColumnInfo2[catalogColumnsCache.size()]));
  }

  /**
   * CatalogName and SchemaName columns; the catalog passed on the first build is kept in both
   * descriptors for every later call.
   */
  private ColumnSet2 schemaColumns(String catalog) throws FunctionException {
    synchronized(lock) {
      if (schemaColumnsCache == null) {
        schemaColumnsCache = new ArrayList<ColumnInfo2>();

        int ord=0;
        schemaColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, null, null,"CatalogName", "255", ord++,"string", false, true, null, "", "", "", false, null, false));
        schemaColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, null, null,"SchemaName", "255", ord++,"string", false, true, null, "", "", "", false, null, false));
      }
    }

    return new ColumnSet2(schemaColumnsCache.toArray(new ColumnInfo2[schemaColumnsCache.size()]));
  }

  /**
   * Six columns for sys_tablesviews, ending with a boolean IsUpdateable; lengths are 255 for names
   * and types and 512 for table name and description.
   */
  private ColumnSet2 tablesViewsColumns(String catalog, String schema, String table) throws FunctionException {
    synchronized(lock) {
      if (tablesViewsColumnsCache == null) {
        tablesViewsColumnsCache = new ArrayList<ColumnInfo2>();

        int ord=0;
        tablesViewsColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "CatalogName", "255", ord++, "string", false, true, null, "", "", "", false, null, false));
        tablesViewsColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "SchemaName", "255", ord++, "string", false, true, null, "", "", "", false, null, false));
        tablesViewsColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "TableName", "512", ord++, "string", false, true, null, "", "", "", false, null, false));
        tablesViewsColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "TableType", "255", ord++, "string", false, true, null, "", "", "", false, null, false));
        tablesViewsColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Description", "512", ord++, "string", false, true, null, "", "", "", false, null, false));
        tablesViewsColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "IsUpdateable", "3", ord++, "boolean", false, true, null, "", "", "", false, null, false));
      }

    }

    return new ColumnSet2(tablesViewsColumnsCache.toArray(new ColumnInfo2[tablesViewsColumnsCache.size()]));
  }

  /**
   * Five columns for sys_tables, the same as sys_tablesviews without IsUpdateable.
   */
  private ColumnSet2 tablesColumns(String catalog, String schema, String table) throws FunctionException {
    synchronized(lock) {
      if (tablesColumnsCache == null) {
        tablesColumnsCache = new ArrayList<ColumnInfo2>();

        int ord=0;
        tablesColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "CatalogName", "255", ord++, "string", false, true, null, "", "", "", false, null, false));
        tablesColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "SchemaName", "255", ord++, "string", false, true, null, "", "", "", false, null, false));
        tablesColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "TableName", "512", ord++, "string", false, true, null, "", "", "", false, null, false));
        tablesColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "TableType", "255", ord++, "string", false, true, null, "", "", "", false, null, false));
        tablesColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Description", "512", ord++, "string", false, true, "true", "", "", "", false, null, false));
      }

    }

    return new ColumnSet2(tablesColumnsCache.toArray(new ColumnInfo2[tablesColumnsCache.size()]));
  }

  /**
   * Same six columns as sys_tablesviews, used for sys_views.
   */
  private ColumnSet2 viewColumns(String catalog, String schema, String table) throws FunctionException {
    synchronized(lock) {
      if (viewColumnsCache == null) {
        viewColumnsCache = new ArrayList<ColumnInfo2>();

        int ord=0;
        viewColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "CatalogName", "255", ord++, "string", false, true, null, "", "", "", false, null, false));
        viewColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "SchemaName", "255", ord++, "string", false, true, null, "", "", "", false, null, false));
        viewColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "TableName", "512", ord++, "string", false, true, null, "", "", "", false, null, false));
        viewColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "TableType", "255", ord++, "string", false, true, null, "", "", "", false, null, false));
        viewColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Description", "512", ord++, "string", false, true, null, "", "", "", false, null, false));
        viewColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "IsUpdateable", "3", ord++, "boolean", false, true, null, "", "", "", false, null, false));
      }

    }
    return new ColumnSet2(viewColumnsCache.toArray(new ColumnInfo2[viewColumnsCache.size()]));
  }

  /**
   * Builds the sys_tablecolumns layout once: loads the configured extra columns first if needed,
   * then the fixed columns followed by the extras.
   */
  private ColumnSet2 tableColumnsCustom(String catalog, String schema, String table) throws FunctionException {
    synchronized(lock) {
      if (tableColumnsCustomCache == null) {
        tableColumnsCustomCache = new ArrayList<ColumnInfo2>();

        // Loading sits inside the lock, so the extra-column list is read from configuration at
        // most once even with concurrent callers.
        if (customTableColumns == null) {
          try {
            customTableColumns = loadCustomColumns(ConfigKey.CustomizedSysTableColumns);
          } catch (Exception e) {
            // A configuration or parse error is rethrown with no name, and the cache list stays
            // non-null but empty, so later calls return an empty layout.
            throw new FunctionException(null, StringUtil.describe(e));
          }
        }
        addColumnDefinitions(tableColumnsCustomCache, catalog, schema, table, customTableColumns);
      }

    }

    return new ColumnSet2(tableColumnsCustomCache.toArray(new ColumnInfo2[tableColumnsCustomCache.size()]));
  }

  /**
   * Builds the sys_viewcolumns layout the same way, from ConfigKey.CustomizedSysViewColumns.
   */
  private ColumnSet2 viewColumnsCustom(String catalog, String schema, String table) throws FunctionException {
    synchronized(lock) {
      if (viewColumnsCustomCache == null) {
        viewColumnsCustomCache = new ArrayList<ColumnInfo2>();

        if (customViewColumns == null) {
          try {
            customViewColumns = loadCustomColumns(ConfigKey.CustomizedSysViewColumns);
          } catch (Exception e) {
            throw new FunctionException(null, StringUtil.describe(e));
          }
        }
        addColumnDefinitions(viewColumnsCustomCache, catalog, schema, table, customViewColumns);
      }

    }

    return new ColumnSet2(viewColumnsCustomCache.toArray(new ColumnInfo2[viewColumnsCustomCache.size()]));
  }

  /**
   * Appends the 17 fixed column-info columns with ordinals 0 to 16, then one 255-long string
   * column per extra; for example extras Sortable and Label get ordinals 17 and 18.
   */
  private static void addColumnDefinitions(List<ColumnInfo2> list, String catalog, String schema, String table, List<ExtraColumn> extCols) throws FunctionException {
    int ord = 0;
    list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "CatalogName", "255",            ord++, "string",  false, true, null,  "",     "",    "",      false, null, false));
    list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "SchemaName", "255",             ord++, "string",  false, true, null,  "",     "",    "",      false, null, false));
    list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "TableName", "512",              ord++, "string",  false, true, null,  "",     "",    "",      false, null, false));
    list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "ColumnName", "512",             ord++, "string",  false, true, null,  "",     "",    "",      false, null, false));
    list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "DataType"    , "12",            ord++, "int",     false, true, null,  "",     "",    "",      false, null, false));
    list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "DataTypeName", "32",            ord++, "string",  false, true, null,  "",     "",    "",      false, null, false));
    list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Length", "12",                  ord++, "int",     false, true, null,  "",     "",    "",      false, null, false));
    list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "NumericScale", "5",             ord++, "int",     false, true, null,  "",     "",    "",      false, null, false));
    list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "IsNullable", "3",               ord++, "boolean", false, true, null,  "",     "",    "",      false, null, false));
    list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Description", "1024",           ord++, "string",  false, true, null,  "",     "",    "",      false, null, false));
    list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Ordinal", "12",                 ord++, "int",     false, true, null, "",     "",    "",      false, null, false));
    list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "IsAutoIncrement", "255",        ord++, "string",  false, true, null,  "",     "",    "",      false, null, false));
    list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "IsGeneratedColumn", "255",      ord++, "string",  false, true, null,  "",     "",    "",      false, null, false));
    list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "IsReadOnly", "3",               ord++, "boolean", false, true, null,  "",     "",    "",      false, null, false));
    list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "IsKey", "3",                    ord++, "boolean", false, true, null,  "",     "",    "",      false, null, false));
    list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "NumericPrecision", "12",       ord++, "int",     false, true, null,  "",     "",    "",      false, null, false));
    list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "IsHidden", "3",                 ord++, "boolean", false, true, null,  "",     "",    "",      false, null, false));
    // Extra columns are always declared as strings, matching getColumnRows, which copies their
    // values as property strings.
    if (extCols != null)
      for (ExtraColumn extCol : extCols)
        list.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, extCol.name, "255", ord++, "string", false, true, null, "", "", "", false, null, false));
  }

  /**
   * Four columns for sys_procedures: catalog, schema, procedure name and description.
   */
  private ColumnSet2 procedureColumns(String catalog, String schema, String table) throws FunctionException {
    synchronized(lock) {
      if (procedureColumnsCache == null) {
        procedureColumnsCache = new ArrayList<ColumnInfo2>();

        int ord=0;
        procedureColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "CatalogName", "255", ord++, "string", false, true, null,  "", "", "", false, null, false));
        procedureColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "SchemaName", "255",  ord++, "string", false, true, null,  "", "", "", false, null, false));
        procedureColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "ProcedureName", "255",  ord++, "string", false, true, null,  "", "", "", false, null, false));
        procedureColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Description", "512",  ord++, "string", false, true, null,  "", "", "", false, null, false));
      }

    }
    return new ColumnSet2(procedureColumnsCache.toArray(new ColumnInfo2[procedureColumnsCache.size()]));
  }

  /**
   * Thirteen columns for sys_procedureparameters, in the same order getProcedureParamRows fills
   * them.
   */
  private ColumnSet2 procedureParamColumns(String catalog, String schema, String table) throws FunctionException {
    synchronized(lock) {
      if (procedureParamColumnsCache == null) {
        procedureParamColumnsCache = new ArrayList<ColumnInfo2>();

        int ord=0;
        procedureParamColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "CatalogName", "255", ord++, "string", false, true, null,  "", "", "", false, null, false));
        procedureParamColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "SchemaName", "255",  ord++, "string", false, true, null,  "", "", "", false, null, false));
        procedureParamColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "ProcedureName", "512",  ord++, "string", false, true, null,  "", "", "", false, null, false));
        procedureParamColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "ColumnName", "512",  ord++, "string", false, true, null,  "", "", "", false, null, false));
        procedureParamColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Direction"    , "12", ord++, "int", false, true, null, "", "", "", false, null, false));
        procedureParamColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "DataType"     , "12", ord++, "int", false, true, null, "", "", "", false, null, false));
        procedureParamColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "DataTypeName" , "32", ord++, "string", false, true, null, "", "", "", false, null, false));
        procedureParamColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "NumericPrecision", "12",  ord++, "int", false, true, null, "", "", "", false, null, false));
        procedureParamColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Length"     , "12", ord++, "int", false, true, null, "", "", "", false, null, false));
        procedureParamColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "NumbericScale", "5", ord++, "int", false, true, null, "", "", "", false, null, false));
        procedureParamColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "IsNullable", "3", ord++, "boolean", false, true, null, "", "", "", false, null, false));
        procedureParamColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Description", "512",  ord++, "string", false, true, null,  "", "", "", false, null, false));
        procedureParamColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Ordinal"    , "12", ord++, "int", false, true, null, "", "", "", false, null, false));
      }

    }
    return new ColumnSet2(procedureParamColumnsCache.toArray(new ColumnInfo2[procedureParamColumnsCache.size()]));
  }

  /**
   * Twelve columns for sys_keycolumns: the key flags, both key names, and the four referenced
   * catalog, schema, table and column names set by getColumnRows.
   */
  private ColumnSet2 keyColumns(String catalog, String schema, String table) throws FunctionException {
    synchronized(lock) {
      if (keyColumnsCache == null) {
        keyColumnsCache = new ArrayList<ColumnInfo2>();

        int ord=0;
        keyColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "CatalogName", "255", ord++, "string", false, true, null,  "", "", "", false, null, false));
        keyColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "SchemaName", "255",  ord++, "string", false, true, null,  "", "", "", false, null, false));
        keyColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "TableName", "512",   ord++, "string", false, true, null,  "", "", "", false, null, false));
        keyColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "ColumnName", "512",  ord++, "string", false, true, null,  "", "", "", false, null, false));
        keyColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "IsKey", "3",         ord++, "boolean",   false, true, null,  "", "", "", false, null, false));
        keyColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "IsForeignKey", "3",  ord++, "boolean",   false, true, null,  "", "", "", false, null, false));
        keyColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "PrimaryKeyName", "255",  ord++, "string", false, true, null,  "", "", "", false, null, false));
        keyColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "ForeignKeyName", "255",  ord++, "string", false, true, null,  "", "", "", false, null, false));
        keyColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "ReferencedCatalogName", "512", ord++, "string", false, true, null,  "", "", "", false, null, false));
        keyColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "ReferencedSchemaName", "512", ord++, "string", false, true, null,  "", "", "", false, null, false));
        keyColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "ReferencedTableName", "512", ord++, "string", false, true, null,  "", "", "", false, null, false));
        keyColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "ReferencedColumnName", "512", ord++, "string", false, true, null,  "", "", "", false, null, false));
      }
    }
    return new ColumnSet2(keyColumnsCache.toArray(new ColumnInfo2[keyColumnsCache.size()]));
  }

  /**
   * Nine columns for sys_connection_props, in the order the connection property rows use.
   */
  private ColumnSet2 connectionPropColumns(String catalog, String schema, String table) throws FunctionException {
    synchronized(lock) {
      if (connectionPropColumnsCache == null) {
        connectionPropColumnsCache = new ArrayList<ColumnInfo2>();

        int ord=0;
        connectionPropColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Name", "255", ord++, "string", false, true, null,  "", "", "", false, null, false));
        connectionPropColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "ShortDescription", "2000",  ord++, "string", false, true, null,  "", "", "", false, null, false));
        connectionPropColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Type", "255",   ord++, "string", false, true, null,  "", "", "", false, null, false));
        connectionPropColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Values", "2000",  ord++, "string", false, true, null,  "", "", "", false, null, false));
        connectionPropColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Default", "2000",  ord++, "string", false, true, null,  "", "", "", false, null, false));
        connectionPropColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Category", "255", ord++, "string", false, true, null,  "", "", "", false, null, false));
        connectionPropColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Required", "3",  ord++, "boolean",   false, true, null,  "", "", "", false, null, false));
        connectionPropColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Value", "255",  ord++, "string", false, true, null,  "", "", "", false, null, false));
        connectionPropColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "IsSessionProperty", "255",  ord++, "string", false, true, null,  "", "", "", false, null, false));
      }
    }
    return new ColumnSet2(connectionPropColumnsCache.toArray(new ColumnInfo2[connectionPropColumnsCache.size()]));
  }

  /**
   * Two columns, NAME and VALUE, matching the properties set by sqlInfoRow.
   */
  private ColumnSet2 sqlInfoColumns(String catalog, String schema, String table) throws FunctionException {
    synchronized(lock) {
      if (sqlInfoColumnsCache == null) {
        sqlInfoColumnsCache = new ArrayList<ColumnInfo2>();

        int ord=0;
        sqlInfoColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "NAME", "255", ord++, "string", false, true, null,  "", "", "", false, null, false));
        sqlInfoColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "VALUE", "2000",  ord++, "string", false, true, null,  "", "", "", false, null, false));
      }
    }
    return new ColumnSet2(sqlInfoColumnsCache.toArray(new ColumnInfo2[sqlInfoColumnsCache.size()]));
  }

  /**
   * Six columns for sys_querystats; Id is flagged differently in the ninth argument, as is
   * TableName in syncStatusColumns.
   */
  private ColumnSet2 querystatsColumns(String catalog, String schema, String table) throws FunctionException {
    synchronized(lock) {
      if (querystatsColumnsCache == null) {
        querystatsColumnsCache = new ArrayList<ColumnInfo2>();

        int ord = 0;
        querystatsColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Id", "255", ord++, "string", true, true, null, "", "", "", false, null, false));
        querystatsColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "ConnectionId", "255", ord++, "string", false, true, null,  "", "", "", false, null, false));
        querystatsColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Sql", "255", ord++, "string", false, true, null,  "", "", "", false, null, false));
        querystatsColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "StartTime", "255", ord++, "timestamp", false, true, null,  "", "", "", false, null, false));
        querystatsColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "IsRunning", "3", ord++, "boolean", false, false, null,  "", "", "", false, null, false));
        querystatsColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "AffectedRows", "255", ord++, "long", false, false, null,  "", "", "", false, null, false));
      }
    }
    return new ColumnSet2(querystatsColumnsCache.toArray(new ColumnInfo2[querystatsColumnsCache.size()]));
  }

  /**
   * Six columns for sys_syncstatus, matching the properties getSyncStatusRows may set.
   */
  private ColumnSet2 syncStatusColumns(String catalog, String schema, String table) throws FunctionException {
    synchronized(lock) {
      if (syncStatusColumnsCache == null) {
        syncStatusColumnsCache = new ArrayList<ColumnInfo2>();

        int ord = 0;
        syncStatusColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "TableName", "255", ord++, "string", true, true, null, "", "", "", false, null, false));
        syncStatusColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "LastModTime", "255", ord++, "timestamp", false, true, null,  "", "", "", false, null, false));
        syncStatusColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "LastRunTime", "255", ord++, "timestamp", false, true, null,  "", "", "", false, null, false));
        syncStatusColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Status", "255", ord++, "string", false, false, null,  "", "", "", false, null, false));
        syncStatusColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Info", "255", ord++, "string", false, false, null,  "", "", "", false, null, false));
        syncStatusColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "AffectedRows", "255", ord++, "long", false, false, null,  "", "", "", false, null, false));
      }
    }
    return new ColumnSet2(syncStatusColumnsCache.toArray(new ColumnInfo2[syncStatusColumnsCache.size()]));
  }

  /**
   * Name and Value columns for sys_options, matching propertyRow.
   */
  private ColumnSet2 optionsColumns(String catalog, String schema, String table) throws FunctionException {
    synchronized(lock) {
      if (optionsColumnsCache == null) {
        optionsColumnsCache = new ArrayList<ColumnInfo2>();

        int ord = 0;
        optionsColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Name", "255", ord++, "string", false, true, null, "", "", "", false, null, false));
        optionsColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Value", "2000",  ord++, "string", false, true, null,  "", "", "", false, null, false));
      }
    }
    return new ColumnSet2(optionsColumnsCache.toArray(new ColumnInfo2[optionsColumnsCache.size()]));
  }

  /**
   * Ten columns for sys_indexes; Type and OrdinalPosition are declared as short.
   */
  private ColumnSet2 indexColumns(String catalog, String schema, String table) throws FunctionException {
    synchronized(lock) {
      if (indexColumnsCache == null) {
        indexColumnsCache = new ArrayList<ColumnInfo2>();

        int ord = 0;
        indexColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "CatalogName", "255",    ord++, "string", false, true, null, "", "", "", false, null, false));
        indexColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "SchemaName", "255",     ord++, "string", false, true, null, "", "", "", false, null, false));
        indexColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "TableName", "512",      ord++, "string", false, true, null, "", "", "", false, null, false));
        indexColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "IndexName", "255",       ord++, "string", false, true, null, "", "", "", false, null, false));
        indexColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "ColumnName", "255",      ord++, "string", false, true, null, "", "", "", false, null, false));
        indexColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "IsUnique", "3",         ord++, "boolean",   false, true, null, "", "", "", false, null, false));
        indexColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "IsPrimary", "3",        ord++, "boolean",   false, true, null, "", "", "", false, null, false));
        indexColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Type", "12",            ord++, "short",  false, true, null, "", "", "", false, null, false));
        indexColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "SortOrder", "255",     ord++, "string", false, true, null, "", "", "", false, null, false));
        indexColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "OrdinalPosition", "12", ord++, "short",  false, true, null, "", "", "", false, null, false));
      }
    }
    return new ColumnSet2(indexColumnsCache.toArray(new ColumnInfo2[indexColumnsCache.size()]));
  }

  /**
   * Four string columns for sys_identity, matching getIdentityRows.
   */
  private ColumnSet2 identityColumns(String catalog, String schema, String table) throws FunctionException {
    synchronized(lock) {
      if (identityColumnsCache == null) {
        identityColumnsCache = new ArrayList<ColumnInfo2>();

        int ord=0;
        identityColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Id", "255",        ord++, "string", false, true, null, "", "", "", false, null, false));
        identityColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Batch", "255",      ord++, "string", false, true, null, "", "", "", false, null, false));
        identityColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Operation", "255",  ord++, "string", false, true, null, "", "", "", false, null, false));
        identityColumnsCache.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "Message", "255",    ord++, "string", false, true, null, "", "", "", false, null, false));

      }
    }
    return new ColumnSet2(identityColumnsCache.toArray(new ColumnInfo2[identityColumnsCache.size()]));
  }

  /**
   * Parses the configured newName=existingName definitions into ExtraColumn entries; a missing
   * setting gives an empty list.
   */
  private List<ExtraColumn> loadCustomColumns(ConfigKey key) throws Exception {
    String[] extCols = ClassCache.config.getStringArray(key);

    if (extCols == null)
      return new ArrayList<ExtraColumn>();

    List<ExtraColumn> columns = new ArrayList<ExtraColumn>();

    // Each definition has the form 'newName=existingName'
    for (String def : extCols) {
      // Each definition is read by the tokenizer: one token for the new name, advance past =, then
      // one token for the existing name.
      KeyedHasher tok = new KeyedHasher(def);
      String newName = tok.getSecondResult().text; tok.updateText("=");
      String exisName = tok.getSecondResult().text;
      // An invalid tokenizer state after both reads rejects the whole setting, not just this
      // entry.
      if (!tok.isValid())
        throw new FunctionException("ParseReference", Messages2.getMessage("CustomizedSysTableOrViewColumns value is invalid."));
      // Entries with either side blank are dropped silently; for example Sortable=IsSortable gives
      // a column Sortable copied from each column's IsSortable property.
      if (!StringUtil.isBlank(newName) && !StringUtil.isBlank(exisName))
        columns.add(new ExtraColumn(newName, exisName));
    }

    return columns;
  }

  // The parsed operator as the text below compares it: "=" for EQUAL, the name (LIKE) otherwise.
  private static List<MetadataRow> filterRows(String stringProp, ComparisonOperator operator, String valueNoQuotes, List<MetadataRow> input) throws FunctionException {
    // EQUAL becomes =, any other operator passes its enum name, so only a name equal to LIKE
    // ignoring case can match in the string overload.
    return filterRows(stringProp, operator == ComparisonOperator.EQUAL ? "=" : operator.name(), valueNoQuotes, input);
  }

  /**
   * Filters the given rows by the given column name, operator and value.
   */
  private static List<MetadataRow> filterRows(String stringProp, String operator, String valueNoQuotes, List<MetadataRow> input) throws FunctionException {
    // Operator text other than LIKE or = matches nothing, so the result is an empty list, not the
    // input.
    List<MetadataRow> output = new ArrayList<MetadataRow>();
    for (MetadataRow record : input) {
      String recordString = record.getStringProperty(stringProp);

      // Rows lacking the property are always dropped, whatever the operator.
      if (recordString != null) {
        boolean match = false;
        // LIKE is converted with likeToGlob and matched ignoring case, while = compares the whole
        // value ignoring case.
        if (operator.equalsIgnoreCase("LIKE")) {
          match = WildcardMatcher.matchIgnoreCase(recordString, StringUtil.likeToGlob(valueNoQuotes));
        } else if (operator.equals("=")) {
          match = recordString.equalsIgnoreCase(valueNoQuotes);
        }

        if (match) {
          output.add(record);
        }
      }
    }

    return output;
  }

  /**
   * Selects values from sys_sqlinfo using the 'id' = 'abc' syntax.
   */
  private static List<MetadataRow> filterSqlInfo(Expression pred) throws FunctionException {
    // The cached sys_sqlinfo rows are the input, so an unfiltered result is that shared list
    // itself.
    List<MetadataRow> input = sqlInfoRows();
    if (pred instanceof BinaryExpression2) {
      BinaryExpression2 be = (BinaryExpression2) pred;
      // Narrows only for a binary comparison with a column on the left and a right side present;
      // AND, OR and other shapes return every row.
      if (be.getLeft() instanceof ColumnRef4 && be.getOperator() != null && be.getRight() != null) {
        try {
          // The right side's value is read as a string, and any failure while filtering is
          // rethrown as a FunctionException.
          return filterRows(be.getColumnName(), be.getOperator(), be.getRight().getType().getString((String) null), input);
        } catch (Exception ex) {
          throw new FunctionException("", ServiceException.messageOf(ex));
        }
      }
    }

    return input;
  }


  /**
   * Fetches a particular value from sys_sqlinfo.
   */
  private static String sqlInfoValue(String key) throws FunctionException {
    // Looks up the first row whose Name equals the key ignoring case and returns its Value, or
    // null when none matches.
    List<MetadataRow> rows = filterRows("Name", "=", key, sqlInfoRows());
    if (rows.size() > 0) {
      return rows.get(0).getStringProperty("Value");
    } else {
      return null;
    }
  }

  /**
   * Same single-comparison narrowing as filterSqlInfo, applied to the configuration-key rows.
   */
  private static List<MetadataRow> filterConnectionProps(Expression pred) throws FunctionException {
    List<MetadataRow> input = connectionPropertyRows();
    if (pred instanceof BinaryExpression2) {
      BinaryExpression2 be = (BinaryExpression2) pred;
      if (be.getLeft() instanceof ColumnRef4 && be.getOperator() != null && be.getRight() != null) {
        try {
          return filterRows(be.getColumnName(), be.getOperator(), be.getRight().getType().getString((String) null), input);
        } catch (Exception ex) {
          throw new FunctionException("", ServiceException.messageOf(ex));
        }
      }
    }
    return input;
  }

  /**
   * Whole-value comparison, ignoring case, of one sys_sqlinfo value.
   */
  private static boolean sqlInfoEquals(String key, String value) throws FunctionException {
    return sqlInfoMatches(key, value, false);
  }

  /**
   * With split set, the stored value is split on commas and each trimmed part compared ignoring
   * case; for example EQUALS_SELECT, SQL_GB_COLLATE matches sql_gb_collate.
   */
  private static boolean sqlInfoMatches(String key, String value, boolean split) throws FunctionException {
    String sqlValue = sqlInfoValue(key);
    if (sqlValue != null) {
      if (!split) {
        // Without split the whole stored value must equal the given value ignoring case; a missing
        // key always gives false.
        return sqlValue.equalsIgnoreCase(value);
      } else {
        for (String s : StringUtil.split(sqlValue, ','))
          if (s.trim().equalsIgnoreCase(value))
            return true;
      }
    }
    return false;
  }

  /**
   * Builds the sys_sqlinfo rows once from keyword support checks and configuration; later callers
   * receive the same list.
   */
  private static List<MetadataRow> sqlInfoRows() throws FunctionException {
    synchronized(lock) {
      if (sqlInfoCache == null) {
        sqlInfoCache = new ArrayList<MetadataRow>();
        String aggregateFns = "";
        // Aggregate functions are listed only when the aggs keyword is supported; otherwise the
        // value is an empty string.
        if (hasFeature("aggs")) {
          aggregateFns = "AVG, COUNT, MAX, MIN, SUM, DISTINCT";
        }
        sqlInfoCache.add(sqlInfoRow("AGGREGATE_FUNCTIONS", aggregateFns));
        sqlInfoCache.add(sqlInfoRow("COUNT", (hasFeature("count") ? "YES" : "NO")));
        sqlInfoCache.add(sqlInfoRow("IDENTIFIER_QUOTE_OPEN_CHAR", ClassCache.config.getString(ConfigKey.IdentifierOpenQuote, "[")));
        sqlInfoCache.add(sqlInfoRow("IDENTIFIER_QUOTE_CLOSE_CHAR", ClassCache.config.getString(ConfigKey.IdentifierCloseQuote, "]")));
        StringBuilder sb = new StringBuilder();
        // Operators are joined with comma and space, for example = and < give =, <; no operators
        // give an empty string.
        if (supportedOperators() != null) {
          for (String operator : supportedOperators()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(operator);
          }
        }
        sqlInfoCache.add(sqlInfoRow("SUPPORTED_OPERATORS", sb.toString()));
        // NO unless groupby is supported; then NO_RELATION or EQUALS_SELECT, with , SQL_GB_COLLATE
        // appended when groupbycollate is supported as well.
        String groupby = "NO";
        if (hasFeature("groupby")) {
          groupby = "";
          if (hasFeature("groupbynorelation")) {
            groupby = "NO_RELATION";
          } else {
            groupby = "EQUALS_SELECT";
          }
          if (hasFeature("groupbycollate")) {
            groupby += ", SQL_GB_COLLATE";
          }
        }
        sqlInfoCache.add(sqlInfoRow("GROUP_BY", groupby));
        String ojCapabilities = "";
        // joins is checked first, so when both joins and joinsfull are supported the shorter LEFT,
        // RIGHT, FULL, INNER list wins.
        if (hasFeature("joins")) {
          ojCapabilities = "LEFT, RIGHT, FULL, INNER";
        } else if (hasFeature("joinsfull")) {
          ojCapabilities = "NESTED, LEFT, RIGHT, INNER, NOT_ORDERED, ALL_COMPARISON_OPS";
        }

        // Without either join keyword both OJ_CAPABILITIES and OUTER_JOINS report NO.
        sqlInfoCache.add(sqlInfoRow("OJ_CAPABILITIES", (hasFeature("joins") || hasFeature("joinsfull") ? ojCapabilities : "NO")));
        sqlInfoCache.add(sqlInfoRow("OUTER_JOINS", (hasFeature("joins") || hasFeature("joinsfull") ? "YES" : "NO")));

        String subQueries = "";
        // As with joins, subqueries takes precedence over subqueriesfull, and neither gives NO.
        if (hasFeature("subqueries")) {
          subQueries = "COMPARISON, EXISTS, IN";
        } else if (hasFeature("subqueriesfull")) {
          subQueries = "COMPARISON, EXISTS, IN, CORRELATED_SUBQUERIES, QUANTIFIED";
        }
        sqlInfoCache.add(sqlInfoRow("SUBQUERIES", (hasFeature("subqueries") || hasFeature("subqueriesfull") ? subQueries : "NO")));

        sqlInfoCache.add(sqlInfoRow("STRING_FUNCTIONS", stringFunctions()));
        sqlInfoCache.add(sqlInfoRow("NUMERIC_FUNCTIONS", numericFunctions()));
        sqlInfoCache.add(sqlInfoRow("TIMEDATE_FUNCTIONS", timeDateFunctions()));

        // These five settings default to null, so their rows exist with a null VALUE when unset.
        sqlInfoCache.add(sqlInfoRow("REPLICATION_SKIP_TABLES", ClassCache.config.getString(ConfigKey.ReplicationSkipTables, (String) null)));
        sqlInfoCache.add(sqlInfoRow("REPLICATION_TIMECHECK_COLUMNS", ClassCache.config.getString(ConfigKey.ReplicationTimeCheckColumns, (String) null)));
        sqlInfoCache.add(sqlInfoRow("IDENTIFIER_PATTERN", ClassCache.config.getString(ConfigKey.IdentifierPattern, (String) null)));

        sqlInfoCache.add(sqlInfoRow("DDL_CAPABILITIES", ClassCache.config.getString(ConfigKey.DDLCapabilities, (String) null)));
        sqlInfoCache.add(sqlInfoRow("DML_CAPABILITIES", ClassCache.config.getString(ConfigKey.DMLCapabilities, (String) null)));

        // Dialect defaults to Sqlite when not configured.
        sqlInfoCache.add(sqlInfoRow("DIALECT", ClassCache.config.getString(ConfigKey.Dialect, "Sqlite")));
      }
    }
    return sqlInfoCache;
  }

  /**
   * Builds one Name/Value row per ConfigKey with a usable value, once, and shares the list.
   */
  private static List<MetadataRow> connectionPropertyRows() throws FunctionException {
    synchronized(lock) {
      if (connectionPropCache == null) {
        connectionPropCache = new ArrayList<MetadataRow>();
        ConfigKey[] keys = ConfigKey.values();

        if (keys != null) {
          for (int i = 0; i < keys.length; i++) {
            ConfigKey key = keys[i];
            Object value = ClassCache.config.get(key);
            if (value != null) {
              // Scalar values use toString; String arrays are joined, any other value type is left
              // out.
              if (value instanceof String || value instanceof Boolean || value instanceof Integer) {
                connectionPropCache.add(propertyRow(key.name(), value.toString()));
              } else if (value instanceof String[]) {
                // Items are joined with a bare comma, for example a and b give a,b.
                StringBuffer sb = new StringBuffer();
                String[] list = (String[]) value;
                for (int m = 0; m < list.length; m++) {
                  if (m != 0) {
                    sb.append(",");
                  }
                  sb.append(list[m]);
                }
                connectionPropCache.add(propertyRow(key.name(), sb.toString()));
              }
            }
          }
        }
      }
    }
    return connectionPropCache;
  }

  /**
   * Normalises the configured list; for example " left, right" becomes LEFT,RIGHT, and a blank
   * setting falls back to the fixed default list.
   */
  private static String stringFunctions() {
    String str = ClassCache.config.getString(ConfigKey.StringFunctions);
    if (!StringUtil.isBlank(str)) {
      StringBuilder out = new StringBuilder();
      for (String s : StringUtil.split(str, ',')) {
        // Each part is trimmed and upper-cased, and parts are joined with a comma and no space,
        // unlike SUPPORTED_OPERATORS.
        s = s.trim();
        if (out.length() > 0) out.append(",");
        out.append(s.toUpperCase());
      }
      return out.toString();
    } else {
      return "ASCII,CHAR,CONCAT,LEFT,LTRIM,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING";
    }
  }

  /**
   * Same normalisation as stringFunctions for numeric functions, with its own default list.
   */
  private static String numericFunctions() {
    String str = ClassCache.config.getString(ConfigKey.NumericFunctions);
    if (!StringUtil.isBlank(str)) {
      StringBuilder out = new StringBuilder();
      for (String s : StringUtil.split(str, ',')) {
        s = s.trim();
        if (out.length() > 0) out.append(",");
        out.append(s.toUpperCase());
      }
      return out.toString();
    } else {
      return "ABS,ACOS,ASIN,ATAN,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN";
    }
  }

  /**
   * Same normalisation for time and date functions, defaulting to four names.
   */
  private static String timeDateFunctions() {
    String str = ClassCache.config.getString(ConfigKey.TimeDateFunctions);
    if (!StringUtil.isBlank(str)) {
      StringBuilder out = new StringBuilder();
      for (String s : StringUtil.split(str, ',')) {
        s = s.trim();
        if (out.length() > 0) out.append(",");
        out.append(s.toUpperCase());
      }
      return out.toString();
    } else {
      return "CURRENT_DATE,CURRENT_TIMESTAMP,MONTH,YEAR";
    }
  }

  /**
   * Property names NAME and VALUE match the sys_sqlinfo column layout.
   */
  private static MetadataRow sqlInfoRow(String key, String value) throws FunctionException {
    MetadataRow row = RecordFactory.create();
    row.addProperty("NAME", key);
    row.addProperty("VALUE", value);
    return row;
  }

  /**
   * Property names Name and Value match the sys_options column layout.
   */
  private static MetadataRow propertyRow(String key, String value) throws FunctionException {
    MetadataRow row = RecordFactory.create();
    row.addProperty("Name", key);
    row.addProperty("Value", value);
    return row;
  }

  /**
   * A feature counts as supported when its keyword is known to ConnectionPropertyInfo.
   */
  private static boolean hasFeature(String keyword) {
    return ConnectionPropertyInfo.isSqlKeyword(keyword);
  }

  /**
   * Returns true or false as text: the default is false for a VIEW and true otherwise, using
   * tableType when given and the entry's own type when blank, and the entry's IsUpdateable
   * property overrides the default when it parses as a boolean.
   */
  private static String isUpdateable(TableInfo3 tableInfo, String tableType) throws FunctionException {
    boolean result = true;

    String type = tableType;
    if (StringUtil.isBlank(type)) {
      type = tableInfo.getType();
    }

    if (StringUtil.nameEquals("VIEW", type)) {
      result = false;
    } else {
      result = true;
    }

    // toBoolean returns the default when the property is absent or unparseable, so only an
    // explicit value changes the result.
    result = StringUtil.toBoolean(tableInfo.getProperty("IsUpdateable"), result);

    return (result ? "true" : "false");
  }

  /**
   * The operator list comes from ConnectionPropertyInfo and may be null, which sqlInfoRows
   * handles.
   */
  private static String[] supportedOperators() {
    return ConnectionPropertyInfo.getSeparators();
  }

  /**
   * Creates the foreign key name from the information.
   */
  private static String foreignKeyName(ColumnInfo2 colInfo, String primCat, String primSch, String primTab, String primCol) {
    // Catalog and schema parts are added only when multiple catalogs or schemas are enabled and
    // the part is not blank; table and column names are always added.
    StringBuilder sb = new StringBuilder();
    sb.append("FK");
    if (ClassCache.config.getBoolean(ConfigKey.SupportsMultipleCatalogs, false) && !StringUtil.isBlank(colInfo.getCatalog())) {
      sb.append("_").append(colInfo.getCatalog());
    }
    if (ClassCache.config.getBoolean(ConfigKey.SupportsMultipleSchemas, false) && !StringUtil.isBlank(colInfo.getSchema())) {
      sb.append("_").append(colInfo.getSchema());
    }
    sb.append("_").append(colInfo.getTable());
    sb.append("_").append(colInfo.getName());
    sb.append("_REF");
    if (ClassCache.config.getBoolean(ConfigKey.SupportsMultipleCatalogs, false) && !StringUtil.isBlank(primCat)) {
      sb.append("_").append(primCat);
    }
    if (ClassCache.config.getBoolean(ConfigKey.SupportsMultipleSchemas, false) && !StringUtil.isBlank(primSch)) {
      sb.append("_").append(primSch);
    }
    sb.append("_").append(primTab);
    sb.append("_").append(primCol);

    return sb.toString();
  }

  /**
   * Creates the primary key name from the information.
   */
  private static String primaryKeyName(String refCatalog, String refSchema, String primTab, String primCol) {
    // Builds PK plus optional catalog and schema plus table and column; for example table
    // Customers, column Id and both settings off give PK_Customers_Id.
    StringBuilder sb = new StringBuilder();
    sb.append("PK");
    if (ClassCache.config.getBoolean(ConfigKey.SupportsMultipleCatalogs, false) && !StringUtil.isBlank(refCatalog)) {
      sb.append("_").append(refCatalog);
    }
    if (ClassCache.config.getBoolean(ConfigKey.SupportsMultipleSchemas, false) && !StringUtil.isBlank(refSchema)) {
      sb.append("_").append(refSchema);
    }
    sb.append("_").append(primTab);
    sb.append("_").append(primCol);

    return sb.toString();
  }

  /**
   * Exact-value form: resolves without LIKE patterns.
   */
  private String resolveName(AbstractSelectQuery query, String columnName, ParameterList boundParms) throws Exception {
    return resolveName(query, columnName, boundParms, false);
  }

  /**
   * Finds the select column named or aliased like the requested name ignoring case, looks up its
   * name in the filter, and falls back to its alias; for example TableName AS tn tries TableName,
   * then tn.
   */
  private String resolveName(AbstractSelectQuery query, String name, ParameterList boundParms, boolean like) throws Exception {
    String result = name;
    String secondName = name;

    // Find column referenced by this name, if any, use its key and name
    for (ColumnRef3 col : query.getColumns()) {
      // Only the first matching select column is used; with no match both names stay equal and a
      // single lookup is made.
      if (name.equalsIgnoreCase(col.getAlias()) || name.equalsIgnoreCase(col.getName())) {
        result = col.getName();
        secondName = col.getAlias();
        break;
      }
    }
    // The fallback runs only when the first lookup finds nothing and the alias differs from the
    // name.
    String value = resolveValue(query, result, boundParms, like);
    // If no value was found and col.getInfo() is set, try with that as well
    if ((value == null) && (!result.equalsIgnoreCase(secondName)))
      return resolveValue(query, secondName, boundParms, like);
    else
      return value;
  }

  /**
   * Returns the value compared to the named column in the filter: a literal's string form, null
   * for a NULL literal or no comparison, or the bound parameter's value.
   */
  private String resolveValue(AbstractSelectQuery query, String name, ParameterList boundParms, boolean like) throws Exception {
    // Get the equals expression for this search
    AbstractValue expr = TypeResolver.resolve(query.getFilter(), name, like);

    // No comparison on this column means no filter value.
    if (expr == null)
      return null;

    // Literals are read directly; only parameter references need the bound parameter list.
    if (!MetadataBinder.isParameter(expr)) {
      ColumnValue value = expr.getType();
      // An explicit NULL literal is treated like no value.
      if (value.getType() == DataType2.NULL)
        return null;
      else
        return value.getString((String) null);
    }

    // It is a parameter, get its value
    ParamValue p = TypeResolver.lookupParam(boundParms, ((ResourceBinding) expr).getPrefix());
    // A referenced parameter that was not bound is a 400 error naming the parameter, not a null
    // value.
    if (p == null)
      throw ErrorCodes2.createExceptionWithDetail(400,
              Messages2.getMessage("Parameter {0} was not found in the parameter collection.", new Object[] { ((ResourceBinding) expr).getPrefix() }));
    return p.getValueString();
  }

  /**
   * Walks up the parent chain, starting from this object's parent, and returns the first
   * BaseStatement found, or null when the chain ends without one.
   */
  private BaseStatement findStatement() {
    ConnectionProperties2 prop = this;

    // The loop stops at the first parent that is either null or a BaseStatement; the cast then
    // succeeds on either.
    do {
      prop = prop.getParent();
    } while (!((prop == null) || (prop instanceof BaseStatement)));

    return (BaseStatement) prop;
  }

}
