package LanneTro;

/**
 * Receives the events of a TCP client component: its connection and status changes, the data it
 * receives, its errors and when it is ready to send more.
 */
public interface ConnectionEventSink {
    void connected(int code, String message);

    void connectionStatus(String command, int code, String status);

    void dataIn(byte[] record, boolean tracked);

    void error(int code, String message);

    void readyToSend();

    void disconnected(int code, String message);
}
