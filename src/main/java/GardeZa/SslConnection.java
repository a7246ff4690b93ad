/*
 * Builds TLS client sockets on the com.sun.net.ssl API over an existing plain socket. Key managers
 * come from the configured certificate, and trust managers wrap the platform's default ones. Both
 * are created lazily when wrapSocket first builds the SSLContext, which is then reused until
 * clearContext drops it. The wrapping trust manager reports each certificate check through the
 * fire callbacks with subject, issuer, encoded certificate text and a trust state. It also lets a
 * server certificate equal to trustedCertificate pass even when the system rejects it.
 */
package GardeZa;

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

abstract class SslConnection extends SslContextHolder {

  private SSLContext sslContext;
  private KeyManager[] keyManagers;
  private X509TrustManager[] trustManagers;

  SslConnection(ComponentBase parser, Object source) throws Exception {
    super(parser, source);
    try {
      // The default trust manager algorithm serves for both key and trust managers; on failure the
      // inherited values stay.
      this.keyManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
      trustManagerAlgorithm = keyManagerAlgorithm;
    }
    catch (Exception ex) {
      // swallow
    }
    try {
      // Initializes a throwaway context with defaults; the result is discarded and any error
      // ignored.
      SSLContext.getInstance(protocol).init(null, null, null);
    } catch (Exception e) {
      // swallow
    }
  }

  @Override
  protected void initKeyManagers() {
    // Null key managers are passed to init when no certificate is set.
    if (certificate != null) {
      keyManagers = new X509KeyManager[] { new ConnectionKeyManager() };
    }
    else
      keyManagers = null;
  }

  @Override
  protected void initTrustManagers() throws ApiException {
    try {
      trustManagers = null;
      // An empty provider name uses the default provider, otherwise the named one.
      TrustManagerFactory tmf = trustManagerProvider.length() == 0 ? TrustManagerFactory
          .getInstance(this.trustManagerAlgorithm) : TrustManagerFactory.getInstance(this.trustManagerAlgorithm,
          trustManagerProvider);
      // A null KeyStore makes the factory use the platform's default trust material.
      tmf.init((KeyStore)null);
      TrustManager[] tms = tmf.getTrustManagers();
      trustManagers = new X509TrustManager[tms.length];
      // Each factory manager is cast to X509TrustManager and wrapped, so every check goes through
      // checkTrust.
      for (int i=0; i<tms.length; i++)
        trustManagers[i] = new ValidatingTrustManager((X509TrustManager)tms[i]);
    }
    catch (Exception ex) {
      throw new ApiException(ex);
    }
  }

  @Override
  protected void clearContext() {
    sslContext = null;
  }

  @Override
  protected Object getContext() {
    return sslContext;
  }

  @Override
  protected void setContext(Object context) {
    sslContext = (SSLContext)context;
  }

  @Override
  protected void wrapSocket(Socket socket, String host, Object context,
      boolean autoClose) throws ApiException {
    try {

      // A new context is built when no context was passed in or none is cached; otherwise the
      // cached sslContext is used, not the passed object.
      if (context == null || sslContext == null) {

        // An empty or * provider selects the default provider for the protocol.
        if (sslProvider.length() == 0 || sslProvider.equals("*"))
          sslContext = SSLContext.getInstance(protocol);
        else
          sslContext = SSLContext.getInstance(protocol, this.sslProvider);

        // Managers are made only once and reused by later contexts while the fields stay set.
        if (keyManagers == null)
          initKeyManagers();
        if (trustManagers == null)
          initTrustManagers();

        sslContext.init(keyManagers, trustManagers, null);

      }

      // A blank host falls back to the peer's IP address as the SSL peer name.
      if (host == null || host.trim().length() == 0)
        host = socket.getInetAddress().getHostAddress();
      int port = socket.getPort();
      log("Creating SSL socket.");
      // A passed context only produces a log line; no session is reused.
      if (context != null) {
        log("Reuse SSLSession is not avariable in JDK1.3");
      }
      // The SSL socket is layered over the connected socket, and autoClose decides whether closing
      // it also closes the underlying socket.
      sslSocket = (SSLSocket)sslContext.getSocketFactory().createSocket(socket,
          host, port, autoClose);
    }
    catch (Exception ex) {
      // Errors go to reportError, and onSocketCreated still runs afterwards.
      reportError(new ApiException(ex));
    }
    onSocketCreated();
  }

  class ConnectionKeyManager implements X509KeyManager {
    public String chooseClientAlias(String keyType, Principal[] issuers) {
      synchronized (certificateLock) {
        // The certificate's public key info string serves as the alias only when its signature
        // algorithm name ends with the requested key type, as SHA1withRSA does for RSA.
        return (certificate == null || !certificate.getSignatureAlgorithm().endsWith(
            keyType)) ? null : certificate.getPublicKeyInfo();
      }
    }

    public String chooseServerAlias(String keyType, Principal[] issuers) {
      synchronized (certificateLock) {
        return (certificate == null || !certificate.getSignatureAlgorithm().endsWith(
            keyType)) ? null : certificate.getPublicKeyInfo();
      }
    }

    public X509Certificate[] getCertificateChain(String alias) {
      X509Certificate[] ret = null;
      try {
        Certificate[] certs = certificate != null ? certificate.getCertificateChain()
            : null;
        // A null certificate or chain gives an empty array; a failure is reported and null is
        // returned.
        ret = new X509Certificate[certs == null ? 0 : certs.length];
        for (int i = 0; i < ret.length; i++)
          ret[i] = (X509Certificate)certs[i];
      }
      catch (Exception ex) {
        reportError(new ApiException(ex));
        ret = null;
      }
      return ret;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      // Returns null; an alias comes only from the choose methods.
      return null;
    }

    public PrivateKey getPrivateKey(String alias) {
      PrivateKey ret = null;
      try {
        ret = certificate != null ? certificate.getPrivateKey() : null;
      }
      catch (Exception ex) {
        reportError(new ApiException(ex));
      }
      return ret;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return null;
    }
  }

  class ValidatingTrustManager implements X509TrustManager {
    private X509TrustManager delegate;

    public ValidatingTrustManager(X509TrustManager delegate) {
      this.delegate = delegate;
    }

    private boolean checkTrust(X509Certificate[] chain,
        boolean isServerCheck) {
      // The result sits in a one-element array so the fired events can change it; ok[0] after the
      // events is the final answer.
      boolean[] ok = isServerCheck ? new boolean[] { delegate
          .isServerTrusted(chain) } : new boolean[] { delegate
          .isClientTrusted(chain) };
      String state =
          ok[0] ? "Certificate is trusted by the system" : "Certificate is not trusted by the system";
      String base64 = "";
      String subject = "";
      String issuer = "";
      if (chain != null && chain.length > 0) {
        X509Certificate cert = chain[0];
        base64 = encodeCertificate(cert);
        subject = cert.getSubjectDN().toString();
        issuer = cert.getIssuerDN().toString();
        // A server chain the system rejects is still accepted when its first certificate equals
        // trustedCertificate, and the state says so.
        if (isServerCheck && !ok[0]
            && cert.equals(trustedCertificate)) {
          state = "Certificate is trusted by the user";
          ok[0] = true;
        }
        // The rest of the chain is appended, CRLF-separated, only when the owner is a ProxySocket
        // that asks for it.
        if (owner instanceof ProxySocket
            && ((ProxySocket)owner).isIncludeCertChain()) {
          for (int i = 1; i < chain.length; i++)
            base64 +=
                "\r\n" + encodeCertificate(chain[i]);
        }
      }
      if (isServerCheck) {
        // Server checks also keep the encoded text as serverCertificate before firing.
        byte[] bb = ByteUtil.getBytes(base64);
        serverCertificate = new CertificateWrapper(bb);
        fireServerCertificate(bb, subject, issuer, state, ok);
      }
      else
        fireClientCertificate(ByteUtil.getBytes(base64), subject, issuer, state, ok);

      return ok[0];
    }

    public boolean isServerTrusted(X509Certificate[] chain) {
      return checkTrust(chain, true);
    }

    public boolean isClientTrusted(X509Certificate[] chain) {
      return checkTrust(chain, false);
    }

    public X509Certificate[] getAcceptedIssuers() {
      // Accepted issuers come straight from the wrapped system manager.
      return delegate.getAcceptedIssuers();
    }
  }
}
