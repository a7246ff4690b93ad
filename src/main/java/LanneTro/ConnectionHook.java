package LanneTro;

/**
 * Receives the trace of a TCP client component: its debug text, the server certificate it is
 * asked to accept, and a reset when the component starts over.
 */
public interface ConnectionHook {
    void reset();

    void trace(String data);

    void sslServerAuthentication(byte[] certificate, String subject, String certificateHash, String hashAlgorithm, boolean[] accept);
}
