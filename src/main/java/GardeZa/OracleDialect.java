/*
 * Adapts a generic JDBC connection to Oracle: it uppercases identifiers when the name settings
 * store upper case, shortens long table names to a configured limit with a hash suffix, and
 * answers catalog queries with one fixed catalog name. Table and column metadata calls fall back
 * to ALL_SYNONYMS, so a synonym is listed like a table and its columns are read from the table it
 * points to. Writes use Oracle SQL: temp tables are cloned from dbms_metadata DDL, merges use
 * MERGE INTO, and paged queries are wrapped in a rownum filter. connect must run before the name
 * limit applies, and getColumns2 sets the identity column that createColumnInfo later reads.
 */
package GardeZa;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * maxNameLength and identityColumn are per-instance state read by several methods, so a nested
 * metadata call, such as the synonym fallback in getColumns2, changes what later column reads on
 * the same instance see.
 */
public class OracleDialect extends AbstractJdbcConnection {
    private static final String ALT_DRIVER_CLASS = "oracle.jdbc.OracleDriver";
    /**
     * Also passed by the no-argument constructor as the driver name, and matched by
     * isOracleDriver.
     */
    private static final String DRIVER_CLASS = "oracle.jdbc.OracleDriver";
    /**
     * Upper bound for maxNameLength; connect clamps any larger configured value down to it.
     */
    private static final int MAX_IDENTIFIER_LENGTH = 30;
    /**
     * Property keys under which getSynonyms2 stores a synonym's target table name and owner on
     * each Index, read back by getSynonymColumns.
     */
    private static final String SYNONYM_TABLE_NAME_KEY = "SynonymTableName";
    private static final String SYNONYM_TABLE_SCHEMA_KEY = "SynonymTableSchema";
    /**
     * Primary key column of the table last passed to getColumns2; createColumnInfo flags the
     * column with this name as identity. It is null when that table has no primary key.
     */
    private String identityColumn;
    /**
     * Length limit for table names; it stays -1 until connect runs, and truncateName leaves names
     * alone for any value of zero or below.
     */
    private int maxNameLength = -1;
    /**
     * Driver name handed to DatabaseDialect.forDriverName in createAdapter.
     */
    private String url;

    /**
     * The given driver name is kept for createAdapter; the no-argument form passes the Oracle
     * driver class.
     */
    public OracleDialect(String driverName) {
        this.url = driverName;
    }

    public OracleDialect() {
        this(DRIVER_CLASS);
    }

    @Override // GardeZa.AbstractJdbcConnection
    public void connect() throws Exception {
        super.connect();
        // TableNameMaxSize from configuration, with 30 as the default when it is missing or does
        // not parse.
        this.maxNameLength = TextUtil.parseIntOrDefault(getConfigValue("TableNameMaxSize"), MAX_IDENTIFIER_LENGTH);
        // Clamping: 50 becomes 30 and -1 becomes 30, while 20 stays 20; 0 or any other negative
        // value passes through and turns truncation off.
        if (this.maxNameLength > MAX_IDENTIFIER_LENGTH || this.maxNameLength == -1) {
            this.maxNameLength = MAX_IDENTIFIER_LENGTH;
        }
    }

    @Override // GardeZa.AbstractJdbcConnection
    public String[] getCatalogs2() throws Exception {
        // Always reports one catalog, the same constant that getTableCat, getTableCatalog and
        // getProcedureCatalog put on metadata rows.
        ensureOpen();
        logMessage("Invoking getCatalogs()", 5);
        logMessage("Single Catalog:Kestrel", 5);
        return new String[]{"Kestrel"};
    }

    @Override // GardeZa.AbstractJdbcConnection
    public ParameterSet[] getSchemas2(String catalog) throws Exception {
        ensureOpen();
        // The uppercased catalog goes to getSchemas as its catalog argument with a null schema
        // pattern, so no schema is filtered out; readSchemas receives the same name.
        String strUpper = this.identifierFormat.storesUpperCaseIdentifiers() ? TextUtil.upper(catalog) : catalog;
        logMessage(TextUtil.format("Invoking getSchemas({0})", new String[]{strUpper}), 5);
        return readSchemas(new ResultSetReader(this.connection.getMetaData().getSchemas(strUpper, null)), strUpper);
    }

    @Override // GardeZa.AbstractJdbcConnection
    public ForeignKeyInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
        String strUpper = this.identifierFormat.storesUpperCaseIdentifiers() ? TextUtil.upper(catalog) : catalog;
        String strUpper2 = this.identifierFormat.storesUpperCaseIdentifiers() ? TextUtil.upper(schema) : schema;
        // The table name is truncated before it is uppercased, so the hash suffix comes from the
        // name in the casing the caller gave; getColumns2 and getSynonyms2 use the same order, and
        // callers must pass the same casing to reach the same shortened table.
        String strTruncateName = truncateName(table, this.maxNameLength);
        return super.getIndexes(strUpper, strUpper2, this.identifierFormat.storesUpperCaseIdentifiers() ? TextUtil.upper(strTruncateName) : strTruncateName);
    }

    @Override // GardeZa.AbstractJdbcConnection
    public Column[] getColumns2(String catalog, String schema, String table) throws Exception {
        ensureOpen();
        String strUpper = this.identifierFormat.storesUpperCaseIdentifiers() ? TextUtil.upper(catalog) : catalog;
        String strUpper2 = this.identifierFormat.storesUpperCaseIdentifiers() ? TextUtil.upper(schema) : schema;
        // A null table name gets through only while maxNameLength is zero or below, because
        // truncateName reads its length otherwise.
        String strTruncateName = truncateName(table, this.maxNameLength);
        String strTruncateName2 = this.identifierFormat.storesUpperCaseIdentifiers() ? TextUtil.upper(strTruncateName) : strTruncateName;
        // Stored on the instance before the columns are read so that createColumnInfo can mark the
        // matching column as identity; the synonym fallback below calls getColumns2 again and
        // overwrites it with the target table's key.
        this.identityColumn = findPrimaryKeyColumn(strTruncateName2);
        // truncateName can still return a name longer than the limit when the limit is shorter
        // than its hash suffix, for example a limit of 3 with a five-character suffix; this cut
        // keeps the lookup name within the limit.
        if (this.maxNameLength > 0 && strTruncateName2 != null && strTruncateName2.length() > this.maxNameLength) {
            strTruncateName2 = strTruncateName2.substring(0, this.maxNameLength);
        }
        logMessage(TextUtil.format("Invoking getColumns({0}, {1}, {2})", new String[]{strUpper, strUpper2, strTruncateName2}), 5);
        List<String> primaryKeys = getPrimaryKeys2(strUpper, strUpper2, strTruncateName2);
        // The catalog argument is null so the metadata call does not narrow by catalog; schema and
        // table act as patterns and the null column pattern reads every column.
        ResultSetReader resultSetReader = new ResultSetReader(this.connection.getMetaData().getColumns(null, strUpper2, strTruncateName2, null));
        Column[] columnInfoArrReadColumns = readColumns(resultSetReader, primaryKeys, strUpper, strUpper2, strTruncateName2);
        // Both a null and an empty result lead to the synonym fallback.
        if (columnInfoArrReadColumns != null && columnInfoArrReadColumns.length != 0) {
            return columnInfoArrReadColumns;
        }
        // nothing found as a table: the name may be a synonym
        return getSynonymColumns(strUpper, strUpper2, strTruncateName2);
    }

    @Override // GardeZa.AbstractJdbcConnection
    public IndexInfo[] getProcedures2(String catalog, String schema, String procedure) throws Exception {
        ensureOpen();
        // Only the schema reaches the metadata query; the procedure argument is not used, so every
        // procedure in the schema is read, and the uppercased catalog appears only in the log.
        if (this.identifierFormat.storesUpperCaseIdentifiers()) {
            catalog = TextUtil.upper(catalog);
        }
        if (this.identifierFormat.storesUpperCaseIdentifiers()) {
            schema = TextUtil.upper(schema);
        }
        logMessage(TextUtil.format("Invoking getProcedures({0}, {1})", new String[]{catalog, schema}), 5);
        ResultSetReader resultSetReader = new ResultSetReader(this.connection.getMetaData().getProcedures(null, schema, null));
        return readProcedures(resultSetReader, "Kestrel", schema);
    }

    @Override // GardeZa.AbstractJdbcConnection
    public ProcedureColumnInfo[] getProcedureParameters2(String catalog, String schema, String procedure) throws Exception {
        ensureOpen();
        if (this.identifierFormat.storesUpperCaseIdentifiers()) {
            catalog = TextUtil.upper(catalog);
        }
        // Schema and procedure are uppercased when the name settings store upper case; the catalog
        // again serves only the log message.
        String strUpper = this.identifierFormat.storesUpperCaseIdentifiers() ? TextUtil.upper(schema) : schema;
        if (this.identifierFormat.storesUpperCaseIdentifiers()) {
            procedure = TextUtil.upper(procedure);
        }
        String strUpper2 = strUpper;
        String procedureName = procedure;
        logMessage(TextUtil.format("Invoking getProcedureParameters({0}, {1}, {2})", new String[]{catalog, strUpper2, procedureName}), 5);
        // The procedure name is the procedure pattern and the null column pattern matches every
        // parameter of it.
        ResultSetReader resultSetReader = new ResultSetReader(this.connection.getMetaData().getProcedureColumns(null, strUpper2, procedureName, null));
        return readProcedureParameters(resultSetReader, "Kestrel", strUpper2, procedureName);
    }

    @Override // GardeZa.AbstractJdbcConnection
    public void mergeTable(TableRef tableRef, TableRef tableRef2) throws Exception {
        // Rejected before any metadata is read when isVersionSupported reports false.
        if (!isVersionSupported()) {
            throw new ProtocolMessageException(DataAccessException.create("The merge operation is not supported in {0} data base.", new Object[]{getDatabaseName()}));
        }
        // Column order and key positions come from tableRef2, the merge target; its key columns
        // form the ON condition.
        Column[] columns2 = getColumns2(tableRef2.getCatalog(), tableRef2.getSchema(), tableRef2.getName());
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        int length = columns2.length;
        // Names are collected in metadata order and the indexes of key columns are recorded beside
        // them.
        for (int i = 0; i < length; i++) {
            Column columnInfo = columns2[i];
            arrayList.add(columnInfo.getColumnName());
            if (columnInfo.isPrimaryKey()) {
                arrayList2.add(Integer.valueOf(i));
            }
        }
        // Key positions are unboxed into an int array, which buildMergeStatement searches for each
        // column index.
        int[] iArr = new int[arrayList2.size()];
        for (int i2 = 0; i2 < iArr.length; i2++) {
            iArr[i2] = ((Integer) arrayList2.get(i2)).intValue();
        }
        // tableRef2 becomes the target A and tableRef the source B; both names are truncated with
        // the same rule createTempTable uses, so a temp table created there is found here.
        String strBuildMergeStatement = buildMergeStatement(buildQualifiedName(truncateTableName(tableRef2, this.maxNameLength)), buildQualifiedName(truncateTableName(tableRef, this.maxNameLength)), arrayList, iArr);
        ParsedStatement parsedStatement = new ParsedStatement(strBuildMergeStatement, null, DialectKind.UNKNOWN);
        executeQuery(new Query(parsedStatement, 1), null, 0);
    }

    @Override // GardeZa.AbstractJdbcConnection
    public TableRef createTempTable(TableRef tableRef, TableRef tableRef2, boolean z) throws Exception {
        // The name is shortened before it is quoted, so the hash suffix is the same one used in
        // lookups, merges and rewritten queries.
        String strTruncateName = IdentifierUtil.quoteIdentifier(truncateName(tableRef.getName(), this.maxNameLength), this.identifierFormat);
        if (this.identifierFormat.storesUpperCaseIdentifiers()) {
            strTruncateName = TextUtil.upper(strTruncateName);
        }
        // The source's schema is used for the new table too, so the copy is created in the same
        // schema as the original.
        String strQuoteIdentifier = IdentifierUtil.quoteIdentifier(tableRef.getSchema(), this.identifierFormat);
        String strUpper = this.identifierFormat.storesUpperCaseIdentifiers() ? TextUtil.upper(strQuoteIdentifier) : strQuoteIdentifier;
        String strTruncateName2 = IdentifierUtil.quoteIdentifier(truncateName(tableRef2.getName(), this.maxNameLength), this.identifierFormat);
        if (this.identifierFormat.storesUpperCaseIdentifiers()) {
            strTruncateName2 = TextUtil.upper(strTruncateName2);
        }
        // The new reference carries no catalog and uses the new name as both name and alias.
        TableRef tableRef3 = new TableRef(null, strUpper, strTruncateName2, strTruncateName2);
        // When z is set the target is dropped first; dropTable ignores the error for a table that
        // does not exist, so this also works when there is nothing to drop.
        if (z) {
            dropTable(tableRef3);
        }
        ExecutionContext executionContext = new ExecutionContext();
        String strFormat;
        // Without a schema, dbms_metadata.get_ddl is called with the table name only, so the table
        // is looked up in the current user's schema; otherwise the owner is bound as the third
        // argument.
        if (tableRef.getSchema() == null) {
            strFormat = "SELECT dbms_metadata.get_ddl( 'TABLE', :TABLE_NAME) as SQL FROM DUAL";
            executionContext.add(new ParameterDeclaration("TABLE_NAME", strTruncateName));
        } else {
            strFormat = "SELECT dbms_metadata.get_ddl( 'TABLE', :TABLE_NAME, :SCHEMA_NAME) as SQL FROM DUAL";
            executionContext.add(new ParameterDeclaration("TABLE_NAME", strTruncateName));
            executionContext.add(new ParameterDeclaration("SCHEMA_NAME", strUpper));
        }
        ResultSetReader resultSetReader = null;
        String strCreateTableStatement = null;
        try {
            resultSetReader = createReader(strFormat, executionContext);
            // Only the first row is read; if there is none, the statement stays null and the
            // emptiness check below raises the error.
            if (resultSetReader.next()) {
                strCreateTableStatement = createTableStatement(resultSetReader.getString("SQL"), buildQualifiedName(tableRef3));
            }
        } finally {
            // The reader is closed even when the read or the DDL rewrite throws.
            if (resultSetReader != null) {
                resultSetReader.close();
            }
        }
        if (TextUtil.isEmpty(strCreateTableStatement)) {
            throw DataAccessException.create(getDatabaseName(), "The create '{0}' temp table operation failed.", new Object[]{tableRef3.plainName()});
        }
        ParsedStatement parsedStatement = new ParsedStatement(strCreateTableStatement, null, DialectKind.UNKNOWN);
        executeQuery(new Query(parsedStatement, 1), null, 0);
        return tableRef3;
    }

    @Override // GardeZa.AbstractJdbcConnection
    public String buildSql(Statement2 abstractFieldNode) throws Exception {
        ParsedStatement parsedStatement = new ParsedStatement(abstractFieldNode);
        // The query context swaps table names and column qualifiers for their truncated forms
        // before rendering, so queries reach the shortened tables that createTempTable makes.
        FieldStripper fieldStripperCreateQueryContext = createQueryContext();
        if (fieldStripperCreateQueryContext != null) {
            fieldStripperCreateQueryContext.rewriteStatement(parsedStatement);
        }
        SqlRenderer sqlRenderer = new SqlRenderer();
        sqlRenderer.setIdentifierFormat(this.identifierFormat);
        // Rendering and rownum paging both happen in buildLimitedQuery.
        return buildLimitedQuery(parsedStatement, this.identifierFormat, sqlRenderer);
    }

    @Override // GardeZa.AbstractJdbcConnection
    protected Index[] queryTables(String catalog, String schema, boolean z) throws Exception {
        String strUpper;
        String strUpper2;
        if (this.identifierFormat.storesUpperCaseIdentifiers()) {
            strUpper = TextUtil.upper(catalog);
            strUpper2 = TextUtil.upper(schema);
        } else {
            strUpper = catalog;
            strUpper2 = schema;
        }
        Object obj = null;
        // Tables come first and synonyms after them; if there are no tables, the synonym array is
        // returned alone and may be empty.
        Index[] indexArrQueryTables = super.queryTables(strUpper, strUpper2, z);
        // A null synonym name lists every synonym in the schema, or every synonym in ALL_SYNONYMS
        // when the schema is empty.
        Index[] synonyms2 = getSynonyms2(strUpper, strUpper2, null);
        if (indexArrQueryTables != null && indexArrQueryTables.length > 0) {
            if (synonyms2 == null || synonyms2.length <= 0) {
                return indexArrQueryTables;
            }
            ArrayList arrayList = new ArrayList();
            int i = 0;
            while (true) {
                Index[] indexArr = indexArrQueryTables;
                if (i >= indexArr.length) {
                    break;
                }
                arrayList.add(indexArr[i]);
                i++;
            }
            int i2 = 0;
            while (true) {
                Index[] indexArr2 = synonyms2;
                if (i2 >= indexArr2.length) {
                    break;
                }
                arrayList.add(indexArr2[i2]);
                i2++;
            }
            return (Index[]) arrayList.toArray(new Index[arrayList.size()]);
        }
        return synonyms2;
    }

    @Override // GardeZa.AbstractJdbcConnection
    protected String getDatabaseName() {
        return "Oracle";
    }

    @Override // GardeZa.AbstractJdbcConnection
    protected DatabaseDialect createAdapter(String provider, String connString, HashMap<String, String> map) throws Exception {
        // The provider, connection string and map are not consulted; the dialect depends only on
        // the stored driver name.
        return DatabaseDialect.forDriverName(this.url);
    }

    @Override // GardeZa.AbstractJdbcConnection
    protected FieldStripper createQueryContext() {
        // Built anew on each call with the limit current at that time, so it uses the configured
        // limit only after connect has run.
        return new IdentifierTruncatingDdl(this.maxNameLength, false, true);
    }

    @Override // GardeZa.AbstractJdbcConnection
    protected String getTableCat(ResultSetReader resultSetReader) throws Exception {
        return "Kestrel";
    }

    @Override // GardeZa.AbstractJdbcConnection
    protected String getTableCatalog(ResultSetReader resultSetReader) throws Exception {
        return "Kestrel";
    }

    @Override // GardeZa.AbstractJdbcConnection
    protected String getProcedureCatalog(ResultSetReader resultSetReader) throws Exception {
        return "Kestrel";
    }

    @Override // GardeZa.AbstractJdbcConnection
    protected String buildConnectionString(HashMap<String, String> map) throws Exception {
        // With user u, password p, server h, protocol TCP, port 1521 and service name orcl, the
        // result is
        // jdbc:oracle:thin:u/p@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=orcl))).
        // Keys are looked up exactly as written, all lower case.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("jdbc:oracle:thin:");
        String user = map.get("user");
        // The key user wins; userid is read only when user is missing or empty, and with neither
        // the URL has no user part.
        if (user == null || user.length() <= 0) {
            user = map.get("userid");
        }
        if (user != null && user.length() > 0) {
            stringBuffer.append(user);
        }
        String password = map.get("password");
        if (password != null && password.length() > 0) {
            // This gives the thin-driver form user/password followed by @ and either a data source
            // or a descriptor.
            stringBuffer.append("/").append(password);
        }
        String dataSource = map.get("datasource");
        // A data source, when given, is appended as it is and the server, protocol, port, service
        // name and SID keys are not read or checked.
        if (dataSource != null && dataSource.length() > 0) {
            stringBuffer.append("@").append(dataSource);
        } else {
            String server = map.get("server");
            if (server == null || server.length() <= 0) {
                throw new ApiException2("Oracle", "To connect please provide a value for host.");
            }
            String protocol = map.get("protocol");
            if (protocol == null || protocol.length() <= 0) {
                throw new ApiException2("Oracle", "To connect please provide a value for protocol.");
            }
            String port = map.get("port");
            if (port == null || port.length() <= 0) {
                throw new ApiException2("Oracle", "To connect please provide a value for port.");
            }
            String serviceName = map.get("servicename");
            String sid = map.get("sid");
            // At least one of service name and SID must be non-empty; when both are present the
            // service name is used and the SID is dropped.
            if ((serviceName == null || serviceName.length() <= 0) && (sid == null || sid.length() <= 0)) {
                throw new ApiException2("Oracle", "To connect please provide a value for ServiceName or SID.");
            }
            String connectData = "SID=" + sid;
            if (serviceName != null && serviceName.length() > 0) {
                connectData = "SERVICE_NAME=" + serviceName;
            }
            stringBuffer.append("@");
            stringBuffer.append(TextUtil.format("(DESCRIPTION=(ADDRESS=(PROTOCOL={0})(HOST={1})(PORT={2}))(CONNECT_DATA=({3})))", new String[]{protocol, server, port, connectData}));
        }
        String integratedSecurity = map.get("integratedsecurity");
        if (integratedSecurity != null && integratedSecurity.length() >= 0 && TextUtil.parseBoolean(integratedSecurity, false).booleanValue()) {
            // integrated security adds nothing to the URL
        }
        return stringBuffer.toString();
    }

    @Override // GardeZa.AbstractJdbcConnection
    protected Column createColumnInfo(ResultSetReader resultSetReader, List<String> list, String catalogName, String schemaName, String tableName) throws Exception {
        Column columnInfoCreateColumnInfo = super.createColumnInfo(resultSetReader, list, catalogName, schemaName, tableName);
        // identityColumn holds the key column found by the getColumns2 call that is reading these
        // columns.
        Boolean boolMatchesIgnoreCase = TextUtil.matchesIgnoreCase(columnInfoCreateColumnInfo.getColumnName(), this.identityColumn);
        // On a match the column is rebuilt with every field copied from the base result and only
        // the identity flag set to true.
        if (boolMatchesIgnoreCase) {
            // the primary key column is reported as the identity column
            return new Column(columnInfoCreateColumnInfo.getOrdinal(), columnInfoCreateColumnInfo.getId(), columnInfoCreateColumnInfo.getCatalogName(), columnInfoCreateColumnInfo.getSchemaName(), columnInfoCreateColumnInfo.getTableName(), columnInfoCreateColumnInfo.getTableAlias(), columnInfoCreateColumnInfo.getColumnName(), columnInfoCreateColumnInfo.getColumnAlias(), columnInfoCreateColumnInfo.getDataType(), columnInfoCreateColumnInfo.getStorageKind(), columnInfoCreateColumnInfo.getColumnSize(), columnInfoCreateColumnInfo.getPrecision(), columnInfoCreateColumnInfo.getScale(), columnInfoCreateColumnInfo.getTypeName(), columnInfoCreateColumnInfo.isDbGenerated(), columnInfoCreateColumnInfo.isOwnedByDb(), columnInfoCreateColumnInfo.isHidden(), columnInfoCreateColumnInfo.isNullable(), columnInfoCreateColumnInfo.isReadOnly(), columnInfoCreateColumnInfo.isPrimaryKey(), boolMatchesIgnoreCase.booleanValue(), columnInfoCreateColumnInfo.getRemarks(), columnInfoCreateColumnInfo.getReference(), columnInfoCreateColumnInfo.getExtraInfo());
        }
        return columnInfoCreateColumnInfo;
    }

    private String findPrimaryKeyColumn(String tableName) throws Exception {
        // The query matches on table name alone, sorts by key position and only its first row is
        // read, so a composite key yields its first column and a table without a key yields null.
        String strQuery = "SELECT cols.column_name, cols.position\nFROM all_constraints cons, all_cons_columns cols\nWHERE cols.table_name = :TABLE_NAME\nAND cons.constraint_type = 'P'\nAND cons.constraint_name = cols.constraint_name\nAND cons.owner = cols.owner\nORDER BY cols.table_name, cols.position";
        ExecutionContext executionContext = new ExecutionContext();
        executionContext.add(new ParameterDeclaration("TABLE_NAME", tableName));
        ResultSetReader resultSetReader = null;
        try {
            resultSetReader = createReader(strQuery, executionContext);
            if (!resultSetReader.next()) {
                return null;
            }
            return resultSetReader.getString("column_name");
        } catch (Exception e) {
            // Any failure is rethrown as an ApiException2 labelled GetIdentityColumn, and the
            // finally block still closes the reader.
            throw new ApiException2("GetIdentityColumn", ExceptionUtil.describe(e));
        } finally {
            if (resultSetReader != null) {
                resultSetReader.close();
            }
        }
    }

    @Override // GardeZa.AbstractJdbcConnection
    protected int normalizeSqlType(int i) {
        return super.normalizeSqlType(i);
    }

    @Override // GardeZa.AbstractJdbcConnection
    protected Object convertValue(Object obj, int i, int i2) throws Exception {
        // A CalendarDate is first turned, through UTC, into a Timestamp, whatever the target type.
        if (obj instanceof CalendarDate) {
            obj = new Timestamp(((CalendarDate) obj).toUtc().toDate().getTime());
        }
        // 93 and 16 are the java.sql.Types codes for TIMESTAMP and BOOLEAN; for a TIMESTAMP target
        // only a string is changed, parsed by CalendarDate.parse into a Date.
        if (i == 93) {
            if (obj instanceof String) {
                obj = CalendarDate.parse((String) obj).toDate();
            }
        } else if (i == 16 && (obj instanceof Boolean)) {
            obj = Integer.valueOf(((Boolean) obj).booleanValue() ? 1 : 0);
        }
        return obj;
    }

    @Override // GardeZa.AbstractJdbcConnection
    protected Object getResultValue(ResultSet resultSet, int i, int i2) throws Exception {
        // The column index is zero-based here and JDBC's is one-based, hence i + 1; timestamps are
        // read with UTC_CALENDAR so they line up with the UTC conversion in convertValue.
        if (i2 == 93) {
            return resultSet.getTimestamp(i + 1, UTC_CALENDAR);
        }
        return super.getResultValue(resultSet, i, i2);
    }

    @Override // GardeZa.AbstractJdbcConnection
    protected IdentifierQuoting createNameSettings() throws Exception {
        IdentifierQuoting databaseTypeCreateNameSettings = super.createNameSettings();
        // Defaults are lower case false and upper case true, each overridable by configuration;
        // every uppercasing branch in this class tests the upper-case flag.
        databaseTypeCreateNameSettings.setStoresLowerCaseIdentifiers(TextUtil.parseBoolean(getConfigValue("StoresLowerCaseIdentifiers"), false).booleanValue());
        databaseTypeCreateNameSettings.setStoresUpperCaseIdentifiers(TextUtil.parseBoolean(getConfigValue("StoresUpperCaseIdentifiers"), true).booleanValue());
        return databaseTypeCreateNameSettings;
    }

    @Override // GardeZa.AbstractJdbcConnection
    protected ValueFactory createDelegate() {
        // The delegate differs from its base only in how column sizes compare.
        return new ColumnOrdering(this, this.logger);
    }

    @Override // GardeZa.AbstractJdbcConnection
    protected String resolveIdentifier(String identifier, String catalog, String schema, String table) throws Exception {
        // Catalog and schema are not used and the table name is neither truncated nor
        // schema-qualified; for identifier id and table orders with upper-case storage the query
        // is SELECT MAX("ID") AS "ID" FROM "ORDERS".
        String strMax = identifier;
        String tableName = table;
        if (this.identifierFormat.storesUpperCaseIdentifiers()) {
            tableName = TextUtil.upper(tableName);
        }
        if (this.identifierFormat.storesUpperCaseIdentifiers()) {
            strMax = TextUtil.upper(strMax);
        }
        return TextUtil.format("SELECT MAX(\"{0}\") AS \"{1}\" FROM \"{2}\"", new String[]{strMax, strMax, tableName});
    }

    private void dropTable(TableRef tableRef) throws Exception {
        // The PL/SQL block swallows only SQLCODE -942, which Oracle raises when the table does not
        // exist, and re-raises every other failure.
        String strFormat = TextUtil.format("BEGIN\n  EXECUTE IMMEDIATE 'DROP TABLE {0}';\n  EXCEPTION\n  WHEN OTHERS THEN\n  IF SQLCODE != -942 THEN\n    RAISE;\n  END IF;\nEND;", new String[]{buildQualifiedName(tableRef)});
        ParsedStatement parsedStatement = new ParsedStatement(strFormat, null, DialectKind.UNKNOWN);
        executeQuery(new Query(parsedStatement, 1), new ExecutionContext(), 0);
    }

    private String createTableStatement(String ddl, String newTableName) throws Exception {
        StatefulParser statefulParser = new StatefulParser(ddl);
        statefulParser.setLocale("CREATE");
        statefulParser.setLocale("TABLE");
        // After the parser is given CREATE and TABLE and skips the identifier that follows, its
        // index is taken as the start of the text after the original table name; that text, column
        // list onward, is appended to the new name.
        SourceUtil.skipIdentifier(statefulParser, getDatabaseName());
        return "CREATE TABLE " + newTableName + " " + ddl.substring(statefulParser.getIndex());
    }

    /**
     * For columns ID, NAME, AGE with key positions {0}, the ON clause is A.ID=B.ID, the SET list
     * is A.NAME=B.NAME,A.AGE=B.AGE, the insert list is ID,NAME,AGE and the values are
     * B.ID,B.NAME,B.AGE, each name passed through quoteName.
     */
    private String buildMergeStatement(String targetTable, String sourceTable, List<String> list, int[] iArr) throws Exception {
        StringBuilder sb = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        StringBuilder sb3 = new StringBuilder();
        StringBuilder sb4 = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            String column = list.get(i);
            if (sb3.length() > 0) {
                sb3.append(",");
            }
            sb3.append(quoteName(column));
            int i2 = 0;
            int i3 = 0;
            // Linear search of the key positions for column i; reaching the end of the array means
            // the column is not a key.
            while (i3 < iArr.length && iArr[i3] != i) {
                i3++;
            }
            if (i3 == iArr.length) {
                if (sb2.length() > 0) {
                    sb2.append(",");
                }
                sb2.append("A.").append(quoteName(column)).append("=B.").append(quoteName(column));
            } else {
                i2 = 1;
            }
            if (i2 != 0) {
                if (sb.length() > 0) {
                    sb.append(" AND ");
                }
                sb.append("A.").append(quoteName(column)).append("=B.").append(quoteName(column));
            }
            if (sb4.length() > 0) {
                sb4.append(",");
            }
            sb4.append("B.").append(quoteName(column));
        }
        // When every column is a key there is nothing to update, so the WHEN MATCHED branch is
        // left out instead of emitting an empty SET list, and matched rows stay as they are.
        if (sb2.length() <= 0) {
            return "MERGE INTO " + targetTable + " A USING " + sourceTable + " B ON (" + sb.toString() + ") WHEN NOT MATCHED THEN INSERT (" + sb3.toString() + ") VALUES (" + sb4.toString() + ")";
        }
        return "MERGE INTO " + targetTable + " A USING " + sourceTable + " B ON (" + sb.toString() + ") WHEN MATCHED THEN UPDATE SET " + sb2.toString() + " WHEN NOT MATCHED THEN INSERT (" + sb3.toString() + ") VALUES (" + sb4.toString() + ")";
    }

    private String buildLimitedQuery(ParsedStatement parsedStatement, IdentifierQuoting databaseType, SqlTranslator sqlTranslator) throws Exception {
        AbstractRowSource select = parsedStatement.getRowSource();
        DialectFactory databaseDialect2ForTranslator = DialectFactory.forTranslator(sqlTranslator);
        databaseDialect2ForTranslator.setDatabaseType(databaseType);
        if (select != null) {
            // The inner select numbers rows with rownum so the outer filter can skip rows, which a
            // one-level rownum > n test cannot.
            String strFormat = "SELECT * FROM ( SELECT sql.*, rownum row_number FROM ({0}) sql ) WHERE row_number {1}";
            // Limit 10 with offset 20 gives row_number > 20 and row_number <= 30; offset 20 alone
            // gives > 20; limit 10 alone gives <= 10.
            if (select.limitValue() > 0 && select.offsetValue() > 0) {
                return TextUtil.format(strFormat, new String[]{databaseDialect2ForTranslator.renderSql(parsedStatement.getBuffer()), "> " + select.offsetValue() + " and row_number <= " + (select.limitValue() + select.offsetValue())});
            }
            if (select.limitValue() > 0 || select.offsetValue() > 0) {
                if (select.offsetValue() > 0) {
                    return TextUtil.format(strFormat, new String[]{databaseDialect2ForTranslator.renderSql(parsedStatement.getBuffer()), "> " + select.offsetValue()});
                }
                if (select.limitValue() > 0) {
                    strFormat = TextUtil.format(strFormat, new String[]{databaseDialect2ForTranslator.renderSql(parsedStatement.getBuffer()), "<= " + select.limitValue()});
                }
                return strFormat;
            }
        }
        // With no row source, or with neither limit nor offset above zero, the statement is
        // rendered without the paging wrapper.
        return databaseDialect2ForTranslator.renderSql(parsedStatement.getBuffer());
    }

    private Index[] getSynonyms2(String catalog, String schema, String synonymName) throws Exception {
        ensureOpen();
        String strUpper = this.identifierFormat.storesUpperCaseIdentifiers() ? TextUtil.upper(schema) : schema;
        // A given synonym name gets the same truncate-then-uppercase treatment as table names so
        // it matches the shortened stored name.
        if (!TextUtil.isEmpty(synonymName)) {
            String strTruncateName = truncateName(synonymName, this.maxNameLength);
            if (this.identifierFormat.storesUpperCaseIdentifiers()) {
                strTruncateName = TextUtil.upper(strTruncateName);
            }
            synonymName = strTruncateName;
        }
        logMessage(TextUtil.format("Invoking getSynonyms({0}, {1})", new String[]{catalog, strUpper}), 5);
        ExecutionContext executionContext = new ExecutionContext();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ALL_SYNONYMS");
        // The WHERE clause depends on which of owner and synonym name are non-empty; with neither,
        // every row of ALL_SYNONYMS is read.
        if (!TextUtil.isEmpty(synonymName) && !TextUtil.isEmpty(strUpper)) {
            sb.append(" WHERE OWNER = :OWNER AND SYNONYM_NAME = :SYNONYM_NAME");
            executionContext.add(new ParameterDeclaration("OWNER", strUpper));
            executionContext.add(new ParameterDeclaration("SYNONYM_NAME", synonymName));
        } else if (!TextUtil.isEmpty(strUpper)) {
            sb.append(" WHERE OWNER = :OWNER");
            executionContext.add(new ParameterDeclaration("OWNER", strUpper));
        } else if (!TextUtil.isEmpty(synonymName)) {
            sb.append(" WHERE SYNONYM_NAME = :SYNONYM_NAME");
            executionContext.add(new ParameterDeclaration("SYNONYM_NAME", synonymName));
        }
        ResultSetReader resultSetReaderCreateReader = createReader(sb.toString(), executionContext);
        ArrayList arrayList = new ArrayList();
        while (resultSetReaderCreateReader.next()) {
            String string = resultSetReaderCreateReader.getString("SYNONYM_NAME");
            String string2 = resultSetReaderCreateReader.getString("OWNER");
            String string3 = resultSetReaderCreateReader.getString("TABLE_NAME");
            String string4 = resultSetReaderCreateReader.getString("TABLE_OWNER");
            Hashtable hashtable = new Hashtable();
            // The target table and its owner travel as properties for getSynonymColumns; the Index
            // itself is named after the synonym and its owner, typed TABLE, and given the fixed
            // catalog from getTableCat.
            hashtable.put(SYNONYM_TABLE_NAME_KEY, string3);
            hashtable.put(SYNONYM_TABLE_SCHEMA_KEY, string4);
            arrayList.add(new Index(getTableCat(resultSetReaderCreateReader), string2, string, "TABLE", null, null, false, hashtable));
        }
        return (Index[]) arrayList.toArray(new Index[arrayList.size()]);
    }

    private Column[] getSynonymColumns(String catalog, String schema, String table) throws Exception {
        ensureOpen();
        if (this.identifierFormat.storesUpperCaseIdentifiers()) {
            catalog = TextUtil.upper(catalog);
        }
        String strUpper2 = this.identifierFormat.storesUpperCaseIdentifiers() ? TextUtil.upper(schema) : schema;
        String strTruncateName2 = truncateName(table, this.maxNameLength);
        if (this.identifierFormat.storesUpperCaseIdentifiers()) {
            strTruncateName2 = TextUtil.upper(strTruncateName2);
        }
        String tableName = strTruncateName2;
        Column[] columns2 = null;
        Index index = null;
        // An empty name skips the lookup, and only the first matching synonym is used.
        if (!TextUtil.isEmpty(tableName)) {
            Index[] synonyms2 = getSynonyms2(catalog, strUpper2, tableName);
            if (synonyms2 != null && synonyms2.length > 0) {
                index = synonyms2[0];
            }
        }
        if (index != null) {
            String synonymTableName = index.getProperty(SYNONYM_TABLE_NAME_KEY);
            // Columns come from the synonym's target through getColumns2, which falls back to
            // synonyms again if that name is itself a synonym.
            columns2 = getColumns2(null, index.getProperty(SYNONYM_TABLE_SCHEMA_KEY), synonymTableName);
        }
        ArrayList arrayList = new ArrayList();
        if (columns2 != null && columns2.length > 0) {
            for (int i = 0; i < columns2.length; i++) {
                Column columnInfo = columns2[i];
                // Each copy keeps the target's catalog, schema and table names and adds the
                // synonym's schema and name.
                arrayList.add(new ColumnInfo(columnInfo.getCatalogName(), columnInfo.getSchemaName(), columnInfo.getTableName(), strUpper2, tableName, columnInfo.getTypeName(), columnInfo.getColumnName(), columnInfo.getRemarks(), columnInfo.getSqlType(), columnInfo.getSize(), columnInfo.getDecimalDigits(), columnInfo.getRadix(), columnInfo.getNullable(), columnInfo.getDefaultValue(), columnInfo.getOrdinalPosition(), columnInfo.getCharOctetLength(), columnInfo.getScope(), columnInfo.getSourceType(), columnInfo.isPrimaryKey(), columnInfo.isIdentity(), columnInfo.getComment(), columnInfo.getAutoIncrement(), columnInfo.getFlags()));
            }
        }
        // Empty, not null, when the name is empty, no synonym matches or the target has no
        // columns.
        return (ColumnInfo[]) arrayList.toArray(new ColumnInfo[arrayList.size()]);
    }

    public static boolean isOracleDriver(String str) {
        // Null or empty input gives false; otherwise the result is true when the text contains
        // oracle database or the driver class name, ignoring case.
        return (TextUtil.isEmpty(str) || (!TextUtil.containsIgnoreCase(str, "oracle database") && !TextUtil.containsIgnoreCase(str, DRIVER_CLASS) && !TextUtil.containsIgnoreCase(str, ALT_DRIVER_CLASS))) ? false : true;
    }

    /**
     * Requires a non-null name whenever i is above zero; with i at zero or below the name comes
     * back unchanged, null included.
     */
    private static String truncateName(String name, int i) {
        if (i > 0 && name.length() > i) {
            // keep the name unique by ending it with a hash of the full name
            String strSuffix = "_" + String.format("%04X", Integer.valueOf(name.hashCode() % 65535));
            name = name.substring(0, Math.max(0, i - strSuffix.length())) + strSuffix;
        }
        return name;
    }

    /**
     * Returns the same object when the name fits; the length test does not check that the limit is
     * positive, so with a limit of 0 a new TableRef with an unchanged name is returned, and
     * reference comparisons then see a change. The name must not be null.
     */
    private static TableRef truncateTableName(TableRef tableRef, int i) {
        String name = tableRef.getName();
        if (name.length() > i) {
            String strTruncateName = truncateName(name, i);
            // An alias is carried over only when the reference reports one; otherwise the copy
            // gets a null alias.
            if (tableRef.isAliased()) {
                return new TableRef(tableRef.getCatalog(), tableRef.getSchema(), strTruncateName, tableRef.getAlias(), tableRef.getRowSource(), tableRef.getParent(), tableRef.getNestedRef(), tableRef.getOwner());
            }
            return new TableRef(tableRef.getCatalog(), tableRef.getSchema(), strTruncateName, null, tableRef.getRowSource(), tableRef.getParent(), tableRef.getNestedRef(), tableRef.getOwner());
        }
        return tableRef;
    }

    private class ColumnOrdering extends SchemaSynchronizer {
        public ColumnOrdering(AbstractJdbcConnection abstractJdbcConnection, ValueSink valueSink) {
            super(abstractJdbcConnection, valueSink, 0);
        }

        @Override // GardeZa.SchemaSynchronizer
        protected int compareSizes(Column columnInfo, Column columnInfo2) {
            // 12 is the java.sql.Types code for VARCHAR; when columnInfo2 is a VARCHAR of size 300
            // the result is 0 whatever columnInfo is, while a size of 255 or less falls through to
            // the base comparison.
            return columnInfo2.getSqlType() == 12 && columnInfo2.getSize() > 255 ? 0 : super.compareSizes(columnInfo, columnInfo2);
        }
    }

    /**
     * Query rewriter that swaps table names longer than maxLength for their truncated form, both
     * in table references and in the parent tables of column references, and maps type names to
     * Oracle column types for DDL.
     */
    private class IdentifierTruncatingDdl extends FieldStripper {
        private int maxLength = -1;

        public IdentifierTruncatingDdl(int i, boolean z, boolean z2) {
            super(z, z2);
            this.maxLength = i;
        }

        @Override // GardeZa.FieldStripper
        protected NamedEntity rewriteProjection(NamedEntity namedEntity) throws Exception {
            // Reference inequality below tells whether truncation produced a new TableRef; only
            // then is the column rebuilt against it, keeping its star, two-name or one-name form,
            // before the base rewrite runs.
            if (namedEntity instanceof TypedFunctionItem && namedEntity.getParent() != null) {
                TableRef tableRefTruncateTableName = OracleDialect.truncateTableName(namedEntity.getParent(), this.maxLength);
                if (tableRefTruncateTableName != namedEntity.getParent()) {
                    if (namedEntity instanceof StarColumn) {
                        namedEntity = new StarColumn(tableRefTruncateTableName);
                    } else if (namedEntity.hasDistinctNames()) {
                        namedEntity = new TypedFunctionItem(tableRefTruncateTableName, namedEntity.getPrimaryName(), namedEntity.getAlternateName(), namedEntity.getOuter());
                    } else {
                        namedEntity = new TypedFunctionItem(tableRefTruncateTableName, namedEntity.getPrimaryName(), namedEntity.getOuter());
                    }
                }
            }
            return super.rewriteProjection(namedEntity);
        }

        @Override // GardeZa.FieldStripper
        protected TableRef rewriteTableRef(TableRef tableRef) throws Exception {
            // Truncation happens before the base rewrite, so the base sees the shortened name.
            TableRef tableRefTruncateTableName = OracleDialect.truncateTableName(tableRef, this.maxLength);
            if (tableRefTruncateTableName != tableRef) {
                return super.rewriteTableRef(tableRefTruncateTableName);
            }
            return super.rewriteTableRef(tableRef);
        }

        @Override // GardeZa.FieldStripper
        protected String[] filterStrings(String type, String length, String scale, boolean z) throws Exception {
            // Slot 0 holds the Oracle type name and slot 1 the length; only VARCHAR2 fills slot 1,
            // and the other slots stay as empty strings.
            String[] strArr = {"", "", ""};
            int sqlTypeCode = AbstractJdbcConnection.getSqlTypeCode(type);
            int iParseIntOrDefault = TextUtil.parseIntOrDefault(length, -1);
            TextUtil.parseIntOrDefault(scale, -1);
            // Codes follow java.sql.Types: TINYINT, BIGINT, DECIMAL, INTEGER, SMALLINT, FLOAT,
            // DOUBLE and BOOLEAN become NUMBER without precision, BINARY and BLOB become BLOB,
            // DATE stays DATE, and TIME and TIMESTAMP both become TIMESTAMP.
            switch (sqlTypeCode) {
                case -6:
                    strArr[0] = "NUMBER";
                    return strArr;
                case -5:
                    strArr[0] = "NUMBER";
                    return strArr;
                case -2:
                    strArr[0] = "BLOB";
                    return strArr;
                case 3:
                    strArr[0] = "NUMBER";
                    return strArr;
                case 4:
                    strArr[0] = "NUMBER";
                    return strArr;
                case 5:
                    strArr[0] = "NUMBER";
                    return strArr;
                case 6:
                case 8:
                    strArr[0] = "NUMBER";
                    return strArr;
                case 12:
                    // A VARCHAR with a parseable length becomes VARCHAR2 of that length when it is
                    // 4000 or less, or at any length when z is set; length 4001 without z, or no
                    // parseable length, gives CLOB.
                    if (iParseIntOrDefault != -1 && (z || iParseIntOrDefault <= 4000)) {
                        strArr[0] = "VARCHAR2";
                        strArr[1] = iParseIntOrDefault + "";
                        return strArr;
                    }
                    strArr[0] = "CLOB";
                    return strArr;
                case 16:
                    strArr[0] = "NUMBER";
                    return strArr;
                case 91:
                    strArr[0] = "DATE";
                    return strArr;
                case 92:
                case 93:
                    strArr[0] = "TIMESTAMP";
                    return strArr;
                case 2004:
                    strArr[0] = "BLOB";
                    return strArr;
                // Any other code, CHAR among them, is rejected with an exception naming the type.
                default:
                    throw DataAccessException.create("OracleDataAccess", "The data type {0} is not supported in DDL statement.", new Object[]{type});
            }
        }
    }
}
