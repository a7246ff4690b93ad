package GardeZa;

/**
 * A TLS handler that also keeps the error that ended the handshake.
 */
public interface ErrorTrackingHandler
{
	void setLastError(ErrorUtil error);
}
