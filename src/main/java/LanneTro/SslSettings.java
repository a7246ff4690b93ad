package LanneTro;

import javax.net.ssl.SSLSocketFactory;

/**
 * holds ssl configuration settings
 *
 */
class SslSettings {

  private SSLSocketFactory sslSocketFactory = null;

  private KeyCertificate hostVerifier = null;

  private boolean verifyPeer = false;

  /**
   * gets the socket factory
   *
   * @return an SSLSocketFactory
   */
  public SSLSocketFactory getSslSocketFactory() {

    return sslSocketFactory;
  }

  /**
   * checks whether a socket factory exists for the given settings
   *
   * @param peer     peer
   * @param verifier verifier
   * @return boolean flag
   */
  public boolean matches(boolean peer, KeyCertificate verifier) {

    // Reuse needs an existing factory and the same verifyPeer flag, and the verifier is compared
    // by reference, so an equal but distinct KeyCertificate does not match.
    return sslSocketFactory != null &&
        verifyPeer == peer &&
        hostVerifier == verifier;
  }

  /**
   * sets the settings
   *
   * @param sslSocketFactory sslsocketfactory
   * @param verifyPeer       peer
   * @param verifier         verifier
   * @throws CloneNotSupportedException declared for callers
   */
  public void setSettings(SSLSocketFactory sslSocketFactory, boolean verifyPeer, KeyCertificate verifier)
      throws CloneNotSupportedException {

    // The three fields are replaced together; matches() then reports true only for this exact peer
    // flag and verifier instance.
    this.sslSocketFactory = sslSocketFactory;
    this.verifyPeer = verifyPeer;
    hostVerifier = verifier;
  }
}
