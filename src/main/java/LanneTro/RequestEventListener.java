package LanneTro;

/**
 * Receives the events of a FormRequest; an owner that implements it gets each event the request
 * raises.
 */
public interface RequestEventListener extends java.util.EventListener
{
    /** The connection was made. */
    void handleStringValue(int code, String description);

    /** A connection status line (event name, code, description). */
    void handlePartEvent(String event, int code, String description);

    /** A redirect to a location; the flags answer whether it is followed. */
    void handleFlags(String location, boolean[] accept);

    /** The connection was closed. */
    void handleIndexedText(int code, String description);

    /** A response header. */
    void handlePair(String name, String value);

    /** A cookie the server set: name, value, domain, path, expires, secure. */
    void handleDetail(String name, String value, String domain, String path, String expires, boolean secure);

    /** A transfer ended, by direction. */
    void handleInt(int direction);

    /** A chunk of a transfer: direction, bytes so far, percent done and the data. */
    void handleBinary(int direction, long transferred, int percent, byte[] data);

    /** A transfer started, by direction. */
    void handleCode(int direction);

    /** An error the request met. */
    void handleStatus(int code, String description);

    /** A log line: level, message and its type. */
    void handleTriple(int level, String message, String type);

    /** The response's status line: HTTP version, status code and description. */
    void handleTypedEvent(String httpVersion, int statusCode, String description);
}
