package GardeZa;

/**
 * Listener of a remoting server (TDS or MySQL): the socket events of its connections and the
 * packets its sessions receive and send. The MySQL server reports under the on... names, the TDS
 * server under the statement.../packet... names; the statement events hand on to the same four
 * socket events.
 */
public interface BlockCipher
{
    /** A connection reported a status (the connection id, its code and description). */
    void onStatus(String connectionId, int code, String message);

    /** A client asks to connect; setting accept[0] to false rejects it. */
    void onAcceptConnection(String host, int port, boolean[] accept);

    /** A connection was closed (the connection id, the error code and its message). */
    void onConnectionClosed(String connectionId, int code, String message);

    /** A connection logged a message (the connection id, the message level and its text). */
    void onMessageReceived(String connectionId, int level, String message);

    /** A session received a packet. */
    void packetReceived(String connectionId, byte[] content);

    /** A session sent a packet. */
    void packetSent(String connectionId, byte[] content);

    /** A packet could not be processed; setting handled[0] tells the session it was dealt with. */
    void packetError(String connectionId, byte[] content, String error, String errorImage, String details, boolean[] handled);

    /**
     * The TDS event names only forward to the on... events, so an implementation needs to supply
     * just those four.
     */
    default void statementStatus(String connectionId, int code, String message) { onStatus(connectionId, code, message); }

    default void statementParams(String host, int port, boolean[] accept) { onAcceptConnection(host, port, accept); }

    /**
     * The TDS close event arrives under this name; the code and message are the close code and its
     * text.
     */
    default void statementMessage(String connectionId, int code, String message) { onConnectionClosed(connectionId, code, message); }

    /**
     * The message level is passed on unchanged as the level argument of onMessageReceived.
     */
    default void statementColumns(String connectionId, int level, String message) { onMessageReceived(connectionId, level, message); }
}
