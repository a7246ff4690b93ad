package LanneTro;

/**
 * A connection that owns a TLS handshake. The handshake hands it the certificates to check, its
 * status and its errors; an error that ends the handshake is reported through reportError, and
 * events that are raised on the connection's own thread are queued by DeferredOperation under the
 * connection's lock. The connection types implement the events.
 */
abstract class Connection9 extends ExpectRecorder
{
    Connection9(Object source)
    {
        super(source);
    }

    /** Whether a certificate check passes the fingerprints of the whole chain on to the connection. */
    abstract boolean isShowAllChain();

    /**
     * A certificate to accept or refuse: its encoded form, subject, issuer and status; accept[0]
     * carries the answer.
     */
    public abstract void fireCertificateEvent(byte[] certificate, String subject, String issuer, String status, boolean[] accept);

    public abstract void fireStatus(String message);

    public abstract void fireError(ServiceException error, Object socket, Object secureSocket);

    /** The connection is made; error is null when it succeeded. */
    abstract void fireConnected(ExceptionUtil error);

    /** The connection is closed; error is null when it closed normally. */
    abstract void fireDisconnected(ExceptionUtil error);

    /** The TLS handshake ended; error is null when it succeeded. */
    abstract void fireSslHandshakeComplete(ExceptionUtil error);

    /** A status message of the connection, with the error that goes with it or null. */
    abstract void fireConnectionStatus(String message, ExceptionUtil error);
}
