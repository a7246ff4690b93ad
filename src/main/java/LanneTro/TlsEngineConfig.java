package LanneTro;

/**
 * The TLS engine of a socket, under the names the socket uses; SslEngine runs the handshake.
 */
public class TlsEngineConfig extends SslEngine
{
	public TlsEngineConfig(boolean isClient, int verifyFlags)
	{
		super(isClient, verifyFlags);
	}

	public void setAlpn(String value) { setAlpnProtocols(value); }

	public void setServerName(String host) { setHostName(host); }

	public void setEnableRenegotiation(boolean value) { setRenegotiation(value); }

	/**
	 * The socket's server-mode flag, which its JSSE path (SslProviderAdapter.wrap) takes as "the
	 * peer must present a certificate" when the socket is the server side.
	 */
	public void setServerMode(boolean value) { setRequireClientAuth(value); }

	public String getNegotiatedAlpn() { return getNegotiatedProtocol(); }

	public Object getSession() { return getSessionInfo(); }

	/**
	 * The certificate the engine presents, opened from the key store the socket's certificate
	 * names; none when the socket has none.
	 */
	public void setClientCertificate(CertificateInfo3 cert)
	{
		setLocalCertificate(cert == null ? null : new KeyCertificate(cert.getStoreType(), cert.getStoreBytes(), cert.getPassword(), cert.getAlias()));
	}

	/**
	 * The socket hears of the peer certificate and of the status lines.
	 */
	public void setOwner(ErrorReportingTracer owner) { setLogger(new OwnerListener(owner)); }

	/**
	 * The firewall client hears of the peer certificate, through its onCertificate, and of the
	 * status lines, through its onLog.
	 */
	public void setClient(final ControlListener client)
	{
		setLogger(new ListenerBase()
		{
			public void onStatus(String message)
			{
				client.onLog(message);
			}

			public void onItem(byte[] data, String id, String type, String description, boolean[] flags)
			{
				client.onCertificate(data, id, type, description, flags);
			}
		});
	}

	/**
	 * Passes the certificate check to the socket's onItem, which may change the verdict, and the
	 * status lines to its onMessage.
	 */
	static class OwnerListener implements ListenerBase
	{
		private ErrorReportingTracer owner;

		OwnerListener(ErrorReportingTracer owner)
		{
			this.owner = owner;
		}

		public void onStatus(String message)
		{
			owner.onMessage(message);
		}

		public void onItem(byte[] data, String id, String type, String description, boolean[] flags)
		{
			owner.onItem(data, id, type, description, flags);
		}
	}
}
