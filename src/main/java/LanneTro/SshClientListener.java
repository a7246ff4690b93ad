/*
 * Callback interface for SSH client status, close, error, message and data events, extending
 * ResultListener2.
 */
package LanneTro;

public interface SshClientListener extends ResultListener2 {
    public void onStatus(int severity, String message);
    public void onClosed(int errorCode, String reason);
    public void onError(int errorCode, String category);
    public void onMessage(String message, int errorCode, String category);
    public void onData(byte[] cipherText) ;
    public void onRawData(byte[] cipherText);
}
