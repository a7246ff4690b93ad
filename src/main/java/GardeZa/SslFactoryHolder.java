package GardeZa;

import javax.net.ssl.SSLSocketFactory;

/**
 * Keeps the socket factory built for the certificate acceptance settings of an HTTPS
 * connection, so it is built again only when those settings change.
 */
class SslFactoryHolder {
  private SSLSocketFactory socketFactory = null;
  private boolean acceptAny = false;
  private CertificateWrapper acceptCert = null;

  /**
   * True when a factory was built for the same settings.
   */
  boolean matches(boolean acceptAny, CertificateWrapper acceptCert) {
    return socketFactory != null && this.acceptAny == acceptAny && this.acceptCert == acceptCert;
  }

  void setSocketFactory(SSLSocketFactory factory, boolean acceptAny, CertificateWrapper acceptCert) {
    this.socketFactory = factory;
    this.acceptAny = acceptAny;
    this.acceptCert = acceptCert;
  }

  SSLSocketFactory getSocketFactory() {
    return socketFactory;
  }
}
