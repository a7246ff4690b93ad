package LanneTro;

/**
 * Told of a client component's log lines and of each server certificate it is asked to accept.
 */
public interface ControlListener {
    void onLog(String message);

    void onCertificate(byte[] cert, String hostName, String aliasKeyStore, String kind, boolean[] fromTrustedRoot);
}
