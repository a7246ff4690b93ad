package LanneTro;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The DatabaseMetaData of a connection. Catalogs, schemas, tables, columns, keys, indexes and
 * procedures are read from the system tables of the connection (sys_catalogs, sys_tables and the
 * others), and the SQL the source understands from sys_sqlinfo and the provider's capabilities.
 * Kinds of object the source does not have give results with the columns JDBC defines and no rows.
 * The driver's class gives the product name and version.
 */
public abstract class DatabaseMetaDataBase implements DatabaseMetaData {

  protected BaseConnection connection;

  public DatabaseMetaDataBase(BaseConnection connection) {
    this.connection = connection;
  }

  //--------------------------------------------------------------------------------------------
  // Queries of the system tables

  /**
   * Adds a condition for each given value: a name is compared with "=", a pattern with LIKE, and
   * a null value or the pattern "%" matches everything.
   */
  private static void addFilter(StringBuilder sql, List<String> params, String column, String value, boolean pattern) {
    if (value == null || (pattern && value.equals("%")))
      return;
    sql.append(params.isEmpty() ? " WHERE " : " AND ").append(column);
    boolean like = pattern && (value.indexOf('%') >= 0 || value.indexOf('_') >= 0);
    sql.append(like ? " LIKE ?" : " = ?");
    params.add(value);
  }

  private ResultSet query(StringBuilder sql, List<String> params) throws SQLException {
    PreparedStatement ps = connection.prepareStatement(sql.toString());
    for (int i = 0; i < params.size(); i++)
      ps.setString(i + 1, params.get(i));
    return ps.executeQuery();
  }

  /**
   * A value of sys_sqlinfo, or null when the source does not give it.
   */
  protected String getSqlInfo(String name) throws SQLException {
    List<String> params = new ArrayList<String>();
    StringBuilder sql = new StringBuilder("SELECT VALUE FROM sys_sqlinfo");
    addFilter(sql, params, "NAME", name, false);
    ResultSet rs = query(sql, params);
    try {
      return rs.next() ? rs.getString(1) : null;
    }
    finally {
      rs.close();
      rs.getStatement().close();
    }
  }

  private boolean sqlInfoIs(String name, String value) throws SQLException {
    String info = getSqlInfo(name);
    return info != null && info.toUpperCase().indexOf(value) >= 0;
  }

  /**
   * A result of the given columns holding the given rows.
   */
  private ResultSet result(String[] names, int[] types, List<Vector> rows) throws SQLException {
    ColumnInfo2[] columns = new ColumnInfo2[names.length];
    for (int i = 0; i < names.length; i++)
      columns[i] = new ColumnInfo2(names[i], types[i], types[i] == Types.VARCHAR ? 255 : 10);
    VectorRowSet rowSet = new VectorRowSet(columns);
    for (Vector row : rows)
      rowSet.addRow(row);
    return connection.createClassFactory().createResultSet(rowSet, connection);
  }

  private ResultSet noRows(String[] names, int[] types) throws SQLException {
    return result(names, types, new ArrayList<Vector>());
  }

  private static int[] types(String[] names, int... intColumns) {
    int[] types = new int[names.length];
    for (int i = 0; i < types.length; i++)
      types[i] = Types.VARCHAR;
    for (int column : intColumns)
      types[column] = Types.INTEGER;
    return types;
  }

  //--------------------------------------------------------------------------------------------
  // Objects of the source

  public ResultSet getCatalogs() throws SQLException {
    return query(new StringBuilder("SELECT CatalogName AS TABLE_CAT FROM sys_catalogs"), new ArrayList<String>());
  }

  public ResultSet getSchemas() throws SQLException {
    return getSchemas(null, null);
  }

  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    List<String> params = new ArrayList<String>();
    StringBuilder sql = new StringBuilder("SELECT SchemaName AS TABLE_SCHEM, CatalogName AS TABLE_CATALOG FROM sys_schemas");
    addFilter(sql, params, "CatalogName", catalog, false);
    addFilter(sql, params, "SchemaName", schemaPattern, true);
    return query(sql, params);
  }

  /**
   * Tables and views are listed together; the types, when given, choose which.
   */
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
    List<String> params = new ArrayList<String>();
    StringBuilder sql = new StringBuilder("SELECT CatalogName AS TABLE_CAT, SchemaName AS TABLE_SCHEM, TableName AS TABLE_NAME, TableType AS TABLE_TYPE, Description AS REMARKS FROM sys_tablesviews");
    addFilter(sql, params, "CatalogName", catalog, false);
    addFilter(sql, params, "SchemaName", schemaPattern, true);
    addFilter(sql, params, "TableName", tableNamePattern, true);
    if (types != null && types.length > 0) {
      sql.append(params.isEmpty() ? " WHERE " : " AND ").append("TableType IN (");
      for (int i = 0; i < types.length; i++) {
        sql.append(i == 0 ? "?" : ", ?");
        params.add(types[i]);
      }
      sql.append(")");
    }
    return query(sql, params);
  }

  public ResultSet getTableTypes() throws SQLException {
    List<Vector> rows = new ArrayList<Vector>();
    for (String type : new String[] { "TABLE", "VIEW" }) {
      Vector row = new Vector();
      row.add(type);
      rows.add(row);
    }
    return result(new String[] { "TABLE_TYPE" }, new int[] { Types.VARCHAR }, rows);
  }

  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    List<String> params = new ArrayList<String>();
    StringBuilder sql = new StringBuilder("SELECT CatalogName AS TABLE_CAT, SchemaName AS TABLE_SCHEM, TableName AS TABLE_NAME, ColumnName AS COLUMN_NAME, DataType AS DATA_TYPE, DataTypeName AS TYPE_NAME, Length AS COLUMN_SIZE, NumericScale AS DECIMAL_DIGITS, NumericPrecision AS NUM_PREC_RADIX, Description AS REMARKS, Ordinal AS ORDINAL_POSITION, IsNullable AS IS_NULLABLE, IsAutoIncrement AS IS_AUTOINCREMENT, IsGeneratedColumn AS IS_GENERATEDCOLUMN FROM sys_tablecolumns");
    addFilter(sql, params, "CatalogName", catalog, false);
    addFilter(sql, params, "SchemaName", schemaPattern, true);
    addFilter(sql, params, "TableName", tableNamePattern, true);
    addFilter(sql, params, "ColumnName", columnNamePattern, true);
    return query(sql, params);
  }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    List<String> params = new ArrayList<String>();
    StringBuilder sql = new StringBuilder("SELECT CatalogName AS TABLE_CAT, SchemaName AS TABLE_SCHEM, TableName AS TABLE_NAME, ColumnName AS COLUMN_NAME, PrimaryKeyName AS PK_NAME FROM sys_keycolumns");
    addFilter(sql, params, "CatalogName", catalog, false);
    addFilter(sql, params, "SchemaName", schema, false);
    addFilter(sql, params, "TableName", table, false);
    addFilter(sql, params, "IsKey", "true", false);
    return query(sql, params);
  }

  private ResultSet foreignKeys(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
    List<String> params = new ArrayList<String>();
    StringBuilder sql = new StringBuilder("SELECT ReferencedCatalogName AS PKTABLE_CAT, ReferencedSchemaName AS PKTABLE_SCHEM, ReferencedTableName AS PKTABLE_NAME, ReferencedColumnName AS PKCOLUMN_NAME, CatalogName AS FKTABLE_CAT, SchemaName AS FKTABLE_SCHEM, TableName AS FKTABLE_NAME, ColumnName AS FKCOLUMN_NAME, ForeignKeyName AS FK_NAME, PrimaryKeyName AS PK_NAME FROM sys_keycolumns");
    addFilter(sql, params, "ReferencedCatalogName", parentCatalog, false);
    addFilter(sql, params, "ReferencedSchemaName", parentSchema, false);
    addFilter(sql, params, "ReferencedTableName", parentTable, false);
    addFilter(sql, params, "CatalogName", foreignCatalog, false);
    addFilter(sql, params, "SchemaName", foreignSchema, false);
    addFilter(sql, params, "TableName", foreignTable, false);
    addFilter(sql, params, "IsForeignKey", "true", false);
    return query(sql, params);
  }

  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
    return foreignKeys(null, null, null, catalog, schema, table);
  }

  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
    return foreignKeys(catalog, schema, table, null, null, null);
  }

  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
    return foreignKeys(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
  }

  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
    List<String> params = new ArrayList<String>();
    StringBuilder sql = new StringBuilder("SELECT CatalogName AS TABLE_CAT, SchemaName AS TABLE_SCHEM, TableName AS TABLE_NAME, IndexName AS INDEX_NAME, Type AS TYPE, OrdinalPosition AS ORDINAL_POSITION, ColumnName AS COLUMN_NAME, SortOrder AS ASC_OR_DESC, IsUnique AS IS_UNIQUE FROM sys_indexes");
    addFilter(sql, params, "CatalogName", catalog, false);
    addFilter(sql, params, "SchemaName", schema, false);
    addFilter(sql, params, "TableName", table, false);
    if (unique)
      addFilter(sql, params, "IsUnique", "true", false);
    return query(sql, params);
  }

  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
    List<String> params = new ArrayList<String>();
    StringBuilder sql = new StringBuilder("SELECT CatalogName AS PROCEDURE_CAT, SchemaName AS PROCEDURE_SCHEM, ProcedureName AS PROCEDURE_NAME, Description AS REMARKS FROM sys_procedures");
    addFilter(sql, params, "CatalogName", catalog, false);
    addFilter(sql, params, "SchemaName", schemaPattern, true);
    addFilter(sql, params, "ProcedureName", procedureNamePattern, true);
    return query(sql, params);
  }

  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
    List<String> params = new ArrayList<String>();
    StringBuilder sql = new StringBuilder("SELECT CatalogName AS PROCEDURE_CAT, SchemaName AS PROCEDURE_SCHEM, ProcedureName AS PROCEDURE_NAME, ColumnName AS COLUMN_NAME, Direction AS COLUMN_TYPE, DataType AS DATA_TYPE, DataTypeName AS TYPE_NAME, NumericPrecision AS PRECISION, Length AS LENGTH, NumbericScale AS SCALE, IsNullable AS NULLABLE, Description AS REMARKS, Ordinal AS ORDINAL_POSITION FROM sys_procedureparameters");
    addFilter(sql, params, "CatalogName", catalog, false);
    addFilter(sql, params, "SchemaName", schemaPattern, true);
    addFilter(sql, params, "ProcedureName", procedureNamePattern, true);
    addFilter(sql, params, "ColumnName", columnNamePattern, true);
    return query(sql, params);
  }

  /**
   * The functions of the source as sys_sqlinfo lists them, matched by the JDBC name pattern.
   */
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
    String[] names = { "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "REMARKS", "FUNCTION_TYPE", "SPECIFIC_NAME" };
    String regex = functionNamePattern == null ? null : functionNamePattern.toUpperCase().replace(".", "\\.").replace("%", ".*").replace("_", ".");
    List<Vector> rows = new ArrayList<Vector>();
    String list = getStringFunctions() + "," + getNumericFunctions() + "," + getTimeDateFunctions();
    for (String name : list.split(",")) {
      name = name.trim();
      if (name.length() == 0 || (regex != null && !name.toUpperCase().matches(regex)))
        continue;
      Vector row = new Vector();
      row.add(null);
      row.add(null);
      row.add(name);
      row.add(null);
      row.add(Integer.valueOf(functionNoTable));
      row.add(name);
      rows.add(row);
    }
    return result(names, types(names, 4), rows);
  }

  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
    String[] names = { "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME" };
    return noRows(names, types(names, 4, 5, 7, 8, 9, 10, 11, 13, 14));
  }

  public ResultSet getTypeInfo() throws SQLException {
    String[] names = { "TYPE_NAME", "DATA_TYPE", "PRECISION", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE" };
    // The SQL types the columns of the source are given in.
    int[] sqlTypes = { Types.VARCHAR, Types.INTEGER, Types.SMALLINT, Types.BIGINT, Types.BOOLEAN, Types.FLOAT, Types.DOUBLE, Types.DECIMAL, Types.NUMERIC, Types.TIMESTAMP, Types.DATE, Types.TIME, Types.BINARY };
    List<Vector> rows = new ArrayList<Vector>();
    for (int sqlType : sqlTypes) {
      Vector row = new Vector();
      row.add(SchemaMetadata.getTypeName(sqlType));
      row.add(Integer.valueOf(sqlType));
      row.add(Integer.valueOf(0));
      row.add(Integer.valueOf(typeNullable));
      row.add(Boolean.FALSE.toString());
      row.add(Integer.valueOf(typeSearchable));
      rows.add(row);
    }
    return result(names, types(names, 1, 2, 3, 5), rows);
  }

  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
    String[] names = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "CLASS_NAME", "DATA_TYPE", "REMARKS", "BASE_TYPE" };
    return noRows(names, types(names, 4, 6));
  }

  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
    String[] names = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SUPERTYPE_CAT", "SUPERTYPE_SCHEM", "SUPERTYPE_NAME" };
    return noRows(names, types(names));
  }

  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    String[] names = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "SUPERTABLE_NAME" };
    return noRows(names, types(names));
  }

  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
    String[] names = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "ATTR_NAME", "DATA_TYPE", "ATTR_TYPE_NAME", "ATTR_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "ATTR_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE" };
    return noRows(names, types(names, 4, 6, 7, 8, 9, 12, 13, 14, 15, 20));
  }

  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
    String[] names = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };
    return noRows(names, types(names));
  }

  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    String[] names = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };
    return noRows(names, types(names));
  }

  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
    String[] names = { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" };
    return noRows(names, types(names, 0, 2, 4, 5, 6, 7));
  }

  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    String[] names = { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" };
    return noRows(names, types(names, 0, 2, 4, 5, 6, 7));
  }

  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    String[] names = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "COLUMN_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "COLUMN_USAGE", "REMARKS", "CHAR_OCTET_LENGTH", "IS_NULLABLE" };
    return noRows(names, types(names, 4, 5, 6, 7, 10));
  }

  public ResultSet getClientInfoProperties() throws SQLException {
    String[] names = { "NAME", "MAX_LEN", "DEFAULT_VALUE", "DESCRIPTION" };
    return noRows(names, types(names, 1));
  }

  //--------------------------------------------------------------------------------------------
  // The connection and the driver

  public Connection getConnection() throws SQLException {
    return (Connection) connection;
  }

  public String getURL() throws SQLException {
    return connection.getURL();
  }

  public String getUserName() throws SQLException {
    return connection.getDataConnection().getProperty("user");
  }

  public boolean isReadOnly() throws SQLException {
    return connection.isReadOnly();
  }

  public String getDriverName() throws SQLException {
    return getDatabaseProductName();
  }

  /**
   * The leading number of the product version, such as 18 of "18.0.6684".
   */
  public int getDatabaseMajorVersion() throws SQLException {
    return versionPart(getDatabaseProductVersion(), 0);
  }

  public int getDatabaseMinorVersion() throws SQLException {
    return versionPart(getDatabaseProductVersion(), 1);
  }

  private static int versionPart(String version, int index) {
    String[] parts = version.split("\\.");
    return index < parts.length ? Integer.parseInt(parts[index]) : 0;
  }

  /**
   * The connection has the methods of JDBC 4.1, such as getSchema and abort.
   */
  public int getJDBCMajorVersion() throws SQLException {
    return 4;
  }

  public int getJDBCMinorVersion() throws SQLException {
    return 1;
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (!iface.isInstance(this))
      throw new DataException("The metadata is not a wrapper for " + iface.getName() + ".");
    return iface.cast(this);
  }

  //--------------------------------------------------------------------------------------------
  // Names and the SQL of the source

  public String getIdentifierQuoteString() throws SQLException {
    return getSqlInfo("IDENTIFIER_QUOTE_OPEN_CHAR");
  }

  public String getNumericFunctions() throws SQLException {
    return StringUtil.nullToDefault(getSqlInfo("NUMERIC_FUNCTIONS"), "");
  }

  public String getStringFunctions() throws SQLException {
    return StringUtil.nullToDefault(getSqlInfo("STRING_FUNCTIONS"), "");
  }

  public String getTimeDateFunctions() throws SQLException {
    return StringUtil.nullToDefault(getSqlInfo("TIMEDATE_FUNCTIONS"), "");
  }

  // The source defines no keywords, system functions or name characters beyond those of SQL.
  public String getSQLKeywords() throws SQLException {
    return "";
  }

  public String getSystemFunctions() throws SQLException {
    return "";
  }

  public String getExtraNameCharacters() throws SQLException {
    return "";
  }

  // LIKE patterns have no escape character.
  public String getSearchStringEscape() throws SQLException {
    return "";
  }

  public String getSchemaTerm() throws SQLException {
    return "schema";
  }

  public String getProcedureTerm() throws SQLException {
    return "procedure";
  }

  public String getCatalogTerm() throws SQLException {
    return "catalog";
  }

  public String getCatalogSeparator() throws SQLException {
    return ".";
  }

  public boolean isCatalogAtStart() throws SQLException {
    return true;
  }

  // Names are stored as the source gives them and matched without regard to case.
  public boolean supportsMixedCaseIdentifiers() throws SQLException {
    return false;
  }

  public boolean storesMixedCaseIdentifiers() throws SQLException {
    return true;
  }

  public boolean storesUpperCaseIdentifiers() throws SQLException {
    return false;
  }

  public boolean storesLowerCaseIdentifiers() throws SQLException {
    return false;
  }

  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
    return supportsMixedCaseIdentifiers();
  }

  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
    return storesMixedCaseIdentifiers();
  }

  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
    return storesUpperCaseIdentifiers();
  }

  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
    return storesLowerCaseIdentifiers();
  }

  public boolean supportsCatalogsInDataManipulation() throws SQLException {
    return ClassCache.config.getBoolean(ConfigKey.SupportsMultipleCatalogs, false);
  }

  public boolean supportsCatalogsInProcedureCalls() throws SQLException {
    return supportsCatalogsInDataManipulation();
  }

  public boolean supportsCatalogsInTableDefinitions() throws SQLException {
    return supportsCatalogsInDataManipulation();
  }

  public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
    return supportsCatalogsInDataManipulation();
  }

  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
    return supportsCatalogsInDataManipulation();
  }

  public boolean supportsSchemasInDataManipulation() throws SQLException {
    return ClassCache.config.getBoolean(ConfigKey.SupportsMultipleSchemas, false);
  }

  public boolean supportsSchemasInProcedureCalls() throws SQLException {
    return supportsSchemasInDataManipulation();
  }

  public boolean supportsSchemasInTableDefinitions() throws SQLException {
    return supportsSchemasInDataManipulation();
  }

  public boolean supportsSchemasInIndexDefinitions() throws SQLException {
    return supportsSchemasInDataManipulation();
  }

  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
    return supportsSchemasInDataManipulation();
  }

  public boolean supportsGroupBy() throws SQLException {
    String groupBy = getSqlInfo("GROUP_BY");
    return groupBy != null && !groupBy.equalsIgnoreCase("NO");
  }

  public boolean supportsGroupByUnrelated() throws SQLException {
    return sqlInfoIs("GROUP_BY", "NO_RELATION");
  }

  public boolean supportsGroupByBeyondSelect() throws SQLException {
    return supportsGroupByUnrelated();
  }

  public boolean supportsOuterJoins() throws SQLException {
    return "YES".equalsIgnoreCase(getSqlInfo("OUTER_JOINS"));
  }

  public boolean supportsLimitedOuterJoins() throws SQLException {
    return supportsOuterJoins();
  }

  public boolean supportsFullOuterJoins() throws SQLException {
    return sqlInfoIs("OJ_CAPABILITIES", "FULL");
  }

  public boolean supportsSubqueriesInComparisons() throws SQLException {
    return sqlInfoIs("SUBQUERIES", "COMPARISON");
  }

  public boolean supportsSubqueriesInExists() throws SQLException {
    return sqlInfoIs("SUBQUERIES", "EXISTS");
  }

  public boolean supportsSubqueriesInIns() throws SQLException {
    return sqlInfoIs("SUBQUERIES", "IN");
  }

  public boolean supportsSubqueriesInQuantifieds() throws SQLException {
    return sqlInfoIs("SUBQUERIES", "QUANTIFIED");
  }

  public boolean supportsCorrelatedSubqueries() throws SQLException {
    return sqlInfoIs("SUBQUERIES", "CORRELATED_SUBQUERIES");
  }

  public boolean supportsAlterTableWithAddColumn() throws SQLException {
    return supportsDataDefinition("ALTER");
  }

  public boolean supportsAlterTableWithDropColumn() throws SQLException {
    return supportsDataDefinition("ALTER");
  }

  private boolean supportsDataDefinition(String statement) {
    String ddl = ClassCache.config.getString(ConfigKey.DDLCapabilities, null);
    return ddl != null && ddl.toUpperCase().indexOf(statement) >= 0;
  }

  // A column alias, an expression in the select list and NULL in an expression work as in SQL.
  public boolean supportsColumnAliasing() throws SQLException {
    return true;
  }

  public boolean nullPlusNonNullIsNull() throws SQLException {
    return true;
  }

  public boolean supportsNonNullableColumns() throws SQLException {
    return true;
  }

  // Every table that is listed can be read, and every procedure called; there are no privileges.
  public boolean allProceduresAreCallable() throws SQLException {
    return true;
  }

  public boolean allTablesAreSelectable() throws SQLException {
    return true;
  }

  public boolean supportsStoredProcedures() throws SQLException {
    return true;
  }

  public boolean supportsBatchUpdates() throws SQLException {
    return true;
  }

  public boolean supportsMinimumSQLGrammar() throws SQLException {
    return true;
  }

  public boolean usesLocalFiles() throws SQLException {
    return false;
  }

  public boolean usesLocalFilePerTable() throws SQLException {
    return false;
  }

  //--------------------------------------------------------------------------------------------
  // Transactions and cursors

  public boolean supportsTransactions() throws SQLException {
    return ClassCache.config.getBoolean(ConfigKey.SupportTransaction, false);
  }

  /**
   * TRANSACTION_NONE until the connection changes it.
   */
  public int getDefaultTransactionIsolation() throws SQLException {
    return Connection.TRANSACTION_NONE;
  }

  /**
   * With transactions, the four levels the connection passes on to its data source; without, none.
   */
  public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
    if (!supportsTransactions())
      return level == Connection.TRANSACTION_NONE;
    return level == Connection.TRANSACTION_READ_UNCOMMITTED || level == Connection.TRANSACTION_READ_COMMITTED
        || level == Connection.TRANSACTION_REPEATABLE_READ || level == Connection.TRANSACTION_SERIALIZABLE;
  }

  public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
    return supportsTransactions();
  }

  public boolean supportsMultipleTransactions() throws SQLException {
    return supportsTransactions();
  }

  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
    return false;
  }

  public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
    return false;
  }

  public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
    return false;
  }

  public boolean supportsSavepoints() throws SQLException {
    return false;
  }

  public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
    return false;
  }

  // The connection opens forward-only and scroll-insensitive cursors, read only, closed at
  // commit (BaseConnection.checkCursorOptions).
  public boolean supportsResultSetType(int type) throws SQLException {
    return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
  }

  public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
    return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY;
  }

  public boolean supportsResultSetHoldability(int holdability) throws SQLException {
    return holdability == getResultSetHoldability();
  }

  public int getResultSetHoldability() throws SQLException {
    return connection.getHoldability();
  }

  public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
    return false;
  }

  public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
    return false;
  }

  public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
    return false;
  }

  public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
    return false;
  }

  // Read-only cursors see no changes of their own or of others.
  public boolean ownUpdatesAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean ownDeletesAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean ownInsertsAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean othersUpdatesAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean othersDeletesAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean othersInsertsAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean updatesAreDetected(int type) throws SQLException {
    return false;
  }

  public boolean deletesAreDetected(int type) throws SQLException {
    return false;
  }

  public boolean insertsAreDetected(int type) throws SQLException {
    return false;
  }

  public boolean supportsPositionedDelete() throws SQLException {
    return false;
  }

  public boolean supportsPositionedUpdate() throws SQLException {
    return false;
  }

  public boolean supportsSelectForUpdate() throws SQLException {
    return false;
  }

  public boolean locatorsUpdateCopy() throws SQLException {
    return false;
  }

  public RowIdLifetime getRowIdLifetime() throws SQLException {
    return RowIdLifetime.ROWID_UNSUPPORTED;
  }

  public int getSQLStateType() throws SQLException {
    return sqlStateSQL;
  }

  //--------------------------------------------------------------------------------------------
  // SQL the source does not claim

  public boolean nullsAreSortedHigh() throws SQLException {
    return false;
  }

  public boolean nullsAreSortedLow() throws SQLException {
    return false;
  }

  public boolean nullsAreSortedAtStart() throws SQLException {
    return false;
  }

  public boolean nullsAreSortedAtEnd() throws SQLException {
    return false;
  }

  public boolean supportsConvert() throws SQLException {
    return false;
  }

  public boolean supportsConvert(int fromType, int toType) throws SQLException {
    return false;
  }

  public boolean supportsTableCorrelationNames() throws SQLException {
    return true;
  }

  public boolean supportsDifferentTableCorrelationNames() throws SQLException {
    return false;
  }

  public boolean supportsExpressionsInOrderBy() throws SQLException {
    return false;
  }

  public boolean supportsOrderByUnrelated() throws SQLException {
    return false;
  }

  public boolean supportsLikeEscapeClause() throws SQLException {
    return false;
  }

  public boolean supportsMultipleResultSets() throws SQLException {
    return false;
  }

  public boolean supportsMultipleOpenResults() throws SQLException {
    return false;
  }

  public boolean supportsGetGeneratedKeys() throws SQLException {
    return false;
  }

  public boolean supportsNamedParameters() throws SQLException {
    return false;
  }

  public boolean supportsStatementPooling() throws SQLException {
    return false;
  }

  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
    return false;
  }

  public boolean supportsCoreSQLGrammar() throws SQLException {
    return false;
  }

  public boolean supportsExtendedSQLGrammar() throws SQLException {
    return false;
  }

  public boolean supportsANSI92EntryLevelSQL() throws SQLException {
    return false;
  }

  public boolean supportsANSI92IntermediateSQL() throws SQLException {
    return false;
  }

  public boolean supportsANSI92FullSQL() throws SQLException {
    return false;
  }

  public boolean supportsIntegrityEnhancementFacility() throws SQLException {
    return false;
  }

  public boolean supportsUnion() throws SQLException {
    return false;
  }

  public boolean supportsUnionAll() throws SQLException {
    return false;
  }

  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
    return false;
  }

  public boolean generatedKeyAlwaysReturned() throws SQLException {
    return false;
  }

  public boolean supportsSharding() throws SQLException {
    return false;
  }

  //--------------------------------------------------------------------------------------------
  // Limits: 0 means that there is no limit or that it is not known.

  public int getMaxBinaryLiteralLength() throws SQLException { return 0; }

  public int getMaxCharLiteralLength() throws SQLException { return 0; }

  public int getMaxColumnNameLength() throws SQLException { return 0; }

  public int getMaxColumnsInGroupBy() throws SQLException { return 0; }

  public int getMaxColumnsInIndex() throws SQLException { return 0; }

  public int getMaxColumnsInOrderBy() throws SQLException { return 0; }

  public int getMaxColumnsInSelect() throws SQLException { return 0; }

  public int getMaxColumnsInTable() throws SQLException { return 0; }

  public int getMaxConnections() throws SQLException { return 0; }

  public int getMaxCursorNameLength() throws SQLException { return 0; }

  public int getMaxIndexLength() throws SQLException { return 0; }

  public int getMaxSchemaNameLength() throws SQLException { return 0; }

  public int getMaxProcedureNameLength() throws SQLException { return 0; }

  public int getMaxCatalogNameLength() throws SQLException { return 0; }

  public int getMaxRowSize() throws SQLException { return 0; }

  public int getMaxStatementLength() throws SQLException { return 0; }

  public int getMaxStatements() throws SQLException { return 0; }

  public int getMaxTableNameLength() throws SQLException { return 0; }

  public int getMaxTablesInSelect() throws SQLException { return 0; }

  public int getMaxUserNameLength() throws SQLException { return 0; }
}
