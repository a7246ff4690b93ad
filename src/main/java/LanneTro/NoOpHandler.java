package LanneTro;

/**
 * Runs COMMIT: the data source keeps no transaction, so there is nothing to do, and it returns an
 * empty cursor.
 */
class NoOpHandler extends BaseStatement {
    NoOpHandler() {
    }

    @Override
    protected QueryResult executeStatement() throws Exception {
        return new ListCursor(0);
    }
}
