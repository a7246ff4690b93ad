package LanneTro;

/**
 * Runs CHECKCACHE: compares the cached table with its source through the cache checker.
 */
class SchemaStatement extends BaseStatement {

    @Override
    protected QueryResult executeStatement() throws Exception {
        return new Operation2(connection).execute(query.getCheckCache());
    }
}
