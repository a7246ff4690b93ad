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

class LegacySslSocketHandler extends SecureSocketHandler {

  private SSLContext jsseContext;
  private KeyManager[] keyManagers;
  private X509TrustManager[] trustManagers;

  /**
   * Sets the default algorithm and probes the protocol at construction. Failures are swallowed so
   * that the fields keep whatever the superclass set.
   */
  LegacySslSocketHandler(ComponentBase sslContext, Object dummy) throws Exception {
    super(sslContext, dummy);
    try {
      keyManagerType = TrustManagerFactory.getDefaultAlgorithm();
      certificateType = keyManagerType;
    }
    catch (Exception e) {
    }

    try {
      SSLContext.getInstance(protocol).init(null, null, null);
    }
    catch (Exception ex) {
    }

  }

  @Override
  protected void clearSession() {
    // Key managers exist only when a key source is configured; otherwise the context is built with
    // no client key.
    if (this.sslContext != null) {
      keyManagers = new X509KeyManager[] {new KeyManagerImpl()};
    }
    else {
      keyManagers = null;
    }
  }

  @Override
  protected void initContext() throws SshException {
    try {
      trustManagers = null;
      TrustManagerFactory fac;
      // An empty trustStore uses the default provider; otherwise the value names the provider.
      if (trustStore.length() == 0) {
        fac = TrustManagerFactory.getInstance(certificateType);
      }
      else {
        fac = TrustManagerFactory.getInstance(certificateType, trustStore);
      }
      // A null KeyStore makes the factory use its default trust material.
      fac.init( (KeyStore) null);
      TrustManager[] tfs = fac.getTrustManagers();
      this.trustManagers = new X509TrustManager[tfs.length];
      for (int i = 0; i < tfs.length; ++i) {
        // Each trust manager is wrapped so that verification results are reported through
        // onReceive and onSend and can be overridden.
        trustManagers[i] = new TrustManagerImpl((X509TrustManager)tfs[i]);
      }
    }
    catch (Exception ex) {
      throw new SshException(ex);
    }
  }

  @Override
  protected void resetState() {
    jsseContext = null;
  }

  @Override
  protected Object getSessionHandle() {
    return jsseContext;
  }

  @Override
  protected void attachSession(Object obj) {
    jsseContext = (SSLContext)obj;
  }

  @Override
  protected void connectSocket(Socket plainSocket, String host, Object observer,
          boolean closeWrapped) throws SshException {
    try {
      // A new context is built unless an observer is given and a context is already attached; only
      // in that case is the existing context reused.
      if ((observer == null) || (jsseContext == null)) {

        // An empty or "*" keyAlias means the default provider; any other value is used as the
        // provider name.
        if ((keyAlias.length() != 0) &&
            !keyAlias.equals("*")) {
          jsseContext = SSLContext.getInstance(protocol, keyAlias);
        }
        else {
          jsseContext = SSLContext.getInstance(protocol);
        }
        if (keyManagers == null) {
          clearSession();
        }
        if (trustManagers == null) {
          initContext();
        }
        jsseContext.init(keyManagers, trustManagers, null);
      }

      // With no usable host, the peer IP string is used as the SSL host.
      if ((host == null) || (host.trim().length() == 0)) {
        host = plainSocket.getInetAddress().getHostAddress();
      }
      int port = plainSocket.getPort();

      log("Creating SSL socket.");
      if (observer != null) {
        log("Reuse SSLSession is not avariable in JDK1.3");
      }

      sslSocket = (SSLSocket)jsseContext.getSocketFactory().createSocket(
          plainSocket,
          host,
          port,
          closeWrapped);
    }
    catch (Exception ex) {
      // Errors are recorded rather than thrown here; throwPendingError2 then raises any that are
      // pending.
      this.reportError(new SshException(ex));
    }
    throwPendingError2();
  }

  class TrustManagerImpl implements X509TrustManager {
    private X509TrustManager delegate;

    public TrustManagerImpl(X509TrustManager delegate) {
      this.delegate = delegate;
    }

    private boolean verify(X509Certificate[] chain, boolean server) {
      // A one-element array so that the callbacks can change the verdict by writing valid[0].
      boolean[] valid = new boolean[1];
      if (server) {
        valid[0] = delegate.isServerTrusted(chain);
      }
      else {
        valid[0] = delegate.isClientTrusted(chain);
      }
      String errorMessage = valid[0] ?
          "Certificate is trusted by the system" :
          "Certificate is not trusted by the system";

      String fingerprint = "";
      String subject = "";
      String issuer = "";

      if ((chain != null) && (chain.length > 0)) {
        X509Certificate endCert = chain[0];

        fingerprint = fingerprintCertificate(endCert);
        subject = endCert.getSubjectDN().toString();
        issuer = endCert.getIssuerDN().toString();

        // A server certificate the user accepted earlier is trusted too
        if ((server) && !valid[0] && endCert.equals(keyManager)) {
          errorMessage = "Certificate is trusted by the user";
          valid[0] = true;
        }

        // Append the rest of the chain when the tracer asks for it
        if ( (parentConnection instanceof ErrorReportingTracer) && ( (ErrorReportingTracer) parentConnection).getIncludeCertChain()) {
          for (int i = 1; i < chain.length; i++) {
            fingerprint += "\r\n" + fingerprintCertificate(chain[i]);
          }
        }

      }

      if (server) {
        byte[] data = ByteUtil.toBytes(fingerprint);
        // The fingerprint of the last server chain seen is stored in trustManager.
        trustManager = new CertificateRecord(data);
        onReceive(data, subject, issuer, errorMessage, valid);
      }
      else {
        onSend(ByteUtil.toBytes(fingerprint), subject, issuer, errorMessage, valid);

      }

      return valid[0];
    }

    public boolean isServerTrusted(X509Certificate[] chain) {
      return verify(chain, true);
    }

    public boolean isClientTrusted(X509Certificate[] chain) {
      return verify(chain, false);
    }

    public X509Certificate[] getAcceptedIssuers() {
      return delegate.getAcceptedIssuers();
    }
  }

  class KeyManagerImpl implements X509KeyManager {
    public String chooseClientAlias(String keyType, Principal[] issuers) {
      String alias = null;
      synchronized (syncObject) {
        // Uses the configured alias only if its key type ends with the requested type; otherwise
        // no alias.
        if ( (sslContext != null) && sslContext.getKeyEncoding().endsWith(keyType)) {
          alias = sslContext.getAlias();
        }
      }
      return alias;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers) {
      String alias = null;
      synchronized (syncObject) {
        if ( (sslContext != null) && sslContext.getKeyEncoding().endsWith(keyType)) {
          alias = sslContext.getAlias();
        }
      }
      return alias;
    }

    public X509Certificate[] getCertificateChain(String alias) {
      X509Certificate[] certs = null;

      try {
        Certificate[] ca = sslContext != null ? sslContext.getCertificates() : null;

        // With no key source or no certificates this returns an empty array; it returns null only
        // after an error.
        certs = new X509Certificate[ (ca == null ? 0 : ca.length)];

        for (int i = 0; i < certs.length; i++) {
          certs[i] = (X509Certificate) ca[i];
        }
      }
      catch (Exception e) {
        reportError(new SshException(e));
        certs = null;
      }
      return certs;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      return null;
    }

    public PrivateKey getPrivateKey(String alias) {
      try {
        return sslContext != null ? sslContext.getPrivateKey() : null;
      }
      catch (Exception e) {
        reportError(new SshException(e));
        return null;
      }
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return null;
    }
  }
}
