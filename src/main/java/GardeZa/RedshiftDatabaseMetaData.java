/*
 * Adapts a generic JDBC connection layer to Redshift, reached through a jdbc:postgresql URL.
 * connect must run before any metadata call: it records the single catalog name, builds identifier
 * case settings and reads BytesPerCharacter, which later divides VARCHAR sizes. Metadata lookups
 * fold catalog, schema, table and procedure names to upper or lower case per those settings before
 * querying. Column lookups also record an identity column, which is used to flag auto-increment.
 * mergeTable and createTempTable send plain SQL through executeQuery, and the inner DdlTypeMapper
 * turns SQL type codes into DDL type names.
 */
package GardeZa;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;

public class RedshiftDatabaseMetaData extends AbstractJdbcConnection {
    
  private static final String DRIVER_CLASS_NAME =
      "com.amazon.redshift.jdbc.Driver";

  /**
   * Set by each getColumns2 call and compared against column names when column entries are built,
   * so it always reflects the most recently read table.
   */
  private String identityColumn;
  /**
   * Filled by connect from the connection's catalog, and an empty value fails the connect. It is
   * returned as the only catalog and reported as the catalog of every table, table-cat and
   * procedure row.
   */
  private String catalogName;
  /**
   * Divisor for VARCHAR sizes; stays 1 until connect reads BytesPerCharacter. For example, 4 turns
   * a reported size of 400 into 100 characters.
   */
  private int bytesPerCharacter = 1;
  
  @Override
  public String[] getCatalogs2() throws Exception {

    ensureOpen();

    logMessage("Invoking getCatalogs()", 5);

    // Only the connected database is reported, never a server-wide listing.
    String dblist = catalogName;

    logMessage("Single Catalog:" + dblist, 5);

    return new String[] { dblist };
  }

  @Override
  public ParameterSet[] getSchemas2(String catalog) throws Exception {
    ensureOpen();

    // The catalog is case-folded before it reaches readSchemas. The SQL itself selects every
    // pg_namespace row and tags it with the connected catalog name as a constant column.
    catalog = identifierFormat.usesUpperCaseIdentifiers() ? StringUtil.toUpperCase(catalog) : StringUtil.toLowerCase(catalog);
    
    logMessage(StringUtil.format("Invoking getSchemas({0})", new String[] { catalog }), 5);
    String sql = "select " + 
      "'" + catalogName + "' as TABLE_CATALOG, nspname as " + "TABLE_SCHEM from pg_namespace";
    ResultSetReader reader = createReader(sql, null);
    return readSchemas(reader, catalog);
  }

  @Override
  protected Index[] queryTables(String catalog, String schemaPattern, boolean sort) throws Exception {

    // Catalog and schema pattern are case-folded the same way as in the other lookups before the
    // base query runs.
    catalog = identifierFormat.usesUpperCaseIdentifiers() ? StringUtil.toUpperCase(catalog) : StringUtil.toLowerCase(catalog);
    schemaPattern = identifierFormat.usesUpperCaseIdentifiers() ? StringUtil.toUpperCase(schemaPattern) : StringUtil.toLowerCase(schemaPattern);
          
    return super.queryTables(catalog, schemaPattern, sort);
  }
  
  @Override
  public IndexInfo[] getProcedures2(String catalog, String schema, String procedure) throws Exception {
    ensureOpen();

    catalog = identifierFormat.usesUpperCaseIdentifiers() ? StringUtil.toUpperCase(catalog) : StringUtil.toLowerCase(catalog);
    schema = identifierFormat.usesUpperCaseIdentifiers() ? StringUtil.toUpperCase(schema) : StringUtil.toLowerCase(schema);
          
    logMessage(StringUtil.format("Invoking getProcedures({0}, {1})", new String[] { catalog, schema }), 5);

    // Catalog and procedure pattern are passed as null, so the driver returns every procedure in
    // the schema; the procedure argument is not used in this query.
    ResultSet rs = connection.getMetaData().getProcedures(null, schema, null);

    return readProcedures(new ResultSetReader(rs), catalog, schema);
  }

  @Override
  public ProcedureColumnInfo[] getProcedureParameters2(String catalog, String schema, String procedure) throws Exception {
    ensureOpen();

    catalog = identifierFormat.usesUpperCaseIdentifiers() ? StringUtil.toUpperCase(catalog) : StringUtil.toLowerCase(catalog);
    schema = identifierFormat.usesUpperCaseIdentifiers()? StringUtil.toUpperCase(schema) : StringUtil.toLowerCase(schema);
    procedure = identifierFormat.usesUpperCaseIdentifiers() ? StringUtil.toUpperCase(procedure) : StringUtil.toLowerCase(procedure);
    
    logMessage(StringUtil.format("Invoking getProcedureParameters({0}, {1}, {2})", new String[] { catalog, schema, procedure }), 5);

    // Catalog and column pattern are null, so every parameter row of the procedure in the schema
    // comes back.
    ResultSet reader = connection.getMetaData().getProcedureColumns(null, schema, procedure, null);

    return readProcedureParameters(new ResultSetReader(reader), catalog, schema, procedure);
  }
  
  @Override
  public Column[] getColumns2(String catalog, String schema, String table) throws Exception {
    ensureOpen();


    catalog = identifierFormat.usesUpperCaseIdentifiers() ? StringUtil.toUpperCase(catalog) : StringUtil.toLowerCase(catalog);
    schema = identifierFormat.usesUpperCaseIdentifiers()? StringUtil.toUpperCase(schema) : StringUtil.toLowerCase(schema);
    table = identifierFormat.usesUpperCaseIdentifiers() ? StringUtil.toUpperCase(table) : StringUtil.toLowerCase(table);
    
    logMessage(StringUtil.format("Invoking getColumns({0}, {1}, {2})", new String[] { catalog, schema, table }), 5);

    // Primary keys are read first and passed along so each column can be marked as a key.
    List<String> keys = getPrimaryKeys2(catalog, schema, table);

    // identityColumn is set here, before the column rows are read, so createColumnInfo can compare
    // column names against it.
    identityColumn = getIdentityColumn(table);
    
    ResultSet reader = connection.getMetaData().getColumns(catalog, schema, table, null);

    return readColumns(new ResultSetReader(reader), keys, catalog, schema, table);
  }
  
  @Override
  public ForeignKeyInfo[] getIndexes(String catalog, String schema, String table) throws Exception {

    // Same case folding as the other lookups, applied before the base index query.
    catalog = identifierFormat.usesUpperCaseIdentifiers() ? StringUtil.toUpperCase(catalog) : StringUtil.toLowerCase(catalog);
    schema = identifierFormat.usesUpperCaseIdentifiers() ? StringUtil.toUpperCase(schema) : StringUtil.toLowerCase(schema);
    table = identifierFormat.usesUpperCaseIdentifiers() ? StringUtil.toUpperCase(table) : StringUtil.toLowerCase(table);
    
    return super.getIndexes(catalog, schema, table);
  }
  
  @Override
  protected String getDatabaseName() {
    return "Redshift";
  }

  @Override
  protected DatabaseDialect createAdapter(String connectionString, String user, HashMap<String, String> configuration) throws Exception {
    // The dialect is chosen from the fixed driver class name alone; the connection string, user
    // and configuration are not consulted.
    return DatabaseDialect.forDriverName(DRIVER_CLASS_NAME);
  }

  
  @Override
  public void connect() throws Exception {
    super.connect();

    // The catalog name is required because every metadata row reports it.
    catalogName = connection.getCatalog();

    if (StringUtil.isEmpty(catalogName)) {
      throw createDataAccessError("The database name is empty.");
    }
    
    // Name settings are rebuilt after the base connect, so the configured case flags apply to
    // every later lookup.
    identifierFormat = createNameSettings();

    // Defaults to 1, which leaves VARCHAR sizes unchanged.
    bytesPerCharacter = StringUtil.parseInt(getConfigValue("BytesPerCharacter"), 1);
  }

  /**
   * Replaces matching rows: target rows that match a source row on every primary key column of the
   * target are deleted, then all source rows are inserted. Both statements go to the server as one
   * text.
   */
  @Override
  public void mergeTable(TableRef sourceTable, TableRef targetTable) throws Exception {

    String source = this.buildQualifiedName(sourceTable);
    String target = this.buildQualifiedName(targetTable);

    String sourceTableName = sourceTable.getName();
    String targetTableName = targetTable.getName();

    // Table names used as column qualifiers are case-folded and quoted, while the key column names
    // below are only case-folded.
    if (identifierFormat.usesUpperCaseIdentifiers()) {
      sourceTableName = identifierFormat.quote(StringUtil.toUpperCase(sourceTableName));
      targetTableName = identifierFormat.quote(StringUtil.toUpperCase(targetTableName));
    } else {
      sourceTableName = identifierFormat.quote(StringUtil.toLowerCase(sourceTableName));
      targetTableName = identifierFormat.quote(StringUtil.toLowerCase(targetTableName));
    }

    StringBuilder on = new StringBuilder();
    // Key columns come from getColumns2, so this call also replaces identityColumn. With keys id
    // and region, the condition reads target.id=source.id AND target.region=source.region.
    for (Column col : getColumns2(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName())) {
      if(col.isPrimaryKey()){
        if (on.length() > 0) {
          on.append(" AND ");
        }

        String name = identifierFormat.usesUpperCaseIdentifiers() ? StringUtil.toUpperCase(col.getName()) : StringUtil.toLowerCase(col.getName());
        on.append(targetTableName).append(".").append(name);
        on.append("=");
        on.append(sourceTableName).append(".").append(name);   
      }
    }

    String delete = StringUtil.format("DELETE FROM {0} USING {1} WHERE {2};", new String[] { target, source, on.toString() });
    String insert = StringUtil.format("INSERT INTO {0} SELECT * FROM {1};", new String[] { target, source });

    String query = delete + insert;

    // The combined DELETE and INSERT text runs through executeQuery with no parameters and a
    // timeout of 0.
    executeQuery(new Query(new ParsedStatement(query, null, DialectKind.UNKNOWN), 1), null, 0);
  }
  
  @Override
  public TableRef createTempTable(TableRef pattern, TableRef temp, boolean truncate) throws Exception {
    String rstrName = buildQualifiedName(temp);
    String pattName = buildQualifiedName(pattern);

    // With truncate, any existing temp table is dropped first, so the CREATE below does not meet
    // an existing table.
    if (truncate) {
      String dropTable = StringUtil.format("DROP TABLE IF EXISTS {0};\n", new String[] { rstrName });
      ParsedStatement stmt = new ParsedStatement(dropTable, null, DialectKind.UNKNOWN);
      Query query = new Query(stmt, 1);
      executeQuery(query, null, 0);
    }

    // Create the table with the column definitions of the pattern table.
    String createTable = StringUtil.format("CREATE TABLE {0} ( LIKE {1});",
        new String[] { rstrName, pattName });
    ParsedStatement stmt = new ParsedStatement(createTable, null, DialectKind.UNKNOWN);
    Query query = new Query(stmt, 1);
    // The temp table copies the pattern table's column layout through CREATE TABLE ... LIKE, and
    // the temp reference is returned unchanged.
    executeQuery(query, null, 0);

    return temp;
  }
  
  @Override
  protected CapabilityFlags createQueryContext() {
    // Passes true for both keepCatalog and keepSchema.
    return new DdlTypeMapper(true, true);
  }
  
  /**
   * Table, table-cat and procedure rows all report the connected database name, whatever catalog
   * value the row carries.
   */
  @Override
  protected String getTableCatalog(ResultSetReader row) throws Exception {
    return this.catalogName;
  }

  @Override
  protected String getTableCat(ResultSetReader row) throws Exception {
    return this.catalogName;
  }
  
  @Override
  protected String getProcedureCatalog(ResultSetReader row) throws Exception {
    return this.catalogName;
  }
  
  @Override
  protected String buildCallText(String command, ExecutionContext parameters) {

    // Statements that already begin with ? or call pass through unchanged. Any other command
    // becomes SELECT command(?,...), with one marker per parameter except a direction-1 parameter
    // named RETURN_VALUE. For example, three parameters, one of them that return value, give
    // SELECT proc(?,?).
    String normalized = StringUtil.normalizeStatement(command.trim());

    if(normalized.startsWith("?") || normalized.startsWith("call")) {
      return command;
    } else {
      String parms = "";
      if(parameters != null) {
        for (int i = 0; i < parameters.size(); i++) {
          if(parameters.get(i).getDirection() != 1 ||
              !parameters.get(i).getName().equals("RETURN_VALUE")){
              // Don't show '?' if it's return value in calling procedure
              parms += "?,";
          }
        }

        if(!StringUtil.isEmpty(parms)) {
          // The trailing comma is dropped. With no markers, or with null parameters, no
          // parentheses are added at all.
          parms = "(" + parms.substring(0, parms.length() - 1) + ")";
        }
      }

      return "SELECT " + command + parms;
    }
  }
  
  @Override
  protected void setQueryTimeout(Statement statement, int seconds) throws Exception {
    // Query timeouts are not set for this connection.
  }

  @Override
  protected String buildConnectionString(HashMap<String, String> config) throws Exception {

    StringBuffer url = new StringBuffer();

    String host = config.get("host");
    if (host != null && host.length() > 0) {
      url.append("jdbc:postgresql://").
          append(host).append(":");
    } else {
      throw new ApiException2("PostgreSQL", "You must provide a server to connect.");
    }

    String port = config.get("port");

    if (port != null && port.length() > 0) {
      url.append(port).append("/");
    } else {
      throw new ApiException2("PostgreSQL", "To connect please provide a value for port.");
    }

    String database = config.get("database");
    if (database != null && database.length() > 0) {
      url.append(database);
    }
    // The "?" follows even with no database, so user and password stay query parameters.
    url.append("?");

    String userid = config.get("userid");
    if (userid != null && userid.length() > 0) {
      url.append("user=").append(userid).append("&");
    }
    String password = config.get("password");
    if (password != null && password.length() > 0) {
      url.append("password=").append(password);
    }
    
    return url.toString();
  }
  
  @Override
  protected Column createColumnInfo(ResultSetReader row, List<String> keys, String catalog, String schema, String table) throws Exception {
    // Only identity, numeric or VARCHAR columns are rebuilt. Numeric becomes DECIMAL named
    // decimal, and VARCHAR size is divided by bytesPerCharacter. Auto-increment is true only for
    // the column whose name matches identityColumn ignoring case. Precision is recomputed from the
    // new type and size, and every other column is returned as the base built it.
    Column column = super.createColumnInfo(row, keys, catalog, schema, table);

    boolean isNumeric = StringUtil.equalsIgnoreCase(row.getString("TYPE_NAME"), "numeric");
    boolean isAutoIncrement = StringUtil.equalsIgnoreCase(column.getName(), identityColumn);
    
    if (isAutoIncrement || isNumeric || column.getType() == Types.VARCHAR) {
      
      int size = column.getSize();
      if (column.getType() == Types.VARCHAR) {
        // Integer division, so a size of 255 with 4 bytes per character gives 63.
        size /= bytesPerCharacter;
      }

      String name = isNumeric ? "decimal" : column.getTypeName();
      int dataType = isNumeric ? Types.DECIMAL : column.getType();
        
      return new Column(column.getOrdinal(), column.getId(), column.getCatalog(), column.getSchema(),
          column.getTableName(), column.getTableAlias(), column.getName(), column.getColumnAlias(), dataType,
          column.getStorageKind(), size, PrecisionUtil.getPrecision(dataType, size), column.getDigits(), name,
          column.isDbGenerated(), column.isOwnedByDb(), column.isHidden(), column.isNullable(),
          column.isReadOnly(), column.isPrimaryKey(), isAutoIncrement, column.getRemarks(),
          column.getReference(), column.getExtraInfo());
    } else {
      return column;
    }
  }
  
  @Override
  protected ProcedureColumnInfo createProcedureParameterInfo(ResultSetReader procedureParams, String catalog, String schema, String procedure) throws Exception {

    String procedureName = procedureParams.getString("PROCEDURE_NAME");
    String procedureSchema = procedureParams.getString("PROCEDURE_SCHEM", schema);
    String columnName = procedureParams.getString("COLUMN_NAME");
    // Missing values default to -99 for the type, 2000 for the length and 0 for the parameter
    // direction.
    int dataType = normalizeSqlType(procedureParams.getInt("DATA_TYPE", -99));
    int size = procedureParams.getInt("LENGTH", 2000);
    int inOut = procedureParams.getInt("COLUMN_TYPE", 0);
    
    if(dataType == Types.VARCHAR) {
      // Same integer division as for table columns, so a length of 2000 with 4 bytes per character
      // gives 500.
      size /= bytesPerCharacter;
    }

    // The id has the form [catalog].[schema].[procedure].[@column]. Nullability comes from the
    // IS_NULLABLE text, with the NULLABLE column passed as the fallback value.
    return new ProcedureColumnInfo(
        procedureParams.getInt("ORDINAL_POSITION"),
        StringUtil.format("[{0}].[{1}].[{2}].[@{3}]", new String[] { catalog, procedureSchema, procedureName, columnName }), 
        catalog,
        procedureSchema,
        procedureName,
        columnName,
        inOut,
        dataType,
        size,
        PrecisionUtil.computePrecision(dataType, size),
        procedureParams.getInt("SCALE"),
        StringUtil.parseBoolean(procedureParams.getString("IS_NULLABLE"), procedureParams.getBoolean("NULLABLE")),
        getSqlTypeName(dataType),
        procedureParams.getString("REMARKS"),
        null);
  }
  
  /**
   * Returns the column_name of the first information_schema.columns row for the table name, or
   * null when there is none. Rows are not filtered by column_default or schema. Any failure is
   * rethrown as ApiException2, and the reader is closed in every case.
   */
  private String getIdentityColumn(String table) throws Exception{
    // Single quotes are doubled so the table name stays inside the literal.
    String escapedTable = table == null ? null : table.replace("'", "''");
    String sql = StringUtil.format("SELECT column_name, column_default FROM information_schema.columns WHERE table_name = '{0}'", new String[] { escapedTable });
    ResultSetReader reader = null;
    try {
      reader = createReader(sql, null);
      if (reader.next()) {
        return reader.getString("column_name");
      }
    }
    catch (Exception ex) {
      throw new ApiException2("GetIdentityColumn", ErrorUtil.formatMessage(ex));
    }finally{
      if(reader != null){
        reader.close();
      }
    }
    return null;
  }
  
  @Override
  protected Object convertValue(Object val, int sqlType, int dataType) throws Exception {
    // DateValue2 values are sent as Timestamps of their UTC instant; all other values pass through
    // unchanged.
    if (val instanceof DateValue2) {
      val = new Timestamp(((DateValue2)val).toUtc().toDate().getTime());
    }
    return val;
  }
  
  @Override
  protected Object getResultValue(ResultSet rs, int index, int targetType) throws Exception {
    if (targetType == Types.TIMESTAMP) {
      // The index here is zero-based, so 1 is added for JDBC, and timestamps are read with
      // UTC_CALENDAR.
      return rs.getTimestamp(index + 1, UTC_CALENDAR);
    }
    
    return super.getResultValue(rs, index, targetType);
  }

  @Override
  protected String resolveIdentifier(String column, String schema, String table, String sql) throws Exception {
    // Uses the given SQL text as the FROM source, with schema and table unused. For example,
    // column id and sql t give SELECT MAX(id) AS id FROM t.
    return StringUtil.format("SELECT MAX({0}) AS {1} FROM {2}", new String[] { column, column, sql });
  }
  
  @Override
  protected ValueFactory createDelegate() {
    return new ItemComparator(this, logger);
  }

  @Override
  protected IdentifierQuoting createNameSettings() throws Exception {

    IdentifierQuoting settings = dbAdapter.getNameSettings();

    // Lower-case storage defaults to on and upper-case storage to off unless the configuration
    // says otherwise.
    settings.setStoresLowerCaseIdentifiers(StringUtil.parseBoolean(getConfigValue("StoresLowerCaseIdentifiers"), true));
    settings.setStoresUpperCaseIdentifiers(StringUtil.parseBoolean(getConfigValue("StoresUpperCaseIdentifiers"), false));

    return settings;
  }

  public static boolean isRedshiftUrl(String connectionString) {
    // True for a non-empty string that contains "redshift" or the driver class name, ignoring
    // case.
    return !StringUtil.isEmpty(connectionString) && (StringUtil.containsIgnoreCase(connectionString, "redshift") || StringUtil.containsIgnoreCase(connectionString, DRIVER_CLASS_NAME));
  }
  
  /**
   * Maps a type name to a three-slot array of DDL type name, length or precision, and scale;
   * unused slots stay empty strings.
   */
  class DdlTypeMapper extends CapabilityFlags {
    private static final int MAX_PRECISION = 31;
    private static final int MAX_SCALE = 31;

    public DdlTypeMapper(boolean keepCatalog, boolean keepSchema) {
      super(keepCatalog, keepSchema);
    }

    @Override
    protected String[] filterStrings(String dataType, String precision, String scale, boolean supportsMax) throws ApiException2 {
      String[] result = new String[3];
      result[0] = "";
      result[1] = "";
      result[2] = "";

      int nType = getSqlTypeCode(dataType);
      // Precision and scale that are missing or unparsable are passed as -1 by the default
      // argument.
      int p = StringUtil.parseInt(precision, -1);
      int s = StringUtil.parseInt(scale, -1);

      switch (nType) {
      case Types.VARCHAR:
        // No length, or a length above 4000 when max is not supported, gives text. For example,
        // 5000 without max support gives text, and 200 gives varchar with length 200.
        if (p == -1 || (!supportsMax && p > 4000)) {
          result[0] = "text";
        }
        else {
          result[0] = "varchar";
          result[1] = p + "";
        }
        break;

      case Types.TINYINT:
      case Types.SMALLINT:
        result[0] = "smallint";
        break;

      case Types.DECIMAL:
        result[0] = "decimal";
        // Precision is clamped to 1..31, and scale to 0..31 and never above precision. For
        // example, precision 40 with scale 35 becomes 31 and 31, and precision 5 with scale 8
        // becomes 5 and 5.
        if (p < 1) {
          p = 1;
        }
        if (p > MAX_PRECISION) {
          p = MAX_PRECISION;
        }
        if (s < 0) {
          s = 0;
        }
        if (s > MAX_SCALE) {
          s = MAX_SCALE;
        }
        if (s > p) {
          s = p;
        }

        result[1] = p + "";
        result[2] = s + "";
        break;

      case Types.BIGINT:
        result[0] = "bigint";
        break;

      case Types.BINARY:
        result[0] = "bytea";
        break;
      case Types.BLOB:
        result[0] = "bytea";
        break;
      case Types.DATE:
        result[0] = "date";
        break;

      case Types.TIMESTAMP:
        result[0] = "timestamp";
        break;

      case Types.TIME:
        result[0] = "time";
        break;

      case Types.INTEGER:
        result[0] = "integer";
        break;

      case Types.FLOAT:
        result[0] = "float";
        // FLOAT carries precision 24, while DOUBLE below is a bare float.
        result[1] = "24";
        break;

      case Types.DOUBLE:
        result[0] = "float";
        break;

      case Types.BOOLEAN:
        result[0] = "boolean";
        break;

      default:
        // Any other type code stops the DDL with a DataAccessException that names the type.
        throw DataAccessException.create("RedShiftDataAccess", "The data type {0} is not supported in DDL statement.", new Object[] { dataType });
      }

      return result;
    }
  }  
}
