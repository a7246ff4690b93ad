/*
 * Receives status messages and asks whether a presented key is accepted, with the answer written
 * into the accept array.
 */
package LanneTro;

public interface KeyCallback {
    void onMessage(String message);

    void onVerifyKey(byte[] keyData, String name, String fingerprint, String algorithm, boolean[] accept);
}
