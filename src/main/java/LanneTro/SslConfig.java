package LanneTro;

import javax.net.ssl.SSLSocketFactory;

/**
 * Represents SSL/TLS configuration for secure communications.
 * 
 */
class SslConfig
{
	private SSLSocketFactory socketFactory = null;
	private CertificateInfo3 keyCertificate = null;
	private boolean clientAuth = false;


	/**
	 * Gets the SSLSocketFactory for the encrypted socket connection.
	 * 
	 * @return A SSLSocketFactory.
	 */
	public SSLSocketFactory getSocketFactory()
		{
		return socketFactory;
		}


	/**
	 * Indicates whether this object is a duplicate for the passed details.
	 * 
	 * @param clientAuth
	 *            Indicates whether a client side certificate is in use.
	 * @param keyCertificate
	 *            An optional CertificateInfo3 instance.
	 * @return True if a socket factory is set and the details match; otherwise false.
	 */
	public boolean matches(boolean clientAuth, CertificateInfo3 keyCertificate)
		{
		// Identity comparison on the certificate, so an equal but distinct instance does not
		// match; an unset factory never matches.
		return (socketFactory != null && this.clientAuth == clientAuth
				&& this.keyCertificate == keyCertificate);
		}	


	/**
	 * Sets the details for this object.
	 * 
	 * @param socketFactory
	 *            An SSLSocketFactory object.
	 * @param clientAuth
	 *            Indicates whether a client side certificate is in use.
	 * @param keyCertificate
	 *            An optional CertificateInfo3 instance.
	 * @throws CloneNotSupportedException
	 *             Declared for callers; not thrown here.
	 */
	public void set(SSLSocketFactory socketFactory, boolean clientAuth, CertificateInfo3 keyCertificate)
			throws CloneNotSupportedException
		{
		// The three fields are replaced together so that matches() sees a consistent set.
		this.socketFactory = socketFactory;
		this.clientAuth = clientAuth;
		this.keyCertificate = keyCertificate;
		}	
}
