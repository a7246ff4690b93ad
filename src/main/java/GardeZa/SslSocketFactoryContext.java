package GardeZa;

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

class SslSocketFactoryContext extends SslHandler
{
  private X509TrustManager[] trustManagers;
  private KeyManager[] keyManagers;
  private SSLContext sslContext;

  SslSocketFactoryContext(ComponentBase platform, Object parent) throws Exception
  {
    super(platform, parent);

    try {
      // Both manager types start from the platform default algorithm; if the lookup fails, the
      // inherited values stay in place.
      keyManagerType = trustManagerType = TrustManagerFactory.getDefaultAlgorithm();
    }
    catch(Exception e) {}

    try {
      // Probe call that initializes a context for the protocol once; any failure is ignored here
      // and shows up again in prepare.
      SSLContext.getInstance(protocol).init(null, null, null);
    }
    catch(Exception e) {}
  }

  // creates the key managers when a client identity is present
  @Override
  protected void resetSession()
  {
    if (sessionListener != null) {
      // A single key manager serves the identity supplied by sessionListener; with no listener the
      // context is built without client keys.
      keyManagers = new X509KeyManager[] { new AliasKeyManager() };
    } else {
      keyManagers = null;
    }
  }

  // builds trust managers that wrap the default trust managers of the runtime
  @Override
  protected void resetContext() throws ProtocolException
  {
    try {
      trustManagers = null;

      // An empty keyAlias selects the default provider; otherwise keyAlias names the provider for
      // the trust manager factory.
      TrustManagerFactory factory = keyAlias.length() == 0 ?
          TrustManagerFactory.getInstance(trustManagerType) :
          TrustManagerFactory.getInstance(trustManagerType, keyAlias);

      // A null KeyStore makes the factory use the runtime's default trust store.
      factory.init((KeyStore)null);
      TrustManager[] authorities = factory.getTrustManagers();

      trustManagers = new X509TrustManager[authorities.length];
      for (int a = 0; a < authorities.length; a++) {
        // Every default trust manager is wrapped, so each chain check goes through
        // TrustChainVerifier and its user override and reporting.
        trustManagers[a] = new TrustChainVerifier((X509TrustManager)authorities[a]);
      }
    } catch (Exception e) {
      // trustManagers stays null on failure, so the next prepare call retries the build.
      throw new ProtocolException(e);
    }
  }

  // drops the current SSLContext
  @Override
  protected void resetState()
  {
    sslContext = null;
  }

  // returns the current SSLContext
  @Override
  protected Object getSecureContext()
  {
    return sslContext;
  }

  // sets the initial security context
  @Override
  protected void attach(Object context)
  {
    sslContext = (SSLContext)context;
  }

  // creates the SSL socket over the given socket. A still valid SSLSession passed as context
  // is put into the session cache of its context so that it can be reused.
  @Override
  protected void prepare(Socket socket, String hostName, Object context, boolean resumable)
      throws ProtocolException
  {
    try {
      // An invalidated session is treated as absent, which forces a fresh context and a full
      // handshake.
      if(context != null && context instanceof SSLSession && !((SSLSession)context).isValid())
        context = null;
      if(context == null || sslContext == null)
      {
        // Get an SSL context from the configured provider for the
        // specified protocol or use the default context for the protocol.
        sslContext = (host.length() == 0 || host.equals("*")) ?
            SSLContext.getInstance(protocol) :
            SSLContext.getInstance(protocol, host);

        // Create the key and trust managers if missing.
        if(keyManagers == null) resetSession();
        // Managers are built lazily and kept; resetSession and resetContext run only when their
        // field is null.
        if(trustManagers == null) resetContext();

        // Initialize the SSL context with the key and trust managers.
        sslContext.init(keyManagers, trustManagers, null);
      }

      // Fall back to the peer address when no host name is given.
      if(hostName == null || hostName.trim().length() == 0)
        hostName = socket.getInetAddress().getHostAddress();
      // The port of the connected peer is used both for the SSL socket and for the session cache
      // keys.
      int port = socket.getPort();

      // Layer an SSL socket over the existing socket.
      log("Creating SSL socket.");
      // The last argument decides whether closing the SSL socket also closes the underlying
      // socket.
      sslSocket = (SSLSocket)sslContext.getSocketFactory().createSocket(socket, hostName, port, resumable);

      // Reuse the given session through the session cache of its context.
      if(context != null && context instanceof SSLSession)
      {
        try
        {
          SSLSession cachedSession = (SSLSession)context;
          SSLSessionContext contextManager = cachedSession.getSessionContext();
          // Do not create a new session.
          sslSocket.setEnableSessionCreation(false);
          // The cache size is raised on the shared session context, which affects every session
          // that context holds.
          contextManager.setSessionCacheSize(100);

          // Put the session into the cache under both host:port keys.
          java.lang.reflect.Field hostPortCache = contextManager.getClass().getDeclaredField("sessionHostPortCache");
          hostPortCache.setAccessible(true);
          Object cacheObject = hostPortCache.get(contextManager);
          java.lang.reflect.Method put = cacheObject.getClass().getDeclaredMethod("put", Object.class, Object.class);
          put.setAccessible(true);
          String numericHost = String.format("%s:%s", socket.getInetAddress().getHostAddress(), String.valueOf(socket.getPort()));
          String textHost = String.format("%s:%s", socket.getInetAddress().getHostName(), String.valueOf(socket.getPort())).toLowerCase();
          put.invoke(cacheObject, numericHost, cachedSession);
          put.invoke(cacheObject, textHost, cachedSession);
        }
        catch(NoSuchFieldException nsfex)
        {
          log("Failed to add session cache: No field sessionHostPortCache in SSLSessionContext");
        }
        catch(Exception ex)
        {
          log("Failed to add session cache: " + ex.getMessage());
        }
      }
    }
    catch(Exception exception)
    {
      // Errors are reported, not thrown; checkError below decides whether prepare fails.
      reportError(new ProtocolException(exception));
    }

    checkError();
  }

  // enables the requested TLS versions that the runtime supports
  @Override
  protected void applyCipherSuites(boolean client)
  {
    super.applyCipherSuites(client);

    String[] supportedProtocols = sslSocket.getSupportedProtocols();
    StringBuilder debugList = new StringBuilder();
    Vector requestedProtocols = new Vector();
    int oldlen;

    for (int a = 0; a < protocolMasks.length; a++) {
      // A protocol is requested only when its bit in protocolMasks is set in cipherMask;
      // protocols[a] holds the name for that same index.
      if ((cipherMask & protocolMasks[a]) != 0) {
        oldlen = debugList.length();
        for (int b = 0; b < supportedProtocols.length; b++) {
          if (protocols[a].equals(supportedProtocols[b])) {
            requestedProtocols.addElement(protocols[a]);
            debugList.append((debugList.length() > 0) ? "; " + protocols[a] : protocols[a]);
            break;
          }
        }
        // An unchanged length means no supported protocol matched this requested one.
        if (oldlen == debugList.length()) {
          log(protocols[a] + " is not supported in the current JRE.");
        }
      }
    }

    // When none of the requested versions is supported, the error is reported and the socket keeps
    // its default enabled protocols.
    if (debugList.length() == 0) {
      Exception error = new Exception("The specified TLS versions are not supported in this runtime environment.");
      reportError(error);
      log(error.getMessage());
      return;
    }

    log("Enabling requested protocols [" + debugList.toString() + "]");
    sslSocket.setEnabledProtocols((String[])requestedProtocols.toArray(new String[requestedProtocols.size()]));
  }

  class TrustChainVerifier implements X509TrustManager
  {
    private X509TrustManager delegate;

    public TrustChainVerifier(X509TrustManager delegate)
    {
      this.delegate = delegate;
    }

    private void verifyChain(X509Certificate[] chain, String authType, boolean server)
        throws CertificateException
    {
      CertificateException systemError;
      String message;

      try {
        if (server) {
          // The system decision is recorded rather than thrown right away, so the user override
          // and the callbacks still run.
          delegate.checkServerTrusted(chain, authType);
        } else {
          delegate.checkClientTrusted(chain, authType);
        }

        systemError = null;
        message = "Certificate is trusted by the system";
      } catch (CertificateException ex) {
        systemError = ex;
        message = "Certificate is not trusted by the system because " + '"' + ex.getMessage() + '"';
      }

      String fingerPrint = "";
      String subject = "";
      String issuer = "";

      if (chain != null && chain.length > 0) {
        X509Certificate leaf = chain[0];

        fingerPrint = SslSocketFactoryContext.this.fingerprint(leaf);
        subject = leaf.getSubjectDN().toString();
        issuer = leaf.getIssuerDN().toString();

        // A server certificate the user has already accepted overrides the system's rejection.
        if (server && systemError != null && leaf.equals(SslSocketFactoryContext.this.sslCallback)) {
          message = "Certificate is trusted by the user";
          systemError = null;
        }

        // Add the fingerprints of the rest of the chain when the owner asks for them.
        if (SslSocketFactoryContext.this.parent instanceof SslOwner) {
          if (((SslOwner) SslSocketFactoryContext.this.parent).reportFullChain()) {
            for (int i = 1; i < chain.length; i++) {
              // Fingerprints are joined with CRLF, leaf first, in chain order.
              fingerPrint += "\r\n" + SslSocketFactoryContext.this.fingerprint(chain[i]);
            }
          }
        }
      }

      // One-element array so that the callback can change the trust decision in place.
      boolean[] values = { systemError == null };
      if (server) {
        byte[] keyValue = StringUtil4.toBytes(fingerPrint);
        // Remember the fingerprint of the server certificate.
        SslSocketFactoryContext.this.peerCallback = new SecurityParams(keyValue);
        SslSocketFactoryContext.this.onSecurityData(keyValue, subject, issuer, message, values);
      } else {
        SslSocketFactoryContext.this.onRecordData(StringUtil4.toBytes(fingerPrint),
            subject, issuer, message, values);
      }

      if (!values[0]) {
        // The system's own exception is rethrown when there is one; otherwise the callback
        // rejected a chain the system had accepted.
        throw (systemError != null) ? systemError :
            new CertificateException("Server not trusted by the user");
      }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
      verifyChain(chain, authType, true);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
      verifyChain(chain, authType, false);
    }

    public X509Certificate[] getAcceptedIssuers()
    {
      return delegate.getAcceptedIssuers();
    }
  }

  // key manager that supplies the configured client identity
  class AliasKeyManager implements X509KeyManager
  {

    // Method chooseClientAlias returns the provider alias as a String.
    public String chooseClientAlias(String[] list, Principal[] issuers, Socket socket)
    {
      String alias = null;

      synchronized(lock)
      {
        if (sessionListener != null) {
          // Check if the key algorithm ends with any of the list values
          // passed in. If so, return the alias.
          String returnedAlgorithm = sessionListener.getKeyAlgorithm();
          for (int a=0; a<list.length; a++) {
            if (returnedAlgorithm.endsWith(list[a])) {
              // A match on the end of the key algorithm name, e.g. "RSA" against a listed "RSA",
              // returns the provider name as the alias.
              return sessionListener.getProviderName();
            }
          }
          return null;
        }
      }
      return alias;
    }

    // Method chooseServerAlias returns the provider alias as a String.
    public String chooseServerAlias(String type, Principal[] issuers, Socket socket)
    {
      synchronized(lock)
      {
        return (sessionListener != null && sessionListener.getKeyAlgorithm().endsWith(type)) ?
            sessionListener.getProviderName() :
            null;
      }
    }

    public X509Certificate[] getCertificateChain(String alias)
    {
      X509Certificate certs[] = null;
      try
      {
        Certificate[] certificates = sessionListener != null ? sessionListener.getCertificates() : null;
        // With no listener or no certificates, an empty chain is returned, not null.
        certs = new X509Certificate[certificates != null ? certificates.length : 0];
        for (int i = 0; i < certs.length; i++) {
          certs[i] = (X509Certificate)certificates[i];
        }
      }
      catch (Exception exception)
      {
        reportError(new ProtocolException(exception));
        certs = null;
      }
      return certs;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
      return null;
    }

    public PrivateKey getPrivateKey(String alias)
    {
      try
      {
        return sessionListener != null ? sessionListener.getPrivateKey() : null;
      }
      catch (Exception exception)
      {
        reportError(new ProtocolException(exception));
      }
      return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
      return null;
    }
  }
}
