package GardeZa;

/**
 * The result a statement left open on its connection: the connection closes it when it releases
 * its resources.
 */
public class Transaction {

    private final AbstractCsvConnection connection;
    private final TableRef columns;
    private final SqlText query;
    private ResultCursor statement;

    public Transaction(AbstractCsvConnection connection, TableRef columns, SqlText query) {
        this.connection = connection;
        this.columns = columns;
        this.query = query;
    }

    public void setStatement(ResultCursor statement) {
        this.statement = statement;
    }

    /** Closes the open result, if any, and takes this transaction off its connection. */
    public void close() throws Exception {
        if (statement != null) {
            statement.close();
            statement = null;
        }
        if (connection.getTransaction() == this)
            connection.clearTransaction();
    }
}
