package GardeZa;

/**
 * A component that owns a TLS handler made by WrapperFactory. The handler hands on to it the
 * certificates and key data to be checked, its log lines and its failures.
 */
abstract class SslEventTarget extends ComponentBase
{
	SslEventTarget(Object owner)
	{
		super(owner);
	}

	/**
	 * Checks a certificate or key data of the peer; setting rejected[0] refuses it.
	 */
	abstract void handleCertificate(byte[] trustedCerts, String targetHost, String username, String passwd, boolean[] rejected);

	abstract void log(String message);

	abstract void reportError(ErrorUtil errorUtil, Object plainSocket, Object sslSocket);
}
