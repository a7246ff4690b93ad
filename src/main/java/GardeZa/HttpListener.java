package GardeZa;

/**
 * Receives the events of an HTTP connection: connection state, transfer progress, status line,
 * headers, cookies, redirects, log lines and errors. Direction 0 is the upload, 1 the download.
 */
public interface HttpListener
{
    void onConnected(int statusCode, String description);

    void onConnectionStatus(String connectionEvent, int statusCode, String description);

    void onDisconnected(int statusCode, String description);

    void onStartTransfer(int direction);

    void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] data);

    void onEndTransfer(int direction);

    void onError(int errorCode, String description);

    void onHeader(String name, String value);

    void onStatus(String httpVersion, int statusCode, String description);

    void onLog(int logLevel, String message, String logType);

    void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure);

    void onRedirect(String location, boolean[] accept);
}
