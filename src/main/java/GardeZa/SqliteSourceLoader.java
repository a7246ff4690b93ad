/*
 * Prepares and runs queries against an engine's in-memory table proxy through its SQLite dialect.
 * refreshColumns resolves the target table from the query, creates the LastResultInfo table on
 * demand, regenerates the SQL for that table and may swap in an optimized form. getColumnMetadata
 * then reports that table's columns, keyed by its lower-cased name. runQuery executes the current
 * query text through the proxy.
 */
package GardeZa;

import java.util.Hashtable;

class SqliteSourceLoader extends AbstractDataStatement
{
    @Override
    protected Hashtable<String, ColumnMetaDataList> getColumnMetadata() throws Exception {
        final Hashtable hashtable = new Hashtable();
        // Until refreshColumns has resolved a table, the result is empty.
        if (super.columnSpec != null) {
            final InMemoryTableProxy proxy = super.connection.getEngine().getTableProxy();
            // Keys are lower-cased, so a table named Orders is found under orders.
            hashtable.put(super.columnSpec.getName().toLowerCase(), new ColumnMetaDataList(proxy.getColumns(null, null, super.columnSpec.getName())));
        }
        return (Hashtable<String, ColumnMetaDataList>)hashtable;
    }
    
    @Override
    protected void refreshColumns() throws Exception {
        final String tableName = super.query2.getBuffer().getTableName();
        if (tableName != null) {
            final String stripTableSuffix = NameNormalizer.stripTableSuffix(tableName);
            if (StringUtil.equalsIgnoreCase("LastResultInfo", stripTableSuffix)) {
                final BulkRowsManager rowsManager = super.connection.getBulkRowsManager();
                // The results table is created only if missing, so repeated queries on
                // LastResultInfo reuse it.
                if (!rowsManager.tableExists("LastResultInfo")) {
                    rowsManager.createResultsTable();
                }
            }
            super.columnSpec = new TableRef(stripTableSuffix);
            final DialectFactory dialect = DialectFactory.forName("Sqlite");
            dialect.setQuery(super.query2.getBuffer());
            dialect.setTable(super.columnSpec);
            // The query is replaced by the SQL the dialect generates for the resolved table, and
            // the later steps work on this new text.
            super.query2 = SqlText.parse(dialect.getSql());
            if (super.query2.getSelect() != null && super.columnSpec != null && !StringUtil.isEmpty(super.columnSpec.getName())) {
                final SqlText rewriteQuery = QueryOptimizer.rewriteQuery(super.query2, this);
                // The optimizer's rewrite is kept only when it differs from the current query.
                if (!rewriteQuery.equals(super.query2)) {
                    super.query2 = rewriteQuery;
                }
            }
            // Reached only when a table name was found; otherwise the query stays as it was.
            this.formatDatetimeParams();
        }
    }
    
    @Override
    protected ResultCursor runQuery() throws Exception {
        return super.connection.getEngine().getTableProxy().execute(new Query(super.query2, super.queryOptions), super.parameters, super.fetchSize);
    }
}
