package GardeZa;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

class TlsSocketFactory extends SslHandler2
{
	private SSLContext sslContext;
	private KeyManager[] keyManagers;
	private X509TrustManager[] trustManagers;

	/**
	 * Construction also probes the runtime: the default trust algorithm is recorded when
	 * available, and an SSLContext for the configured protocol is built once and thrown away;
	 * failures in either probe are ignored.
	 */
	TlsSocketFactory(ComponentBase parent, Object socket) throws Exception
	{
		super(parent, socket);

		try
		{
			defaultKeyManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			keyManagerAlgorithm = defaultKeyManagerAlgorithm;
		}
		catch (Exception ex)
		{
		}

		try
		{
			SSLContext ctx = SSLContext.getInstance(protocol);
			ctx.init(null, null, null);
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	protected void resetSession()
	{
		if (credentials != null)
			keyManagers = new X509KeyManager[] {new KeyManagerAdapter()};
		else
			keyManagers = null;
	}

	@Override
	protected void reinit() throws ErrorUtil
	{
		try
		{
			// Cleared first so a failure part way through leaves null, and the next initSocket or
			// configureServer call runs reinit again.
			trustManagers = null;
			TrustManagerFactory tmf = 
				(trustStoreType.length() == 0) ?
					TrustManagerFactory.getInstance(keyManagerAlgorithm) :
					TrustManagerFactory.getInstance(keyManagerAlgorithm, trustStoreType);
			tmf.init((KeyStore)null);

			TrustManager[] trustManagerArray = tmf.getTrustManagers();
			trustManagers = new X509TrustManager[trustManagerArray.length];
			for (int i = 0; i < trustManagerArray.length; i++)
				trustManagers[i] = new TrustManagerWrapper(
					(X509TrustManager)trustManagerArray[i]);
		}
		catch (Exception ex) 
		{
			throw new ErrorUtil(ex);
		}
	}

	@Override
	protected void notifyConfigChanged()
	{
		sslContext = null;
	}

	@Override
	protected Object getSessionKey()
	{
		return sslContext;
	}

	@Override
	protected void setSession(Object session)
	{
		sslContext = (SSLContext)session;
	}

	@Override
	protected void initSocket(Socket socket, String host, Object session, boolean autoClose) throws ErrorUtil
	{
        	try
        	{
			// An SSLSession that is no longer valid is treated as absent, which forces a fresh
			// context.
			if (session != null && session instanceof SSLSession)
			{
				SSLSession sess = (SSLSession)session;
				if (!sess.isValid())
					session = null;
			}

			if (session == null || sslContext == null)
			{
				// Here keyStore selects the JCE provider: empty or "*" means the default provider.
				sslContext = (keyStore.length() == 0 || keyStore.equals("*") ?
					SSLContext.getInstance(protocol) : 
					SSLContext.getInstance(protocol, keyStore));

				if (keyManagers == null)
					resetSession();
				if (trustManagers == null)
					reinit();

				sslContext.init(keyManagers, trustManagers, null);
			}

			// Without a host name the peer IP literal is used, so hostname-based session lookup
			// uses the address.
			if (host == null || host.trim().length() == 0)
				host = socket.getInetAddress().getHostAddress();

			int port = socket.getPort();
			logMessage("Creating SSL socket.");
				
			java.net.Socket createdSocket = sslContext.
				getSocketFactory().
				createSocket(socket, host, port, autoClose);
			
			sslSocket = (SSLSocket)createdSocket;

			// Only for reused sessions: the session is put into the JSSE context's private
			// host:port cache through reflection so the handshake can resume it; session creation
			// is disabled, so the connection must resume it. A failure here is only logged and the
			// socket is still returned.
			if (session != null && session instanceof SSLSession)
			{
				try
				{
					//already valid session. try to add to cache
					SSLSession sess = (SSLSession)session;
					SSLSessionContext context = sess.getSessionContext();
					sslSocket.setEnableSessionCreation(false);
					context.setSessionCacheSize(100);

					Field field = context.getClass().getDeclaredField(
						"sessionHostPortCache");
					field.setAccessible(true);
					Object obj = field.get(context);
					Method method = obj.getClass().getDeclaredMethod(
						"put", new Class[] { Object.class, Object.class } );
					method.setAccessible(true);
					String hostName = String.format("%s:%s", 
						socket.getInetAddress().getHostAddress(), 
						String.valueOf(socket.getPort()));
					String hostNameIp = String.format("%s:%s", 
						socket.getInetAddress().getHostName(), 
						String.valueOf(socket.getPort())).toLowerCase();
					method.invoke(obj, hostName, sess);
					method.invoke(obj, hostNameIp, sess);
				}
				catch (NoSuchFieldException ex)
				{
					logMessage("Failed to add session cache: No field sessionHostPortCache in SSLSessionContext");
				}
				catch (Exception ex)
				{
					logMessage("Failed to add session cache: " + ex.getMessage());
				}
			}
		}
		catch (Exception ex)
		{
			setError(new ErrorUtil(ex));
		}		
		checkError();
	}

	@Override
	protected void enableCipherSuites(boolean ssl) 
	{
		super.enableCipherSuites(ssl);
        	String[] supported = sslSocket.getSupportedProtocols();
        	Vector vec = new Vector();
		StringBuilder messages = new StringBuilder();

  		for (int i = 0; i < PROTOCOL_MASKS.length; i++)
		{
			if ((strengthMask & PROTOCOL_MASKS[i]) != 0)
			{
				// Buffer length before the inner loop; if unchanged afterwards, this protocol was
				// not found in the supported list.
				int flag = messages.length();
				for (int j = 0; j < supported.length; j++)
				{
					if (PROTOCOL_NAMES[i].equals(supported[j]))
					{
						messages.append(messages.length() > 0 ?
							"; " + PROTOCOL_NAMES[i] : 
							PROTOCOL_NAMES[i]); 
						vec.addElement(PROTOCOL_NAMES[i]);
						break;
					}
				}

				if (flag == messages.length())
				{
					logMessage(PROTOCOL_NAMES[i] + 
						" is not supported in the current JRE."); 
				}
			}
		}

		if (messages.length() == 0)
		{
			Exception ex = new Exception(
				"The specified TLS versions are not supported in this runtime environment.");
			setError(ex);
			logMessage(ex.getMessage());
			return; 
		}

		logMessage("Enabling requested protocols [" + messages.toString() + "]");

		sslSocket.setEnabledProtocols((String[])vec.toArray(
			new String[vec.size()]));
	}

	@Override
	protected void configureServer(String host, int port, int backlog, boolean reuseSession) 
		throws ErrorUtil
	{
		try
		{
			if (!reuseSession || sslContext == null)
			{
				sslContext = (keyStore.length() == 0 || keyStore.equals("*") ?
					SSLContext.getInstance(protocol) : 
					SSLContext.getInstance(protocol, keyStore));

				if (keyManagers == null)
					resetSession();
				if (trustManagers == null)
					reinit();

				sslContext.init(keyManagers, trustManagers, null);
			}

			ServerSocketFactory socketFactory = sslContext.getServerSocketFactory();
			InetAddress bindAddress = (host == null || host.trim().length() == 0) ? null : InetAddress.getByName(host);
			sslServerSocket = (SSLServerSocket)socketFactory.createServerSocket(port, backlog, bindAddress);
		}
		catch (Exception ex)
		{
			setError(new ErrorUtil(ex));
		}	

		checkError();
	}

	/**
	 * Serves the one configured credential, whatever alias is requested; the alias lists are never
	 * offered.
	 */
	class KeyManagerAdapter implements X509KeyManager
	{
		public KeyManagerAdapter()
		{
		}

		@Override
		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
		{
			synchronized(lock)
			{
				if (credentials != null)
				{
					String algorithm = credentials.getKeyAlgorithm();	
					for (int i = 0; i < keyType.length; i++)
					{
						// Matches by suffix, so a requested type such as "RSA" matches a key type
						// that ends with "RSA".
						if (algorithm.endsWith(keyType[i]))
							return credentials.getAlias();
					}
				}

				return null;
			}
		}

		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers)
		{
			return null;
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers)
		{
			return null;
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias)
		{
			X509Certificate[] certChain = null;

			try
			{
				Certificate[] certificates = 
					(credentials != null) ? credentials.getCertificates() : null;
				// With no credentials this returns an empty chain, not null; null only when a
				// conversion fails.
				certChain = new X509Certificate[(certificates != null) ? 
					certificates.length : 0];
				for (int i = 0; i < certChain.length; i++)
					certChain[i] = (X509Certificate)certificates[i];
			}
			catch (Exception ex)
			{
				setError(new ErrorUtil(ex));
				certChain = null;
			}

			return certChain;
		}

		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
		{
			synchronized(lock)
			{
				if (credentials != null && credentials.getKeyAlgorithm().endsWith(keyType))
					return credentials.getAlias();

				return null;
			}
		}

		@Override
		public PrivateKey getPrivateKey(String alias)
		{
			PrivateKey key = null;

			try
			{
				key = (credentials != null) ? 
					credentials.getPrivateKey() : null;
			}
			catch (Exception ex)
			{
				setError(new ErrorUtil(ex));
			}

			return key;
		}
	}

	/**
	 * Reports each trust decision to the event listeners, which can overturn it through
	 * returnVal[0].
	 */
	class TrustManagerWrapper implements X509TrustManager 
	{ 
		private X509TrustManager delegate;
       
		public TrustManagerWrapper(X509TrustManager trustManager) 
		{
			delegate = trustManager;
		}

		private void checkTrusted(X509Certificate[] certArray,
                	String authType, boolean server) throws CertificateException 
		{
			CertificateException cex = null;
			String message;
			
			try
			{
				if (server)
					delegate.checkServerTrusted(certArray, authType);
				else
					delegate.checkClientTrusted(certArray, authType);
				message = "Certificate is trusted by the system";
			}
			catch (CertificateException e)
			{
				cex = e;
				message = "Certificate is not trusted by the system because \"" + 
					e.getMessage() + "\"";
			}

			String fingerprint = "";
			String subject = "";
			String issuer = "";
			if (certArray != null && certArray.length > 0)
			{
				X509Certificate leafCertificate = certArray[0];
				fingerprint = fingerprint(leafCertificate);
				subject = leafCertificate.getSubjectDN().toString();
				issuer = leafCertificate.getIssuerDN().toString();

				// A server certificate that the system rejects is still accepted when it equals
				// the stored keyMaterial.
				if (server && cex != null && leafCertificate.equals(keyMaterial))
				{
					cex = null;
					message = "Certificate is trusted by the user";
				}
	
				// Chain fingerprints are appended CRLF-separated after the leaf, only when the
				// owner asks for them.
				if (parent instanceof TlsOwner && ((TlsOwner)parent).includeChainFingerprints())
				{
					for (int i = 1; i < certArray.length; i++)
					{
						fingerprint += "\r\n" + fingerprint(certArray[i]);
					}
				}
			}

			boolean[] returnVal = new boolean[] { cex == null };
			if (server)
			{
				byte[] keyMaterial = ByteUtil.toBytes(fingerprint);
				// The reported fingerprint bytes are kept in trustMaterial before the callback
				// runs.
				trustMaterial = new SecurityParams(keyMaterial);
				onCertificateData(keyMaterial, subject, issuer, message, returnVal);
			}
			else
			{
				onKeyData(ByteUtil.toBytes(fingerprint), subject, issuer, message, returnVal);
			}

			// Throws the original system error when there is one, otherwise a generic error
			// because the handler refused.
			if (!returnVal[0]) 
				throw cex != null ? cex : new CertificateException(
					"Server not trusted by the user");
		}
           
		@Override
		public void checkServerTrusted(X509Certificate[] certArray, String authType) 
				throws CertificateException 
		{
			checkTrusted(certArray, authType, true);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certArray, String authType) 
			throws CertificateException 
		{
			checkTrusted(certArray, authType, false);
		}

		@Override
           	public X509Certificate[] getAcceptedIssuers() 
           	{
			return delegate.getAcceptedIssuers();
           	}
       	}
}
