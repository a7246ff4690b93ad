/*
 * Wraps an existing socket in an SSL socket with the com.sun.net.ssl API, building and caching an
 * SSLContext from key and trust managers. setupSocket creates the context when none is cached or
 * no session is given, and calls resetState for key managers and closeSession for trust managers
 * when either is missing. Trust decisions go to the system trust managers through
 * TrustManagerWrapper, which reports each chain to the session callbacks. Client keys come from
 * currentKeyMaterial through KeyManagerAdapter.
 */
package LanneTro;

import com.sun.net.ssl.KeyManager;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509KeyManager;
import com.sun.net.ssl.X509TrustManager;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;

class SslConnection2 extends SslSocketHandler {
	
	/**
	 * Null when there is no key material; otherwise it holds a single adapter that reads
	 * currentKeyMaterial at handshake time.
	 */
	private KeyManager[] keyManagers;
	private X509TrustManager[] trustManagers;
	/**
	 * Cached between calls and reused by setupSocket when a session object is passed; clearState
	 * drops it.
	 */
	private SSLContext context;
	
	/**
	 * If the factory lookup fails, the superclass's algorithm names stay in effect; both failures
	 * are ignored.
	 */
	SslConnection2(MimeBase bindTo, Object token) throws Exception {
		super(bindTo, token);
		
		try {
			keyManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			trustManagerAlgorithm = keyManagerAlgorithm;
		} 
		catch (Exception ex) { }
				
		try {
			SSLContext ctx = SSLContext.getInstance(protocol);
			ctx.init(null, null, null);
		}
			catch (Exception ex) { }
	}

	@Override
	protected void resetState() {		
		if (currentKeyMaterial != null) {
			keyManagers = new X509KeyManager[] {
				new KeyManagerAdapter() };
		} else {
			keyManagers = null;
		}
	}
	
	/**
	 * Rebuilds trustManagers from scratch. It is cleared first, so a failure leaves it null, and
	 * the exception is rethrown as a PacketException.
	 */
	@Override
	protected void closeSession() throws PacketException	{
		try {
			trustManagers = null;
			
			TrustManagerFactory factory = null;
			if (trustStoreType.length() == 0) {
				factory = TrustManagerFactory.getInstance(trustManagerAlgorithm);
			} else {
				// A non-empty trustStoreType is passed to the factory as the provider name.
				factory = TrustManagerFactory.getInstance(trustManagerAlgorithm, trustStoreType);				
			}
			
			// Always initialize with null to use the system default keystore.
			// The resulting managers are wrapped and delegated to for all trust checks.
			factory.init((KeyStore) null);
			
			TrustManager[] mgrs = factory.getTrustManagers();
			trustManagers = new X509TrustManager[mgrs.length];
			
			for (int i = 0; i < mgrs.length; i++) {
				// Each manager is cast to X509TrustManager, so a manager of another type ends in a
				// PacketException.
				trustManagers[i] = new TrustManagerWrapper((X509TrustManager) mgrs[i]);
			}
		}
		catch (Exception ex)	{
			throw new PacketException(ex);
		}
	}

	@Override
	protected void clearState() {		
		context = null;
	}
    
    @Override
    protected Object getConnection() {
    	return context;
    }
    
    @Override
    protected void setConnection(Object value) {
    	context = (SSLContext)value;
    }

    @Override
    protected void setupSocket(Socket socket, String remoteHost, Object sslSession, boolean fastOpen) throws PacketException
	{
		try {
			// Uses the default provider when keyAlgorithm is empty or "*", and the named provider
			// otherwise. Managers already built are reused rather than rebuilt.
			if (sslSession == null || context == null) {				
				context = keyAlgorithm.length() == 0 || keyAlgorithm.equals("*") ? SSLContext.getInstance(protocol) : 
						SSLContext.getInstance(protocol, keyAlgorithm);
				if (keyManagers == null) {
					resetState();
				}
				if (trustManagers == null) {
					closeSession();
				}
				context.init(keyManagers, trustManagers, null);
			}
			
			if (remoteHost == null || remoteHost.trim().length() == 0) {
				// Without a host name, the peer's IP address is used as the host.
				remoteHost = socket.getInetAddress().getHostAddress();
			}
			
			int port = socket.getPort();
			
			logMessage("Creating SSL socket.");
			
			// Reusing an SSLSession is not available here
			if (sslSession != null) {
				logMessage("Reuse SSLSession is not avariable in JDK1.3");
			}
			// fastOpen is passed as createSocket's autoClose flag, so true closes the underlying
			// socket when the SSL socket closes.
			sslSocket = 
				(SSLSocket)context.getSocketFactory().createSocket(socket, remoteHost, port, fastOpen);
		}
		catch (Exception ex)	{
			reportError(new PacketException(ex));
		}
		
		throwPendingError();
	}

	class TrustManagerWrapper implements X509TrustManager {
		
		private X509TrustManager delegate;

		public TrustManagerWrapper(X509TrustManager delegate) {
			this.delegate = delegate;
		}

		// Checks the chain with the system trust manager and reports the result
		private boolean checkTrusted(X509Certificate[] chain, boolean server) 
		{
			// The verdict goes to the session callbacks in a one-element array, and the method
			// returns whatever the array holds after they run.
			boolean[] trusted = new boolean[] { false };
			
			// Check using system trust store.
			if (server) {
				trusted[0] = delegate.isServerTrusted(chain);
			} else {
				trusted[0] = delegate.isClientTrusted(chain);
			}

			String sysMsg = trusted[0] ? "Certificate is trusted by the system" 
					: "Certificate is not trusted by the system";
			
			String fp = "";
			String subjectDN = "";
			String issuerDN = "";
			
			if (chain != null && chain.length > 0) {

				X509Certificate certificate = chain[0];
				fp = fingerprint(certificate);
				subjectDN = certificate.getSubjectDN().toString();
				issuerDN = certificate.getIssuerDN().toString();

				// A server chain the system rejects is still accepted when its leaf certificate
				// equals keyStore.
				if (server && !trusted[0] && certificate.equals(keyStore)) {
					sysMsg = "Certificate is trusted by the user";
					trusted[0] = true;
				}
				
				// When the outer delegate is an ErrorSink2 with trust fallback on, the
				// fingerprints of every further certificate in the chain are appended, separated
				// by CRLF.
				if (SslConnection2.this.delegate instanceof ErrorSink2 
						&& ((ErrorSink2)SslConnection2.this.delegate).isTrustFallback()) {
					for (int i = 1; i < chain.length; i++) {
						fp += "\r\n" + fingerprint(chain[i]);
					}
				}
			}

			if (server) {
				byte[] certData = StringUtil5.toBytes(fp);
				// The fingerprint text is stored in trustStore before the callback runs.
				trustStore = new KeyCertificate(certData);
				onSessionData(certData, subjectDN, issuerDN, sysMsg, trusted);
			} else {
				onSessionDataOut(StringUtil5.toBytes(fp), subjectDN, issuerDN, sysMsg, trusted);
			}
			
			return trusted[0];
		}

		public boolean isServerTrusted(X509Certificate[] chain) {
			return checkTrusted(chain, true);
		}

		public boolean isClientTrusted(X509Certificate[] chain) {
			return checkTrusted(chain, false);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return delegate.getAcceptedIssuers();
		}
	}
	
	/**
	 * Offers at most the one alias from currentKeyMaterial, and only when its signature ends with
	 * the requested key type; getCertificateChain and getPrivateKey ignore the alias and use the
	 * same material.
	 */
	class KeyManagerAdapter implements X509KeyManager {

		@Override
		public String chooseClientAlias(String keyType, Principal[] issuers) {
			synchronized (lock) {
				return currentKeyMaterial == null ? null :
						currentKeyMaterial.getSignature().endsWith(keyType) ?
								currentKeyMaterial.getProviderName() : null;
			}
		}

		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers) {
			synchronized (lock) {
				return currentKeyMaterial == null ? null :
						currentKeyMaterial.getSignature().endsWith(keyType) ?
								currentKeyMaterial.getProviderName() : null;
			}
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			X509Certificate[] certs = null;
			try {
				Certificate[] chain = currentKeyMaterial == null 
						? null : currentKeyMaterial.getCertificateChain();
				// With no key material the result is an empty array. A failure, such as a
				// certificate that is not X.509, is reported, and null is returned.
				certs = new X509Certificate[chain == null ? 0 : chain.length];
				for (int i = 0; i < certs.length; i++) {
					certs[i] = (X509Certificate) chain[i];
				}
			} catch (Exception ex){
				reportError(new PacketException(ex));
				certs = null;
			}
			return certs;
		}

		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return null;
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {
			try {
				return currentKeyMaterial == null ? null : currentKeyMaterial.getPrivateKey();
			} catch (Exception ex){
				reportError(new PacketException(ex));
			}
			return null;
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return null;
		}
		
	}
	
}
