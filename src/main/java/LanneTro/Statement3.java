package LanneTro;

/**
 * A statement of a connection: its query, its parameters, flags and timeout, the status it
 * reports, and the handles it opens on the connection for the cursors that read its sources.
 */
public interface Statement3 extends Statement {

    void onStatus(ConnectionProperties2 properties);

    ConnectionProperties2 getWarning();

    /**
     * Normalizes a query built for this statement, such as one a query plan builds for a source;
     * the plan notifies the statement of it under the name onStatement.
     */
    void applyNormalization(SqlStatement query);

    default void onStatement(SqlStatement query) { applyNormalization(query); }

    SqlStatement getQuery();

    int getFlags();

    int getTimeoutSeconds();

    ParameterList getParameters();

    /**
     * Opens a handle on the statement's connection for a cursor of the kind given.
     */
    Connection3 newHandle(ClassTag cursorType) throws Exception;

    default Connection3 connectionFor(ClassTag cursorType) throws Exception { return newHandle(cursorType); }

    default Connection3 getConnection(ClassTag cursorType) throws Exception { return newHandle(cursorType); }
}
