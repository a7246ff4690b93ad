package GardeZa;

/**
 * The TLS engine of a socket, under the names the socket uses; TlsEngine runs the handshake.
 */
public class HandshakeEngine2 extends TlsEngine
{
	public HandshakeEngine2(boolean clientMode, int flags)
	{
		super(clientMode, flags);
	}

	/**
	 * True for the curves the key agreement takes: the named curves and the two explicit ones
	 * (65281 and 65282).
	 */
	public static boolean isSupportedCurve(int curveId)
	{
		return HandshakeEngine.isNamedCurve(curveId) || curveId == 65281 || curveId == 65282;
	}

	public void setTls12SignatureAlgorithms(String value) { setSignatureAlgorithms(value); }

	public void setTls13SignatureAlgorithms(String value) { setSignatureSchemes(value); }

	public void setAlpn(String value) { setProtocolList(value); }

	public void setAllowWeakDhKeys(boolean value) { setAllowWeakDh(value); }

	public void setEnabledProtocols(int value) { setProtocols(value); }

	/**
	 * The socket's certificate, opened as the engine's certificate type from the same store: the
	 * store password and the entry it selects.
	 */
	public void setLocalCertificate(CertificateWrapper cert)
	{
		setCertificate((cert == null) ? null
				: new KeyContainer(cert.getStoreType(), cert.getKeyStoreBytes(), cert.getPassword(), cert.getEntryName()));
	}

	/**
	 * With system trust the peer chain is checked against the system's CA bundles.
	 */
	public void setUseSystemTrust(boolean value)
	{
		if (value)
			setTrustFile(SYSTEM_CA_FILES);
	}

	static final String SYSTEM_CA_FILES = "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem";

	public void setServerName(String host) { setPeerHost(host); }

	public void setReuseSession(boolean value) { setSessionReuse(value); }

	public void setCipherSuites(String value) { setCipherFilter(value); }

	public void setEnableRenegotiation(boolean value) { setAllowRenegotiation(value); }

	/**
	 * SSLIncludeCertChain: the whole certificate chain of the peer is read, not only its own
	 * certificate.
	 */
	public void setIncludeCertChain(boolean value) { setReadFullChain(value); }

	/**
	 * The TLS 1.3 groups a key share is sent for; the engine keeps them as its DH groups.
	 */
	public void setTls13KeyShareGroups(String value) { setDhGroups(value); }

	/**
	 * The socket hears of the peer certificate, of the status lines and of a failed handshake.
	 */
	public void setConnection(ProxySocket connection) { setHandler(new ConnectionHandler(connection)); }

	/**
	 * The session offered for resumption, and after a client handshake the session it made.
	 */
	public void setSessionKey(Object value) { setSessionCache(value); }

	public Object getSessionKey() { return getSessionCache(); }

	/**
	 * The id of the session in hex; empty while there is no session.
	 */
	public String getSessionId()
	{
		Object session = getSessionCache();
		return (session == null) ? "" : ByteUtil.toHex(((SessionEntry) session).getSessionId());
	}

	/**
	 * Passes the certificate check to the socket's readBlock, which may change the verdict, the
	 * status lines to its listener, and a handshake error to its pending error.
	 */
	static class ConnectionHandler implements BlobHandler, ErrorTrackingHandler
	{
		private ProxySocket connection;

		ConnectionHandler(ProxySocket connection)
		{
			this.connection = connection;
		}

		public void handleBlob(byte[] data, String id, String type, String description, boolean[] flags)
		{
			connection.readBlock(data, id, type, description, flags);
		}

		public void reportStatus(String status)
		{
			connection.sendToListener(status);
		}

		public void setLastError(ErrorUtil error)
		{
			if (error != null)
				connection.setLastError(error);
		}
	}
}
