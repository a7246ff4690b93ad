package GardeZa;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the database Session that will be made to a database.
 */
public class DbSession
{
    /**
     * These mirror the java.sql.Types codes of the same names (VARCHAR is 12, BIGINT is -5 and so
     * on), so they can be passed wherever a Types code is expected.
     */
    public static final int VARCHAR = 12;
    public static final int INTEGER = 4;
    public static final int DOUBLE = 8;
    public static final int BIGINT = -5;
    public static final int TIMESTAMP = 93;
    public static final int DECIMAL = 3;
    public static final int TIME = 92;
    private static final String DEFAULT_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    private Connection connection;
    private ResultSet resultSet;
    private int updateCount;
    private PreparedStatement statement;
    private List<ColumnValue> parameters = new ArrayList<ColumnValue>();
    private ConnectionState options;
    private DatabaseDialect adapter;
    private String connectionString;
    private String driverName;
    private String schema;
    private boolean statementSupplied = false;
    private int maxRows;


    /**
     * Constructor.
     * 
     * @throws SQLException
     */
    public DbSession(String driverName, String connectionString)
        throws SQLException
    {
        this(driverName, connectionString, DatabaseType.Generic,
             new ConnectionState());
    }


    /**
     * Constructor.
     * 
     * @param driverName
     * @param connectionString
     * @throws SQLException
     */
    public DbSession(String driverName, String connectionString,
                     ConnectionState options)
        throws SQLException
    {
        this(driverName, connectionString, DatabaseType.Generic, options);
    }


    /**
     * Constructor.
     * 
     * @param driverName
     * @param conString
     * @param provider
     * @param options
     * @throws SQLException
     */
    public DbSession(String driverName, String conString,
                     DatabaseType provider, ConnectionState options)
        throws SQLException
    {

        this(driverName, conString, provider, options, null);

    }


    public DbSession(String driverName, String conString,
                     DatabaseType provider, ConnectionState options, String schema)
        throws SQLException
    {
        super();

        if (conString == null)
        {
            throw new SQLException(ErrorFactory2
                .message("Connection string cannot be null."));
        }

        connectionString = conString;
        // The field keeps the driver name exactly as supplied, so getDriverName returns null or
        // empty when the Derby default below was used.
        this.driverName = driverName;

        // Set default driver.
        if (driverName == null || driverName.length() <= 0)
        {
            // Only the local copy is defaulted; it picks the dialect while the stored field stays
            // unchanged.
            driverName = DEFAULT_DRIVER;
        }

        // A dialect matched by driver name wins; the provider type is consulted only when no
        // dialect claims the driver, and that fallback dialect is then told which driver class to
        // load.
        adapter = DatabaseDialect.forDriverName(driverName);
        if (adapter == null)
        {
            adapter = DatabaseDialect.forDatabaseType(provider);
            adapter.setDriverClassName(driverName);
        }

        this.options = options;

        this.schema = schema;

    }

    /**
     * Get the connection string to database.
     * 
     * @return
     */
    public String getConnectionString()
    {
        return connectionString;
    }


    /**
     * Set the connection string to database.
     */
    public void setConnectionString(String value)
    {
        connectionString = value;
    }


    /**
     * Get the name of the driver used to connect to the database.
     * 
     * @return
     */
    public String getDriverName()
    {
        return driverName;
    }


    /**
     * Indicates whether the connection to the database is closed.
     * 
     * @return
     * @throws SQLException
     */
    public boolean isClosed()
        throws SQLException
    {
        if (connection == null)
        {
            return true;
        }

        return connection.isClosed();

    }


    /**
     * Connect to the database.
     * 
     * @throws SQLException
     */
    public void connect()
        throws SQLException
    {
        // Connecting an already open session is a no-op, so connect may be called repeatedly
        // without opening a second connection.
        if (!isClosed() == true)
        {
            return;
        }

        connection = adapter.connect(connectionString);
        applyPragmas();
    }


    private void applyPragmas()
    {

        if (adapter != null)
        {
            if (adapter instanceof SqliteDialect)
            {
                try
                {
                    runPragma("PRAGMA journal_mode = OFF;");
                    runPragma("PRAGMA synchronous = OFF;");
                    runPragma("PRAGMA auto_vacuum = 1;");
                    runPragma("PRAGMA count_changes = 0;");

                }
                catch (Exception e)
                {
                    // Ignore.
                }
            }
            else if (StringUtil.contains(adapter.getClass().getName(),
                                                   "SqlAndroidFactory") == true)
            {

                try
                {
                    runPragma("PRAGMA journal_mode = OFF;");
                    runPragma("PRAGMA synchronous = OFF;");
                    runPragma("PRAGMA auto_vacuum = 1;");

                }
                catch (Exception e)
                {
                    // Ignore.
                }

            }
        }

    }


    /**
     * This goes through prepare, which resets the session, so it clears any pending parameters and
     * the max-row setting; it must not be called in the middle of building a statement.
     */
    private void runPragma(String pragma)
        throws Exception
    {
        prepare(pragma, false);
        execute();

    }


    /**
     * Gets a value that indicates whether each statement is committed
     * automatically.
     * 
     * @return
     * @throws SQLException
     */
    public boolean getAutoCommit()
        throws SQLException
    {
        // This throws a NullPointerException if connect has not been called, unlike setAutoCommit,
        // which quietly does nothing without an open connection.
        return connection.getAutoCommit();
    }


    /**
     * Sets a value that indicates whether to automatically commit each
     * statement.
     * 
     * @param value
     * @throws SQLException
     */
    public void setAutoCommit(boolean value)
        throws SQLException
    {
        try
        {
            if (connection != null)
            {
                if (!connection.isClosed())
                {
                    connection.setAutoCommit(value);
                }
            }
        }
        catch (SQLException e)
        {
            // An SQLException with SQLState S1011 is swallowed and treated as success; every other
            // state is rethrown.
            if (!"S1011".equals(e.getSQLState()) == true)
            {
                throw e;
            }
        }
    }


    /**
     * Commits the current transaction.
     * 
     * @throws SQLException
     */
    public void commit()
        throws SQLException
    {
        // The open result set is closed before commit and rollback, so no cursor is left attached
        // to the finished transaction.
        closeResultSet();
        connection.commit();
    }


    /**
     * Rollbacks the current transaction.
     * 
     * @throws SQLException
     */
    public void rollback()
        throws SQLException
    {
        closeResultSet();
        connection.rollback();
    }


    /**
     * Returns the underlying connection metadata object for this connection.
     * 
     * @return
     * @throws SQLException
     */
    public DatabaseMetaData getMetaData()
        throws SQLException
    {
        if (connection == null)
        {
            throw new GeneralSqlException(ErrorFactory2
                .message("Unable to retrieve the database metadata."));
        }

        return connection.getMetaData();
    }

    /** Whether the database takes ALTER TABLE ... ADD COLUMN, as its metadata says. */
    public boolean supportsAddColumn() throws SQLException { return getMetaData().supportsAlterTableWithAddColumn(); }

    /** Whether the database takes ALTER TABLE ... DROP COLUMN, as its metadata says. */
    public boolean supportsDropColumn() throws SQLException { return getMetaData().supportsAlterTableWithDropColumn(); }


    /**
     * Specify the maximum rows.
     * 
     * @param value
     */
    public void setMaxRows(int value)
    {
        maxRows = value;
    }


    /**
     * Close the database connection.
     * 
     * @throws SQLException
     */
    public void close()
        throws SQLException
    {
        // Close is best effort: failures closing the statement or the connection are ignored, and
        // each reference is nulled only when its close succeeded.
        closeResultSet();

        try
        {
            if (statement != null)
            {
                statement.close();
                statement = null;
            }
        }
        catch (Exception e)
        {

        }

        try
        {
            if (connection != null)
            {
                connection.close();
                connection = null;
            }

        }
        catch (Exception e)
        {

        }
    }


    /**
     * Reset the state.
     * 
     * @throws SQLException
     */
    private void reset()
        throws SQLException
    {
        // Every prepare path starts here, so preparing on a closed or never-opened session fails
        // before any statement is created.
        checkOpen();
        closeResultSet();
        parameters.clear();
        updateCount = -1;
        // The row limit is cleared with each new statement, so setMaxRows has to be called after
        // prepare to carry over.
        maxRows = 0;

        // A statement passed in through useStatement belongs to the caller and is left open; only
        // statements this class created are closed.
        if ((statement != null) && (statementSupplied == false))
        {
            try
            {
                statement.close();
            }
            catch (Exception e)
            {
                // Ignore.
            }
        }

    }


    /**
     * Prepare the specified SQL string.
     * 
     * @param sql
     * @throws SQLException
     */
    public void prepare(String sql, boolean isStoredProcedure)
        throws SQLException
    {
        reset();
        statement = createStatement(sql, isStoredProcedure);
        // This flag records ownership of the statement, and reset uses it to decide whether to
        // close it.
        statementSupplied = false;
    }
    
    /**
     * Prepare the specified SQL string.
     * 
     * @param sql
     * @throws SQLException
     */
    public void prepareSql(String sql)
        throws SQLException
    {
        reset();
        statement = createStatement(sql, false);
        statementSupplied = false;
    }


    /**
     * Prepare an existing command object.
     * 
     * @throws SQLException
     */
    public void useStatement(PreparedStatement command)
        throws SQLException
    {
        reset();
        statement = command;
        // The caller keeps ownership, so the next reset will not close this statement.
        statementSupplied = true;
    }


    /**
     * Create a PreparedStatement.
     * 
     * @param sql
     * @param isStoredProcedure
     * @return
     * @throws SQLException
     */
    public PreparedStatement createStatement(String sql,
                                             boolean isStoredProcedure)
        throws SQLException
    {
        String extendedSql = null;

        // The stored-procedure flag is not used here; every statement is created as a plain
        // PreparedStatement.
        PreparedStatement command = connection.prepareStatement(sql);

        // Every statement is given the timeout from the cache options, in seconds as JDBC defines
        // it.
        command.setQueryTimeout(options.commandTimeout);

        return command;
    }


    /**
     * Close the result set.
     */
    public void closeResultSet()
    {
        try
        {
            if (resultSet != null)
            {
                resultSet.close();
            }
        }
        catch (Exception e)
        {

        }
        finally
        {
            // The reference is cleared even when close throws, so later calls never see a stale
            // result set.
            resultSet = null;
        }
    }


    /**
     * Execute the statement.
     * 
     * @throws SQLException
     */
    public void execute()
        throws SQLException
    {
        runStatement(false);
    }


    /**
     * Execute the query statement.
     * 
     * @throws SQLException
     */
    public void executeQuery()
        throws SQLException
    {
        runStatement(true);
    }


    /**
     * Add a parameter to the statement.
     * 
     * @param type
     * @param value
     */
    public void addParameter(int type, Object value)
    {
        parameters.add(new ColumnValue(type, value));
    }


    /**
     * Add a parameter to the specified column.
     * 
     * @param columnValue
     */
    public void addParameter(ColumnValue columnValue)
    {
        parameters.add(columnValue);
    }


    /**
     * Get the results set.
     * 
     * @return
     * @throws SQLException
     */
    public ResultSet getResultSet()
        throws SQLException
    {
        checkResultSet();
        return resultSet;
    }


    /**
     * Shared body of execute and executeQuery. The isQuery flag is not consulted; whether a result
     * set or an update count is kept depends only on what the driver reports.
     */
    private void runStatement(boolean isQuery)
        throws SQLException
    {
        if (statement == null)
        {
            throw new SQLException(ErrorFactory2
                .message("No prepared statement to execute."));
        }

        String prefix = getIdentifierPrefix();

        // Bindings left from a previous run are cleared before rebinding, because the same
        // statement can run again with a different number of parameters.
        statement.clearParameters();
        if (maxRows > 0)
        {
            statement.setMaxRows(maxRows);
        }
        closeResultSet();
        // The count starts at -1 so a query that returns rows reports -1, matching the JDBC
        // convention for "not an update".
        updateCount = -1;

        for (int index = 0; index < parameters.size(); index++)
        {
            ColumnValue columnValue = parameters.get(index);

            // Parameters bind in the order they were added; list entry 0 becomes JDBC index 1.
            int dataType = adapter.mapType(columnValue.getType());

            Object value = columnValue.getValue();
            if (value instanceof DateValue2)
            {
                // DateValue2 wrappers are turned into a plain date before the dialect adapts the
                // value, so the adapter only sees standard types.
                value = ((DateValue2) value).toDate();
            }

            value = adapter.adaptValue(value, dataType);

            if (value != null)
            {
                statement.setObject(index + 1,value);
            }
            else
            {
                // A null value is bound with setNull and the mapped SQL type, since setObject
                // cannot infer a type from null.
                statement.setNull(index + 1, dataType);
            }
        }

        try
        {

            boolean produceResultSet = statement.execute();
            if (produceResultSet)
            {                
                resultSet = statement.getResultSet();                
            }
            else
            {
                updateCount = statement.getUpdateCount();
            }
        }
        catch (Exception e)
        {
            // Any failure is rewrapped as a new SQLException that carries only the message text,
            // so the original SQLState and cause are not passed on.
            throw new SQLException(errorMessage(e));
        }

        // Parameters are cleared only after a successful run; when execution throws they stay in
        // the list until the next prepare.
        parameters.clear();
    }


    private String errorMessage(Exception e)
    {

        return StringUtil.getMessage(e);
    }


    /**
     * Get the result set column count.
     * 
     * @return
     * @throws SQLException
     */
    public int getColumnCount2()
        throws SQLException
    {
        checkResultSet();
        return resultSet.getMetaData().getColumnCount();
    }


    DatabaseDialect getAdapter()
    {
        return adapter;
    }


    /**
     * Get the next result set row.
     * 
     * @return
     * @throws SQLException
     */
    public boolean next()
        throws SQLException
    {
        checkResultSet();
        return resultSet.next();
    }


    /**
     * Get the column name specified by ordinal starting at 0.
     * 
     * @param ordinal
     * @return
     * @throws SQLException
     */
    public String getColumnName2(int ordinal)
        throws SQLException
    {
        checkResultSet();

        // Ordinals here are zero-based and shifted to JDBC's one-based columns; ordinal 0 reads
        // column 1.
        return resultSet.getMetaData().getColumnName(ordinal + 1);
    }


    /**
     * Get the update count.
     * 
     * @return
     */
    public int getUpdateCount()
    {
        return updateCount;
    }


    /**
     * get the object from the specified column.
     * 
     * @param ordinal
     * @return
     * @throws SQLException
     */
    public Object getObject(int ordinal)
        throws SQLException
    {
        checkResultSet();
        return resultSet.getObject(ordinal + 1);
    }


    /**
     * Get the string from the specified column.
     * 
     * @param ordinal
     * @return
     * @throws SQLException
     */
    public String getString(int ordinal)
        throws SQLException
    {
        checkResultSet();
        return resultSet.getString((ordinal + 1));
    }


    /**
     * Get the integer from the specified column.
     * 
     * @param ordinal
     * @return
     * @throws SQLException
     */
    public int getInt(int ordinal)
        throws SQLException
    {
        checkResultSet();
        return resultSet.getInt(ordinal + 1);
    }


    /**
     * Get the double from the specified column.
     * 
     * @param ordinal
     * @throws SQLException
     */
    public double getDouble(int ordinal)
        throws SQLException
    {
        checkResultSet();
        return resultSet.getDouble((ordinal + 1));
    }


    /**
     * Quotes the specified string.
     * 
     * @param item
     * @return
     */
    public String quote(String item)
    {
        return quoteIdentifier(item, true);
    }

    /** The dialect's identifier quote. */
    public String getQuote() { return adapter.getIdentifierQuote(); }


    /**
     * Quotes the database object specified by the identifier string.
     * 
     * @param identifer
     * @param quoted
     * @return
     */
    public String quoteIdentifier(String identifer, boolean quoted)
    {
        // When quoted is true, the dialect's own quoting is used; otherwise the case is folded and
        // the dialect's identifier format is applied.
        if (quoted == true)
        {
            return adapter.getConnectionProperties().quote(identifer);
        }
        else
        {
            if (adapter.usesUpperCaseIdentifiers() == true)
            {
                identifer = identifer.toUpperCase();
            }

            // Should a dialect report both upper and lower case, the lower-case fold runs last and
            // wins.
            if (adapter.usesLowerCaseIdentifiers() == true)
            {
                identifer = identifer.toLowerCase();
            }

            return String.format(adapter.getConnectionProperties()
                .getIdentifierFormat(), identifer);
        }
    }


    /**
     * Render the parsed statement using the adapter.
     * 
     * @param ns
     * @return
     * @throws Exception
     */
    public String renderExpression(ParsedStatement ns)
        throws Exception
    {
        return adapter.renderStatement(ns);
    }


    /**
     * Use the adapter to generate a type declaration.
     * 
     * @return
     * @throws SQLException
     */
    public String typeDeclaration(String dataType, int length)
        throws SQLException
    {
        // The string overloads always pass 6 as decimals; the length argument becomes the
        // precision for BigDecimal types.
        return typeDeclarationFor(false, dataType, length, 6);
    }


    /**
     * Use the adapter to generate a type declaration.
     * 
     * @param unicode
     * @return
     * @throws SQLException
     */
    public String typeDeclarationNamed(boolean unicode, String dataType,
                                       int length)
        throws SQLException
    {
        return typeDeclarationFor(unicode, dataType, length, 6);
    }


    /**
     * Maps a java.sql.Types code to the dialect's column declaration. FLOAT falls through to
     * DOUBLE, and any unlisted code, VARCHAR included, gets a length-based type.
     */
    public String typeDeclarationForType(boolean unicode, int dataType,
                                         int length, int decimals,
                                         int decimalPlaces)
    {

        String result = null;
        int charSizeFactor = charSizeFactor();

        switch (dataType)
        {
            case Types.TINYINT:
                result = adapter.getUrlPrefix();
                break;

            case Types.BIGINT:
                result = adapter.getIdentifierQuote();
                break;

            case Types.DECIMAL:
                result = adapter.getDecimalType(decimals, decimalPlaces);
                break;

            case Types.INTEGER:
                result = adapter.getDatabaseTypeName();
                break;

            case Types.FLOAT:

            case Types.DOUBLE:
                result = adapter.getDriverVersion();
                break;

            case Types.BOOLEAN:
                result = adapter.getSchemaSeparator();
                break;

            case Types.DATE:

                // With the convertDateToDateTime option, DATE columns are declared with the same
                // type as TIMESTAMP.
                if (options.convertDateToDateTime)
                {
                    result = adapter.getTypeName();
                }
                else
                {
                    result = adapter.getDefaultType();
                }
                break;

            case Types.TIME:
                result = adapter.getVarcharType();
                break;

            case Types.TIMESTAMP:
                result = adapter.getTypeName();
                break;

            default:
                // If the PlainAdapter is being used, no special character
                // sizing is applied.
                int newLength = length;
                // The length is scaled by charSizeFactor; for example, a length of 50 with 3 bytes
                // per character requests 150.
                result = adapter.getTypeWithLength(unicode,
                                                            newLength *
                                                                charSizeFactor);
                break;
        }

        return result;
    }


    /**
     * Returns 1 for PlainAdapter, so plain lengths stay in characters; for any other adapter it
     * returns options.bytesPerCharacter.
     */
    private int charSizeFactor()
    {
        int charSizeFactor = 1;

        if ((adapter instanceof PlainAdapter) == false)
        {
            // Convert character length to bytes.
            charSizeFactor = options.bytesPerCharacter;
        }
        return charSizeFactor;
    }


    public String typeDeclarationFor(boolean unicode, String sDataType,
                                     int length, int decimals)
    {
        String result = null;

        // A null or empty type name is treated as "string" and so ends up in the length-based
        // branch.
        if (sDataType == null || sDataType.length() <= 0)
        {
            sDataType = "string";
        }

        int charSizeFactor = charSizeFactor();
        Class dataType = TypeCodes.toJavaClass(sDataType);

        if (dataType.equals(Byte.class))
        {
            result = adapter.getUrlPrefix();
        
        }
        else if (dataType.equals(boolean.class) || (dataType.equals(Boolean.class)))
        {
            result = adapter.getSchemaSeparator();
        }
        else if (dataType.equals(int.class) || (dataType.equals(Integer.class)))
        {
            result = adapter.getDatabaseTypeName();
        }
        else if (dataType.equals(long.class))
        {
            // Only primitive long is matched here; a Long wrapper class falls through to the
            // length-based branch, unlike int and boolean, which accept both forms.
            result = adapter.getIdentifierQuote();
        }
        else if (dataType.equals(double.class))
        {
            result = adapter.getDriverVersion();
        }
        else if (dataType.equals(BigDecimal.class))
        {
            result = adapter.getDecimalType(length, decimals);
        }
        else if (dataType.equals(Date.class))
        {
            result = adapter.getTypeName();
        }
        else if (dataType.equals(Time.class))
        {
            result = adapter.getVarcharType();
        }
        else
        {
            int newLength = length;

            // If the PlainAdapter is being used, no special character
            // sizing is applied.
            result = adapter.getTypeWithLength(unicode,
                                                        newLength *
                                                            charSizeFactor);

        }

        return result;
    }


    /**
     * Get the column names for the specified table.
     * 
     * @param tableName
     * @return
     * @throws SQLException
     */
    public String[] getColumnNames(String tableName)
        throws SQLException
    {
        String[] list = SchemaLookup
            .getColumnNames(connection, tableName);

        return list;
    }


    /**
     * Get the identifier prefix.
     * 
     * @return
     */
    public String getIdentifierPrefix()
    {
        String id = adapter.getParameterMarker();

        // Only the first character of the marker is kept; for example, a marker of ":p" yields
        // ":". An empty or null marker is returned unchanged.
        if (StringUtil.isEmpty(id) == false)
        {
            // Only the first character of the parameter marker is used.
            id = id.substring(0, 1);
        }

        return id;
    }


    /**
     * Render a pair of tables to the specified alias.
     * 
     * @param from
     * @param to
     * @return
     * @throws Exception
     */
    public String renderPair(TableRef from, TableRef to)
        throws Exception
    {
        String expression;

        // For QuotedNameAdapter, the schema field takes priority over the table's own schema, and
        // both names are wrapped in single quotes rather than identifier quotes.
        if (adapter instanceof QuotedNameAdapter)
        {
            String schemaName = schema;
            if (schemaName == null)
            {
                schemaName = from.getSchema();
            }

            String fullName = from.getAlias();

            if (schemaName != null)
            {
                fullName = schemaName + "." + fullName;
            }

            fullName = "'" + fullName + "'";

            expression = adapter.buildQualifiedName(fullName, "'" + to.getAlias() + "'");

            return expression;
        }
        else
        {
            expression = adapter.buildQualifiedName(renderQualified(from), adapter.formatSearchName(to.getAlias()));
            return expression;
        }
    }


    /**
     * Does the database support table alias.
     * 
     * @return
     */
    public boolean supportsTableAlias()
    {
        return adapter.supportsTableAlias();
    }


    /**
     * Does the database support indexes.
     * 
     * @return
     */
    public boolean supportsIndexes()
    {
        return adapter.supportsIndexes();
    }


    /**
     * Lookup the primary key fields for the specified table.
     * 
     * @param table
     * @return
     * @throws SQLException
     */
    public String[] listColumns(TableRef table)
        throws SQLException
    {
        return adapter.getPrimaryKeys3(connection, table);
    }


    public boolean usesPlainAdapter()
    {
        return getAdapter() instanceof PlainAdapter;
    }


    private void checkOpen()
        throws SQLException
    {
        if (connection == null)
        {
            throw new SQLException(ErrorFactory2.message("Commands could not be executed because the Java DB is not open."));
        }

        if (connection.isClosed() == true)
        {
            throw new SQLException(ErrorFactory2.message("Commands could not be executed because the Java DB is closed."));
        }
    }


    /**
     * Check that the result set is open.
     * 
     * @throws SQLException
     */
    private void checkResultSet()
        throws SQLException
    {
        if (resultSet == null)
        {
            throw new SQLException(ErrorFactory2
                .message("No result set is currently available."));
        }
    }


    /**
     * Render the schema table with its schema and catalog.
     * 
     * @param table
     * @return
     */
    public String renderQualified(TableRef table)
    {
        return render(table, false);
    }


    /**
     * Render the specified table.
     * 
     * @param table
     * @param quotedName
     * @return
     */
    public String render(TableRef table, boolean quotedName)
    {
        String result = "";

        // Only add catalogue prefix if one exists.
        boolean sqlite = (adapter instanceof SqliteDriver);
        // Catalog and schema prefixes are omitted for SqliteDriver adapters, so such tables render
        // through quoteWithSchema only.
        if (table.getCatalog() != null && sqlite == false)
        {
            if (quotedName)
            {
                result = result + "[" + table.getCatalog() + "]";
            }
            else
            {
                result = result + quoteIdentifier(table.getCatalog(), false);
            }
            result = result + ".";
        }

        // Only add schema prefix if one exists.
        if (table.getSchema() != null && sqlite == false)
        {
            // If the schema is not null, then add it in now.
            if (quotedName)
            {
                result = result + "[" + table.getSchema() + "]";
            }
            else
            {
                result = result + quoteIdentifier(table.getSchema(), false);
            }

            // Square brackets are used literally when quotedName is true, whatever quoting the
            // dialect uses.
            result = result + "." + (quotedName ? ("[" + table.getAlias() + "]") : quoteIdentifier(table.getAlias(), false));
        }
        else
        {
            // Tables without their own schema fall back to the session schema, if one is set.
            result = quoteWithSchema(table.getAlias(), quotedName);
        }

        return result;
    }


    /**
     * Quote the name with the schema. Note the passed name is not quoted.
     * 
     * @param name
     * @return
     */
    public String quoteName(String name)
    {
        return quoteWithSchema(name, false);
    }


    /**
     * Quote the name with the schema.
     * 
     * @param name
     * @param quotedName - if true, then use [] around value.
     * @return
     */
    public String quoteWithSchema(String name, boolean quotedName)
    {
        // If the table had schema as a prefix, strip it off.
        if (schema != null)
        {
            // The match is case-insensitive and may occur anywhere in the name; the cut begins at
            // the first occurrence of the schema text. For example, with schema "dbo",
            // "DBO.orders" becomes "orders".
            if (name.toLowerCase().contains(schema.toLowerCase() + "."))
            {
                // Strip the schema prefix.
                name = name.substring(name.toLowerCase().indexOf(schema.toLowerCase()) + schema.length() + 1);
            }
        }

        String result = null;
        // Both a null and an empty schema leave the name unqualified.
        if (schema == null || schema.equals(""))
        {
            // If the schema is not set, then just return the plain name.
            result = quotedName ? ("[" + name + "]") : quoteIdentifier(name, false);
        }
        else
        {
            result = quotedName ? ("[" + schema + "]") : quoteIdentifier(schema, false);

            result = result + "." + (quotedName ? ("[" + name + "]") : quoteIdentifier(name, false));
        }

        return result;
    }


    /**
     * @return the schema
     */
    public String getSchema()
    {
        return schema;
    }


    /**
     * @return the options
     */
    public ConnectionState getOptions()
    {
        return options;
    }

}
