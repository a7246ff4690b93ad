package LanneTro;

/**
 * A TLS listener or owner that also keeps the error that ended the handshake.
 */
public interface ErrorSink2
{
	void setError(PacketException error);

	// Whether a certificate check passes the fingerprints of the whole chain on to the owner.
	boolean isTrustFallback();
}
