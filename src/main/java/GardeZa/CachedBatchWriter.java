/*
 * Writes cursor rows into a target table as parameterized inserts. execute prepares a statement
 * through the inherited prepare and hands the rows to the inherited cacheRows. buildSql supplies
 * insert text with each target column bound to a numbered parameter.
 */
package GardeZa;

import java.sql.PreparedStatement;

class CachedBatchWriter extends BatchCacheWriter {

    public CachedBatchWriter(AbstractJdbcConnection session, ValueSink logger) {
        super(session, logger);
    }

    @Override
    public BulkResult execute(ResultCursor cursor,
                       TableRef target,
                       Column[] targetColumns,
                       CacheSettings options) throws Exception {
        BulkResult result = null;
        PreparedStatement statement = null;

        try {
            // Locking the connection object keeps preparing and caching from interleaving with
            // other code that synchronizes on the same object.
            synchronized (session.getConnection()) {
                statement = prepare(target, cursor.getRows());

                // A clone is changed so the caller's settings keep a negative transactionSize; for
                // this run a negative value becomes 0.
                CacheSettings optionsClone = options.clone();
                if (optionsClone.transactionSize < 0) {
                    optionsClone.transactionSize = 0;
                }

                result = cacheRows(statement, cursor, targetColumns, optionsClone);
            }
        } finally {
            // The statement is closed even when caching throws.
            if (statement != null) {
                statement.close();
            }
        }

        // A null result from caching is replaced by an empty BulkResult, so callers never get
        // null.
        if (result == null) {
            result = new BulkResult();
        }

        return result;
    }

    @Override
    protected String buildSql(TableRef target, Column[] targetColumns) throws Exception {
        CloneableList list = new CloneableList();

        for (int i=0; i<targetColumns.length; i++) {
            // Parameters are numbered from 1 in column order, so three columns give @p1, @p2 and
            // @p3.
            list.add(new TypedFunctionItem(targetColumns[i].getName(), new CellReference("@p" + (i + 1))));
        }

        InsertCommand ins = new InsertCommand(null);
        ins.setTable(target);
        ins.setValues(list);
        return session.buildSql(ins);
    }
}
