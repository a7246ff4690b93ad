package GardeZa;

import java.util.List;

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

    public void setResults(ResultCursor statement) { setStatement(statement); }

    /** The table the statement ran against. */
    public TableRef getTable() {
        return columns;
    }

    public TableRef getResult() { return getTable(); }

    /**
     * The rows the statement left, when its result holds them (a batch keeps a ResultSlice);
     * null otherwise.
     */
    public List<ConnectionSettings4> getRecords() {
        return (statement instanceof ResultSlice) ? ((ResultSlice) statement).getAllRows() : null;
    }

    public List<ConnectionSettings4> getResults() { return getRecords(); }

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
