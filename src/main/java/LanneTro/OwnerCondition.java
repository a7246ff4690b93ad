/*
 * Loads rows into a staging table named after the target plus "_TEMP", using batched prepared
 * inserts, and then moves the staged rows into the target table. Callers run load (or prepare),
 * then addRow repeatedly until it returns false, then finish, which merges and drops the staging
 * table. The merge is a dialect-specific upsert when the server version allows it, a plain INSERT
 * ... SELECT when no column is a key, or a row-by-row insert/update. open must run before addRow
 * or finish, because it sets up the connection, the SQL fragments, keyIndexes and the batch size
 * that every later step relies on.
 */
package LanneTro;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class OwnerCondition {

    public static final String TEMP_SUFFIX = "_TEMP";
    public static final String BATCH_NOT_SUPPORTED = "Batch Processor: Cache server or cache driver does not support batch operations. Using single statements.";
    public static final String STARTED_TRANSACTION = "Batch Processor: Started transaction";
    public static final String ENDED_TRANSACTION = "Batch Processor: Ended transaction";
    public static final String EXECUTING_QUERY = "Batch Processor: Executing query: ";
    public static final String EXECUTING_MERGE = "Batch Processor: Executing merge from [{0}] to [{1}]";
    public static final String MERGE_QUERY = "Batch Processor: Merge query: ";
    public static final String EXECUTED_MERGE = "Batch Processor: Executed merge from [{0}] to [{1}]. Transaction ended.";
    public static final String MERGE_WITHOUT_UPSERT = "Batch processor: Executing merge without upsert";
    public static final String EXECUTED_DROP = "Batch Processor: Executed query: DROP TABLE [{0}].";
    public static final String DROP_FAILED = "Batch Processor: Failed to drop table [{0}]. Error message: [{1}].";

    /**
     * Column metadata. Its order fixes the position of every placeholder in the insert and update
     * statements, and the indexes stored in keyIndexes.
     */
    private ColumnInfo2[] columns;
    /**
     * Main connection, opened in open. Batched inserts, merge statements and DDL all run on it,
     * and close sets it back to null.
     */
    private Connection connection = null;
    private Dialect2 dialect;
    /**
     * Prepared INSERT into the staging table. It exists only after open(true) and is reused for
     * every batched row.
     */
    private PreparedStatement statement = null;
    private String updateSql;
    private String catalog;
    private String connectionKey;
    private String insertSql;

    public String targetName;
    public String tempName;

    //Column names for the target and temp tables
    public List<String> columnNames;
    /**
     * Comma-separated quoted column list built by buildSql. mergeWithoutUpsert uses it to read the
     * staging table in column order.
     */
    private String selectColumns;
    private String updateSetClause;
    private String insertValuesClause;

    // Sql object for target table
    public SqlIdentifier targetTable;
    public SqlIdentifier tempTable;


    /**
     * Query handed to load. createTempTable passes it to session.ensureSchema when the staging
     * table is built from column metadata.
     */
    private AbstractStatement sourceTable;

    /**
     * Rows added since the last open. It drives the batch flush points, and finish uses it to
     * decide whether anything needs merging.
     */
    private long rowCount = 0;

    private ResultSetParameters parameterBinder;

    //Determine how many rows to send to the driver at a time
    private int batchSize = 100;

    // maximum rows setting taken from the cache settings
    private int maxRows = 300;
    /**
     * Zero-based positions of the key columns within columns, in column order. The value stays
     * null until buildSql runs.
     */
    public int[] keyIndexes = null;

    private CacheConnection session;


    // false once a leftover temp table was found or the merge failed
    public boolean ok = true;

    private EntryHandler logger;

    // indicates if the upsert transformation is supported
    public boolean mergeSupported = true;
    // indicates if manual insert mode was started
    public boolean started = false;
    public boolean tempTableUsed = false;
    /**
     * Names of the key columns, kept parallel to keyIndexes so that loadExistingKeys can select
     * them from the target table.
     */
    public String[] keyColumns = null;

    public OwnerCondition(CacheConnection session, ColumnInfo2[] columns, AbstractStatement cq) {
        this.session = session;
        this.columns = columns;
        this.targetName = cq.getTableName();
        this.targetTable = cq.getTable();
        // The staging name is the target name with TEMP_SUFFIX added, passed through the driver's
        // length limit on names.
        this.tempName = ReplicateCommand.limitLength(this.session.getDriver(), this.session.getSettings().columnNameMaxSize, this.targetName, TEMP_SUFFIX);
        this.tempTable = new SqlIdentifier(targetTable.getSchema(), targetTable.getTable(), tempName, tempName);
    }

    /**
     * Sets up a fresh staging table for the query. A staging table left over before this call
     * triggers recovery first.
     */
    public void load(AbstractStatement query) throws Exception {
        // check if the temporary table already exists
        if (session.tableExists(tempTable)) {
            // open(false) connects and builds the SQL fragments without recreating the table.
            // finish needs those fragments to merge the leftover rows.
            open(false);
            ok = false;
            tempTableUsed = true;
            // if the target table exists too, either drop the leftover temp table or merge it
            if (session.tableExists(targetTable)) {
                // With dropExisting or withTruncate set, the leftover staged rows are discarded.
                // Otherwise finish(true) merges them into the target even though rowCount is 0.
                if (session.getSettings().dropExisting || session.getSettings().withTruncate) {
                    dropTable(tempTable);
                } else {
                    // we go ahead
                    finish(true);
                }
            }

        }
        // finish closes the connection, so this second open reconnects. It then recreates the
        // staging table and prepares the insert for the new rows.
        open(true);
        sourceTable = query;
    }

    /**
     * Reads the driver settings, connects and rebuilds every SQL fragment, then resets rowCount.
     * With prepare true it also recreates the staging table and prepares its INSERT.
     */
    private void open(boolean prepare) throws Exception {
        logger = session.logger;
        dialect = session.getDriver().getDialect();
        connectionKey = session.getDriver().getUrl();
        catalog = session.getDriver().getSchema();
        batchSize = session.getSettings().batchSize;
        maxRows = session.getSettings().commandTimeout;
        // The connection must exist before checkVersion, which reads the server version from its
        // metadata.
        connection = dialect.connect(connectionKey);
        mergeSupported = checkVersion();

        // build the column lists and SQL fragments
        buildSql();
        // A fresh count makes the first addRow after any open start a new transaction.
        rowCount = 0;
        started = true;

        if (prepare) {
            createTempTable(session.getSettings().useTempTable);
            // insert statement for the temp table
            insertSql = "INSERT INTO " + session.getDriver().quoteQualifiedName(tempTable) + insertValuesClause;
            statement = connection.prepareStatement(insertSql);
        }
        // The binder is rebuilt against the target table on each open. addRow and
        // mergeWithoutUpsert read row values through it.
        parameterBinder = new ResultSetParameters(session, targetTable);


    }

    /**
     * Compares the server version with the minimum version reported by the dialect, major part
     * first and then minor. For example, server "8.0.34" against required "8.0" gives equal majors
     * and minor 0 >= 0, so the result is true; "5.7" against "8.0" is false.
     */
    private boolean checkVersion() {
        try {
            String version = dialect.getSchema();
            // no minimum version, so the upsert is not supported
            if (version == null) {
                return false;
            }
            String ver = null;
            // For DelimitedDialect the version is assembled as major.minor from the metadata.
            // Every other dialect uses the product version string as the server reports it.
            if (dialect instanceof DelimitedDialect) {
                ver = connection.getMetaData().getDatabaseMajorVersion() + "." + connection.getMetaData().getDatabaseMinorVersion();
            } else {
                ver = connection.getMetaData().getDatabaseProductVersion();
            }

            String[] srvVer = StringUtil.split(ver, true, ".");
            String[] verRq = StringUtil.split(version, true, ".");
            // check version
            int sv = StringUtil.toInt(srvVer[0]);
            int vr = StringUtil.toInt(verRq[0]);

            if (sv > vr) {
                return true;
            }
            if (sv != vr) {
                return false;
            }
            // The minor parts are compared only when the majors match. A version without a minor
            // part fails here, and the catch turns that failure into false.
            if (StringUtil.toInt(srvVer[1]) < StringUtil.toInt(verRq[1])) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            // Any failure while reading or parsing a version counts as unsupported, so finish
            // falls back to mergeWithoutUpsert.
            return false;
        }
    }

    /**
     * Same as load, under another name.
     */
    public void prepare(AbstractStatement query) throws Exception { load(query); }

    /**
     * Same as addRow, under another name.
     */
    public boolean writeRow(QueryResult rs, boolean insert) throws Exception { return addRow(rs, insert); }

    // adds the row to the batch and executes the batch once it reaches the batch size; returns whether more rows follow
    public boolean addRow(QueryResult rs, boolean insert) throws Exception {
        // Precondition: rs is already positioned on the row to add, because this method advances
        // it only after binding.
        boolean batchExecuted = false;
        rowCount += 1;
        if (rowCount == 1) {
            // Auto-commit is turned off on the first row, so each batch becomes one explicit
            // transaction committed below.
            connection.setAutoCommit(false);
            logger.handleEntry("Batch Processor: Started transaction", 1);
            logger.handleEntry(MessageCatalog.format("Batch Processor: Preparing statement: [{0}].", new Object[]{insertSql}), 4);

        }

        // Key values are taken from the raw row, not the bound values.
        Object[] keyValues = new Object[keyIndexes.length];
        for (int i = 0; i < keyIndexes.length; i++) {
            keyValues[i] = rs.getValue(keyIndexes[i]);
        }

        // set prepared statement values from the Driver

        Object[] rowValues;
        parameterBinder.bind(rs);
        logger.handleEntry(MessageCatalog.format("Batch Processor: Prepared Parameters: {0}.", new Object[]{parameterBinder.getLog()}), 4);
        rowValues = parameterBinder.getValues();
        // For an insert, bindParameters binds every column in order and ignores keyValues.
        bindParameters(statement, true, keyValues, rowValues);

        statement.addBatch();

        // Each full batch is executed and committed at once. For example, with batchSize 100 and
        // 250 rows, commits happen at rows 100 and 200, and endBatch flushes the last 50.
        if (rowCount % batchSize == 0) {
            statement.executeBatch();
            logger.handleEntry("Batch Processor: Ended transaction", 1);
            connection.commit();
            statement.clearBatch();
            batchExecuted = true;
        }

        // Advancing here lets the return value drive the caller's loop. The last row triggers
        // endBatch, which flushes and closes the insert statement.
        boolean hasMore = rs.next();
        if (hasMore && batchExecuted) {
            logger.handleEntry("Batch Processor: Started transaction", 1);
        }
        if (!hasMore) {
            endBatch();
        }

        return hasMore;
    }

    public void dropTable(SqlIdentifier tableName) throws Exception {
        dropTable(tableName, true);
    }

    /**
     * When throwException is false, a failed DROP is swallowed without any log entry.
     */
    public void dropTable(SqlIdentifier tableName, boolean throwException) throws Exception {

        try {
            execute4("DROP TABLE " + session.getDriver().quoteQualifiedName(tableName));
        } catch (Exception ex) {
            if (throwException) {
                logger.handleEntry(StringUtil.format("Batch Processor: Failed to drop table [{0}]. Error message: [{1}].", new String[]{tableName.getColumn(), StringUtil.getErrorMessage(ex)}), 1);
                throw ex;
            }
        }
        // This entry is written after any drop that did not rethrow.
        logger.handleEntry(StringUtil.format("Batch Processor: Executed query: DROP TABLE [{0}].", new String[]{tableName.getColumn()}), 1);
    }

    /**
     * Each resource is closed separately and its errors are ignored. The fields are nulled, so a
     * second call does nothing.
     */
    public void close() {
        if (statement != null) {
            try {
                statement.close();
            } catch (Exception ex) {
            }
            statement = null;
        }
        if (connection != null) {
            try {
                if (!connection.isClosed()) {
                    connection.close();
                }
            } catch (Exception ex) {
            }
            connection = null;
        }
    }

    /**
     * Replaces any existing staging table, then builds a new one. When the target exists, the new
     * table copies the target's structure; otherwise it comes from column metadata.
     */
    private void createTempTable(boolean useTemp) throws Exception {
        StringBuilder sb = new StringBuilder();
        String targetTableName = session.getDriver().quoteQualifiedName(targetTable);
        String tempTableName = session.getDriver().quoteQualifiedName(tempTable);

        if (session.tableExists(tempTable)) {
            dropTable(tempTable);
        }

        // SQLite and Derby, or a target that does not exist yet, get the schema from the column
        // metadata through ensureSchema rather than from the target table.
        if ((dialect instanceof SqliteDialect) || (dialect instanceof DerbyDialect) || !session.tableExists(targetTable)) {
            session.ensureSchema(tempTable, sourceTable, columns, useTemp);
        } else {
            if (dialect instanceof MysqlDialect) {
                try {
                    // For MySQL the target's own CREATE statement is copied under the staging
                    // name. If that fails, the CREATE ... SELECT form below is used instead.
                    sb.append(OwnerCondition.createTableLike(connection, targetTableName, tempTableName));
                } catch (Exception e) {
                    logger.handleEntry(MessageCatalog.format("Error: {0}", new Object[]{e.getMessage()}), 1);
                    sb.append("CREATE TABLE ").append(tempTableName).append(" SELECT * FROM ").append(targetTableName).append(" WHERE 1=0");
                }
            } else if (dialect instanceof LegacyDialect || dialect instanceof ViewTable) {
                // WHERE 1=0 copies the column layout but no rows. The other copy-by-select
                // branches rely on the same trick.
                sb.append("SELECT * INTO ").append(tempTableName).append(" FROM ").append(targetTableName).append(" WHERE 1=0");
            } else if (dialect instanceof PostgresqlDialect) {
                // PostgreSQL's LIKE clause copies the column definitions from the target.
                sb.append("CREATE TABLE ").append(tempTableName).append(" ( LIKE ").append(targetTableName).append(")");
            } else {
                sb.append("CREATE TABLE ").append(tempTableName).append(" AS SELECT * FROM ").append(targetTableName).append(" WHERE 1=0");
            }
            execute4(sb.toString());
            logger.handleEntry(MessageCatalog.format("Executed query: [{0}].", new Object[]{sb.toString()}), 3);
        }
    }

    /**
     * Moves the staged rows into the target inside one transaction, then drops the staging table
     * and closes. With force false and no rows added, it only drops and closes. On failure, ok is
     * set to false, the connection is closed without a commit, and the staging table is kept.
     */
    public void finish(boolean force) throws Exception {
        // No key columns means no way to match rows, so the staged rows are simply appended to the
        // target.
        boolean withoutUpsert = keyIndexes.length == 0;
        if (force || rowCount > 0) {
            connection.setAutoCommit(false);
            try {
                String targetTableName = session.getDriver().quoteQualifiedName(targetTable);
                String tempTableName = session.getDriver().quoteQualifiedName(tempTable);

                if (withoutUpsert) {

                    // SELECT * depends on the staging table having the target's column order,
                    // which the copy-by-structure branches of createTempTable produce.
                    String query = "INSERT INTO " + targetTableName + " SELECT * FROM " + tempTableName;
                    logger.handleEntry("Batch Processor: Executing query: " + query, 1);
                    execute4(query);
                } else {

                    // execute update/insert
                    logger.handleEntry(StringUtil.format("Batch Processor: Executing merge from [{0}] to [{1}]", new String[]{tempName, targetName}), 1);
                    String mergeQuery = dialect.getMergeQuery(targetTableName, tempTableName, columnNames, keyIndexes);

                    // An empty merge query from the dialect, or a server below the dialect's
                    // minimum version, switches to mergeWithoutUpsert.
                    if (!StringUtil.isEmpty(mergeQuery) && mergeSupported) {

                        logger.handleEntry("Batch Processor: Merge query: " + mergeQuery, 1);
                        execute4(mergeQuery);
                    } else {
                        mergeWithoutUpsert();
                    }
                }

            } catch (Exception ex) {
                ok = false;
                close();
                throw ex;
            }
            // The commit runs only when the try block completed, so a failed merge leaves the
            // target as it was before the transaction.
            connection.commit();
            connection.setAutoCommit(true);
            logger.handleEntry(StringUtil.format("Batch Processor: Executed merge from [{0}] to [{1}]. Transaction ended.", new String[]{tempName, targetName}), 1);

        }
        // The staging table is dropped after a successful merge and also when there was nothing to
        // merge.
        dropTable(tempTable);
        close();
    }

    /**
     * Flushes the final partial batch. A partial batch exists when rowCount is not a multiple of
     * batchSize. The statement is closed only after that flush.
     */
    private void endBatch() throws Exception {
        // With no rows counted, there is nothing to merge: the staging table is dropped,
        // everything is closed, and the session's cacheProvider is cleared.
        if (rowCount == 0) {
            dropTable(tempTable);
            close();
            session.cacheProvider = null;
        } else {
            if (rowCount % batchSize != 0) {
                statement.executeBatch();
                connection.commit();
                logger.handleEntry("Batch Processor: Ended transaction", 1);
                statement.clearBatch();
            }
            if (statement != null)
                statement.close();
        }


    }

    /**
     * Binds one row in the placeholder order of the statement it targets. An insert takes every
     * column in order. An update takes the non-key columns for SET and then the key values for
     * WHERE. For columns id(key), name, age, the update binds name to 1, age to 2 and id to 3.
     */
    private void bindParameters(PreparedStatement statement, boolean isInsert, Object[] keyValues, Object[] rowValues) throws Exception {
        int iDest = 0;
        for (int iSource = 0; iSource < columnNames.size(); iSource++) {
            boolean isKey = false;
            if (!isInsert) {
                for (int k : keyIndexes) {
                    if (iSource == k) {
                        isKey = true;
                    }
                }
            }
            if (!isKey) {
                bindValue(statement, iDest++, rowValues[iSource]);
            }
        }
        if (!isInsert) {
            for (int k = 0; k < keyIndexes.length; k++) {
                bindValue(statement, iDest++, keyValues[k]);
            }
        }
    }

    /**
     * Converts the zero-based index used here into JDBC's 1-based parameter index.
     */
    private void bindValue(PreparedStatement statement, int i, Object obj) throws SQLException {
        statement.setObject(i + 1, obj);
    }


    /**
     * Builds all column lists and clauses from columns in one pass. For columns id(key), name, age
     * it gives the insert clause "(id,name,age) VALUES (?,?,?)", the update clause " SET
     * name=?,age=? WHERE id=?" (names quoted by the dialect) and keyIndexes [0].
     */
    private void buildSql() throws Exception {

        columnNames = new ArrayList<String>();
        StringBuilder selectColumns = new StringBuilder();
        StringBuilder insertValuesPlaceHolder = new StringBuilder();
        StringBuilder updateSetList = new StringBuilder();
        StringBuilder updateWhere = new StringBuilder();
        int count = columns.length;
        List<Integer> keyIList = new ArrayList<Integer>();
        List<String> keyCList = new ArrayList<String>();
        int iKey = 0;
        for (int idx = 0; idx < count; idx++) {

            ColumnInfo2 mc = columns[idx];
            String columnName = mc.getName();
            columnNames.add(columnName);

            if (selectColumns.length() > 0) {
                selectColumns.append(",");
            }
            selectColumns.append(dialect.formatQuoted(columnName));


            if (insertValuesPlaceHolder.length() > 0) {
                insertValuesPlaceHolder.append(",");
            }
            insertValuesPlaceHolder.append("?");

            // Key columns are left out of the SET list and recorded for the WHERE clause instead.
            // This keeps the clauses in step with the order bindParameters uses.
            if (!columns[idx].isKey()) {
                if (updateSetList.length() > 0) {
                    updateSetList.append(",");
                }
                updateSetList.append(dialect.formatQuoted(columnName));
                updateSetList.append("=");
                updateSetList.append("?");
            } else {
                keyCList.add(columnName);
                keyIList.add(idx);
            }

        }

        // When no column is a key, these arrays are empty and the WHERE clause is empty. finish
        // then takes its INSERT ... SELECT path.
        keyIndexes = new int[keyIList.size()];
        keyColumns = new String[keyCList.size()];
        for (int iK = 0; iK < keyCList.size(); iK++) {
            if (updateWhere.length() > 0) {
                updateWhere.append(" AND ");
            }
            updateWhere.append(dialect.formatQuoted(keyCList.get(iK)));
            updateWhere.append("=");
            updateWhere.append("?");
            keyIndexes[iK] = keyIList.get(iK);
            keyColumns[iK] = keyCList.get(iK);
        }
        this.selectColumns = selectColumns.toString();
        // SET and WHERE clauses of the update statement
        updateSetClause = " SET " + updateSetList.toString() + " WHERE " + updateWhere;

        // column list and placeholders of the insert statement
        insertValuesClause = "(" + selectColumns.toString() + ") VALUES (" + insertValuesPlaceHolder.toString() + ")";

    }

    /**
     * Rolls back the open transaction and restores auto-commit. Any errors are ignored.
     */
    public void rollback() {
        try {
            connection.rollback();
            connection.setAutoCommit(true);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs a statement that has no parameters on the main connection, so it joins any transaction
     * that is open there.
     */
    private void execute4(String query) throws SQLException {
        connection.prepareStatement(query).execute();
    }

    /**
     * Merges the staged rows into the target without an upsert statement. Each staged row's key is
     * checked against the keys already in the target: a new key is queued for insert and an
     * existing key for update. Inserts and updates are batched separately, each flushed every
     * batchSize rows.
     */
    private void mergeWithoutUpsert() throws Exception {
        Connection cnDs = null;
        PreparedStatement statement = null;
        PreparedStatement updateStatement = null;
        PreparedStatement insertStatement = null;
        String selectColumns = this.selectColumns;
        ResultSet rs = null;
        this.rowCount = 0;
        try {
            logger.handleEntry("Batch processor: Executing merge without upsert", 1);
            insertSql = "INSERT INTO " + session.getDriver().quoteQualifiedName(targetTable) + insertValuesClause;
            // When every column is a key there is nothing to SET, so no update statement is made
            // and staged rows whose keys already exist are skipped.
            updateSql = keyIndexes.length == columnNames.size()
                    ? null
                    : "UPDATE " + session.getDriver().quoteQualifiedName(targetTable) + updateSetClause;

            // Existing target keys are held in memory as the concatenation of their values, each
            // prefixed with its length, so keys ("1","23") and ("12","3") stay distinct.
            Hashtable keys = loadExistingKeys();
            String selectSql = "SELECT " + selectColumns + " FROM " + session.getDriver().quoteQualifiedName(tempTable);
            // The staging table is read through a second connection, so the open result set does
            // not share the main connection that is executing the batches.
            cnDs = dialect.connect(connectionKey);
            statement = cnDs.prepareStatement(selectSql);
            rs = null;
            rs = statement.executeQuery();
            insertStatement = connection.prepareStatement(insertSql);
            updateStatement = updateSql != null ? connection.prepareStatement(updateSql) : null;
            long insertedRowsCount = 0;
            long updatedRowsCount = 0;

            while (rs.next()) {
                StringBuilder key = new StringBuilder();
                Object[] keyValues = new Object[keyIndexes.length];
                for (int i = 0; i < keyIndexes.length; i++) {
                    // ResultSet columns are 1-based, while keyIndexes are 0-based. Each key part is
                    // prefixed with its length, so ("1","23") and ("12","3") stay different.
                    String part = String.valueOf(rs.getString(keyIndexes[i] + 1));
                    key.append(part.length()).append(':').append(part);
                    keyValues[i] = rs.getObject(keyIndexes[i] + 1);
                }
                // The key set is not updated inside this loop, so a new key that appears twice in
                // the staging table is queued for insert each time.
                boolean isInsert = !keys.containsKey(key.toString());
                if (isInsert || updateSql != null) {
                    parameterBinder.bindResultSet(rs);
                    logger.handleEntry(MessageCatalog.format("Batch Processor: Prepared Parameters: {0}.", new Object[]{parameterBinder.getLog()}), 4);
                    Object[] rowValues = parameterBinder.getValues();
                    PreparedStatement curStatement = isInsert ? insertStatement : updateStatement;
                    bindParameters(curStatement, isInsert, keyValues, rowValues);
                    curStatement.addBatch();
                    long rowsCount = -1;
                    if (isInsert)
                        rowsCount = ++insertedRowsCount;
                    else
                        rowsCount = ++updatedRowsCount;
                    if (rowsCount % batchSize == 0) {
                        curStatement.executeBatch();
                        curStatement.clearBatch();
                    }
                }
            }
            // The leftover rows of each batch are flushed. updatedRowsCount only grows when
            // updateStatement exists, so a null update statement always has a count of 0 and is
            // never executed.
            if (insertedRowsCount % batchSize != 0) {
                insertStatement.executeBatch();
            }
            if (updatedRowsCount % batchSize != 0) {
                updateStatement.executeBatch();
            }
            insertStatement.close();
            if (updateStatement != null)
                updateStatement.close();
            statement.close();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
            if (cnDs != null) {
                cnDs.close();
            }
        }
    }

    /**
     * Builds an in-memory set of every key already in the target. Each key is the length-prefixed
     * concatenation of its parts, so the values "12","3" give "2:121:3" and the values "1","23"
     * give "1:12:23".
     */
    private Hashtable<String, String> loadExistingKeys() throws SQLException {
        ResultSet rs = null;
        Hashtable<String, String> keys = new Hashtable<String, String>();
        PreparedStatement stmt = null;
        try {
            StringBuilder selectColumns = new StringBuilder();
            for (int iC = 0; iC < keyColumns.length; iC++) {
                if (selectColumns.length() > 0) {
                    selectColumns.append(",");
                }
                selectColumns.append(dialect.formatQuoted(keyColumns[iC]));
            }

            // Only the key columns are selected, in keyColumns order. That order matches the order
            // mergeWithoutUpsert uses to build each staged row's key.
            String sql = "SELECT " + selectColumns + " FROM " + session.getDriver().quoteQualifiedName(targetTable);
            stmt = connection.prepareStatement(sql);
            rs = stmt.executeQuery();

            while (rs.next()) {
                StringBuilder key = new StringBuilder();
                for (int iKey = 0; iKey < keyIndexes.length; iKey++) {
                    String part = rs.getObject(iKey + 1).toString();
                    key.append(part.length()).append(':').append(part);
                }
                keys.put(key.toString(), "");
            }
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (Exception x) {
                }
            try {
                stmt.close();
            } catch (Exception x) {
            }
        }//finally
        return keys;
    }

    /**
     * Reads the MySQL CREATE statement of the source table and rewrites its table name to the
     * target. It throws when no statement comes back.
     */
    private static String createTableLike(Connection cnDs, String srcTable, String tgtTable) throws Exception {
        ResultSet rsShow = null;
        PreparedStatement stmt = null;
        String sqlCreate = null;
        try {
            stmt = cnDs.prepareStatement("SHOW CREATE TABLE " + srcTable);
            rsShow = stmt.executeQuery();
            if (rsShow.next()) {
                // SHOW CREATE TABLE returns the table name in column 1 and the CREATE statement in
                // column 2.
                sqlCreate = rsShow.getString(2);
            }
            if (sqlCreate == null) {
                throw Messages2.createError("BatchProcessor", "The CREATE TABLE '{0}' query is not found for MySQL cache Db.", new Object[]{srcTable});
            }
        } finally {
            if (rsShow != null)
                try {
                    rsShow.close();
                } catch (Exception x) {
                }
            try {
                stmt.close();
            } catch (Exception x) {
            }
        }//finally
        if (sqlCreate != null) {
            Request parser = new Request(sqlCreate);
            // When the statement starts with CREATE TABLE, the next token (the source name) is
            // skipped. Everything after it, such as the column definitions and table options, is
            // kept behind the new name. Otherwise the statement is returned unchanged.
            if (StringUtil.equalsIgnoreCase(parser.nextToken().text, "CREATE") && StringUtil.equalsIgnoreCase(parser.nextToken().text, "TABLE")) {
                parser.nextToken();

                sqlCreate = "CREATE TABLE " + tgtTable + " " + sqlCreate.substring(parser.getPosition());
            }
        }
        return sqlCreate;
    }
}
