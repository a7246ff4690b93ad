/*
 * Stand-in for the legacy com.sun.net.ssl API, which left the JDK: only the members this
 * program calls, handing on to javax.net.ssl.SSLContext. Legacy key and trust managers are
 * adapted to the javax.net.ssl interfaces when the context is initialised.
 */
package com.sun.net.ssl;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext {
  private final javax.net.ssl.SSLContext context;

  private SSLContext(javax.net.ssl.SSLContext context) {
    this.context = context;
  }

  public static SSLContext getInstance(String protocol) throws GeneralSecurityException {
    return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
  }

  public static SSLContext getInstance(String protocol, String provider) throws GeneralSecurityException {
    return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol, provider));
  }

  public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws KeyManagementException {
    javax.net.ssl.KeyManager[] km = null;
    if (keyManagers != null) {
      km = new javax.net.ssl.KeyManager[keyManagers.length];
      for (int i = 0; i < km.length; i++)
        km[i] = new KeyManagerAdapter((X509KeyManager) keyManagers[i]);
    }
    javax.net.ssl.TrustManager[] tm = null;
    if (trustManagers != null) {
      tm = new javax.net.ssl.TrustManager[trustManagers.length];
      for (int i = 0; i < tm.length; i++)
        tm[i] = new TrustManagerAdapter((X509TrustManager) trustManagers[i]);
    }
    context.init(km, tm, random);
  }

  public SSLSocketFactory getSocketFactory() {
    return context.getSocketFactory();
  }

  public SSLServerSocketFactory getServerSocketFactory() {
    return context.getServerSocketFactory();
  }

  /** A legacy key manager seen through the javax.net.ssl interface. */
  static class KeyManagerAdapter implements javax.net.ssl.X509KeyManager {
    private final X509KeyManager manager;

    KeyManagerAdapter(X509KeyManager manager) {
      this.manager = manager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      return manager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      for (int i = 0; keyTypes != null && i < keyTypes.length; i++) {
        String alias = manager.chooseClientAlias(keyTypes[i], issuers);
        if (alias != null)
          return alias;
      }
      return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return manager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      return manager.chooseServerAlias(keyType, issuers);
    }

    public X509Certificate[] getCertificateChain(String alias) {
      return manager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
      return manager.getPrivateKey(alias);
    }
  }

  /** A legacy trust manager seen through the javax.net.ssl interface. */
  static class TrustManagerAdapter implements javax.net.ssl.X509TrustManager {
    private final X509TrustManager manager;

    TrustManagerAdapter(X509TrustManager manager) {
      this.manager = manager;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (!manager.isClientTrusted(chain))
        throw new CertificateException("Client certificate is not trusted.");
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (!manager.isServerTrusted(chain))
        throw new CertificateException("Server certificate is not trusted.");
    }

    public X509Certificate[] getAcceptedIssuers() {
      return manager.getAcceptedIssuers();
    }
  }
}
