package LanneTro;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

class TlsSocketLayer extends SecureSocketHandler {
	/**
	 * Exposes the single key held by sslContext to JSSE, which offers it only when the requested
	 * key type matches.
	 */
	class KeyManagerAdapter implements X509KeyManager {

		public String chooseClientAlias(String[] x509KeyTypes, Principal[] issuerTypes, Socket s) {
			// Alias selection runs under the shared lock so sslContext cannot change partway
			// through a choice.
			synchronized (syncObject) {
				// just return the keyAlias from the key context
				if (sslContext != null) {
					String subject = sslContext.getKeyAlgorithm();
					for (int i = 0; i < x509KeyTypes.length; i++) {
						// Matching is by suffix, so the key type must appear at the end of the
						// subject name.
						if (subject.endsWith(x509KeyTypes[i])) {
							return sslContext.getAlias();
						}
					}
					return null;
				}
				return null;
			}
		}

		public String chooseServerAlias(String keyType, Principal[] issuerTypes, Socket s) {
			synchronized (syncObject) {
				// return the alias when the key type matches
			    return (sslContext != null)
			    		? (sslContext.getKeyAlgorithm().endsWith(keyType) ? sslContext.getAlias() : null) 
			    				: null;
			}
		}

		public java.security.cert.X509Certificate[] getCertificateChain(String keyAlias) {
			try {
				// A missing context yields an empty chain rather than null; a failed cast or
				// lookup records a pending error and returns null.
				Certificate[] certs = (sslContext != null) 
						? sslContext.getCertificates() 
								: null;
				X509Certificate[] x509certs = new X509Certificate[(certs != null) ? (certs.length) : 0];
				for (int i = 0; i < x509certs.length; i++) {
					x509certs[i] = (X509Certificate) certs[i];
				}
				return x509certs;
			}
			catch (Exception e) {
				setPendingError(new SshException(e));
			}
			return null;
		}

		/**
		 * No alias lists are offered; JSSE relies on the choose methods alone.
		 */
		public String[] getClientAliases(String keyType, Principal[] issuerTypes) {
			return null;
		}

		public PrivateKey getPrivateKey(String keyAlias) {
			try {
				return (sslContext != null)?
						sslContext.getPrivateKey(): null;
			}
			catch (Exception e) {
				setPendingError(new SshException(e));
			}
			return null;
		}

		public String[] getServerAliases(String keyType, Principal[] issuerTypes) {
			return null;
		}
	}
	
	/**
	 * Wraps the platform trust manager so each decision is logged and a server certificate
	 * previously approved by the user can override a system rejection.
	 */
	class TrustManagerWrapper implements X509TrustManager {

		private X509TrustManager delegate;
		public TrustManagerWrapper(X509TrustManager delegate) {
			this.delegate = delegate;
		}
		
		/**
		 * The system check runs first; its exception is kept so it can be rethrown when nothing
		 * overrides it.
		 */
		private void checkTrusted(X509Certificate[] chain, String authType, boolean server)
				throws CertificateException {
			CertificateException e = null;

			// first collect the default trust too see if the system trusts the certificate
			String reason = null;			
			try { 
				if (server) {
					delegate.checkServerTrusted(chain, authType);
				} else {
					delegate.checkClientTrusted(chain, authType);
				}
				reason = "Certificate is trusted by the system"; // just report on the wire log if this happens                        
			}
			catch (CertificateException ex) { 
				reason = "Certificate is not trusted by the system because \"" + ex.getMessage() + "\""; // report the trust chain on the wire log as well as the name of the exception
				e = ex; // keep this exception to rethrow
			}
			// now check if the key was applied manually by the user
			String subject = "";
			String issuer = "";
			String certs = "";

			if (chain != null && chain.length > 0) {				
				X509Certificate cert = chain[0];
				certs = fingerprintCertificate(cert);
				subject = cert.getSubjectDN().toString();
				issuer = cert.getIssuerDN().toString();
				// check the cache known certificate to see if the user has approved it previously
				if (server && e != null && cert.equals(keyManager)) {
					reason = "Certificate is trusted by the user";
					e = null;
				}
				// By default only the leaf fingerprint is reported; the rest of the chain is added
				// on request.
				if (parentConnection instanceof ErrorReportingTracer && ((ErrorReportingTracer)parentConnection).getIncludeCertChain()) {
					// include entire chain
					for (int i = 1; i < chain.length; ++i) {
						certs += "\r\n" + fingerprintCertificate(chain[i]);
					}                                
				}
			}
			// A one-element array so the onReceive and onSend handlers can change the final
			// verdict.
			boolean[] trust = { e == null };
			if (server) {
				byte[] cert = ByteUtil.toBytes(certs); 
				// The server certificate is cached before the handler runs, even if it is then
				// rejected.
				trustManager = new CertificateRecord(cert); // cache this one
				onReceive(cert, subject, issuer, reason, trust);
			} else {
				onSend(ByteUtil.toBytes(certs), subject, issuer, reason, trust);
			}
			// A handler that vetoes a system-trusted certificate produces a fresh
			// CertificateException, since e is null then.
			if (!trust[0])
				throw e != null ? e : new CertificateException("Server not trusted by the user");
		}
		
        public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
        	checkTrusted(chain, authType, true);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			checkTrusted(chain, authType, false);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return delegate.getAcceptedIssuers();
		}
	}
		
	TlsSocketLayer(ComponentBase config, Object parentConnection) throws Exception {
		super(config, parentConnection);
 		try {
 			// Both types use the platform default algorithm; a failure keeps whatever the
 			// superclass set.
 			keyManagerType = certificateType = TrustManagerFactory.getDefaultAlgorithm();
 		} catch (Exception e) { }
		try {
			// Probes that the protocol exists; errors are ignored here and surface when
			// connecting.
			SSLContext.getInstance(protocol).init(null, null, null);
		} catch (Exception ex) { }
    }

	private SSLContext sslContext2;
	private KeyManager[] keyManagers;
	private X509TrustManager[] trustManagers;
	
	/**
	 * Rebuilds key managers from sslContext; null means the TLS context is initialised without a
	 * client key.
	 */
	@Override
	protected void clearSession() {
		// build the key managers from the local certificate, if any
		if (sslContext != null) {
			keyManagers = new X509KeyManager[] { new KeyManagerAdapter() };
		}
		else {
			keyManagers = null;
		}
	}

	@Override
	protected void initContext() throws SshException {
		try {
			// Cleared first so a failure midway leaves null, and connectSocket will retry the
			// build.
			trustManagers = null;
			// An empty trustStore selects the default provider; otherwise it names the provider.
			TrustManagerFactory tmf = (trustStore.length() == 0) 
					? TrustManagerFactory.getInstance(certificateType)
					: TrustManagerFactory.getInstance(certificateType, trustStore);
			// A null KeyStore makes the factory use the platform default trust anchors.
			tmf.init((KeyStore) null);
			TrustManager[] trusts = tmf.getTrustManagers();
			trustManagers = new X509TrustManager[trusts.length];			
			for (int i = 0; i < trusts.length; ++i) {
				trustManagers[i] = new TrustManagerWrapper((X509TrustManager) trusts[i]);
			}
		} catch (Exception e) {
            throw new SshException(e);
		}
	}

	@Override
	protected void resetState() {
		sslContext2 = null;                        
	}

	@Override
	protected Object getSessionHandle() {
	    return sslContext2;
	}

    @Override
	protected void attachSession(Object sslContextFerrule) {
		sslContext2 = (SSLContext)sslContextFerrule;
	}

	@Override
	protected void connectSocket(Socket socket, String hostname, Object sessionTicket, boolean passThru) throws SshException {
		try {
			// An invalidated session is dropped so a fresh context and handshake are used.
			if (sessionTicket != null && sessionTicket instanceof SSLSession && !((SSLSession)sessionTicket).isValid()) {
				// if the session ticket has been invalidated don't try to use it
				sessionTicket = null;
			}
			// A reused context is kept only when a session ticket is also present.
			if (sessionTicket == null || sslContext2 == null) {
				// create a new instance of the socket if we don't have a session ticket; or we don't have a context
				sslContext2 = (keyAlias.length() == 0 || keyAlias.equals("*")) 
						? SSLContext.getInstance(protocol) : SSLContext.getInstance(protocol, keyAlias);
				if (keyManagers == null) {
					clearSession();
				}
				if (trustManagers == null) {
					initContext();
				}
				sslContext2.init(keyManagers, trustManagers, null);
			}
			// initiate the connection over the previous existing socket connection
			if (hostname == null || hostname.trim().length() == 0) {
				// Without a hostname the peer IP is used, so name-based checks see an address.
				hostname = socket.getInetAddress().getHostAddress();
			}
			int port = socket.getPort();
			
			log("Creating SSL socket.");			
		    sslSocket = (SSLSocket)sslContext2.getSocketFactory().createSocket(socket,
			        hostname, port, passThru);
		    
		    if (sessionTicket != null && sessionTicket instanceof SSLSession) {
		    	try {
			    	SSLSession session = (SSLSession)sessionTicket;
			    	SSLSessionContext sessionCache = session.getSessionContext();			    	
			    	// Resuming only: the socket may not start a new session, so the handshake
			    	// fails if the cached one is refused.
			    	sslSocket.setEnableSessionCreation(false);
			    	sessionCache.setSessionCacheSize(100);
			    	// hack to access internal session cache map
		            Field cacheField = sessionCache.getClass().getDeclaredField("sessionHostPortCache");
		            cacheField.setAccessible(true);
		            Object cache = cacheField.get(sessionCache);
		            Method addMethod = cache.getClass().getDeclaredMethod("put", Object.class, Object.class);
		            addMethod.setAccessible(true);		            
		            // The session is stored under both the IP and the lower-cased host name so
		            // either lookup finds it.
		            String ipKey = String.format("%s:%s", socket.getInetAddress().getHostAddress(), String.valueOf(socket.getPort()));
		            String hostKey = String.format("%s:%s", socket.getInetAddress().getHostName(), String.valueOf(socket.getPort())).toLowerCase();
		            
		            addMethod.invoke(cache, ipKey, session);
		            addMethod.invoke(cache, hostKey, session);
		    	}
		        catch (NoSuchFieldException nsfex) {
		        	// write to the log
		    		log("Failed to add session cache: No field sessionHostPortCache in SSLSessionContext");		    		
		    	}
		        catch (Exception ex) {
		    		log("Failed to add session cache: " + ex.getMessage()); //$NON-NLS-1$					    		
				}
		    }
		}
		catch (Exception e) {
			// Errors are deferred and then raised through throwPendingError2 at the end.
			setPendingError(new SshException(e));
		}
		throwPendingError2();		
	}
	
	@Override
	protected void applyCipherSuites(boolean clientMode) {
		super.applyCipherSuites(clientMode);
		// get the list of supported protocols at JRE Level, this is transient depending on the capabilities
		// of each JRE
		String[] supported = sslSocket.getSupportedProtocols();
		Vector enable = new Vector(); // keep track of the protocols we actually enabled
		StringBuilder sb = new StringBuilder(); // keep track of the enabled protocols for logging
		// PROTOCOL_MASKS and PROTOCOL_NAMES are parallel arrays indexed together.
		for (int i = 0; i < PROTOCOL_MASKS.length; ++i) {
			if ((this.cipherMask & PROTOCOL_MASKS[i]) != 0) {
				int length = sb.length();

				for (int j = 0; j < supported.length; ++j) {
					// ensure protocol is supported in this runtime
					if (PROTOCOL_NAMES[i].equals(supported[j])) {
						enable.addElement(PROTOCOL_NAMES[i]);
						sb.append(sb.length() > 0 ? "; " + PROTOCOL_NAMES[i] : PROTOCOL_NAMES[i]);
						break; // add the protocol once to the list regardless of found
					}
				}
				// An unchanged builder length means this requested protocol is absent from this
				// JRE.
				if (length == sb.length()) {
					// we didn't add the protocol
					log(PROTOCOL_NAMES[i] + " is not supported in the current JRE.");
				}
			}
		}
		// If none of the requested protocols is available, a pending error is recorded and the
		// socket's enabled protocols are left as they were.
		if (sb.length() == 0) {
			// don't support any of the selected protocols
			Exception ex = new Exception("The specified TLS versions are not supported in this runtime environment.");
			setPendingError(ex);
			log(ex.getMessage());
		}
		else {
			log("Enabling requested protocols [" + sb.toString() + "]");			
			sslSocket.setEnabledProtocols((String[])enable.toArray(new String[enable.size()]));
		}
	}
}
