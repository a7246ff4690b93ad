package LanneTro;

/**
 * The events of SshClient2 (the SSH terminal client's facade), which its user hands in.
 */
public interface SshEventListener {
    void onConnected(int code, String description);
    void onConnectionStatus(String event, int code, String description);
    void onDisconnected(int code, String description);
    void onError(int code, String description);
    void onLog(String logType, String message);
    void onKeyboardInteractive(String name, String instructions, String prompt, String[] responses, boolean echo);
    void onServerAuthentication(byte[] hostKey, String fingerprint, String keyAlgorithm, String certSubject, String certIssuer, String status, boolean[] accept);
    void onMessage(String text);
}
