/*
 * Adapts a generic JDBC metadata and SQL layer to Oracle. Identifiers are uppercased and shortened
 * before catalog lookups, synonyms are listed and resolved as tables, and Oracle SQL is generated
 * for merges, temp-table copies, row paging and identity lookups. open() sets the name limit that
 * truncateName, limitTableName and the query rewriter share. getColumns3 stores the table's first
 * primary-key column in identityColumn before reading columns, and readColumnInfo reads that
 * field, so the two share state. When a table lookup yields no columns, the name is resolved as a
 * synonym and the base table's columns are returned under the synonym's name.
 */
package LanneTro;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class OracleJdbcMetadata extends ConnectionFactory2
{
    private static final String DRIVER_NAME = "oracle.jdbc.OracleDriver";
    private static final String DRIVER_CLASS_NAME = "oracle.jdbc.OracleDriver";

    /**
     * Property keys under which findSynonyms stores a synonym's base table and its owner;
     * getSynonymColumns reads them back through the same literal strings.
     */
    private static final String SYNONYM_TABLE_NAME_KEY = "SynonymTableName";
    private static final String SYNONYM_TABLE_SCHEMA_KEY = "SynonymTableSchema";

    /**
     * Upper bound and fallback for maxNameLength in open(); truncateName cuts shortened names
     * through its own literal 30.
     */
    private static final int MAX_IDENTIFIER_LENGTH = 30;
    /**
     * First primary-key column of the table most recently passed to getColumns3; readColumnInfo
     * flags a column as identity when its name matches this value, ignoring case.
     */
    private String identityColumn;
    /**
     * Stays -1 until open() sets it; any value of 0 or below makes truncateName leave names
     * unchanged.
     */
    private int maxNameLength = -1;
    /**
     * Class name handed to Dialect2.forDriverName in createProvider, used in place of the driver
     * name passed there.
     */
    private String driverClassName;

    public OracleJdbcMetadata(String driverClass)
    {
        driverClassName = driverClass;
    }

    /**
     * Falls back to the standard Oracle thin driver class name.
     */
    public OracleJdbcMetadata()
    {
        this(DRIVER_CLASS_NAME);
    }

    @Override
    public void open() throws Exception
    {
        super.open();

        // Retrieve the MAX Name Length from custom connection properties
        maxNameLength = StringUtil.parseInt(this.getConnectionSetting("TableNameMaxSize"), MAX_IDENTIFIER_LENGTH);
        // A setting above 30 is capped and -1 is replaced with 30; other values, including 0, are
        // kept. Example: "40" gives 30 and "20" gives 20.
        if (maxNameLength > MAX_IDENTIFIER_LENGTH || maxNameLength == -1)
        {
            maxNameLength = MAX_IDENTIFIER_LENGTH;
        }
    }

    @Override
    public String[] getCatalogs3() throws Exception
    {
        ensureOpen();

        logMessage("Invoking getCatalogs()", 5);

        logMessage("Single Catalog:Acme", 5);

        // Returns one fixed catalog name without querying the database; readTableCat,
        // readTableCatalog and readProcedureCatalog return the same name, so every record reports
        // that catalog.
        return new String[] { "Acme" };
    }

    @Override
    public TableInfo[] getSchemas3(String catalog) throws Exception
    {
        ensureOpen();

        // Uppercasing is driven by metaSettings, whose upper-case flag defaults to true in
        // createMetaSettings; the same check recurs in every lookup below.
        if (metaSettings.storesUpperCaseIdentifiers())
        {
            catalog = StringUtil.toUpperCase(catalog);
        }

        logMessage(StringUtil.format("Invoking getSchemas({0})", new String[] { catalog }), 5);

        ResultSetReader rs = new ResultSetReader(connection.getMetaData().getSchemas(catalog, null));

        return readSchemas(rs, catalog);
    }

    @Override
    public IndexInfo[] getIndexes(String catalog, String schema, String index) throws Exception
    {
    	if (metaSettings.storesUpperCaseIdentifiers())
        {
    		catalog = StringUtil.toUpperCase(catalog);
        }
        if (metaSettings.storesUpperCaseIdentifiers())
        {
        	schema = StringUtil.toUpperCase(schema);
        }
        // Shortening happens before uppercasing, so the hash suffix is computed from the name as
        // given, not from its uppercase form.
        index = truncateName(index, maxNameLength);
        if (metaSettings.storesUpperCaseIdentifiers())
        {
        	index = StringUtil.toUpperCase(index);
        }
    	return super.getIndexes(catalog, schema, index);
    }

    @Override
    public ColumnInfo2[] getColumns3(String catalog, String schema, String table) throws Exception
    {
        ensureOpen();

        if (metaSettings.storesUpperCaseIdentifiers())
        {
        	catalog = StringUtil.toUpperCase(catalog);
        }
        if (metaSettings.storesUpperCaseIdentifiers())
        {
            schema = StringUtil.toUpperCase(schema);
        }
        // Same order as getIndexes: shorten with the hash suffix first, then uppercase.
        table = truncateName(table, maxNameLength);
        if (metaSettings.storesUpperCaseIdentifiers())
        {
            table = StringUtil.toUpperCase(table);
        }

        // Looked up before the column read because readColumnInfo compares each column name to
        // identityColumn; the query matches on table name in any owner.
        identityColumn = findPrimaryKeyColumn(table);

        if ((maxNameLength > 0) && (table != null) && (table.length() > maxNameLength))
        {
            table = table.substring(0, maxNameLength);
        }

        logMessage(StringUtil.format("Invoking getColumns({0}, {1}, {2})", new String[] { catalog, schema, table }), 5);

        // Primary keys are read first and handed to readColumns so each column can be marked as a
        // key.
        List<String> primaryKeys = getPrimaryKeys4(catalog, schema, table);

        // The catalog is passed as null to the driver; only schema and table filter the columns,
        // and the caller's catalog is used only to tag the results.
        ResultSetReader rs = new ResultSetReader(connection.getMetaData().getColumns(null, schema, table, null));

        ColumnInfo2[] columns = readColumns(rs, primaryKeys, catalog, schema, table);
        // getSynonymColumns calls back into getColumns3 for the base table, which overwrites
        // identityColumn with that table's key.
        if ((columns != null) && (columns.length != 0))
        {
            return columns;
        }
        else
        {
            // Obtain column info from the base table, if table name is a synonym name
            return getSynonymColumns(catalog, schema, table);
        }
    }

    @Override
    public ProcedureInfo[] getProcedures3(String catalog, String schema, String name) throws Exception
    {
        ensureOpen();

        if (metaSettings.storesUpperCaseIdentifiers())
        {
            catalog = StringUtil.toUpperCase(catalog);
            schema = StringUtil.toUpperCase(schema);
        }

        logMessage(StringUtil.format("Invoking getProcedures({0}, {1})", new String[] { catalog, schema }), 5);

        // The catalog and procedure-name filters are passed as null, so every procedure in the
        // schema is returned, tagged with the fixed catalog name.
        ResultSetReader rs = new ResultSetReader(connection.getMetaData().getProcedures(null, schema, null));

        return readProcedures(rs, "Acme", schema);
    }

    @Override
    public ProcedureParamInfo[] getProcedureParameters3(String catalog, String schema, String procedure) throws Exception
    {
        ensureOpen();

        if (metaSettings.storesUpperCaseIdentifiers())
        {
        	catalog = StringUtil.toUpperCase(catalog);
        }
        if (metaSettings.storesUpperCaseIdentifiers())
        {
            schema = StringUtil.toUpperCase(schema);
        }
        if (metaSettings.storesUpperCaseIdentifiers())
        {
            procedure = StringUtil.toUpperCase(procedure);
        }

        logMessage(StringUtil.format("Invoking getProcedureParameters({0}, {1}, {2})", new String[] { catalog, schema, procedure }), 5);

        // Catalog is again passed as null; the rows are tagged with the fixed catalog name rather
        // than the caller's catalog.
        ResultSetReader rs = new ResultSetReader(connection.getMetaData().getProcedureColumns(null, schema, procedure, null));

        return readProcedureParameters(rs, "Acme", schema, procedure);
    }

    @Override
    public void mergeTable(SqlIdentifier sourceTable, SqlIdentifier destinationTable) throws Exception
    {
        // Checked before any metadata call, so an unsupported server fails with
        // NotSupportedException before any table is read.
        if (!supportsVersion())
        {
            throw new NotSupportedException(DataAccessMessages.format("The merge operation is not supported in {0} data base.", new Object[]
                { getProviderName() }));
        }

        // In SqlIdentifier as used here, getColumn holds the table name and getTable the schema;
        // the three values are passed positionally as catalog, schema and table.
        ColumnInfo2[] columns = getColumns3(destinationTable.getSchema(), destinationTable.getTable(), destinationTable.getColumn());

        List<String> columnNames = new ArrayList();
        List<Integer> keyIndexList = new ArrayList();

        int colpos = 0;
        // colpos counts positions in the column list, so keyIndex records where each primary-key
        // column sits among columnNames; buildMergeSql matches keys by these positions.
        for (ColumnInfo2 column : columns)
        {
            columnNames.add(column.getColumnName());
            if (column.isPrimaryKey())
            {
                keyIndexList.add(Integer.valueOf(colpos));
            }
            colpos++;
        }

        int[] keyIndex = new int[keyIndexList.size()];
        for (int i = 0; i <= keyIndex.length - 1; i++)
        {
            keyIndex[i] = keyIndexList.get(i).intValue();
        }

        // Both names pass through limitTableName before rendering, so over-long names get the same
        // hash-suffixed form that createTempTable and the query rewriter produce.
        String targetTableName = renderTableName(
          limitTableName(destinationTable, this.maxNameLength));

        String mergeTableName = renderTableName(
          limitTableName(sourceTable, this.maxNameLength));

        String sql = buildMergeSql(targetTableName, mergeTableName, columnNames, keyIndex);

        execute3(new CallContext(new SqlStatement(sql, null, CommandType.UNKNOWN), 1), null, 0);
    }

    @Override
    public SqlIdentifier createTempTable(SqlIdentifier sourceTable, SqlIdentifier tempTable, boolean dropExists) throws Exception
    {
        // Names are normalised, shortened with the hash suffix and then uppercased, in the same
        // order as the lookups above.
        String sourceTableName = this.truncateName(StringWrapper.normalize(sourceTable.getColumn(), metaSettings), this.maxNameLength);
        if (metaSettings.storesUpperCaseIdentifiers())
        {
            sourceTableName = StringUtil.toUpperCase(sourceTableName);
        }

        String sourceSchemaName = StringWrapper.normalize(sourceTable.getTable(), this.metaSettings);
        if (metaSettings.storesUpperCaseIdentifiers())
        {
            sourceSchemaName = StringUtil.toUpperCase(sourceSchemaName);
        }

        String newTableName = this.truncateName(StringWrapper.normalize(tempTable.getColumn(), metaSettings), this.maxNameLength);
        if (metaSettings.storesUpperCaseIdentifiers())
        {
            newTableName = StringUtil.toUpperCase(newTableName);
        }

        // The temp table keeps the source's schema; its name fills both the third and fourth
        // constructor slots.
        SqlIdentifier outputTable = new SqlIdentifier(null, sourceSchemaName, newTableName, newTableName);

        // When dropExists is set, dropTable first removes any existing table of that name,
        // swallowing only the error with SQLCODE -942.
        if (dropExists)
        {
            dropTable(outputTable);
        }

        // Names are passed as bound parameters
        ParameterList params = new ParameterList();
        params.add(new ParamValue("TABLE_NAME", sourceTableName));
        String query = "SELECT dbms_metadata.get_ddl( 'TABLE', :TABLE_NAME) as SQL FROM DUAL";
        // The three-argument form of get_ddl is used only when the source names a schema;
        // otherwise the table is resolved in the current user's schema.
        if (sourceTable.getTable() != null)
        {
            query = "SELECT dbms_metadata.get_ddl( 'TABLE', :TABLE_NAME, :SCHEMA_NAME) as SQL FROM DUAL";
            params.add(new ParamValue("SCHEMA_NAME", sourceSchemaName));
        }

        ResultSetReader reader = null;
        String sql = null;
        try
        {
            reader = queryResultSet(query, params);
            // Only the first row is read; it holds the full DDL text, which buildCreateTable
            // re-targets at the temp table's name.
            if (reader.next())
            {
                sql = buildCreateTable(reader.getString("SQL"), renderTableName(outputTable));
            }

        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
        // A missing row or empty DDL leaves sql empty and raises an error naming the qualified
        // temp table.
        if (StringUtil.isNullOrEmpty(sql))
        {
            throw DataAccessMessages.createException(getProviderName(), "The create '{0}' temp table operation failed.", new Object[]
                { outputTable.getQualifiedName() });
        }
        SqlStatement statement = new SqlStatement(sql, null, CommandType.UNKNOWN);

        execute3(new CallContext(statement, 1), null, 0);

        return outputTable;
    }

    @Override
    public String renderExpression(AbstractStatement expr) throws Exception
    {
        // The expression is wrapped in a statement so the rewriter can shorten over-long table
        // names in place before rendering.
        SqlStatement stat = new SqlStatement(expr);

        NameFilterTransform converter = createQueryRewriter();
        if (converter != null)
        {
            converter.rewrite(stat);
        }

        RenderContext ctx = new RenderContext();
        ctx.setMetaSettings(metaSettings);

        // Paging values on the select become a rownum wrapper in buildPagedQuery.
        return buildPagedQuery(stat, metaSettings, ctx);
    }

    @Override
    protected TableInfo3[] queryTables(String catalog, String schema, boolean includeTables) throws Exception
    {
        if (metaSettings.storesUpperCaseIdentifiers())
        {
            catalog = StringUtil.toUpperCase(catalog);
        }
        if (metaSettings.storesUpperCaseIdentifiers())
        {
            schema = StringUtil.toUpperCase(schema);
        }

        // Tables come first, then synonyms. If no tables come back, the synonym array is returned
        // on its own; findSynonyms always builds an array, possibly empty, never null.
        TableInfo3[] tableCollection = super.queryTables(catalog, schema, includeTables);
        TableInfo3[] synonymCollection = findSynonyms(catalog, schema, null);

        if ((tableCollection != null) && (tableCollection.length > 0))
        {
            if ((synonymCollection != null) && (synonymCollection.length > 0))
            {
                ArrayList collection = new ArrayList();
                for (TableInfo3 item : tableCollection)
                {
                    collection.add(item);
                }
                for (TableInfo3 item : synonymCollection)
                {
                    collection.add(item);
                }
                return (TableInfo3[])collection.toArray(new TableInfo3[collection.size()]);
            }
            else
            {
                return tableCollection;
            }
        }
        else
        {
            return synonymCollection;
        }
    }

    @Override
    protected String getProviderName()
    {
        return "Oracle";
    }

    @Override
    protected Dialect2 createProvider(String driverName, String connString, HashMap<String, String> props) throws Exception
    {
        // The driverName, connection string and props arguments are ignored; the dialect comes
        // from the class name given at construction.
        return Dialect2.forDriverName(driverClassName);
    }

    @Override
    protected NameFilterTransform createQueryRewriter()
    {
        // Built with the limit current at call time; before open() that limit is -1, under which
        // truncateName leaves names unchanged.
        return new NameLimitingFilter(maxNameLength, false, true);
    }

    @Override
    protected String readTableCat(ResultSetReader rs) throws Exception
    {
        // Catalog readers ignore the row and return the fixed catalog name, matching getCatalogs3.
        return "Acme";
    }

    @Override
    protected String readTableCatalog(ResultSetReader rs) throws Exception
    {
        return "Acme";
    }

    @Override
    protected String readProcedureCatalog(ResultSetReader rs) throws Exception
    {
        return "Acme";
    }

    @Override
    protected String buildConnectionString(HashMap<String, String> props) throws Exception
    {
        // Produces a thin-driver URL of the form user/password followed by @ and either the
        // datasource text or a full connect descriptor.
        StringBuffer sb = new StringBuffer();
        sb.append("jdbc:oracle:thin:");

        String userId = props.get("user");
        // The user name comes from "user", falling back to "userid" when that is missing or empty;
        // with neither, no user segment is written.
        if ((userId == null) || (userId.length() <= 0))
        {
            userId = props.get("userid");
        }
        if ((userId != null) && (userId.length() > 0))
        {
            sb.append(userId);
        }

        String password = props.get("password");
        // The password is appended after a slash even when no user was written.
        if ((password != null) && (password.length() > 0))
        {
            sb.append("/").append(password);
        }

        String connectionString = props.get("datasource");
        // A non-empty datasource is used verbatim after @ and skips every host, protocol, port and
        // service check below.
        if ((connectionString != null) && (connectionString.length() > 0))
        {
            sb.append("@").append(connectionString);
        }
        else
        {
            // Server, protocol and port are each required here, checked in that order; the first
            // missing one raises a FunctionException naming it.
            String host = props.get("server");
            if ((host == null) || (host.length() <= 0))
            {
                throw new FunctionException("Oracle", "To connect please provide a value for host.");
            }
            String protocol = props.get("protocol");
            if ((protocol == null) || (protocol.length() <= 0))
            {
                throw new FunctionException("Oracle", "To connect please provide a value for protocol.");
            }
            String port = props.get("port");
            if ((port == null) || (port.length() <= 0))
            {
                throw new FunctionException("Oracle", "To connect please provide a value for port.");
            }
            String serviceName = props.get("servicename");
            String sid = props.get("sid");
            // Example: protocol TCP, server h, port 1521 and servicename S give
            // @(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=S))).
            // A service name wins over a SID when both are set; with neither, a FunctionException
            // is thrown.
            if (((serviceName != null) && (serviceName.length() > 0)) || ((sid != null) && (sid.length() > 0)))
            {
                connectionString = "(DESCRIPTION=(ADDRESS=(PROTOCOL={0})(HOST={1})(PORT={2}))(CONNECT_DATA=({3})))";
                String dbi = "";

                if ((serviceName != null) && (serviceName.length() > 0))
                {
                    dbi = "SERVICE_NAME=" + serviceName;
                }
                else
                {
                    dbi = "SID=" + sid;
                }
                sb.append("@");
                sb.append(StringUtil.format(connectionString, new String[]
                { protocol, host, port, dbi }));
            }
            else
            {
                throw new FunctionException("Oracle", "To connect please provide a value for ServiceName or SID.");
            }
        }

        String integratedSecurity = props.get("integratedsecurity");
        if ((integratedSecurity != null) && (integratedSecurity.length() >= 0) && (StringUtil.parseBoolean(integratedSecurity, false)))
        {
        }
        return sb.toString();
    }

    @Override
    protected ColumnInfo2 readColumnInfo(ResultSetReader rs, List<String> primaryKeys, String catalog, String schema, String table) throws Exception
    {
        // The base reader builds the column; only when its name equals identityColumn, ignoring
        // case, is it rebuilt with the identity flag set. Any other column is returned exactly as
        // the base reader built it.
        ColumnInfo2 info = super.readColumnInfo(rs, primaryKeys, catalog, schema, table);

        Boolean isIdentityColumn = StringUtil.equalsIgnoreCase(info.getColumnName(), this.identityColumn);
        if (isIdentityColumn.booleanValue())
        {
            return new ColumnInfo2(info.getSourceName(), info.getDisplayName(), info.getCatalog(), info.getSchema(), info.getTable(), info.getBaseTable(), info.getColumnName(), info.getBaseColumnName(), info.getDataType(), info.getColumnSize(), info.getPrecision(), info.getScale(), info.isNullable(), info.isReadOnly(), info.isAutoIncrement(), info.getDefaultValue(), info.getDescription(), info.isUnique(), info.isPrimaryKey(), isIdentityColumn.booleanValue(), info.getOrdinal(), info.getTypeName(), info.getProperties());
        }

        return info;
    }

    private String findPrimaryKeyColumn(String table) throws Exception
    {
        // Joins constraints of type 'P' to their columns by constraint name and owner, filters on
        // table name alone and orders by key position, so the first row is the first column of the
        // primary key.
        String query = "SELECT cols.column_name, cols.position\n" + "FROM all_constraints cons, all_cons_columns cols\n" + "WHERE cols.table_name = :TABLE_NAME\n" + "AND cons.constraint_type = 'P'\n" + "AND cons.constraint_name = cols.constraint_name\n" + "AND cons.owner = cols.owner\n" + "ORDER BY cols.table_name, cols.position";
        ParameterList params = new ParameterList();
        params.add(new ParamValue("TABLE_NAME", table));
        ResultSetReader rs = null;
        try
        {
            rs = queryResultSet(query, params);

            // Only the first key column is returned; a table with no primary key gives null.
            if (rs.next())
            {
                return rs.getString("column_name");
            }

            return null;
        }
        catch (Exception err)
        {
            // Any failure is rethrown as a FunctionException carrying the original message; the
            // reader is still closed in finally.
            throw new FunctionException("GetIdentityColumn", ServiceException.messageOf(err));
        }
        finally
        {
            if (rs != null)
            {
                rs.close();
            }
        }
    }

    @Override
    protected int normalizeSqlType(int sqlType)
    {
        return super.normalizeSqlType(sqlType);
    }

    @Override
    protected Object convertParamValue(Object paramValue, int type, int size) throws Exception
    {
        // Context3 values are converted to UTC timestamps before the type switch, so they do not
        // reach the string parse below.
        if ((paramValue instanceof Context3))
        {
            paramValue = new Timestamp(((Context3)paramValue).toUtc().getDate().getTime());
        }

        // Example: a String for type 93 is parsed through Context3.parse and returned as its date,
        // and Boolean true for type 16 becomes Integer 1 while false becomes 0. Any other
        // combination is returned unchanged, including a Timestamp made from a Context3 above.
        switch (type)
        {
        case 93:
            if ((paramValue instanceof String))
            {
                Context3 date = Context3.parse((String)paramValue);
                return date.getDate();
            }
            break;
        case 16:
            if ((paramValue instanceof Boolean))
            {
                return Integer.valueOf(((Boolean)paramValue).booleanValue() ? 1 : 0);
            }
            break;
        }

        return paramValue;
    }

    @Override
    protected Object getColumnValue(ResultSet result, int index, int type) throws Exception
    {
        if (type == 93)
        {
            // index is zero-based here and JDBC columns start at 1, hence index + 1. Type 93 is
            // read against UTC_CALENDAR, in line with the UTC conversion in convertParamValue.
            return result.getTimestamp(index + 1, UTC_CALENDAR);
        }

        return super.getColumnValue(result, index, type);
    }

    @Override
    protected DbConnection createMetaSettings() throws Exception
    {
        DbConnection settings = super.createMetaSettings();

        // Lower-case storage defaults to false and upper-case to true; the upper-case flag decides
        // whether every lookup and generated name in this class is uppercased.
        settings.setStoresLowerCaseIdentifiers(StringUtil.parseBoolean(this.getConnectionSetting("StoresLowerCaseIdentifiers"), false));

        settings.setStoresUpperCaseIdentifiers(StringUtil.parseBoolean(this.getConnectionSetting("StoresUpperCaseIdentifiers"), true));

        return settings;
    }

    @Override
    protected RecordLoader getRecordLoaderOrNull()
    {
        // A new ColumnSorter is created on each call, so this never returns null.
        return new ColumnSorter(this, logger);
    }

    @Override
    protected String buildIdentityValueSql(String identityColumn, String identityType, String catalog, String sourceTableName) throws Exception
    {
        if (metaSettings.storesUpperCaseIdentifiers())
        {
            sourceTableName = StringUtil.toUpperCase(sourceTableName);
        }
        if (metaSettings.storesUpperCaseIdentifiers())
        {
            identityColumn = StringUtil.toUpperCase(identityColumn);
        }

        // Example: identity column id and table orders, with upper-case storage, give SELECT
        // MAX("ID") AS "ID" FROM "ORDERS". Because the names are double-quoted, Oracle matches
        // them case-sensitively.
        String sql = StringUtil.format("SELECT MAX(\"{0}\") AS \"{1}\" FROM \"{2}\"", new String[]
        { identityColumn, identityColumn, sourceTableName });

        return sql;
    }

    private void dropTable(SqlIdentifier table) throws Exception
    {
        // The anonymous PL/SQL block runs the DROP dynamically and re-raises every error except
        // SQLCODE -942, which it swallows.
        String query = "BEGIN\n" + "  EXECUTE IMMEDIATE 'DROP TABLE {0}';\n" + "  EXCEPTION\n" + "  WHEN OTHERS THEN\n" + "  IF SQLCODE != -942 THEN\n" + "    RAISE;\n" + "  END IF;\n" + "END;";
        query = StringUtil.format(query, new String[]
        { renderTableName(table) });
        SqlStatement statement = new SqlStatement(query, null, CommandType.UNKNOWN);

        execute3(new CallContext(statement, 1), new ParameterList(), 0);
    }

    private String buildCreateTable(String sql1, String dest) throws Exception
    {
        // finger is fed CREATE, TABLE and the object name in turn, and getSize is used as the
        // count of leading DDL characters to drop. Only the text after the original name is kept,
        // so a DDL of CREATE TABLE, the source name and a column list becomes CREATE TABLE dest
        // followed by that column list and any trailing clauses.
        KeyedHasher finger = new KeyedHasher(sql1);
        finger.updateText("CREATE");
        finger.updateText("TABLE");
        MetadataBinder.parseObjectName(finger, provider.getCatalog());

        return "CREATE TABLE " + dest + " " + sql1.substring(finger.getSize());
    }

    private String buildMergeSql(String targetTableName, String mergeTableName, List<String> Cols, int[] keyColIndex) throws Exception
    {
        int colindex = 0;
        StringBuilder conditions = new StringBuilder();
        StringBuilder update = new StringBuilder();
        StringBuilder insertTarget = new StringBuilder();
        StringBuilder insertSrc = new StringBuilder();

        // Each column goes into both insert lists; key positions go into the ON condition and all
        // other columns into the UPDATE SET list.
        for (String col : Cols)
        {
            if (insertTarget.length() > 0)
            {
                insertTarget.append(",");
            }
            insertTarget.append(metaSettings.quoteIdentifier(col));

            boolean isKeyCol = false;
            // Linear scan of the key positions for each column, so the work grows with columns
            // times keys.
            for (int idx : keyColIndex)
            {
                if (idx == colindex)
                {
                    isKeyCol = true;
                    break;
                }
            }
            if (isKeyCol)
            {
                if (conditions.length() > 0)
                {
                    conditions.append(" AND ");
                }
                conditions.append("A.").append(metaSettings.quoteIdentifier(col)).append("=B.").append(metaSettings.quoteIdentifier(col));
            }
            else
            {
                if (update.length() > 0)
                {
                    update.append(",");
                }
                update.append("A.").append(metaSettings.quoteIdentifier(col)).append("=B.").append(metaSettings.quoteIdentifier(col));
            }

            if (insertSrc.length() > 0)
            {
                insertSrc.append(",");
            }
            insertSrc.append("B.").append(metaSettings.quoteIdentifier(col));

            colindex++;
        }

        // Example: columns ID (key) and NAME give MERGE INTO T A USING S B ON (A.ID=B.ID) WHEN
        // MATCHED THEN UPDATE SET A.NAME=B.NAME WHEN NOT MATCHED THEN INSERT (ID,NAME) VALUES
        // (B.ID,B.NAME), with each name passed through quoteIdentifier. If every column is a key,
        // the update clause is left out because SET would be empty.
        String sql = "MERGE INTO " + targetTableName + " A" + " USING " + mergeTableName + " B" + " ON (" + conditions.toString() + ")" + (update.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + update.toString() : "") + " WHEN NOT MATCHED THEN INSERT (" + insertTarget.toString() + ") VALUES (" + insertSrc.toString() + ")";

        return sql;
    }

    private String buildPagedQuery(SqlStatement statement, DbConnection metaSettings, ParentContext context) throws Exception
    {
        AbstractSelectQuery collection = statement.getSelect();
        SqlBuilder builder = SqlBuilder.create(context);
        builder.setMetaSettings(metaSettings);

        if (collection != null)
        {
            // rownum is aliased as row_number in an inner query so the outer query can apply a
            // lower bound; in Oracle a rownum > n test applied directly returns no rows.
            String sqlPattern = "SELECT * FROM ( SELECT sql.*, rownum row_number FROM ({0}) sql ) WHERE row_number {1}";

            // Example: sortIndex 10 and sourceIndex 5 give row_number > 10 and row_number <= 15,
            // rows 11 to 15. sortIndex alone gives > 10, sourceIndex alone gives <= 5, and neither
            // leaves the query unwrapped.
            if ((collection.getSourceIndex() > 0) && (collection.getSortIndex() > 0))
            {
                String pattern = "> " + collection.getSortIndex() + " and row_number <= " + (collection.getSourceIndex() + collection.getSortIndex());

                return StringUtil.format(sqlPattern, new String[]
                { builder.build(statement.getParsed()), pattern });
            }
            else if ((collection.getSourceIndex() > 0) || (collection.getSortIndex() > 0))
            {
                if (collection.getSortIndex() > 0)
                {
                    String pattern = "> " + collection.getSortIndex();
                    return StringUtil.format(sqlPattern, new String[]
                    { builder.build(statement.getParsed()), pattern });
                }
                if (collection.getSourceIndex() > 0)
                {
                    String pattern = "<= " + collection.getSourceIndex();
                    sqlPattern = StringUtil.format(sqlPattern, new String[]
                    { builder.build(statement.getParsed()), pattern });
                }
                return sqlPattern;
            }
        }

        return builder.build(statement.getParsed());
    }

    private TableInfo3[] findSynonyms(String catalog, String schema, String table) throws Exception
    {
        ensureOpen();

        // The owner filter is built from the schema argument, not the catalog; catalog appears
        // only in the log message.
        String catalogValue = this.metaSettings.storesUpperCaseIdentifiers() ? StringUtil.toUpperCase(schema) : schema;
        if (!StringUtil.isNullOrEmpty(table))
        {
            // Synonym names are shortened and uppercased the same way as table names in
            // getColumns3.
            table = truncateName(table, this.maxNameLength);
            table = metaSettings.storesUpperCaseIdentifiers() ? StringUtil.toUpperCase(table) : table;
        }
        logMessage(
                StringUtil.format("Invoking getSynonyms({0}, {1})",
                        new String[] { catalog, catalogValue }),
                5
            );

        ParameterList params = new ParameterList();
        StringBuilder query = new StringBuilder();

        query.append("SELECT * FROM ALL_SYNONYMS");
        // The query filters on both owner and name, on owner only, on name only, or on nothing;
        // with no filter it reads every synonym visible in ALL_SYNONYMS.
        if ((!StringUtil.isNullOrEmpty(table)) && (!StringUtil.isNullOrEmpty(catalogValue)))
        {
            query.append(" WHERE OWNER = :OWNER AND SYNONYM_NAME = :SYNONYM_NAME");
            params.add(new ParamValue("OWNER", catalogValue));
            params.add(new ParamValue("SYNONYM_NAME", table));
        }
        else if (!StringUtil.isNullOrEmpty(catalogValue))
        {
            query.append(" WHERE OWNER = :OWNER");
            params.add(new ParamValue("OWNER", catalogValue));
        }
        else if (!StringUtil.isNullOrEmpty(table))
        {
            query.append(" WHERE SYNONYM_NAME = :SYNONYM_NAME");
            params.add(new ParamValue("SYNONYM_NAME", table));
        }

        ResultSetReader reader = queryResultSet(query.toString(), params);
        ArrayList collection = new ArrayList();
        while (reader.next())
        {
            String synonymName = reader.getString("SYNONYM_NAME");
            String ownerName = reader.getString("OWNER");

            String tablename = reader.getString("TABLE_NAME");
            String schemaName = reader.getString("TABLE_OWNER");

            Hashtable props = new Hashtable();
            props.put("SynonymTableName", tablename);
            props.put("SynonymTableSchema", schemaName);

            // Each synonym becomes a table entry under its own owner and name, typed TABLE. The
            // base table's name and owner go into props so getSynonymColumns can follow the
            // synonym.
            collection.add(new TableInfo3(readTableCat(reader), ownerName, synonymName, "TABLE", null, null, false, props));
        }

        return (TableInfo3[])collection.toArray(new TableInfo3[collection.size()]);
    }

    private ColumnInfo2[] getSynonymColumns(String catalog, String schema, String table) throws Exception
    {
        ensureOpen();

        catalog = metaSettings.storesUpperCaseIdentifiers() ? StringUtil.toUpperCase(catalog) : catalog;
        schema = metaSettings.storesUpperCaseIdentifiers() ? StringUtil.toUpperCase(schema) : schema;
        table = truncateName(table, maxNameLength);
        table = metaSettings.storesUpperCaseIdentifiers() ? StringUtil.toUpperCase(table) : table;

        ColumnInfo2[] baseCol = null;
        TableInfo3 baseTbl = null;

        // Synonym
        if (!StringUtil.isNullOrEmpty(table))
        {
            TableInfo3[] synonyms = findSynonyms(catalog, schema, table);
            // Only the first matching synonym is followed, and only when a table name is given;
            // otherwise the result is an empty array.
            baseTbl = (synonyms != null) && (synonyms.length > 0) ? synonyms[0] : null;
        }

        if (baseTbl != null)
        {
            String synonymTable = baseTbl.getProperty("SynonymTableName");
            // Base columns are fetched through getColumns3 with a null catalog, which also sets
            // identityColumn to the base table's key.
            baseCol = getColumns3(null, baseTbl.getProperty("SynonymTableSchema"), synonymTable);
        }

        ArrayList synsonymColCollection = new ArrayList();
        if ((baseCol != null) && (baseCol.length > 0))
        {
            for (int i = 0; i < baseCol.length; i++)
            {
                ColumnInfo2 column = baseCol[i];
                // Each base column is copied with the synonym's schema and name in place of the
                // base table's, keeping every other attribute.
                synsonymColCollection.add(new ColumnInfo2(column.getSourceName(), column.getDisplayName(), column.getCatalog(), schema, table, column.getBaseTable(), column.getColumnName(), column.getBaseColumnName(), column.getDataType(), column.getColumnSize(), column.getPrecision(), column.getScale(), column.isNullable(), column.isReadOnly(), column.isAutoIncrement(), column.getDefaultValue(), column.getDescription(), column.isUnique(), column.isPrimaryKey(), column.isIdentity(), column.getOrdinal(), column.getTypeName(), column.getProperties()));
            }
        }

        return (ColumnInfo2[])synsonymColCollection.toArray(new ColumnInfo2[synsonymColCollection.size()]);
    }

    public static boolean isOracleDatabase(String driverName)
    {
        // True when the name is non-empty and contains, ignoring case, either the phrase oracle
        // database or the Oracle driver class name.
        return (!StringUtil.isNullOrEmpty(driverName)) && ((StringUtil.containsIgnoreCase(driverName, "oracle database")) || (StringUtil.containsIgnoreCase(driverName, "oracle.jdbc.OracleDriver")) || (StringUtil.containsIgnoreCase(driverName, "oracle.jdbc.OracleDriver")));
    }

    // Names over the limit are cut and given a hash-based suffix
    private static String truncateName(String name, int MaxLengthCount)
    {
        String tableName = name;
        // Names within the limit, or any limit of 0 or less, are returned as they are. Example: a
        // 35-character name with limit 30 and a non-negative hash keeps its first 25 characters,
        // then gains an underscore and four hex digits, 30 in all.
        if ((MaxLengthCount > 0) && (tableName.length() > MaxLengthCount))
        {
            String uniqueID = "_" + String.format("%04X", new Object[]
                { Integer.valueOf(tableName.hashCode() % 65535) });
            tableName = tableName.substring(0, 30 - uniqueID.length());
            tableName += uniqueID;
        }
        return tableName;
    }

    private static SqlIdentifier limitTableName(SqlIdentifier table, int MaxLengthCount)
    {
        String tableName = table.getColumn();
        // Only the table-name part is checked, and an alias is carried over only when isRenamed is
        // true. An unchanged name returns the same instance, which NameLimitingFilter relies on to
        // detect a change.
        if (tableName.length() > MaxLengthCount)
        {
            tableName = truncateName(tableName, MaxLengthCount);
            if (table.isRenamed())
            {
                return new SqlIdentifier(table.getSchema(), table.getTable(), tableName, table.getAlias(), table.getLinkName(), table.getHints(), table.getSubquery(), table.getParameters());
            }
            return new SqlIdentifier(table.getSchema(), table.getTable(), tableName, null, table.getLinkName(), table.getHints(), table.getSubquery(), table.getParameters());
        }

        return table;
    }

    /**
     * Query rewriter that shortens over-long table names in table references and column
     * qualifiers, and maps column types to Oracle DDL type names.
     */
    private class NameLimitingFilter extends NameFilterTransform
    {
        /**
         * Copy of the limit taken at construction; later changes to the outer field do not reach
         * an existing filter.
         */
        private int maxNameLength = -1;

        public NameLimitingFilter(int maxNameLength, boolean ignoreDatabase, boolean ignoreSchema)
        {
            super(ignoreDatabase, ignoreSchema);
            this.maxNameLength = maxNameLength;
        }

        @Override
        protected QualifiedObject rewriteExpression(QualifiedObject expr) throws Exception
        {
            // Only column references with a qualifying table are rewritten. WildcardName is tested
            // first so a qualified wildcard is rebuilt as a wildcard, and a distinct alias is
            // kept.
            if (((expr instanceof ColumnRef4)) && (expr.getSchema() != null))
            {
                SqlIdentifier tbl = OracleJdbcMetadata.limitTableName(expr.getSchema(), this.maxNameLength);
                if (tbl != expr.getSchema())
                {
                    if ((expr instanceof WildcardName))
                    {
                        expr = new WildcardName(tbl);
                    }
                    else if (expr.hasDistinctAlias())
                    {
                        expr = new ColumnRef4(tbl, expr.getName(), expr.getAlias(), expr.getParent());
                    }
                    else
                    {
                        expr = new ColumnRef4(tbl, expr.getName(), expr.getParent());
                    }
                }

            }

            return super.rewriteExpression(expr);
        }

        @Override
        protected SqlIdentifier rewriteTableRef(SqlIdentifier tbl) throws Exception
        {
            // Names are shortened before the base rewrite runs, so the base class sees the limited
            // identifier.
            tbl = OracleJdbcMetadata.limitTableName(tbl, this.maxNameLength);

            return super.rewriteTableRef(tbl);
        }

        @Override
        protected String[] splitQualifiedName(String dbType, String size, String precision, boolean isClob) throws Exception
        {
            // Slot 0 receives the Oracle type name and slot 1 a length where one applies; slot 2
            // stays empty for every type handled here.
            String[] result = new String[]
                { "", "", "" };

            int DataTypeCode = ConnectionFactory2.getSqlTypeCode(dbType);
            int dbLength = StringUtil.parseInt(size, -1);
            int dbPrecision = StringUtil.parseInt(precision, -1);

            // Codes -5, 5, 16, 6, 8, 4, 3 and -6 map to NUMBER, -2 and 2004 to BLOB, 93 and 92 to
            // TIMESTAMP, and 91 to DATE; any other code raises an error naming the type.
            switch (DataTypeCode)
            {
            case -5: 
            case 5: 
                result[0] = "NUMBER";
                break;
            case -2: 
            case 2004: 
                result[0] = "BLOB";
                break;
            case 16: 
            case 6: 
            case 8: 
            case 4: 
            case 3: 
                result[0] = "NUMBER";
                break;
            case 12: 
                // Example: size 200 gives VARCHAR2 with length 200, and size 5000 gives CLOB
                // unless isClob is set, in which case it stays VARCHAR2 5000. A size that parses
                // to -1 gives CLOB.
                if ((dbLength != -1) && ((isClob) || (dbLength <= 4000)))
                {
                    result[0] = "VARCHAR2";
                    result[1] = (dbLength + "");
                }
                else
                {
                    result[0] = "CLOB";
                }
                break;
            case 93: 
                result[0] = "TIMESTAMP";
                break;
            case 92: 
                result[0] = "TIMESTAMP";
                break;
            case 91: 
                result[0] = "DATE";
                break;
            case -6: 
                result[0] = "NUMBER";
                break;
            default: 
                throw DataAccessMessages.createException("OracleDataAccess", "The data type {0} is not supported in DDL statement.", new Object[]
                    { dbType });
            }

            return result;
        }
    }

    /**
     * Record loader returned by getRecordLoaderOrNull; it differs from its base only in
     * compareSize.
     */
    private class ColumnSorter extends TableSchemaUpdater
    {
        public ColumnSorter(ConnectionFactory2 connector, ResultHandler handler)
        {
            super(connector, handler, 0);
        }

        @Override
        protected int compareSize(ColumnInfo2 ci1, ColumnInfo2 ci2)
        {
            // When ci2 has type code 12 and a size over 255, the pair is reported equal whatever
            // ci1 holds. For example, ci2 of size 300 returns 0, while size 255 falls through to
            // the base comparison.
            if ((ci2.getDataType() == 12) && (ci2.getColumnSize() > 255))
            {
                return 0;
            }

            return super.compareSize(ci1, ci2);
        }
    }
}
