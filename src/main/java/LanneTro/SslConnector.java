package LanneTro;

import com.sun.net.ssl.KeyManager;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509KeyManager;
import com.sun.net.ssl.X509TrustManager;

import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Builds SSL sockets through the legacy com.sun.net.ssl API and caches the SSLContext across
 * sockets until settings change.
 */
class SslConnector extends Adapter {

  private SSLContext sslContext;
  private KeyManager[] keyManagers;
  private X509TrustManager[] trustManagers;

  @SuppressWarnings("deprecation")
  SslConnector(ExpectRecorder recorder, Object owner) throws Exception {

    super(recorder, owner);
    try {
      // On failure, the inherited algorithm names are kept.
      keyManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
      trustManagerAlgorithm = keyManagerAlgorithm;
      
    } 
    catch (Exception e) {
    }

    try {
      // The context is built only as an early probe; both the result and any failure are
      // discarded.
      SSLContext.getInstance(this.protocol).init(null, null, null);
    } 
    catch (Exception e) {
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void resetSession() {
    // Key managers are installed only when a callback can supply credentials; null lets the
    // context run without them.
    if (trustManagerCallback != null)
      keyManagers = new X509KeyManager[] { new KeyManagerAdapter() };
    else
      keyManagers = null;
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void clearSession() throws ServiceException {

    try {
      trustManagers = null;
      TrustManagerFactory factory = null;
      // A non-empty keyStorePassword is passed as the provider name argument.
      if (keyStorePassword.length() == 0)
        
        factory = TrustManagerFactory.getInstance(trustManagerAlgorithm);
      else {
    	  
        factory = TrustManagerFactory.getInstance(trustManagerAlgorithm, keyStorePassword);
      }
      // A null KeyStore makes the factory use the default system trust store.
      factory.init((KeyStore) null);
      TrustManager[] systemManagers = factory.getTrustManagers();
      trustManagers = new X509TrustManager[systemManagers.length];
      // Each system manager is wrapped so that every trust decision is also reported to listeners.
      for (int j = 0; j < systemManagers.length; j++)
        trustManagers[j] = new CertificateVerifier((X509TrustManager) systemManagers[j]);
    } 
    catch (Exception e) {
      throw new ServiceException(e);
    }
  }

  @Override
  protected void onSettingsChanged()
  {
    // Forces the next socket creation to build a fresh context.
    sslContext = null;
  }

  @Override
  protected Object getUnusedSession()
  {
    return sslContext;
  }

  @Override
  protected void attachSession(Object context)
  {
    sslContext = (SSLContext)context;
  }

  @Override
  protected void connectSocket(Socket socket, String host, Object session, boolean autoClose)
    throws ServiceException
  {
    try
    {
      // A new context is built when there is no session or no cached context. An empty or "*"
      // keyStoreType selects the default provider; any other value is used as the provider name.
      if ((session == null) || (sslContext == null)) {
        if ((keyStoreType.length() == 0) || (keyStoreType.equals("*"))) {
          sslContext = SSLContext.getInstance(protocol);
        }
          
        else {
          sslContext = SSLContext.getInstance(protocol, keyStoreType);
        }
        if (keyManagers == null)
          resetSession();
        if (trustManagers == null)
          clearSession();
        sslContext.init(keyManagers, trustManagers, null);
      }

      // A blank host is replaced by the peer's IP address.
      if ((host == null) || (host.trim().length() == 0)) {
        host = socket.getInetAddress().getHostAddress();
      }
      int port = socket.getPort();
      logMessage("Creating SSL socket.");
      if (session != null) {
        logMessage("Reuse SSLSession is not avariable in JDK1.3");
      }
      sslSocket = (SSLSocket)sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
    catch (Exception e1)
    {
      reportError(new ServiceException(e1));
    }
    // Errors are reported and then surfaced here, so callers receive them as ServiceException.
    rethrowPendingException();
  }

  @Override
  protected void configureServerSocket(String host, int port, int backlog, boolean reuse)
    throws ServiceException
  {
    try
    {
      if ((!reuse) || (sslContext == null)) {
        if ((keyStoreType.length() == 0) || (keyStoreType.equals("*"))) {
          sslContext = SSLContext.getInstance(protocol);
        }
          
        else {
          sslContext = SSLContext.getInstance(protocol, keyStoreType);
        }
        if (keyManagers == null)
          resetSession();
        if (trustManagers == null)
          clearSession();
        sslContext.init(keyManagers, trustManagers, null);
      }
      InetAddress bindAddress = ((host == null) || (host.trim().length() == 0)) ? null : InetAddress.getByName(host);
      sslServerSocket = (SSLServerSocket)sslContext.getServerSocketFactory().createServerSocket(port, backlog, bindAddress);
    }
    catch (Exception e)
    {
      reportError(new ServiceException(e));
    }
    rethrowPendingException();
  }

  class CertificateVerifier implements X509TrustManager {

    private X509TrustManager delegate;

    public CertificateVerifier(X509TrustManager delegate) {
      this.delegate = delegate;
    }

    /**
     * trusted is a one-element array so listeners can change the verdict; the value read after the
     * callbacks is returned. Only chain[0] supplies the subject, issuer and first fingerprint. A
     * null or empty chain sends empty strings.
     */
    private boolean verifyChain(X509Certificate[] chain, boolean isServer) {
      boolean[] trusted = null;
      if (isServer) {
        trusted = new boolean[] { this.delegate.isServerTrusted(chain) };
      }
      else {
        trusted = new boolean[] { this.delegate.isClientTrusted(chain) };
      }
      String message = "";
      if (trusted[0])
        message = "Certificate is trusted by the system";
      else {
        message = "Certificate is not trusted by the system";
      }

      String infoDetail = "";
      String subject = "";
      String issuer = "";
      if ((chain != null) && (chain.length > 0)) {
        X509Certificate x509Certificate = chain[0];
        infoDetail = SslConnector.this.certificateFingerprint(x509Certificate);
        subject = x509Certificate.getSubjectDN().toString();
        issuer = x509Certificate.getIssuerDN().toString();

        // A server certificate equal to the stored keyManager value is accepted even when the
        // system rejects it.
        if ((isServer) && (!trusted[0]) && (x509Certificate.equals(SslConnector.this.keyManager))) {
          message = "Certificate is trusted by the user";
          trusted[0] = true;
        }

        if ((SslConnector.this.parentHandler instanceof Connection9)) {
          Connection9 connection = (Connection9)SslConnector.this.parentHandler;
          if (connection.isShowAllChain()) {
            // Fingerprints of the remaining certificates are appended, one per line, only when the
            // connection asks for the full chain.
            for (int i = 1; i < chain.length; i++) {
              infoDetail = infoDetail + "\r\n" + SslConnector.this.certificateFingerprint(chain[i]);
            }
          }
        }
      }
      if (isServer) {
        byte[] buffer = StringUtil4.toBytes(infoDetail);
        // Keeps the reported fingerprint bytes before the listener is notified.
        SslConnector.this.trustManager = new KeyCertificate2(buffer);
        SslConnector.this.onReceive(buffer, subject, issuer, message, trusted);
      }
      else {
        SslConnector.this.onSend(StringUtil4.toBytes(infoDetail), subject, issuer, message, trusted);
      }
      return trusted[0];
    }

    @Override
    public boolean isServerTrusted(X509Certificate[] chain) {
      return verifyChain(chain, true);
    }

    @Override
    public boolean isClientTrusted(X509Certificate[] chain) {
      return verifyChain(chain, false);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return this.delegate.getAcceptedIssuers();
    }
  }

  class KeyManagerAdapter implements X509KeyManager
  {
    public String chooseClientAlias(String keyType, Principal[] principals)
    {
      String alias = null;

      // An alias is returned only when the callback's alias name ends with the requested key type,
      // and the check is made under the adapter lock.
      synchronized (SslConnector.this.lock) {
        if ((SslConnector.this.trustManagerCallback != null) && 
          (SslConnector.this.trustManagerCallback.getKeyAlgorithm().endsWith(keyType))) {
          alias = SslConnector.this.trustManagerCallback.getSignatureAlg();
        }

      }

      return alias;
    }

    public String chooseServerAlias(String keyType, Principal[] principals)
    {
      String alias = null;

      synchronized (SslConnector.this.lock) {
        if ((SslConnector.this.trustManagerCallback != null) && 
          (SslConnector.this.trustManagerCallback.getKeyAlgorithm().endsWith(keyType))) {
          alias = SslConnector.this.trustManagerCallback.getSignatureAlg();
        }

      }

      return alias;
    }

    public X509Certificate[] getCertificateChain(String alias)
    {
      X509Certificate[] chain = null;

      try {
        Certificate[] systemChain = 
          SslConnector.this.trustManagerCallback != null ? SslConnector.this.trustManagerCallback.getCertificateChain() : null;
        // Without a callback this returns an empty array. A cast or other failure is reported and
        // gives null.
        chain = new X509Certificate[systemChain == null ? 0 : systemChain.length];
        for (int i = 0; i < chain.length; i++)
          chain[i] = ((X509Certificate)systemChain[i]);
      }
      catch (Exception e) {
        SslConnector.this.reportError(new ServiceException(e));
        chain = null;
      }
      return chain;
    }

    /**
     * Returns null, so no alias listing is offered.
     */
    public String[] getClientAliases(String keyType, Principal[] principals) {
      return null;
    }

    public PrivateKey getPrivateKey(String alias) {
      PrivateKey key = null;
      try {
        
        // Errors are reported and null is returned.
        return SslConnector.this.trustManagerCallback != null ? 
            SslConnector.this.trustManagerCallback.getPrivateKey() : null;
      }
      catch (Exception e)
      {
        SslConnector.this.reportError(new ServiceException(e));
      }return key;
    }

    public String[] getServerAliases(String keyType, Principal[] principals) {
      return null;
    }
  }
}
