package GardeZa;

/**
 * The listener a connection registers with its native connection, made for the connection it
 * reports to: the server's events go to the connection's log, and a session's status marks it
 * used (its close drops the mark).
 */
public class SoaRecord implements BlockCipher {

    /** the connection this listener belongs to */
    private final AbstractConnection connection;

    public SoaRecord(AbstractConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onStatus(String connectionId, int code, String message) {
        connection.markUsed(connectionId, false);
        connection.logFormattedInfo(connectionId, code, message, null);
    }

    /** Every client is accepted: accept stays as the server set it. */
    @Override
    public void onAcceptConnection(String host, int port, boolean[] accept) {
        connection.logFormattedInfo(host, port, host + ":" + port, null);
    }

    @Override
    public void onConnectionClosed(String connectionId, int code, String message) {
        connection.markUsed(connectionId, true);
        connection.logFormattedInfo(connectionId, code, message, null);
    }

    /** Level 0 messages are errors and go to the error log, the others to the info log. */
    @Override
    public void onMessageReceived(String connectionId, int level, String message) {
        if (level == 0) {
            connection.logFormattedTrace(connectionId, level, message, null);
        } else {
            connection.logFormattedInfo(connectionId, level, message, null);
        }
    }

    @Override
    public void packetReceived(String connectionId, byte[] content) {
        connection.logFormattedInfo(connectionId, 0, AbstractConnection.toHexString(content), null);
    }

    @Override
    public void packetSent(String connectionId, byte[] content) {
        connection.logFormattedInfo(connectionId, 0, AbstractConnection.toHexString(content), null);
    }

    /** The error is logged; handled stays as the session set it. */
    @Override
    public void packetError(String connectionId, byte[] content, String error, String errorImage, String details, boolean[] handled) {
        connection.logFormattedTrace(connectionId, 0, error, null);
    }
}
