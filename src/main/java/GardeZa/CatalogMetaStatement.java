/*
 * Answers meta queries against six catalog tables by copying the connection's tables, views,
 * columns, primary keys, procedures and procedure parameters into a cache session, then running
 * the caller's query there. validateMetaQuery accepts only a SELECT on one of the names in
 * systemTableNames. execute then opens the cache session, calls populateMetadata and hands the
 * query to that session. Population runs only while the tables and table-columns catalog tables
 * are missing, so later calls reuse what was stored. Each row is written by rendering an INSERT
 * whose value i is bound to parameter pi, so each schema array's column order decides which value
 * lands in which column.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

class CatalogMetaStatement extends QueryCommand {
  /**
   * Dialect used only by quote; it is created lazily on first use and then shared by all
   * instances.
   */
  private static DialectFactory metaTableFactory;
  private static String tablesTableName = "asys_tables";
  private static String tableColumnsTableName = "asys_tablecolumns";
  private static String constraintsTableName = "asys_constraints";
  private static String constraintColumnsTableName = "asys_constraintcolumns";
  private static String proceduresTableName = "asys_procedures";
  private static String procedureParametersTableName = "asys_procedureparameters";
  /**
   * Names checked by validateMetaQuery and dropped one by one when execute fails.
   */
  protected static String[] systemTableNames = new String[] { tablesTableName, tableColumnsTableName, proceduresTableName,
    procedureParametersTableName, constraintsTableName, constraintColumnsTableName };

  /**
   * The boolean argument of newColumn marks the key column; every other column is nullable.
   */
  private static QueryNode[] constraintColumnsSchema = new QueryNode[] { newColumn("Id", "string", false, 200), newColumn("ConstraintId", "string", true, 200),
    newColumn("ColumnId", "string", false, 200) };

  /**
   * Rows come from addPrimaryKey: Id and ConstraintName both hold the generated pk name, and
   * ConstraintType is the text PRIMARY KEY.
   */
  private static QueryNode[] constraintsSchema = new QueryNode[] { newColumn("Id", "string", true, 200), newColumn("TableName", "string", false, 200),
    newColumn("ConstraintName", "string", false, 200), newColumn("ConstraintType", "string", false, 40) };

  /**
   * Filled by addProcedureParameter, whose p0 to p9 follow this column order; Direction holds IN
   * or INOUT.
   */
  private static QueryNode[] procedureParametersSchema = new QueryNode[] { newColumn("Id", "string", true, 200), newColumn("ParentId", "string", false, 200),
    newColumn("CatalogName", "string", false, 200), newColumn("SchemaName", "string", false, 200), newColumn("ProcedureName", "string", false, 200),
    newColumn("ParameterName", "string", false, 200), newColumn("Ordinal", "int", false, 200), newColumn("Direction", "string", false, 10),
    newColumn("DataType", "string", false, 200), newColumn("Scale", "int", false, 200) };

  /**
   * One row per procedure: Id is the bracketed catalog, schema and name, and addProcedure sets
   * ProcedureType to PROCEDURE.
   */
  private static QueryNode[] proceduresSchema = new QueryNode[] { newColumn("Id", "string", true, 200), newColumn("CatalogName", "string", false, 200),
    newColumn("SchemaName", "string", false, 200), newColumn("ProcedureName", "string", false, 200), newColumn("ProcedureType", "string", false, 200) };

  /**
   * Written by addColumn, whose parameters p0 to p10 match these eleven entries by position; a
   * size of 0 leaves the int columns without a size.
   */
  private static QueryNode[] tableColumnsSchema = new QueryNode[] { newColumn("Id", "string", true, 200), newColumn("ParentId", "string", false, 200),
    newColumn("CatalogName", "string", false, 200), newColumn("SchemaName", "string", false, 200), newColumn("ColumnName", "string", false, 200),
    newColumn("Ordinal", "int", false, 0), newColumn("IsNullable", "int", false, 0), newColumn("DataType", "string", false, 200),
    newColumn("IsDbGenerated", "int", false, 0), newColumn("IsOwnedByDB", "int", false, 0), newColumn("Scale", "int", false, 0) };

  /**
   * One row per table or view: Id is the bracketed catalog, schema and table name, and TableType
   * is TABLE or VIEW.
   */
  private static QueryNode[] tablesSchema = new QueryNode[] { newColumn("Id", "string", true, 200), newColumn("TableName", "string", false, 200),
    newColumn("TableType", "string", false, 200), newColumn("CatalogName", "string", false, 200), newColumn("SchemaName", "string", false, 200) };



  @Override
  protected void validateMetaQuery() throws Exception {
    super.validateMetaQuery();
    // The query text is parsed again so the selected table's display name can be checked; anything
    // that is not a SELECT is rejected here.
    SqlText sm = SqlText.parse(query2.getText());
    if (sm.getSelect() == null)
      throw ErrorFactory2.create("MetaQueryStatement", "The '{0}' is invalid meta query.", new Object[] { query2.getText() });
    String selectedTable = sm.getSelect().getDisplayName();
    boolean valid = false;
    // The match ignores case, so a query on ASYS_Tables is accepted the same as one on
    // asys_tables; the loop keeps going after a match, which does not change the outcome.
    for (int i = 0; i < systemTableNames.length; i++) {
      if (StringUtil.equalsIgnoreCase(selectedTable, systemTableNames[i])) {
        valid = true;
      }
    }
    if (valid == false)
      throw ErrorFactory2.create("MetaQueryStatement", "The '{0}' table is not supported in metaquery.", new Object[] { selectedTable });
  }

  @Override
  protected ResultCursor execute() throws Exception {
    // The metadata cache owns the session that holds the catalog tables, and initSqliteConnection
    // runs before sqliteConnection is read.
    CacheManager cache = connection.getMetadataCache();
    cache.initSqliteConnection();
    Session conn = cache.sqliteConnection;
    try {
      conn.begin();
      // populateMetadata begins the session and releases it in its own finally block; this method
      // releases it again only on the failure path below.
      populateMetadata(conn);
      if (conn != null) {
        // The caller's parsed query runs unchanged against the catalog tables, with this
        // statement's own parameters.
        Query query = new Query(query2, 1);
        ResultCursor reader = conn.execute(query, parameters, 0);
        return reader;
      }
    }
    catch (Exception e) {
      // drop all tables
      for (int i = 0; i < systemTableNames.length; i++) {
        try {
          conn.dropTable(new TableRef(systemTableNames[i]));
        }
        catch (Exception ex) {
        }
      }
      conn.releaseConnection();
      // The original error is rethrown only after the session has been released.
      throw SqlErrors.passThrough(e);
    }
    return new EmptyCursor(0);
  }

  void populateMetadata(Session conn) throws Exception {
    try {
      conn.begin();
      // Only two of the six tables are checked; when both exist the data is taken as already
      // populated and nothing is read from the connection.
      if (!systemTablesExist(conn)) {
        // createSystemTables drops and recreates all six tables, so any leftovers are cleared
        // before filling.
        createSystemTables(conn);
        // populate tables and columns
        ArrayList<Object> objects = new ArrayList<>();
        String catalog = null;
        String schema = null;
        if (!StringUtil.isBlank(connection.getHost())) {
        }
        if (!StringUtil.isBlank(connection.getUser())) {
        }
        // Null arguments ask the list calls for every catalog, schema and table; each entry's
        // columns are fetched separately and written before the next entry is read.
        TableList tables = connection.getTableList(null, null, null);
        for (int j = 0; j < tables.size(); j++) {
          addTableOrView(conn, tables.getCatalogName(j), tables.getSchemaName(j), tables.getTableName(j), false, connection.getColumnList(tables.getCatalogName(j),
            tables.getSchemaName(j), tables.getTableName(j)));
        }
        // Views go through the same path with the flag set, so their rows carry VIEW instead of
        // TABLE.
        tables = connection.getViewList(null, null, null);
        for (int j = 0; j < tables.size(); j++) {
          addTableOrView(conn, tables.getCatalogName(j), tables.getSchemaName(j), tables.getTableName(j), true, connection.getColumnList(tables.getCatalogName(j),
            tables.getSchemaName(j), tables.getTableName(j)));
        }
        ProcedureList procs = connection.getProcedureList(null, null, null);
        for (int j = 0; j < procs.size(); j++) {
          // Each procedure's parameter list is fetched by its own catalog, schema and name, and
          // addProcedure then deduplicates and stores it.
          ProcedureColumnList procCols = connection.getProcedureParameterList(procs.getCatalogName(j), procs.getSchemaName(j), procs.getProcedureName(j));
          addProcedure(conn, procs.getCatalogName(j), procs.getSchemaName(j), procs.getProcedureName(j), procCols);
        }
      }
    }
    finally {
      // The session is released on every path, including when the tables already exist.
      conn.releaseConnection();
    }
  }

  private boolean systemTablesExist(Session conn) throws Exception {
    return conn.tableExists(new TableRef(tablesTableName)) && conn.tableExists(new TableRef(tableColumnsTableName));
  }

  /**
   * Each call replaces any existing table of the same name, so this leaves six empty catalog
   * tables.
   */
  public void createSystemTables(Session conn) throws Exception {
    createTable(conn, toTableName(tablesTableName), tablesSchema);
    createTable(conn, toTableName(tableColumnsTableName), tableColumnsSchema);
    createTable(conn, toTableName(proceduresTableName), proceduresSchema);
    createTable(conn, toTableName(procedureParametersTableName), procedureParametersSchema);
    createTable(conn, toTableName(constraintsTableName), constraintsSchema);
    createTable(conn, toTableName(constraintColumnsTableName), constraintColumnsSchema);
  }

  private void createTable(Session con, TableRef name, QueryNode[] schema) throws Exception {
    // An existing table is dropped first, with its name quoted by the dialect; the DDL runs
    // through executeInsert with no parameters.
    if (con.tableExists(name)) {
      executeInsert(con, "DROP TABLE " + quote(name), null);
    }
    CreateTableStatement create = new CreateTableStatement(null);
    create.setTable(name);
    CloneableList<QueryNode> cols = new CloneableList<QueryNode>();
    for (int i = 0; i < schema.length; i++) {
      cols.add(schema[i]);
    }
    create.setColumns(cols);
    // The default dialect renders the CREATE TABLE from the column definitions, in schema order.
    DialectFactory tableFactory = DialectFactory.getDefault();
    tableFactory.setStatement((AbstractFieldNode) create);
    executeInsert(con, tableFactory.getSql(), null);
  }

  public void addTableOrView(Session conn, String database, String schema, String tableName, boolean tableView, ColumnMetaDataList columns) throws Exception {
    // The table row is written first, then one row per column, then the key constraints derived
    // from the same column list.
    addTableRow(conn, database, schema, tableName, tableView == true ? "VIEW" : "TABLE");
    int j = 0;
    for (; j < columns.size(); j++) {
      addColumn(conn, tableName, columns, j);
    }
    addPrimaryKey(conn, tableName, columns);
  }

  private void addPrimaryKey(Session conn, String tableName, ColumnMetaDataList params) throws Exception {
    for (int j = 0; j < params.size(); j++) {
      // Each column the list reports as read-only becomes its own one-column PRIMARY KEY
      // constraint, so a table with two such columns gets two constraints.
      if (params.isReadOnly(j) == true) {
        String stmt = buildStatement(this.toTableName(constraintsTableName), createBindings(constraintsSchema));
        String columnName = params.getColumnName(j);
        ExecutionContext updParams = new ExecutionContext();
        // For table orders and column id the name is pk_orders_id; it serves as the constraint Id,
        // as its name, and as the link from the constraint-column row.
        String pkName = "pk_" + tableName + "_" + columnName;
        updParams.add(new ParameterDeclaration("p0", java.sql.Types.VARCHAR, pkName));
        updParams.add(new ParameterDeclaration("p1", java.sql.Types.VARCHAR, tableName));
        updParams.add(new ParameterDeclaration("p2", java.sql.Types.VARCHAR, pkName));
        updParams.add(new ParameterDeclaration("p3", java.sql.Types.VARCHAR, "PRIMARY KEY"));
        executeInsert(conn, stmt, updParams);
        // The same context is emptied and reused for the constraint-column insert.
        updParams.clear();
        stmt = buildStatement(this.toTableName(constraintColumnsTableName), createBindings(constraintColumnsSchema));
        updParams.add(new ParameterDeclaration("p0", java.sql.Types.VARCHAR, pkName));
        updParams.add(new ParameterDeclaration("p1", java.sql.Types.VARCHAR, pkName));
        // ColumnId is the bracketed four-part column name, the same value addColumn stores as the
        // column Id, which ties the key to its column row.
        updParams.add(new ParameterDeclaration("p2", java.sql.Types.VARCHAR, this.joinBracketed(new String[] { params.getCatalogName(j), params.getSchemaName(j),
          params.getTableName(j), params.getColumnName(j) })));
        executeInsert(conn, stmt, updParams);
      }
    }
  }

  private void addColumn(Session conn, String tableName, ColumnMetaDataList columns, int j) throws Exception {
    String stmt = buildStatement(this.toTableName(tableColumnsTableName), createBindings(tableColumnsSchema));
    // The remarks text is treated as a type name; bool and decimal, in any case, are renamed
    // before floatTypeCodeFor maps the name to the code passed as p10.
    String t = columns.getRemarks(j);
    if (t.toLowerCase().equals("bool"))
      t = "boolean";
    if (t.toLowerCase().equals("decimal"))
      t = "double";
    ExecutionContext updParams = new ExecutionContext();
    // With catalog db, an empty schema, table t and column c, the Id is [db][t][c], because
    // joinBracketed skips blank parts; p1 then holds [db][t], the parent table's Id.
    String fulltableName = this.joinBracketed(new String[] { columns.getCatalogName(j), columns.getSchemaName(j), columns.getTableName(j), columns.getColumnName(j) });
    // Parameter pN lands in the N-th tableColumnsSchema column through createBindings, so adding
    // or moving a parameter shifts every later value.
    updParams.add(new ParameterDeclaration("p0", java.sql.Types.VARCHAR, fulltableName));
    updParams.add(new ParameterDeclaration("p1", java.sql.Types.VARCHAR, this.joinBracketed(new String[] { columns.getCatalogName(j), columns.getSchemaName(j),
      columns.getTableName(j) })));
    updParams.add(new ParameterDeclaration("p2", java.sql.Types.VARCHAR, columns.getCatalogName(j)));
    updParams.add(new ParameterDeclaration("p3", java.sql.Types.VARCHAR, columns.getSchemaName(j)));
    updParams.add(new ParameterDeclaration("p4", java.sql.Types.VARCHAR, columns.getColumnName(j)));
    updParams.add(new ParameterDeclaration("p5", java.sql.Types.INTEGER, columns.getPrecision(j)));
    updParams.add(new ParameterDeclaration("p6", java.sql.Types.INTEGER, columns.isCurrency(j)));
    updParams.add(new ParameterDeclaration("p7", java.sql.Types.VARCHAR, PrecisionUtil.orDefault(columns.getScale(j), "varchar")));
    updParams.add(new ParameterDeclaration("p8", java.sql.Types.INTEGER, isNullable(j, columns)));
    updParams.add(new ParameterDeclaration("p9", java.sql.Types.INTEGER, columns.isCaseSensitive(j)));
    updParams.add(new ParameterDeclaration("p10", java.sql.Types.INTEGER, NameNormalizer.floatTypeCodeFor(t)));
    executeInsert(conn, stmt, updParams);
  }

  private void addTableRow(Session conn, String database, String schema, String tableName, String table) throws Exception {
    String stmt = buildStatement(this.toTableName(tablesTableName), createBindings(tablesSchema));
    ExecutionContext updParams = new ExecutionContext();
    // A blank catalog or schema is left out of the Id, while the raw values are still stored in
    // CatalogName and SchemaName.
    String fulltableName = this.joinBracketed(new String[] { database, schema, tableName });
    updParams.add(new ParameterDeclaration("p0", java.sql.Types.VARCHAR, fulltableName));
    updParams.add(new ParameterDeclaration("p1", java.sql.Types.VARCHAR, tableName));
    updParams.add(new ParameterDeclaration("p2", java.sql.Types.VARCHAR, table));
    updParams.add(new ParameterDeclaration("p3", java.sql.Types.VARCHAR, database));
    updParams.add(new ParameterDeclaration("p4", java.sql.Types.VARCHAR, schema));
    executeInsert(conn, stmt, updParams);
  }

  public void addProcedure(Session conn, String database, String schema, String procName, ProcedureColumnList PARAMETERdr) throws Exception {
    addProcedureRow(conn, database, schema, procName, "PROCEDURE");
    int j = 0;
    // Keep one entry per upper-cased key; an entry with direction 1 gives way to one with another direction
    Hashtable insertedParams = new Hashtable();
    for (; j < PARAMETERdr.size(); j++) {
      // The key is the upper-cased type name, so entries that differ only in case collapse into
      // one.
      String key = PARAMETERdr.getTypeName(j).toUpperCase();
      if (insertedParams.containsKey(key) == true) {
        int value1 = PARAMETERdr.getRadix(((Integer) insertedParams.get(key)).intValue());
        int value2 = PARAMETERdr.getRadix(j);
        // Example: entries 0 and 2 share a key with radix 1 and 3, so entry 2 replaces entry 0;
        // when both have radix 1, or the stored one is not 1, the first one stays.
        if (value1 == 1 && value2 != 1) {
          insertedParams.put(key, j);
        }
      } else {
        insertedParams.put(key, j);
      }
    }
    // Hashtable keys enumerate in no defined order, so parameter rows are inserted in no
    // particular order; the Ordinal column, not row order, carries each position.
    Enumeration enumValues = insertedParams.keys();
    while (enumValues.hasMoreElements()) {
      addProcedureParameter(conn, procName, PARAMETERdr, ((Integer) (insertedParams.get(enumValues.nextElement()))).intValue());
    }
  }

  private void addProcedureParameter(Session conn, String procName, ProcedureColumnList PARAMETERdr, int k) throws Exception {
    String stmt = buildStatement(this.toTableName(procedureParametersTableName), createBindings(procedureParametersSchema));
    ExecutionContext updParams = new ExecutionContext();
    // The parameter's type name, which is the dedup key before upper-casing, becomes its Id.
    updParams.add(new ParameterDeclaration("p0", java.sql.Types.VARCHAR, PARAMETERdr.getTypeName(k)));
    updParams.add(new ParameterDeclaration("p1", java.sql.Types.VARCHAR, this.joinBracketed(new String[] { PARAMETERdr.getCatalogName(k), PARAMETERdr.getSchemaName(k),
      PARAMETERdr.getProcedureName(k) })));
    updParams.add(new ParameterDeclaration("p2", java.sql.Types.VARCHAR, PARAMETERdr.getCatalogName(k)));
    updParams.add(new ParameterDeclaration("p3", java.sql.Types.VARCHAR, PARAMETERdr.getSchemaName(k)));
    updParams.add(new ParameterDeclaration("p4", java.sql.Types.VARCHAR, PARAMETERdr.getProcedureName(k)));
    updParams.add(new ParameterDeclaration("p5", java.sql.Types.VARCHAR, PARAMETERdr.getColumnName(k)));
    updParams.add(new ParameterDeclaration("p6", java.sql.Types.INTEGER, PARAMETERdr.getOrdinal(k) + ""));
    String stype = "INOUT";
    // Only radix 1 yields IN; every other value, including 0, is recorded as INOUT.
    if (PARAMETERdr.getRadix(k) == 1)
      stype = "IN";
    updParams.add(new ParameterDeclaration("p7", java.sql.Types.VARCHAR, stype));
    // Remarks is stored as DataType and also passed to floatTypeCodeFor for p9, without the bool
    // and decimal renaming that addColumn applies.
    String type = PARAMETERdr.getRemarks(k);
    updParams.add(new ParameterDeclaration("p8", java.sql.Types.VARCHAR, type));
    updParams.add(new ParameterDeclaration("p9", java.sql.Types.INTEGER, NameNormalizer.floatTypeCodeFor(type)));
    executeInsert(conn, stmt, updParams);
  }

  private void addProcedureRow(Session conn, String database, String schema, String procName, String proc) throws Exception {
    String stmt = buildStatement(this.toTableName(proceduresTableName), createBindings(proceduresSchema));
    ExecutionContext updParams = new ExecutionContext();
    // Id joins the non-blank parts, so with an empty catalog and schema it is just the bracketed
    // procedure name.
    String fulltableName = this.joinBracketed(new String[] { database, schema, procName });
    updParams.add(new ParameterDeclaration("p0", java.sql.Types.VARCHAR, fulltableName));
    updParams.add(new ParameterDeclaration("p1", java.sql.Types.VARCHAR, database));
    updParams.add(new ParameterDeclaration("p2", java.sql.Types.VARCHAR, schema));
    updParams.add(new ParameterDeclaration("p3", java.sql.Types.VARCHAR, procName));
    updParams.add(new ParameterDeclaration("p4", java.sql.Types.VARCHAR, proc));
    executeInsert(conn, stmt, updParams);
  }

  private void executeInsert(Session conn, String sql, ExecutionContext updParams) throws Exception {
    // Any SQL text, DDL as well as INSERT, goes through here: it is parsed again and run on the
    // given session, and updParams is null when nothing is bound.
    Query query = new Query(SqlText.parse(sql), 1);
    conn.execute(query, updParams, 0);
  }

  private TableRef toTableName(String name) {
    return new TableRef(name);
  }

  private static String joinBracketed(String[] fields) {
    StringBuilder builder = new StringBuilder();
    int len = fields.length;
    // Each non-blank field is wrapped in square brackets and appended in order; blank fields are
    // dropped, so all-blank input gives an empty string.
    for (int i = 0; i < len; ++i) {
      if (StringUtil.isBlank(fields[i]))
        continue;
      builder.append("[").append(fields[i]).append("]");
    }
    return builder.toString();
  }

  /**
   * Value written to the 'IsDbGenerated' column: true when the column is signed or auto-increment.
   */
  private static boolean isNullable(int ordinal, ColumnMetaDataList reader) throws ApiException2 {
    boolean isAutoIncrType = reader.isAutoIncrement(ordinal);

    // Signed is checked first, then auto-increment; either one alone makes the result true.
    if (reader.isSigned(ordinal)) {
      return true;
    }

    if (isAutoIncrType)
      return true;

    return false;
  }

  private static String quote(TableRef name) throws Exception {
    // The first call caches the default dialect, and every later call reuses that cached instance.
    if (metaTableFactory == null) {
      metaTableFactory = DialectFactory.getDefault();
    }
    return metaTableFactory.formatName(name);
  }

  private static QueryNode newColumn(String name, String type, boolean primaryKey, int size) {
    QueryNode def = new QueryNode();
    def.name = name;
    def.type = type;
    // Only a column passed as primaryKey is created NOT NULL.
    def.nullable = !primaryKey;
    // A size of 0 means no size, so the definition's size field is left unassigned.
    if (size != 0)
      def.size = size + "";
    return def;
  }

  private static CloneableList<NamedEntity> createBindings(QueryNode[] cols) {
    CloneableList<NamedEntity> updList = new CloneableList<NamedEntity>();
    for (int i = 0; i < cols.length; i++) {
      // Column i is bound to the placeholder @pi, so the fourth column binds to @p3; this is why
      // callers name their parameters from p0 upward in schema order.
      updList.add(new TypedFunctionItem(cols[i].name, new CellReference("@p" + i)));
    }
    return updList;
  }

  private static String buildStatement(TableRef table, CloneableList<NamedEntity> cols) throws Exception {
    // The INSERT is rendered to SQL text by the default dialect, and executeInsert parses it again
    // before running it.
    InsertCommand statement = new InsertCommand(null);
    statement.setTable(table);
    statement.setValues(cols);
    DialectFactory tableFactory = DialectFactory.getDefault();
    tableFactory.setStatement((AbstractFieldNode) statement);
    return tableFactory.getSql();
  }
}
