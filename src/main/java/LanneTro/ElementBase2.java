/*
 * Collects insert, update, delete and upsert statements into per-target batches and runs them as a
 * group. Each execute call rewrites its statement as an INSERT into a temp table named from the
 * target plus the operation keyword, runs that staging insert at once, and records a
 * VerificationResult both in the target's SqlStatementBuilder and in the shared results list.
 * readColumnTypes then runs the builders type by type, commits, reads per-row outcomes from the
 * LastResultInfo table, and returns statuses in execute order. batchOpen marks a finished run; the
 * next execute or clearBatch drops the temp tables and empties all state.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ElementBase2 implements ProtocolChannel {
    private RedisConnection2 connection;
    /**
     * Keyed by each builder's getSourceUpper value, so repeated statements against one temp table
     * share a single builder.
     */
    protected Hashtable<String, SqlStatementBuilder> batches;
    /**
     * One entry per successful execute call, in call order; its indexes are the ones
     * getFieldLength, errorFor and getOutputParams take.
     */
    private List<VerificationResult> results;
    /**
     * Set true only after readColumnTypes completes; while true, readColumnTypes returns an empty
     * array and the next execute clears everything first.
     */
    private boolean batchOpen;
    /**
     * Passed to every batch statement as the batchid property and increased after each
     * readColumnTypes call that gets past the batchOpen check.
     */
    private int batchId = 1;

    public ElementBase2(RedisConnection2 connection) {
        this.connection = connection;
        batches = new Hashtable<>();
        results = new ArrayList<>();
        batchOpen = false;
    }
    @Override
    public void execute(SqlStatement query) throws Exception {
        execute(query, null);
    }
    /**
     * Fails fast unless bulk mode is enabled in settings; any statement other than the four
     * supported kinds is rejected before any table is touched.
     */
    @Override
    public void execute(SqlStatement query, ParameterList parameters) throws Exception {
        if(!ClassCache.settings.isEnabled(ConfigKey.IsBulkModeSupport))
            throw new Exception(Messages2.message("Batch operations are not supported."));
        // A completed batch is discarded, temp tables included, before a new one starts
        // collecting.
        if(batchOpen)
            clearBatch();
        AbstractStatement clause = query.getParsed();
        int type;
        String typeKeyword;
        // Type codes 1 to 4 later select the run order in readColumnTypes, and the keyword becomes
        // part of the temp table name.
        if(clause instanceof InsertStatement2) {
            type = 1;
            typeKeyword = "@INSERT";
        }
        else if(clause instanceof UpdateStatement) {
            type = 2;
            typeKeyword = "@UPDATE";
        }
        else if(clause instanceof DeleteStatement) {
            type = 3;
            typeKeyword = "@DELETE";
        }
        else if(clause instanceof UpsertQuery) {
            type = 4;
            typeKeyword = "@UPSERT";
        }
        else
            throw new Exception(Messages2.message("The query cannot be executed: {0} is not supported.", new Object[]{query.getSql()}));
        // Names are built bracket by bracket and blank parts are skipped; for schema s, table t
        // and column c of an update, targetName is [s].[t].[c] and tempName is
        // [s].[t].[c@UPDATE#Temp].
        String targetName = "";
        String tempName = "";
        SqlIdentifier identifier = query.getParsed().getTarget();
        if(identifier != null && !StringUtil.isBlank(identifier.getSchema())) {
            targetName += "[" + identifier.getSchema() + "].";
            tempName += "[" + identifier.getSchema() + "].";
        }
        if(identifier != null && !StringUtil.isBlank(identifier.getTable())) {
            targetName += "[" + identifier.getTable() + "].";
            tempName += "[" + identifier.getTable() + "].";
        }
        if(identifier != null && !StringUtil.isBlank(identifier.getColumn())) {
            targetName += ("[" + identifier.getColumn() + "]");
            tempName += ("[" + identifier.getColumn() + typeKeyword + "#Temp]");
        }
        // The row is staged in a per-target temp table and applied when the batch runs
        SqlStatement stagingQuery;
        try {
            // Column and value lists are filled in step, first from the statement's own columns,
            // then from the comparisons in its WHERE clause.
            StringBuilder cols = new StringBuilder(),vals = new StringBuilder();
            appendValues(query, cols, vals);
            StringBuilder q = new StringBuilder();
            q.append("INSERT INTO ").append(tempName).append(" (").append(cols.toString()).append(") VALUES (").append(vals.toString()).append(")");
            stagingQuery = SqlStatement.parse(q.toString());
        }
        catch(Exception e) {
            // Build or parse failures are rethrown as a plain Exception carrying only the
            // extracted message.
            throw new Exception(ServiceException.messageOf(e));
        }
        // A fresh builder is made on every call but kept only when no builder is registered under
        // the same key; otherwise the existing one receives this row.
        SqlStatementBuilder builder = new SqlStatementBuilder(targetName, tempName, type);
        String key = builder.getSourceUpper();
        if(batches.containsKey(key))
            builder = batches.get(key);
        else
            batches.put(key, builder);
        VerificationResult vres = new VerificationResult(stagingQuery, parameters);
        // The staging insert runs immediately through a SqliteQuery with timeout 0 and flags 1,
        // bound to the caller's parameters, and is closed on both success and failure.
        BaseStatement stmt = new SqliteQuery();
        stmt.connection = connection;
        stmt.timeoutSeconds = 0;
        stmt.flags = 1;
        stmt.query = stagingQuery;
        try {
            stmt.execute(parameters);
        }
        catch(Exception e) {
            throw new Exception(ServiceException.messageOf(e));
        }
        finally {
            stmt.close();
        }
        // Reached only after the staging insert succeeded, so a failed execute adds nothing to
        // results and does not raise the builder's count.
        builder.addParameter(vres);
        results.add(vres);
        builder.incrementCount();
        // Every column name of the staging insert is also registered with the builder.
        for(QualifiedObject col : stagingQuery.getInsert().getValues()) {
            builder.addColumn(col.getName());
        }
    }
    @Override
    public void clearBatch() throws Exception {
        if(!ClassCache.settings.isEnabled(ConfigKey.IsBulkModeSupport))
            throw new Exception(Messages2.message("Batch operations are not supported."));
        try {
            if(batches != null) {
                Enumeration e = batches.keys();
                BulkRowsTable config = connection.getBulkRows();
                while(e.hasMoreElements()) {
                    SqlStatementBuilder batch = batches.get((String)e.nextElement());
                    if(batch != null)
                        config.dropTable(batch.getSource());
                }
            }
        }
        catch(Exception ignored) {
        }
        finally {
            batches.clear();
            results.clear();
            batchOpen = false;
        }
    }
    /**
     * Returns one status per recorded statement, or an empty array when this batch has already
     * been run.
     */
    @Override
    public int[] readColumnTypes() throws Exception {
        if(!ClassCache.settings.isEnabled(ConfigKey.IsBulkModeSupport))
            throw new Exception(Messages2.message("Batch operations are not supported."));
        if(batchOpen) {
            return new int[0];
        }
        boolean autoCommitChanged = false;
        try {
            // Auto-commit is turned off only when the DisableAutoCommitInBatch property, default
            // true, allows it and it is currently on; a failure here is logged at level 2 and the
            // batch still runs.
            if(connection.getBooleanProperty("DisableAutoCommitInBatch", true)) {
                if(isAutoCommitEnabled()) {
                    autoCommitChanged = setAutoCommit(false);
                }
            }
        }
        catch(Exception ex) {
            connection.logMessage(ex.getMessage(), 2);
        }
        try {
            // Order is insert 1, update 2, upsert 4, delete 3. runBatchType catches statement
            // failures itself, so only errors from reading results or committing reach the catch
            // below.
            runBatchType(1);
            runBatchType(2);
            runBatchType(4);
            runBatchType(3);
            // The commit comes after all four runs; status and errors are read per statement
            // during each run, not from this transaction.
            connection.commit();
            int count = 0;
            if(results != null)
                count = results.size();
            // Statuses follow execute order, not run order; three executes where only the second
            // row reported failure give 1, 0, 1.
            int[] types = new int[count];
            for(int i = 0; i < count; i++) {
                types[i] = results.get(i).getStatus();
            }
            batchOpen = true;
            return types;
        }
        catch(Exception ex) {
            // On failure the transaction is rolled back before the error is passed on.
            connection.rollback();
            throw new FunctionException("Batch", ServiceException.messageOf(ex));
        }
        finally {
            // Runs on every path past the batchOpen check; auto-commit is switched back only if
            // this call actually changed it.
            batchId++;
            if(autoCommitChanged) {
                setAutoCommit(true);
            }
        }
    }
    @Override
    public int getFieldLength(int i) {
        // Out-of-range indexes give 0 instead of throwing; the value returned is the stored status
        // of that statement.
        if(i > -1 && i < results.size())
            return results.get(i).getStatus();
        return 0;
    }
    @Override
    public Exception errorFor(int i) {
        // Returns null for an out-of-range index as well as for a statement that has no recorded
        // error.
        if(i > -1 && i < results.size())
            return results.get(i).getError();
        return null;
    }
    public ParameterList getOutputParams(int i) {
        // Gives the context stored with the i-th statement's parameters, or null when i is out of
        // range.
        if(i > -1 && i < results.size())
            return results.get(i).getContext();
        return null;
    }
    @Override
    public int getFieldCount() {
        return results.size();
    }
    /**
     * Executes the generated SQL of every builder of one type, then copies each row's outcome from
     * LastResultInfo onto that builder's VerificationResults.
     */
    private void runBatchType(int type) throws Exception {
        SqlStatementBuilder[] batchQueries = null;
        VerificationResult[] userQueries = null;
        int debug = connection.getVerbosity();
        batchQueries = getBatchesOfType(type);
        for(SqlStatementBuilder cmd : batchQueries) {
            String sql = null;
            BaseStatement stmt = null;
            Exception exception = null;
            try {
                sql = cmd.buildSql();
                // Each builder's SQL runs with flag 1, the current batchid and no parameters; a
                // failure is kept rather than thrown, so the remaining builders still run.
                stmt = new StatementFactory().connect(connection, 1, sql);
                stmt.setProperty("batchid", Integer.valueOf(batchId));
                stmt.execute((ParameterList) null);
            }
            catch(Exception e) {
                exception = e;
                if(debug > 0)
                    connection.logMessage(ServiceException.messageOf(exception), 0);
            }
            finally {
                if(stmt != null)
                    stmt.close();
            }
            // LastResultInfo is read after each builder's statement; when the table is missing,
            // every row keeps status 0 and only the execution error.
            BulkRowsTable config = connection.getBulkRows();
            MetadataRow[] configRecs = null;
            if(config.tableExists("LastResultInfo")) {
                configRecs = config.queryRows("LastResultInfo");
            }
            else {
                configRecs = new MetadataRow[0];
            }
            userQueries = cmd.getParameters();
            for(int i = 0; i < userQueries.length; i++) {
                FunctionException configException = null;
                VerificationResult statementInfo = userQueries[i];
                Exception execException = null;
                int statementStatus = 0;
                // Rows match results by position, so the i-th LastResultInfo row describes the
                // builder's i-th recorded statement; with three statements and two rows, the third
                // gets status 0 and no row error.
                if(i < configRecs.length) {
                    MetadataRow cr = configRecs[i];
                    if(cr != null) {
                        boolean success = StringUtil.parseBoolean(cr.getStringProperty("Success"), false);
                        String message = cr.getStringProperty("ErrorMessage");
                        String status = cr.getStringProperty("ErrorStatusCode");
                        // A blank status code falls back to BatchException.
                        status = StringUtil.isBlank(status) ? "BatchException" : status;
                        if(success)
                            statementStatus = 1;
                        if(!StringUtil.isBlank(message))
                            configException = Messages2.exception(status, message, new Object[0]);
                    }
                }
                // An error from executing the whole builder overrides any per-row message and is
                // set on every statement in that builder.
                execException = (exception != null) ? exception : configException;
                statementInfo.setStatus(statementStatus);
                statementInfo.setError(execException);
                if(debug > 0 && execException != null)
                    connection.logMessage(ServiceException.messageOf(execException), 0);
            }
        }
    }
    /**
     * Hashtable key order is unspecified, so builders of the same type run in no fixed order.
     */
    private SqlStatementBuilder[] getBatchesOfType(int type) {
        List<SqlStatementBuilder> found = new ArrayList<>();
        String key;
        if(batches != null) {
            for(Enumeration e = batches.keys(); e.hasMoreElements(); ) {
                key = (String)e.nextElement();
                SqlStatementBuilder sb = batches.get(key);
                if(sb.getType() == type)
                    found.add(sb);
            }
        }
        return found.toArray(new SqlStatementBuilder[found.size()]);
    }
    /**
     * Produces matching column and value lists for the staging INSERT from the parsed statement.
     */
    private static void appendValues(SqlStatement query, StringBuilder cols, StringBuilder vals) throws Exception {
        AbstractStatement stmt = query.getParsed();
        appendColumns(stmt.getColumns(), cols, vals);
        appendFilter(stmt.getWhere(), cols, vals);
    }
    private static void appendColumns(ExpressionList<ColumnRef3> elems, StringBuilder cols, StringBuilder vals) throws Exception {
        for(ColumnRef3 column : elems) {
            if(cols.length() > 0) {
                cols.append(", ");
                vals.append(", ");
            }
            cols.append("[").append(column.getName()).append("]");
            // Temporary columns emit their placeholder; others are inlined as literals, NULL for a
            // null value, otherwise quoted with embedded quotes doubled, so O'Brien becomes
            // 'O''Brien'.
            if(column.isTemporary()) {
                vals.append(((ColumnRef4)column).getPlaceholder());
            }
            else {
                ColumnValue value = column.getTypeInfo();
                if(value.getType() == DataType2.NULL)
                    vals.append("NULL");
                else
                    vals.append("'").append(value.getString("").replace("'", "''")).append("'");
            }
        }
    }
    private static void appendFilter(Expression filter, StringBuilder cols, StringBuilder vals) throws Exception {
        // Each comparison adds at most one pair: the side that is a column gives the name and the
        // other side gives a placeholder or literal; the operator itself is not inspected, and
        // comparisons without a column name add nothing.
        if(filter instanceof BinaryExpression2) {
            BinaryExpression2 comparison = (BinaryExpression2)filter;
            String columnName = null;
            String valuePlaceholder = null;
            ColumnValue valueType = null;
            if(comparison.isLeftParameter())
                valuePlaceholder = ((ResourceBinding)comparison.getLeft()).getPrefix();
            else if(comparison.getLeft() instanceof ColumnRef4)
                columnName = ((ColumnRef4)comparison.getLeft()).getName();
            else if(comparison.getLeft() instanceof ResourceBinding)
                valueType = ((ResourceBinding)comparison.getLeft()).getType();
            else if(comparison.getLeft() instanceof FunctionCall2)
                valueType = ((FunctionCall2)comparison.getLeft()).getValue();
            if(comparison.isRightParameter())
                valuePlaceholder = ((ResourceBinding)comparison.getRight()).getPrefix();
            else if(comparison.getRight() instanceof ColumnRef4)
                columnName = ((ColumnRef4)comparison.getRight()).getName();
            else if(comparison.getRight() instanceof ResourceBinding)
                valueType = ((ResourceBinding)comparison.getRight()).getType();
            else if(comparison.getRight() instanceof FunctionCall2)
                valueType = ((FunctionCall2)comparison.getRight()).getValue();
            if(!StringUtil.isBlank(columnName)) {
                if(cols.length() > 0) {
                    cols.append(", ");
                    vals.append(", ");
                }
                cols.append("[").append(columnName).append("]");
                if(valuePlaceholder != null)
                    vals.append(valuePlaceholder);
                else if(valueType.getType() == DataType2.NULL)
                    vals.append("NULL");
                else
                    vals.append("'").append(valueType.getString("").replace("'", "''")).append("'");
            }
        }
        else if(filter instanceof LogicalExpression2) {
            // Both sides of a logical node are walked left then right, so pairs appear in the
            // order the comparisons are written.
            LogicalExpression2 comparison = (LogicalExpression2)filter;
            if(comparison.getLeft() instanceof Expression)
                appendFilter((Expression)comparison.getLeft(), cols, vals);
            if(comparison.getRight() instanceof Expression)
                appendFilter((Expression)comparison.getRight(), cols, vals);
        }
    }
    /**
     * Reports false when there is no underlying connection.
     */
    private boolean isAutoCommitEnabled() throws Exception {
        Connection3 conn = connection.getConnection();
        if(conn != null)
            return conn.isAutoCommit();
        return false;
    }
    /**
     * Returns whether the setting was applied, which readColumnTypes uses to decide whether to
     * restore auto-commit.
     */
    private boolean setAutoCommit(boolean value) throws Exception {
        Connection3 conn = connection.getConnection();
        if(conn != null) {
            conn.setAutoCommit(value);
            return true;
        }
        return false;
    }
}
