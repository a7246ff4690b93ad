/*
 * Declares callbacks for separate kinds of log entry, alongside whatever ResultListener2 declares.
 * Every method except logConnection takes an integer event id.
 */
package LanneTro;

/**
 * Receives log entries of various kinds.
 */
public interface AuditLogger extends ResultListener2 {
    void logInfo(int eventId, String message);

    void logWarning(String source, int eventId, String message);

    void logConnection(String source, String user, boolean success, long connectionId, String details);

    void logDebug(int eventId, String message);

    void logTrace(int eventId, String method, String type);

    void logQuery(int eventId, String query, String dataSource, String parameters);

    void logException(int eventId, String source, String message);

    void logBinary(int eventId, String source, String binaryName, long binaryId, int streamLength, byte[] streamData,
            boolean[] truncated);

}
