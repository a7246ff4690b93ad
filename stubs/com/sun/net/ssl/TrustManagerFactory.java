/*
 * Stand-in for the legacy com.sun.net.ssl API, which left the JDK: only the members this
 * program calls, handing on to javax.net.ssl.TrustManagerFactory. Its trust managers answer
 * the legacy yes/no questions from the checks of the javax.net.ssl managers.
 */
package com.sun.net.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class TrustManagerFactory {
  private final javax.net.ssl.TrustManagerFactory factory;

  private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory) {
    this.factory = factory;
  }

  public static String getDefaultAlgorithm() {
    return javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
  }

  public static TrustManagerFactory getInstance(String algorithm) throws GeneralSecurityException {
    return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
  }

  public static TrustManagerFactory getInstance(String algorithm, String provider) throws GeneralSecurityException {
    return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm, provider));
  }

  public void init(KeyStore ks) throws KeyStoreException {
    factory.init(ks);
  }

  public TrustManager[] getTrustManagers() {
    javax.net.ssl.TrustManager[] managers = factory.getTrustManagers();
    java.util.List<TrustManager> result = new java.util.ArrayList<TrustManager>();
    for (javax.net.ssl.TrustManager m : managers) {
      if (m instanceof javax.net.ssl.X509TrustManager) {
        result.add(new Legacy((javax.net.ssl.X509TrustManager) m));
      }
    }
    return result.toArray(new TrustManager[0]);
  }

  /** A javax.net.ssl trust manager seen through the legacy interface. */
  static class Legacy implements X509TrustManager {
    private final javax.net.ssl.X509TrustManager manager;

    Legacy(javax.net.ssl.X509TrustManager manager) {
      this.manager = manager;
    }

    public boolean isClientTrusted(X509Certificate[] chain) {
      try {
        manager.checkClientTrusted(chain, "UNKNOWN");
        return true;
      } catch (CertificateException | RuntimeException e) {
        return false;
      }
    }

    public boolean isServerTrusted(X509Certificate[] chain) {
      try {
        manager.checkServerTrusted(chain, "UNKNOWN");
        return true;
      } catch (CertificateException | RuntimeException e) {
        return false;
      }
    }

    public X509Certificate[] getAcceptedIssuers() {
      return manager.getAcceptedIssuers();
    }
  }
}
