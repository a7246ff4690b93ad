/*
 * Bulk-loads query rows into a table through a temporary staging table. loadCache creates the
 * staging table beside the target, inserts the rows with a prepared statement, and merges the
 * staging table into the target. It then drops the staging table and closes the statement whether
 * or not the load succeeded. Progress and failures go to the logger when one is set, and the
 * result is the fillCache RecordSet, or an empty one when that is null.
 */
package LanneTro;

import java.sql.PreparedStatement;

class TempTableLoader extends RowCacheLoader {
    public TempTableLoader(ConnectionFactory2 database, Session entityName) {
        super(database, entityName);
    }

    @Override
    public RecordSet loadCache(QueryResult rs, SqlIdentifier table, ColumnInfo2[] nefs, ExecutionOptions options) throws Exception {
        RecordSet rsCache = null;
        PreparedStatement ps = null;
        Object st = null;
        SqlIdentifier ttName = null;
        try {
            if (this.logger != null) {
                this.logger.log(5, "[Temporary Table Mode] ", "Begin to transfer rows into the table {0}.", new String[]{table.buildName('[', ']')});
            }
            // Creation, filling and merging run while holding the connection object's monitor, so
            // other code that locks the same connection waits until the merge ends.
            synchronized (this.database.getConnection()) {
                // The staging name keeps the target's schema and table and appends a suffix to its
                // column part. createTempTable may return a different name, which is the one used
                // afterwards.
                ttName = new SqlIdentifier(table.getSchema(), table.getTable(), table.getColumn() + "(cdata_temporary_table)");
                ttName = this.database.createTempTable(table, ttName, true);
                if (this.logger != null) {
                    this.logger.log(5, "[Temporary Table Mode] ", "The temporary table {0} was created. ", new String[]{ttName.buildName('[', ']')});
                }
                ps = this.prepare(ttName, rs.getColumns());
                // The options are cloned so the caller's timeout is left alone. A negative timeout
                // becomes batchSize × 500, e.g. 50000 for a batch of 100.
                ExecutionOptions options2 = options.clone();
                if (options2.timeout < 0) {
                    options2.timeout = options2.batchSize * 500;
                }
                rsCache = this.fillCache(ps, rs, nefs, options2);
                if (this.logger != null) {
                    this.logger.log(5, "[Temporary Table Mode] ", "{0} row(s) is inserted into the temporary table {1}", new String[]{rsCache == null ? "0" : (rsCache.rowCount + ""), ttName.buildName('[', ']')});
                }
                this.mergeTable(ttName, table, options.useCache);
                if (this.logger != null) {
                    this.logger.log(5, "[Temporary Table Mode] ", "Merge rows from table {0} to {1}", new String[]{ttName.buildName('[', ']'), table.buildName('[', ']')});
                }
            }
            if (this.logger != null) {
                this.logger.log(5, "[Temporary Table Mode] ", "{0} row(s) is inserted/updated into the table {1}.", new String[]{rsCache == null ? "0" : (rsCache.rowCount + ""), table.buildName('[', ']')});
            }
        } catch (Exception ex) {
            if (this.logger != null) {
                this.logger.log(5, "[Temporary Table Mode] ", "Unable to transfer rows. " + StringUtil.describe(ex));
            }
            throw ex;
        } finally {
            // ttName is assigned before the create call, so a drop is tried even if creation
            // failed. Drop errors are only logged, so they never replace the result or the
            // original exception.
            if (ttName != null) {
                try {
                    TableOps.dropTable(this.database, ttName);
                    if (this.logger != null) {
                        this.logger.log(5, "[Temporary Table Mode] ", "The temporary table {0} is deleted.", new String[]{ttName.buildName('[', ']')});
                    }
                } catch (Exception dropEx) {
                    if (this.logger != null) {
                        this.logger.log(2, "[Temporary Table Mode] ", "Unable to delete the temporary table: {0}. Error: {1}", new String[]{ttName.buildName('[', ']'), StringUtil.describe(dropEx)});
                    }
                }
            }
            if (ps != null) {
                ps.close();
            }
        }
        if (rsCache == null) {
            rsCache = new RecordSet();
        }
        return rsCache;
    }

    @Override
    protected String buildSql(SqlIdentifier table, ColumnInfo2[] nefs) throws Exception {
        // Builds an INSERT into the given table with one parameter per column, named @p1, @p2 and
        // so on in nefs order, and renders it through the database.
        ExpressionList<ColumnRef2> values = new ExpressionList();
        for(int i = 0; i < nefs.length; ++i) {
            values.add(new ColumnRef2(nefs[i].getTypeInfo(), new ResourceBinding("@p" + (i + 1))));
        }
        InsertStatement2 sql = new InsertStatement2((RevoStatement3)null);
        sql.setTable(table);
        sql.setValues(values);
        return this.database.renderExpression(sql);
    }

    /**
     * With useCache, the merge runs in an explicit transaction that is committed on success and
     * rolled back on failure. Auto-commit is resumed afterwards only when suspendAutoCommit
     * returned true. Without useCache, the merge makes no transaction calls.
     */
    private void mergeTable(SqlIdentifier ttName, SqlIdentifier table, boolean useCache) throws Exception {
        boolean flag = false;
        if (useCache) {
            flag = this.suspendAutoCommit();
        }
        if (useCache) {
            this.database.beginTransaction();
        }
        try {
            this.database.mergeTable(ttName, table);
            if (useCache) {
                this.database.commitTransaction();
            }
        } catch (Exception ex) {
            if (useCache) {
                this.database.rollbackTransaction();
            }
            throw ex;
        } finally {
            if (useCache && flag) {
                this.resumeAutoCommit();
            }
        }
    }
}
