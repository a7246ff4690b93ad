/*
 * Wraps a database session used as a local cache. It creates a cache table, or adapts an existing
 * one, to match a parsed statement's columns, then saves rows into it during a caching run. It
 * also runs cache queries and updates with bound parameters. A run starts with cache(), which
 * opens the connection, ensures the schema, loads the table's column list and turns off
 * auto-commit. It ends with finish(), which commits or rolls back, closes the prepared statements
 * and releases the connection. openConnection and releaseConnection keep a counter, so nested
 * users share one connection; schema-changing statements synchronize on a lock shared by all
 * sessions.
 */
package GardeZa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Session implements ConnectionProperties {

    /**
     * Starts a caching run that also ensures the table schema; it is the six-argument form with
     * transform false.
     */
    public void cache(TableRef table, AbstractFieldNode condition, Column[] columns, boolean queryMode, boolean committable) throws Exception {
        cache(table, condition, columns, queryMode, committable, false);
    }

    /**
     * Begins a caching run. Only one run may be active per session, and it must be ended with
     * finish so the connection count, the statements and the caching flag are released. With
     * transform true the schema step is skipped and the existing table is used as it is.
     * committable is read later by finish: when it is true, the run commits even if finish is
     * called with commit false.
     */
    public void cache(TableRef table, AbstractFieldNode condition, Column[] columns, boolean queryMode, boolean committable, boolean transform)
            throws Exception {
        if (caching) {
            throw ErrorFactory2.create("CacheException", "Cannot cache until the previous caching operation has completed.", new Object[0]);
        }
        // Recording the table here lets checkChangeSetActive pass for the row writes that follow.
        currentStatement = condition;
        currentTable = table;
        // Opens or reuses the connection and raises the open count by one; finish releases this
        // count.
        openConnection();
        if (!transform)
            ensureTable(table, condition, columns, queryMode);
        // Column names are loaded once per table name, so a name already in tableColumns keeps its
        // earlier list.
        cacheColumns(table);
        // With suppressCommit set, the transaction is left to the caller, and finish neither
        // commits nor rolls back.
        if (!suppressCommit)
            dbSession.setAutoCommit(false);
        caching = true;
        // Replaces the statements holder made in the constructor or by an earlier run, whose
        // statements finish has closed.
        statements = new CachedStatements(this);
        this.committable = committable;
    }

    /**
     * Caches the table's column names under the upper-cased table name, so 'orders' and 'ORDERS'
     * share one entry. The database is asked only on the first call for a name.
     */
    private void cacheColumns(TableRef table) throws SQLException {
        if (tableColumns.containsKey(table.getName().toUpperCase()))
            return;
        String[] columns = dbSession.listColumns(table);
        List<String> names = new ArrayList<String>();
        for (String column : columns) {
            names.add(column);
        }
        tableColumns.put(table.getName().toUpperCase(), names);
    }

    /**
     * Reads through cacheColumns, so the first call for a table queries the database. The
     * empty-list fallback covers a key that is still missing after that call.
     */
    public List<String> getColumnNames(TableRef s) throws SQLException {
        cacheColumns(s);
        String tn = s.getName().toUpperCase();
        return tableColumns.containsKey(tn) ? tableColumns.get(tn) : new ArrayList<String>();
    }

    public List<String> getPrimaryKeys(TableRef s) throws SQLException { return getColumnNames(s); }

    /**
     * Ends a caching run. It commits when commit or committable is true and rolls back otherwise,
     * and does neither when no run is active or suppressCommit is set. The finally block runs even
     * if commit or rollback throws: it closes the statements (ignoring errors), clears the caching
     * flag and the current statement, and releases the connection taken in cache, so a new run can
     * start.
     */
    public void finish(boolean commit) throws Exception {
        try {
            // Clearing the table first makes any later row write fail checkChangeSetActive.
            currentTable = null;
            if (caching && !suppressCommit) {
                if (commit || committable)
                    dbSession.commit();
                else
                    dbSession.rollback();
            }
        } finally {
            if (statements != null) {
                try {
                    statements.closeStatements();
                } catch (Exception ignore) {
                }
            }
            caching = false;
            currentStatement = null;
            releaseConnection();
        }
    }

    /**
     * Reference-counted open. The first call on a closed session connects through reset and sets
     * the count to zero; every call then adds one. Example: three nested calls leave openCount at
     * 3, so three releases are needed before the connection closes.
     */
    public void openConnection() throws Exception {
        if (dbSession.isClosed()) {
            reset();
            // The label is used only in log messages, and the connection string passes through
            // redact before it is logged.
            cacheLabel = dbSession.getAdapter().getDriverName() + "[" + StringUtil2.redact(dbSession.getConnectionString()) + "]";
            log(StringUtil2.format("Opening connection: {0}.", new String[] { cacheLabel }), 4);
            openCount = 0;
        }
        ++openCount;
    }

    /**
     * Counterpart of openConnection. With keepOpen set, the count is not lowered and the
     * connection stays open. Otherwise the connection closes once the count falls to zero or
     * below. A release on a session that is already closed does nothing.
     */
    public void releaseConnection() throws Exception {
        if (!dbSession.isClosed()) {
            if (keepOpen)
                return;
            --openCount;
            if (openCount <= 0) {
                cancel();
                log(StringUtil2.format("Releasing connection: {0}.", new String[] { cacheLabel }), 4);
            }
        }
    }

    /**
     * Closes at once, however many opens are outstanding, and zeroes the count. Later releases
     * then do nothing until the next open, because the session reports closed.
     */
    public void closeConnection() throws Exception {
        if (dbSession == null || dbSession.isClosed())
            return;
        log(StringUtil2.format("Closing connection: {0}.", new String[] { cacheLabel }), 2);
        openCount = 0;
        cancel();
        if (keepOpen && closeOnDisconnect) {

        }
    }

    DbSession getDbSession() {
        return dbSession;
    }

    public DbSession getDatabase() { return getDbSession(); }

    public DbSession getConnection() { return getDbSession(); }

    public void attach(AbstractCsvConnection connection) { setContext(connection); }

    public void acquire() throws Exception { openConnection(); }

    public void release() throws Exception { releaseConnection(); }

    /**
     * Whether a caching run is under way (begun and not yet finished).
     */
    public boolean isCaching() { return caching; }

    /**
     * A session without a DbSession counts as closed.
     */
    public boolean isClosed() throws Exception { return dbSession == null || dbSession.isClosed(); }

    /**
     * The replication and caching options of the session.
     */
    public ConnectionState getOptions() {
        return connectionState;
    }

    public void setOptions(ConnectionState options) {
        this.connectionState = options;
    }

    public ConnectionState getCacheOptions() { return getOptions(); }

    public void setCacheOptions(ConnectionState options) { setOptions(options); }

    public void begin() throws Exception { beginTransaction(); }

    public void startTransaction() throws Exception { beginTransaction(); }

    public void endTransaction(boolean commit) throws Exception { finish(commit); }

    public boolean hasTable(TableRef table) { return tableExists(table); }

    /**
     * A cache table replicates onto its earlier rows once it exists; before that a replicate is an
     * initial one.
     */
    public boolean isReplicable(TableRef table) { return tableExists(table); }

    public void createTable(TableRef table, AbstractFieldNode condition, Column[] columns, boolean queryMode) throws Exception { ensureTable(table, condition, columns, queryMode); }

    public ParameterSet[] getSchemas(String catalog) throws Exception { return listSchemas(catalog); }

    public RowSet[] getTables(String catalog, String schema, String table) throws Exception { return listTables(catalog, schema, table); }

    public RowSet[] getViews(String catalog, String schema, String view) throws Exception { return listViews(catalog, schema, view); }

    public Column[] getColumns(String catalog, String schema, String table) throws Exception { return listColumns(catalog, schema, table); }

    public ForeignKeyInfo[] getIndexes(String catalog, String schema, String table) throws Exception { return listForeignKeys(catalog, schema, table); }

    public IndexInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception { return listIndexes(catalog, schema, procedure); }

    public ProcedureColumnInfo[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception { return listProcedureColumns(catalog, schema, procedure); }

    public ResultCursor execute(Query query) throws Exception { return executeQuery(query); }

    public ResultCursor execute(Query query, ExecutionContext params, int maxRowCount) throws Exception { return executeQuery(query, params, maxRowCount); }

    public int execute(String sql, ExecutionContext params) throws Exception { return executeUpdate(sql, params); }

    public int executeStatement(String sql, ExecutionContext params) throws Exception { return executeUpdate(sql, params); }

    public void applyRow(ResultCursor row) throws Exception { saveRow(row); }

    public void cacheRow(ResultCursor row) throws Exception { saveRow(row); }

    public void cacheRows(ResultCursor row) throws Exception { saveRow(row); }

    public void addRow(ResultCursor row) throws Exception { insertRow(row); }

    public void prepareUpdate(TableRef table, AbstractFieldNode condition, Column[] columns, boolean queryMode, boolean committable) throws Exception { cache(table, condition, columns, queryMode, committable); }

    /**
     * The statement is the parsed node of the cached query, which is an AbstractFieldNode.
     */
    public void prepareCache(TableRef table, Statement2 statement, Column[] columns, boolean queryMode, boolean committable, boolean transform) throws Exception {
        // As in cache, transform true skips ensureTable.
        cache(table, (AbstractFieldNode) statement, columns, queryMode, committable, transform);
    }

    public void beginExecution() throws Exception { openConnection(); }

    public void endExecution() throws Exception { releaseConnection(); }

    public DatabaseDialect getDialect() { return dbSession.getAdapter(); }

    public DatabaseDialect getSyntax() { return getDialect(); }

    public ResultSet queryCache(String sq, int rows, ExecutionContext e) throws Exception {
        // Cache queries log at warning level by default.
        return queryCache(sq, rows, e, LEVEL_WARNING);
    }

    public ResultSet queryCache(String sq, int rows, ExecutionContext e, int mode) throws Exception {
        return queryCache(sq, rows, toRows(e), mode);
    }

    /**
     * runQuery prepares the SQL on DbSession's own statement; this method then returns that
     * statement's result set, and tableExists closes it itself.
     */
    private ResultSet queryCache(String sq, int rows, List<ColumnValue> params, int mode) throws Exception {
        runQuery(sq, rows, params, mode);
        return dbSession.getResultSet();
    }

    /**
     * Like queryCache, but it always logs at warning level and prepares through prepareSql. On a
     * closed session it throws a plain Exception rather than an ErrorFactory2 one.
     */
    public ResultSet queryCacheDirect(String sq, int rows, ExecutionContext e) throws Exception {
        List<ColumnValue> params = toRows(e);
        log(describeQuery(sq, params), LEVEL_WARNING);
        if (dbSession.isClosed()) {
            throw new Exception("You must first connect.");
        }
        dbSession.prepareSql(sq);
        dbSession.setMaxRows(rows);
        for (ColumnValue param : params) {
            dbSession.addParameter(param);
        }
        dbSession.executeQuery();
        return dbSession.getResultSet();
    }

    public int executeUpdate(String s, ExecutionContext e) throws Exception {
        return executeUpdate(s, toRows(e));
    }

    /**
     * Turns each declared parameter into a ColumnValue with its name, value and type, in iteration
     * order. That order matters, because parameters are added to the statement one by one in list
     * order. A null context yields an empty list, so callers can always iterate the result.
     */
    private List<ColumnValue> toRows(ExecutionContext e) throws Exception {
        List<ColumnValue> params = new ArrayList<ColumnValue>();
        if (e == null)
            return params;
        for (ParameterDeclaration variable : e) {
            ColumnValue cv = new ColumnValue(variable.getName(), variable.getValue());
            cv.setType(variable.getType());
            params.add(cv);
        }
        return params;
    }

    /**
     * Maps a type name, ignoring case, to a java.sql.Types code, and accepts both bare and
     * xs:-prefixed forms. Anything unmatched, such as 'string', falls to VARCHAR. Example:
     * 'XS:Date' lowers to 'xs:date' and yields TIMESTAMP; 'boolean' yields TINYINT. A null name
     * throws NullPointerException from toLowerCase.
     */
    protected int toSqlType(String dataType) throws SQLException {
        String dataTypeLower = dataType.toLowerCase();
        if (dataTypeLower.equals("int") || dataTypeLower.equals("xs:int") || dataTypeLower.equals("integer") || dataTypeLower.equals("xs:integer") || dataTypeLower.equals("int32"))
            return Types.INTEGER;
        else if (dataTypeLower.equals("decimal") || dataTypeLower.equals("xs:decimal"))
            return Types.DECIMAL;
        else if (dataTypeLower.equals("time") || dataTypeLower.equals("xs:time"))
            return Types.TIME;
        else if (dataTypeLower.equals("long") || dataTypeLower.equals("xs:long"))
            return Types.BIGINT;
        else if (dataTypeLower.equals("boolean") || dataTypeLower.equals("xs:boolean"))
            return Types.TINYINT;
        else if (dataTypeLower.equals("datetime") || dataTypeLower.equals("xs:datetime") || dataTypeLower.equals("date") || dataTypeLower.equals("xs:date"))
            return Types.TIMESTAMP;
        else if (dataTypeLower.equals("double") || dataTypeLower.equals("xs:double"))
            return Types.DOUBLE;
        else if (dataTypeLower.equals("object"))
            return Types.JAVA_OBJECT;
        return Types.VARCHAR;

    }

    /**
     * Updates log at debug level by default; createTable and alterColumn log their DDL at warning
     * level.
     */
    private int executeUpdate(String sql, List<ColumnValue> params) throws Exception {
        return executeUpdate(sql, params, LEVEL_DEBUG);
    }

    /**
     * Prepares sql on DbSession, binds params in list order and returns the update count. A null
     * params list binds nothing. The closed check comes after logging, so a failed attempt is
     * still logged.
     */
    private int executeUpdate(String sql, List<ColumnValue> params, int level) throws Exception {
        log(describeQuery(sql, params), level);
        if (dbSession.isClosed()) {
            throw ErrorFactory2.create("ExecuteException", "You must first connect.", new Object[0]);
        }
        dbSession.prepare(sql, false);
        if (params != null) {
            for (ColumnValue param : params) {
                dbSession.addParameter(param);
            }
        }
        dbSession.execute();
        return dbSession.getUpdateCount();
    }

    /**
     * Same as the string form, but it reuses a statement already prepared by CachedStatements; sql
     * is used only for the log line.
     */
    private int executeUpdate(PreparedStatement stmt, String sql, List<ColumnValue> params) throws Exception {
        log(describeQuery(sql, params), LEVEL_DEBUG);
        if (dbSession.isClosed()) {
            throw ErrorFactory2.create("ExecuteException", "You must first connect.", new Object[0]);
        }
        dbSession.useStatement(stmt);
        if (params != null) {
            for (ColumnValue param : params) {
                dbSession.addParameter(param);
            }
        }
        dbSession.execute();
        return dbSession.getUpdateCount();
    }

    /**
     * Runs a prepared SELECT whose result stays on DbSession and is read through dbSession.next.
     * Unlike executeUpdate, params must not be null here, since the loop iterates it directly.
     */
    private void queryPrepared(PreparedStatement stmt, String sql, int rows, List<ColumnValue> params, int level) throws Exception {
        log(describeQuery(sql, params), level);
        if (dbSession.isClosed()) {
            throw ErrorFactory2.create("ExecuteException", "You must first connect.", new Object[0]);
        }
        dbSession.useStatement(stmt);
        dbSession.setMaxRows(rows);
        for (ColumnValue param : params) {
            dbSession.addParameter(param);
        }
        dbSession.executeQuery();
    }

    private void queryPrepared(PreparedStatement stmt, String sql, int rows, List<ColumnValue> params) throws Exception {
        queryPrepared(stmt, sql, rows, params, LEVEL_WARNING);
    }

    public int getUpdateCount() {
        return dbSession.getUpdateCount();
    }

    /**
     * Prepares and runs a SELECT and leaves the result set on DbSession for queryCache to fetch.
     * params must not be null.
     */
    private void runQuery(String sql, int rows, List<ColumnValue> params, int level) throws Exception {
        log(describeQuery(sql, params), level);
        if (dbSession.isClosed()) {
            throw ErrorFactory2.create("ExecuteException", "You must first connect.", new Object[0]);
        }
        dbSession.prepare(sql, false);
        dbSession.setMaxRows(rows);
        for (ColumnValue param : params) {
            dbSession.addParameter(param);
        }
        dbSession.executeQuery();
    }

    /**
     * Builds the log text: the SQL, then each parameter as name='value', separated by commas. A
     * parameter without a name is shown by its 1-based position, and a null value as NULL.
     * Example: an unnamed 5 and a named id that is null give p1='5',id='NULL'.
     */
    private String describeQuery(String sql, List<ColumnValue> params) {
        StringBuffer msg = new StringBuffer();
        msg.append(MessageCatalog.format("Executing cache query: [{0}]", new Object[] { sql }));
        if (params != null && params.size() > 0) {
            boolean first = true;
            StringBuffer pv = new StringBuffer();
            for (int i = 1; i <= params.size(); ++i) {
                if (!first)
                    pv.append(",");
                ColumnValue p = params.get(i - 1);
                String pn = p.getName() == null ? "p" + i : p.getName();
                String pvv = p.getValue() == null ? "NULL" : p.getValue().toString();
                pv.append(pn).append("=").append("'").append(pvv).append("'");
                first = false;
            }
            msg.append(" ").append(MessageCatalog.format("Args: [{0}].", new Object[] { pv.toString() }));
        }
        return msg.toString();
    }

    /**
     * Creates the table when it is absent; otherwise it reconciles the table's columns with the
     * statement. An OwnerCondition statement skips both steps.
     */
    public void ensureTable(TableRef table, AbstractFieldNode condition, Column[] columns, boolean queryMode) throws Exception {
        if (condition instanceof OwnerCondition)
            return;
        if (!tableExists(table)) {
            createTable(table, columns);
        } else {
            alterTable(table, condition, columns, queryMode);
        }
    }

    /**
     * Never throws: any failure, including a failed connect, is reported as false. For
     * PlainAdapter it looks the alias up in USER_TABLES, upper-cased and with single quotes
     * doubled. For other adapters it runs a SELECT on the qualified name and treats success as
     * existence.
     */
    public boolean tableExists(TableRef s) {
        ResultSet rs = null;
        try {
            openConnection();
            if (getDbSession().getAdapter() instanceof PlainAdapter) {
                rs = queryCache("SELECT table_name FROM USER_TABLES WHERE table_name = '" + s.getAlias().toUpperCase().replace("'", "''") + "'", 0,
                        (ExecutionContext) null, LEVEL_DEBUG);
                if (rs.next())
                    return true;
                return false;
            } else {
                // WHERE 0=1 matches no rows, so only whether the statement runs is tested.
                rs = queryCache("SELECT * FROM " + dbSession.renderQualified(s) + " WHERE 0=1", 0, (ExecutionContext) null, LEVEL_DEBUG);
                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            // Releases the connection taken above, also on the early returns from the try block.
            try {
                releaseConnection();
            } catch (Exception ignore) {
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Builds a single CREATE TABLE, with each column's type declaration taken from DbSession for
     * its key flag, type, size, precision and scale. Key columns are gathered into a PRIMARY KEY
     * clause only when enforcePrimaryKeys is on. Example: id (key) and name give CREATE TABLE t
     * (id ..., name ..., PRIMARY KEY (id)).
     */
    private void createTable(TableRef table, Column[] columns) throws Exception {
        openConnection();
        StringBuilder sb = new StringBuilder();
        StringBuilder pk = new StringBuilder();
        sb.append("CREATE TABLE ").append(dbSession.render(table, false)).append(" (");
        boolean firstCell = true;
        try {
            for (int i = 0; i < columns.length; ++i) {
                if (!firstCell)
                    sb.append(", ");
                String columnName = columns[i].getColumnName();
                String columnType = dbSession.typeDeclarationForType(columns[i].isPrimaryKey(), columns[i].getDataType(), columns[i].getSize(),
                        columns[i].getPrecision(), columns[i].getScale());
                sb.append(ResultSetColumnUtil.translateSql(dbSession, columnName)).append(" ").append(columnType);
                if (columns[i].isPrimaryKey()) {
                    if (pk.length() > 0)
                        pk.append(", ");
                    pk.append(ResultSetColumnUtil.translateSql(dbSession, columnName));
                }
                firstCell = false;
            }
            if (pk.length() > 0 && connectionState.enforcePrimaryKeys) {
                // Two closing parentheses: one ends the key list and one ends the column list.
                sb.append(", PRIMARY KEY (").append(pk).append("))");
            } else {
                sb.append(")");
            }
            executeUpdate(sb.toString(), new ArrayList<ColumnValue>(), LEVEL_WARNING);
        } finally {
            releaseConnection();
        }
    }

    /**
     * Brings an existing table in line with the statement's fields, using the lists that
     * compareSchema fills. New columns are added when the database supports adding. Dropping and
     * widening happen only in queryMode. Any failure in the add or modify phase is rethrown as
     * EnsureSchemaException carrying the cause's description.
     */
    private void alterTable(TableRef table, AbstractFieldNode def, Column[] columns, boolean queryMode) throws Exception {
        List<NamedEntity> addcols = new ArrayList<NamedEntity>();
        List<String> dropcols = new ArrayList<String>();
        List<NamedEntity> modcols = new ArrayList<NamedEntity>();
        CloneableList<NamedEntity> cells = def.getFieldList();
        // compareSchema opens and releases its own connection and only appends to the three lists.
        this.compareSchema(table, def, addcols, dropcols, modcols);
        boolean processedAdd = addcols.size() > 0 && dbSession.supportsAddColumn();
        boolean processDrop = (queryMode && dropcols.size() > 0) && dbSession.supportsDropColumn();
        boolean processMod = (queryMode && modcols.size() > 0);
        // In queryMode, when both adding and dropping are supported, a cached column is dropped if
        // its name equals, ignoring case, the bound column name of a non-key field being added.
        // The add below can then recreate it. This loop runs outside the try, so its errors are
        // not wrapped.
        for (NamedEntity addCell : addcols) {
            String an = addCell.getBinding().getColumn().getName();
            for (String dropCell : dropcols) {
                if (processDrop && processedAdd && an.toLowerCase().equals(dropCell.toLowerCase()) && !addCell.getBinding().getColumn().isPrimaryKey()) {
                    dropColumn(table, dropCell);
                    break;
                }
            }
        }
        try {
            // Outside queryMode, an addable new column aborts the call instead of changing the
            // table. The throw is caught below and rethrown wrapped.
            if (!queryMode && processedAdd) {
                throw ErrorFactory2.create("EnsureSchemaException", "Unable to cache data. The table schema has been modified.", new Object[0]);
            } else {
                if (processedAdd) {
                    for (NamedEntity addCell : addcols) {
                        // Types come from columns at the field's position in the field list, so
                        // columns must follow the same order as def's fields. A field that is not
                        // found is skipped.
                        int idx = cells.indexOf(addCell);
                        if (idx > -1) {
                            String columnType = dbSession.typeDeclarationForType(columns[idx].isPrimaryKey(), columns[idx].getDataType(),
                                    columns[idx].getSize(), columns[idx].getPrecision(), columns[idx].getScale());
                            addColumn(table, addCell.getAlternateName(), columnType);
                        }
                    }
                }
                if (processMod) {
                    for (NamedEntity modCell : modcols) {
                        // Key columns are never resized. The new size is the declared size times
                        // bytesPerCharacter, the same value that compareSchema compared against.
                        if (!modCell.getBinding().getColumn().isPrimaryKey()) {
                            String columnType = dbSession.typeDeclarationNamed(modCell.getBinding().getColumn().isPrimaryKey(),
                                    modCell.getBinding().getColumn().getTypeName(), modCell.getBinding().getColumn().getSize() * connectionState.bytesPerCharacter);
                            alterColumn(table, modCell.getAlternateName(), columnType);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw ErrorFactory2.create("EnsureSchemaException", "Unable to alter the table schema. Error: {0}", new Object[] { StringUtil2.describe(e) });
        }
    }

    /**
     * Compares the cached table's columns, read through QueryRunner, with the statement's fields
     * by alternate name, ignoring case. Fields missing from the table go to addCells, and table
     * columns with no field go to dropCells. VARCHAR fields whose cached width is below the scaled
     * declared size go to modCells. A type mismatch is only logged. Returns 1 if anything is to be
     * added, else -1 if anything is to be dropped, else 0.
     */
    int compareSchema(TableRef s, AbstractFieldNode def, List<NamedEntity> addCells, List<String> dropCells, List<NamedEntity> modCells) throws Exception {
        openConnection();
        try {
            List<String> cacheCols = new ArrayList<String>();
            QueryRunner r = new QueryRunner(this, s);
            boolean defineCellSize = false;
            for (int i = 0; i < r.getColumnCount(); i++) {
                QueryRunner.ColumnInfo col = r.getColumn(i);
                cacheCols.add(col.getName());
                for (NamedEntity cell : def.getFieldList()) {
                    Column rc = cell.getBinding().getColumn();
                    if (!StringUtil2.equalsIgnoreCase(col.getName(), cell.getAlternateName()))
                        continue;
                    String asqlType = rc.getTypeName();
                    int type = rc.getDataType();
                    // The declared size is scaled by bytesPerCharacter before comparison. With size 50
                    // and factor 2, a cached column of width 80 gets resized.
                    int size = rc.getSize() * connectionState.bytesPerCharacter;
                    String dsqlType = dbSession.typeDeclarationNamed(rc.isPrimaryKey(), asqlType, col.getSize());
                    // A mismatch is reported only when the type codes differ and neither the
                    // rendered nor the declared type name starts with the cached type name. For
                    // example, a declared VARCHAR2 still matches a cached VARCHAR.
                    if (type != col.getDataType() && !dsqlType.toLowerCase().startsWith(col.getTypeName().toLowerCase())
                            && !asqlType.toLowerCase().startsWith(col.getTypeName().toLowerCase())) {
                        log(MessageCatalog.format("Column {0} datatype '{1}' does not match the datatype found in the cache.", cell.getAlternateName(),
                                asqlType), LEVEL_ERROR);
                    } else if (type == Types.VARCHAR) {
                        // Only growth is requested: a cached column wider than needed is left
                        // alone.
                        if (col.getSize() < size && !defineCellSize) {
                            modCells.add(cell);

                            log(MessageCatalog.format("Column {0} size ({1}) does not match the column size found in the cache ({2}).", cell
                                    .getAlternateName(), size, col.getSize()), LEVEL_ERROR);
                        }
                    }
                }
            }
            CloneableList<NamedEntity> cells = def.getFieldList();
            for (NamedEntity cell : cells) {
                String cn = cell.getAlternateName();
                boolean exists = false;
                for (int a = 0; a < cacheCols.size(); a++) {
                    if (ByteUtil.equalsIgnoreCase(cacheCols.get(a), cn)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    log("The column [" + cn + "] has been added to the schema.", LEVEL_ERROR);
                    addCells.add(cell);
                }
            }

            // Reverse check: a cached column with no field of the same name, ignoring case, is
            // listed for dropping.
            for (String cc : cacheCols) {
                boolean exists = false;
                for (NamedEntity cell : cells) {
                    if (ByteUtil.equalsIgnoreCase(cc, cell.getAlternateName())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    log("The column [" + cc + "] is no longer a part of the schema.", LEVEL_ERROR);
                    dropCells.add(cc);
                }
            }

        } finally {
            releaseConnection();
        }
        if (addCells.size() > 0)
            return 1;
        if (dropCells.size() > 0)
            return -1;
        return 0;
    }

    private void dropColumn(TableRef s, String columnName) throws Exception {
        modifyColumn(s, columnName, null, true);
    }

    private void addColumn(TableRef s, String columnName, String columnType) throws Exception {
        modifyColumn(s, columnName, columnType, false);
    }

    /**
     * Builds ALTER TABLE t ADD c type, or ALTER TABLE t DROP COLUMN c, with the name passed
     * through dbSession.quote. A drop passes a null type, so nothing follows the name.
     */
    private void modifyColumn(TableRef s, String columnName, String columnType, boolean drop) throws Exception {
        String alterType = drop ? " DROP COLUMN " : " ADD ";

        String alter = "ALTER TABLE " + dbSession.renderQualified(s) + alterType + dbSession.quote(columnName)
                + (columnType == null ? "" : " " + columnType);

        // lock is static, so schema changes from all Session instances run one at a time.
        synchronized (lock) {
            openConnection();
            try {
                executeUpdate(alter, (List<ColumnValue>) null);
            } finally {
                releaseConnection();
            }
        }

    }

    /**
     * Chooses the ALTER wording by adapter. QuotedNameAdapter, HsqlDialect and AccessDialect get
     * ALTER and the rest get MODIFY. COLUMN is added except for PlainAdapter, and HsqlDialect also
     * gets TYPE. Example: HsqlDialect gives ALTER TABLE t ALTER COLUMN c TYPE type; PlainAdapter
     * gives ALTER TABLE t MODIFY c type.
     */
    private void alterColumn(TableRef s, String columnName, String columnType) throws Exception {
        StringBuilder alter = new StringBuilder("ALTER TABLE ");
        alter.append(dbSession.renderQualified(s));
        if (dbSession.getAdapter() instanceof QuotedNameAdapter || dbSession.getAdapter() instanceof HsqlDialect || dbSession.getAdapter() instanceof AccessDialect) {
            alter.append(" ALTER");
        } else {
            alter.append(" MODIFY");
        }
        alter.append(dbSession.getAdapter() instanceof PlainAdapter ? " " : " COLUMN ");
        alter.append(dbSession.quote(columnName));

        if (dbSession.getAdapter() instanceof HsqlDialect) {
            alter.append(" TYPE");
        }
        alter.append(" ").append(columnType);

        synchronized (lock) {
            openConnection();
            try {
                executeUpdate(alter.toString(), null, LEVEL_WARNING);
            } finally {
                releaseConnection();
            }
        }
    }

    /**
     * Deletes every row of the active run's table and fails when no run is active.
     */
    public void clearTable() throws Exception {
        checkChangeSetActive();
        executeUpdate(StringUtil2.format("DELETE FROM {0}", new String[] { dbSession.renderQualified(currentTable) }), new ArrayList<ColumnValue>());
    }

    /**
     * Deletes every row of the table, if it exists.
     */
    public void truncateTable(TableRef s) throws Exception {
        // tableExists opens and releases inside this open, so the count stays above zero and the
        // connection is not closed in between.
        synchronized (lock) {
            openConnection();
            try {
                if (tableExists(s)) {
                    executeUpdate("DELETE FROM " + dbSession.renderQualified(s), (List<ColumnValue>) null);
                }
            } finally {
                releaseConnection();
            }
        }
    }

    public void dropTable(TableRef s) throws Exception {
        synchronized (lock) {
            openConnection();
            try {
                if (tableExists(s)) {
                    String drop = "DROP TABLE " + dbSession.renderQualified(s);
                    executeUpdate(drop, (List<ColumnValue>) null);
                }
            } finally {
                releaseConnection();
            }
        }

    }

    private void checkChangeSetActive() throws Exception {
        if (currentTable == null) {
            throw ErrorFactory2.create("EnsureChangeSetException", "Can only modify cache while in a changeset that is active", new Object[0]);
        }
    }

    /**
     * Rows written since the last batch commit, counted across insert, delete and update.
     */
    private int batchCount = 0;

    /**
     * Called before each row write. When batchSize is positive, the write that finds the count at
     * batchSize first commits the earlier rows, turns auto-commit off again and restarts the
     * count. Example with batchSize 3: writes 1 to 3 raise the count to 3; write 4 commits first
     * and leaves the count at 1.
     */
    private void commitIfBatchFull() throws Exception {
        if (!suppressCommit && connectionState.batchSize > 0) {
            if (batchCount >= connectionState.batchSize) {
                dbSession.commit();
                log("Submitting Transaction: ", LEVEL_WARNING);
                dbSession.setAutoCommit(false);
                batchCount = 0;
            }
            batchCount++;
        }
    }

    /**
     * The parameters are read from getRows right after getInsertStatement, so they belong to that
     * statement.
     */
    public void insertRow(ResultCursor xc) throws Exception {
        checkChangeSetActive();
        commitIfBatchFull();
        PreparedStatement insertStatement = statements.getInsertStatement(xc);
        List<ColumnValue> params = statements.getRows();
        executeUpdate(insertStatement, statements.getInsertSql(), params);
    }

    public void deleteRow(ResultCursor xc) throws Exception {
        checkChangeSetActive();
        commitIfBatchFull();
        PreparedStatement stmt = statements.getDeleteStatement(xc);
        List<ColumnValue> params = statements.getRows();
        executeUpdate(stmt, statements.getDeleteSql(), params);
    }

    /**
     * Returns false without querying when no select statement is available or primary keys are not
     * enforced, so saveRow then inserts. Otherwise the row exists if the keyed SELECT returns at
     * least one row.
     */
    private boolean rowExists(ResultCursor xc) throws Exception {
        PreparedStatement stmt = statements.getSelectStatement(xc);
        if (stmt == null || !connectionState.enforcePrimaryKeys)
            return false;
        List<ColumnValue> params = statements.getRows();
        queryPrepared(stmt, statements.getSelectSql(), 0, params, 5);
        return dbSession.next();
    }

    /**
     * When CachedStatements asks for a refresh, the update statement is run as a query, and the
     * result is 1 if it returned a row and 0 otherwise. Otherwise it is executed and its update
     * count is returned.
     */
    private int updateRow(ResultCursor xc) throws Exception {
        checkChangeSetActive();
        commitIfBatchFull();
        PreparedStatement stmt = statements.getUpdateStatement(xc);
        List<ColumnValue> params = statements.getRows();
        if (statements.needsRefresh()) {
            queryPrepared(stmt, statements.getUpdateSql(), 0, params);
            boolean hasParent = dbSession.next();
            // Closes the result before returning, since only whether a row came back is needed.
            dbSession.closeResultSet();
            return hasParent ? 1 : 0;
        }
        return executeUpdate(stmt, statements.getUpdateSql(), params);
    }

    public String renderStatement(ParsedStatement sel) throws Exception {
        return dbSession.renderExpression(sel);
    }

    public String translate(ParsedStatement statement) throws Exception { return renderStatement(statement); }

    public void renameTable(TableRef old, TableRef s) throws Exception {
        openConnection();
        try {
            executeUpdate(dbSession.renderPair(old, s), (List<ColumnValue>) null);
        } finally {
            releaseConnection();
        }
    }

    /**
     * Upsert: updates when rowExists finds the row and inserts otherwise. Without
     * enforcePrimaryKeys every call inserts.
     */
    public void saveRow(ResultCursor xc) throws Exception {
        checkChangeSetActive();
        if (rowExists(xc)) {
            updateRow(xc);
        } else {
            insertRow(xc);
        }
    }

    /**
     * Messages are dropped when no batch processor is attached.
     */
    public void log(String message, int level) {
        if (batchProcessor != null) {
            batchProcessor.log(message, level);
        }
    }

    /**
     * Config of the owning connection, or null when none is attached.
     */
    @Override
    public ConfigSource2 getSourceInfo() {
        if (owner == null) {
            return null;
        }
        return owner.getConfig();
    }

    @Override
    public void setContext(RemoteFileService context) {
        // The cast accepts only an AbstractCsvConnection; any other type throws
        // ClassCastException.
        owner = (AbstractCsvConnection) context;
    }

    @Override
    public boolean hasMoreRows() throws Exception {
        return committable;
    }

    @Override
    public void setFetchSize(int rows) throws Exception {

    }

    @Override
    public void close() throws Exception {

    }

    @Override
    public String[] getCatalogs() throws Exception {
        return new String[0];
    }

    @Override
    public ParameterSet[] listSchemas(String catalogue) throws Exception {
        return new ParameterSet[0];
    }

    @Override
    public RowSet[] listTables(String schema, String tableNamePattern, String catalogue) throws Exception {
        return new RowSet[0];
    }

    @Override
    public RowSet[] listViews(String schema, String viewChange, String catalogue) throws Exception {
        return new RowSet[0];
    }

    @Override
    public Column[] listColumns(String ts, String ss, String catalogue) throws Exception {
        return new Column[0];
    }

    @Override
    public ForeignKeyInfo[] listForeignKeys(String s, String d, String catalogue) throws Exception {
        return new ForeignKeyInfo[0];
    }

    @Override
    public IndexInfo[] listIndexes(String s, String caseDiag, String catalogue) throws Exception {
        return new IndexInfo[0];
    }

    @Override
    public ProcedureColumnInfo[] listProcedureColumns(String info, String key, String catalogue) throws Exception {
        return new ProcedureColumnInfo[0];
    }

    @Override
    public ResultCursor executeQuery(Query query) throws Exception {
        return null;
    }

    /**
     * Three paths. A statement with a memory query runs that SQL on the cache and returns a
     * ResultSetImpl with setEnabled(false). Otherwise a clone is rewritten and rendered; reads (a
     * select, a deleted-rows query, a procedure, or anything when owner.alwaysQuery is true)
     * return a ResultSetImpl over the cache result. Everything else runs as an update and returns
     * a ResultSlice holding the count.
     */
    @Override
    public ResultCursor executeQuery(Query query, ExecutionContext params, int maxRowCount) throws Exception {
        // Reapplies the current options to the adapter before each query, so options set through
        // setOptions take effect on the identifier case.
        applyState(getState());
        ParsedStatement parsed = query.getParsed();
        String sql = parsed.getListener();
        if (parsed.getMemoryQuery() != null) {
            // The memory query's SQL runs on the cache directly and skips the rewrite below.
            ResultSet result = queryCache(parsed.getMemoryQuery().getSql(), maxRowCount, params);
            ResultSetImpl set = new ResultSetImpl(null, result, -1, null);
            set.setEnabled(false);
            return set;
        }

        SqliteConnectionSettings settings = new SqliteConnectionSettings();
        settings.set(ConnectionProperty.SourceResolvesFunctions, true);
        settings.set(ConnectionProperty.SourceResolvesAliases, true);
        ConfigSource2 config = settings.createConfig();
        try {
            // Rewriting a clone leaves the original parsed statement unchanged for the column
            // mapping below. If the rewrite fails, the error is logged and sql keeps the listener
            // text.
            ParsedStatement copy = (ParsedStatement) parsed.clone();
            SelectRewriter norm = new SelectRewriter(copy, new DefaultFilter(), config);
            norm.rewriteStatement(copy);
            sql = dbSession.renderExpression(copy);
        } catch (Exception e) {
            log(StringUtil2.format("Normalizing '{0}' query is failed. Error:{1}.", new String[] { sql, e.getMessage() }), Session.LEVEL_ERROR);
        }
        if (owner.alwaysQuery() || parsed.getSelect() != null || parsed.getGetDeleted() != null || parsed.getMemoryQuery() != null
                || parsed.getProcedure() != null) {
            ResultSet result = queryCache(sql, maxRowCount, params);
            AbstractFieldNode updatedBuffer = parsed.getBuffer();
            // Maps the result's columns to the statement's fields; the map is used for the query
            // rewrite and for column resolution.
            Hashtable scm = ResultSetImpl.buildColumnMap(result, parsed.getBuffer(), parsed.getBuffer().getTableName());
            if (parsed.getSelect() != null && parsed.getSelect().needsRewrite()) {
                SqlText qc = QueryOptimizer.rewriteQueryWithTables(parsed, scm, null);
                updatedBuffer = qc.getBuffer();
            }
            ResultCursor set = new ResultSetImpl(null, result, updatedBuffer, -1, null);

            if (parsed.getSelect() != null) {
                TableRef updatedFrom = updatedBuffer == null ? new TableRef("") : updatedBuffer.getTable();
                ParameterResolver resolver = new ParameterResolver(owner);
                resolver.load(parsed.getBuffer());
                // The result is wrapped only when the resolver loaded entries from the statement's
                // fields.
                if (resolver.hasEntries()) {
                    MetadataColumnResolver r = new MetadataColumnResolver(owner, resolver, updatedFrom.getCatalog(), updatedFrom.getSchema(),
                            updatedFrom.displayName(), scm);
                    r.setContext(updatedBuffer);
                    set = new WrapperResultSet(set, updatedBuffer, owner, true);
                }
            }

            return set;
        } else {
            // The update is logged at debug level, and the returned ResultSlice carries only the
            // count.
            int updateCount = executeUpdate(sql, params);
            return new ResultSlice(updateCount);
        }
    }

    @Override
    public void open() throws Exception {

    }

    @Override
    public void reset() throws Exception {
        dbSession.connect();
    }

    @Override
    public void cancel() throws Exception {
        dbSession.close();
    }

    @Override
    public ConnectionProperties getInner() throws Exception {
        return null;
    }

    @Override
    public void beginTransaction() throws Exception {
        // Through setAutoCommit this also sets committable, so a later finish without commit still
        // commits.
        setAutoCommit(true);
    }

    @Override
    public void commit() throws Exception {
        dbSession.commit();
    }

    @Override
    public void rollback() throws Exception {
        dbSession.rollback();
    }

    /**
     * Also stores the flag in committable, which finish reads. With no DbSession only the flag
     * changes.
     */
    @Override
    public void setAutoCommit(boolean auto) throws Exception {
        if (dbSession != null) {
            dbSession.setAutoCommit(auto);
        }
        this.committable = auto;
    }

    @Override
    public int getRowCount() throws Exception {
        return 0;
    }

    private EventSink2 eventSink;

    @Override
    public void setParent(EventSink2 sink) {
        this.eventSink = sink;
    }

    @Override
    public EventSink2 getParent() {
        return this.eventSink;
    }

    /**
     * When true, cache, finish and the batch commits leave auto-commit and commits to the caller.
     */
    public boolean suppressCommit = false;
    static final String[] JSON_FUNCTIONS = { "JSON_EXTRACT", "JSON_AVG", "JSON_COUNT", "JSON_MAX", "JSON_MIN", "JSON_SUM" };
    static final String[] functionNames = JSON_FUNCTIONS;

    /**
     * Static, so it is shared by every Session in the JVM.
     */
    private static final Object lock = new Object();

    /**
     * Table of the active caching run. It is null outside a run, which makes row writes fail.
     */
    private TableRef currentTable = null;

    private DbSession dbSession;
    /**
     * True between cache and finish; blocks a second cache call.
     */
    private boolean caching;
    /**
     * Read by finish: true forces a commit even when commit is false.
     */
    private boolean committable;

    // column names per upper-cased table name
    private Hashtable<String, List<String>> tableColumns = new Hashtable<>();

    /**
     * Number of openConnection calls not yet released.
     */
    private int openCount = 0;
    /**
     * When set, releaseConnection leaves the connection open and the count unchanged.
     */
    boolean keepOpen = false;
    private int timeout = 5000;
    public boolean closeOnDisconnect = true;
    private CachedStatements statements;

    /**
     * Replaced by applyState on construction and before each executeQuery.
     */
    private ConnectionState connectionState = new ConnectionState();

    public BatchProcessor batchProcessor;
    public AbstractCsvConnection owner;

    /**
     * Where the session's batch processor reports: the log of the connection that owns the
     * session; a session without an owner logs nothing.
     */
    public ProgressListener8 logger = new ProgressListener8() {
        public void onProgress(String message, int level) {
            if (owner != null)
                owner.onProgress(message, level);
        }
    };

    private String cacheLabel;
    private String cacheLocation;
    public MetadataSource metadataSource;

    static final int MODE_SCHEMA = 1;
    static final int MODE_DATA = 2;
    static final int MODE_ALL = 4;

    static final int LEVEL_ERROR = 1;
    static final int LEVEL_WARNING = 2;
    static final int LEVEL_INFO = 3;
    static final int LEVEL_DEBUG = 4;

    /**
     * Uses the generic database type and default options.
     */
    public Session(String driverName, String connectionString) throws Exception {
        this(driverName, connectionString, DatabaseType.Generic, new ConnectionState(), null);
    }

    public Session(String driverName, String connectionString, DatabaseType type, ConnectionState connectionState) throws Exception {
        this(driverName, connectionString, type, connectionState, null);
    }

    /**
     * Driver and connection string must be non-empty, or CacheException is thrown. applyState uses
     * dbSession, so it runs only after dbSession is created.
     */
    public Session(String driverName, String connectionString, DatabaseType type, ConnectionState connectionState, String cacheDrive) throws Exception {
        if (driverName == null || driverName.length() <= 0) {
            throw ErrorFactory2.create("CacheException", "No driver for the cache database was configured. Set this with the CacheDriver property.",
                    new Object[0]);
        }
        if (connectionString == null || connectionString.length() <= 0) {
            throw ErrorFactory2.create("CacheException", "The connection string to the cache was not configured. Set this with the CacheConnection property.",
                    new Object[0]);
        }
        dbSession = new DbSession(driverName, connectionString, type, connectionState, cacheDrive);
        this.applyState(connectionState);
        // The statements holder exists from construction; cache replaces it for each run.
        statements = new CachedStatements(this);
        this.cacheLocation = cacheDrive;
    }

    public TableRef getCurrentTable() {
        return currentTable;

    }

    public TableRef getTableName() { return getCurrentTable(); }

    public AbstractFieldNode getCurrentStatement() {
        return currentStatement;
    }

    public Statement2 getStatement() { return getCurrentStatement(); }

    private AbstractFieldNode currentStatement;

    /**
     * Copies the identifier case settings to the adapter's name format, each only when its
     * matching has...Setting flag is set, so an unset option leaves the adapter's case as it was.
     * replaceInvalidDatesWithNull is passed to setInitialized on every call.
     */
    void applyState(ConnectionState connectionState) {
        this.connectionState = connectionState;
        if (this.connectionState.hasUpperCaseIdentifierSetting) {
            boolean uc = this.connectionState.storesUpperCaseIdentifiers;
            this.dbSession.getAdapter().getNameFormat().setUpperCase(uc);
        }

        if (this.connectionState.hasLowerCaseIdentifierSetting) {
            boolean lc = this.connectionState.storesLowerCaseIdentifiers;
            this.dbSession.getAdapter().getNameFormat().setLowerCase(lc);
        }
        dbSession.getAdapter().setInitialized(this.connectionState.replaceInvalidDatesWithNull);
    }

    ConnectionState getState() {
        return this.connectionState;
    }
}
