package LanneTro;

/**
 * A data connection that wraps another connection.
 */
public final class RedisDataConnection extends RedisConnection2 {
    private final Connection3 connection;

    /**
     * @param uri        URI information for this provider
     * @param connection the wrapped connection
     */
    public RedisDataConnection(String uri, Connection3 connection) {
        super(uri);
        this.connection = connection;
    }

    @Override
    public ConnectionFactory createMetadataProvider() {
        return new StatementFactory();
    }

    /**
     * Creates a delegating connection over the wrapped connection and attaches it to this one.
     */
    @Override
    public Connection3 createConnection() {
        // Each call builds a new delegating chain over the same wrapped connection.
        ScriptedConnection metadata = new ScriptedConnection(this.connection);
        DelegatingExecModel exec = new DelegatingExecModel(metadata);
        Connection3 conn = new DelegatingStatement(exec);
        // The new connection is attached to this data connection before it is returned.
        conn.setContext(this);
        return conn;
    }

    /**
     * Returns the wrapped connection.
     */
    public Connection3 getWrappedConnection() {
        return this.connection;
    }
}
