/*
 * Loads rows into a target table in two steps. The rows are first inserted into a temporary table,
 * and then that temporary table is merged into the target. Table creation, filling and merging run
 * while holding the lock on the shared connection object. The temporary table is dropped
 * afterwards whether or not the load succeeded. buildSql supplies the INSERT statement used to
 * fill it, and mergeTable wraps the merge in a transaction when useCache is set.
 */
package LanneTro;

import java.sql.PreparedStatement;

class TempTableLoader extends JdbcStatementExecutor
{
    public TempTableLoader(ConnectionFactory2 database, ResultHandler session)
    {
        super(database, session);
    }

    @Override
    public RecordSet loadCache(QueryResult reader, SqlIdentifier cacheTable, ColumnInfo2[] pkColumns, ExecutionOptions options) throws Exception
    {
        PreparedStatement ps = null;
        SqlIdentifier tempTableItem = null;
        RecordSet ret = null;
        try
        {
            if (logger != null) logger.log(5, "[Temporary Table Mode] ", "Begin to transfer rows into the table {0}.", new
             String[]{ cacheTable.buildName('[', ']')});
            synchronized (database.getConnection())
            {
                //create a temp table;
                tempTableItem = new SqlIdentifier(cacheTable.getSchema(), cacheTable.getTable(), cacheTable.getColumn() + "(cdata_temporary_table)");
                // The returned identifier replaces the requested one, so all later steps and the
                // drop use whatever name createTempTable produced.
                tempTableItem = database.createTempTable(cacheTable, tempTableItem, true);
                if (logger != null) logger.log(5, "[Temporary Table Mode] ", "The temporary table {0} was created. ", new String[]{ tempTableItem.buildName('[', ']')});
                ps = this.prepare(tempTableItem, reader.getColumns());
                ExecutionOptions clonedOptions = options.clone();
                // A negative timeout is replaced by batchSize * 500; a batch size of 100 gives
                // 50000. The change is made on the object returned by clone, not on options
                // itself.
                if (clonedOptions.timeout < 0) clonedOptions.timeout = clonedOptions.batchSize * 500;
                ret = fillCache(ps, reader, pkColumns, clonedOptions);
                if (logger != null) logger.log(5, "[Temporary Table Mode] ", "{0} row(s) is inserted into the temporary table {1}",
                        new String[]{ ret == null? "0" : ret.affectedRows + "", tempTableItem.buildName('[', ']')});
                //merge the data into the target table.
                mergeTable(tempTableItem, cacheTable, options.useCache);
                if (logger != null) logger.log(5, "[Temporary Table Mode] ", "Merge rows from table {0} to {1}", new
                             String[]{ tempTableItem.buildName('[', ']'), cacheTable.buildName('[', ']')});
            }

            if (logger != null) logger.log(5, "[Temporary Table Mode] ", "{0} row(s) is inserted/updated into the table {1}.", new   String[]{ret == null? "0" : ret.affectedRows + "", cacheTable.buildName('[', ']')});
        }

        catch (Exception ex)
        {
            // The failure is logged and rethrown unchanged, and the finally block still drops the
            // temporary table.
            if (logger != null) logger.log(5, "[Temporary Table Mode] ", "Unable to transfer rows. " + FunctionUtil.messageOf(ex));
             throw ex;
        }
        finally
        {
            //delete the temp table
            if (tempTableItem != null)
            {
                try {
                    // A failed drop is only logged, so it does not replace the result or an
                    // exception that is already propagating.
                    TableOps.dropTable(database, tempTableItem);
                    if (logger != null) logger.log(5, "[Temporary Table Mode] ", "The temporary table {0} is deleted.", new   String[]{tempTableItem.buildName('[', ']')});
                } catch (Exception ex) {
                    if (logger != null) logger.log(2, "[Temporary Table Mode] ", "Unable to delete the temporary table: {0}. Error: {1}", new   String[]{tempTableItem.buildName('[', ']') , FunctionUtil.messageOf(ex)});
                }
            }
            if (ps != null) ps.close();
        }
        // Callers always get a RecordSet, never null.
        if (ret == null) ret = new RecordSet();
        return ret;
    }

    @Override
    protected String buildSql(SqlIdentifier fromTableItem, ColumnInfo2[] pkColumns) throws Exception
    {
        // Builds an INSERT into the given table with one value per key column, bound to parameters
        // @p1, @p2 and so on in array order.
        ExpressionList symbols = new ExpressionList();
        for (int i = 0; i < pkColumns.length; i++)
        {
            symbols.add(new ColumnRef4(pkColumns[i].getColumnName(), new ResourceBinding("@p" + (i + 1))));
        }
        InsertStatement2 ins = new InsertStatement2(null);
        ins.setTable(fromTableItem);
        ins.setValues(symbols);
        return database.renderExpression(ins);
    }
    private void mergeTable(SqlIdentifier tempTableItem, SqlIdentifier cacheTable, boolean useCache) throws Exception
    {
        boolean suspend = false;
        // With useCache, the merge runs in a transaction and auto-commit is restored only if
        // suspendAutoCommit reported that it suspended it. Without useCache, mergeTable runs with
        // no explicit transaction. A failure is rolled back and rethrown.
        if  (useCache) suspend = this.suspendAutoCommit();
        if (useCache) database.beginTransaction();
        try {
            database.mergeTable(tempTableItem, cacheTable);
            if (useCache) database.commitTransaction();
        } catch (Exception ex) {
            if (useCache) database.rollbackTransaction();
            throw ex;
        }
        finally {
            if (useCache && suspend) this.resumeAutoCommit();
        }
    }
}
