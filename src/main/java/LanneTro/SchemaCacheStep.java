package LanneTro;

import java.util.List;

class SchemaCacheStep extends BaseStatement {
    private SchemaCache cache;

    @Override
    protected void refreshContext() throws Exception {
        super.refreshContext();
        cache = new SchemaCache(connection);
        cache.loadFromCommand(query, null);

        // Walk the query tree with a visitor bound to the cache.
        query.getRoot().accept(new ColumnResolver(connection, cache, null, null, null, null));
    }

    @Override
    protected QueryResult executeStatement() throws Exception {
        //
        // Get the record(s) from which to return the schema objects.  If
        // none then we just return an empty node.
        //
        ResultSetWrapper2 ids = connection.getCurrentResult();
        // A null current result yields an empty node rather than an error.
        if (ids == null) {
            return new EmptyNode();
        } else {
            List records = ids.getRecords();
            return new QueryResultSet(records, query.getSelect(), connection, this);
        }
    }
}
