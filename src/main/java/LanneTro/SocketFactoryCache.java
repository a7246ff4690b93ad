package LanneTro;

import javax.net.ssl.SSLSocketFactory;

class SocketFactoryCache {
 /**
  * Stores a copy of the socket factory we are using for
  * this connection.
  */
 private SSLSocketFactory socketFactory = null;

 /**
  * Stores a copy of the key information for our socket factory.
  * This value is compared against the key information passed in
  * to determine if we need to create a new socket factory.
  */
 private CertificateInfo3 keyParams = null;

 /**
  * Stores a copy of what type of socket factory
  * we are looking for.  This value is used to determine if
  * our existing socketFactory is of the same type.
  */
 private boolean secure = false;

 /**
  * Returns a reference to the cached SSLSocketFactory.
  * @return javax.net.ssl.SSLSocketFactory factory from cache
  */
 public SSLSocketFactory getSocketFactory() {
  return socketFactory;
 }

 /**
  * Indicates whether or not the cached factory contains
  * the same certificate chain for the key information
  * passed in. The stored copy shares the loaded certificate
  * with its original until the original loads another.
  * @param secure flag of whether or not we have an SSL connection.
  * @param keyParams key information to match against
  * @return boolean match or not.
  */
 public boolean matches(boolean secure, CertificateInfo3 keyParams) {
  return (this.socketFactory != null) && (this.secure == secure) &&
      ((this.keyParams == null || keyParams == null) ? this.keyParams == keyParams :
      this.keyParams.getInfo() == keyParams.getInfo());
 }

 /**
  * Sets the values of the cache
  * @param newFactory new SocketFactory
  * @param secure flag of whether or not we have an SSL connection.
  * @param newTpcErrorHandler new key info copy
  */
 public void set(SSLSocketFactory newFactory, boolean secure,
                 CertificateInfo3 newTpcErrorHandler) throws
     CloneNotSupportedException {
  this.socketFactory = newFactory;
  this.secure = secure;
  this.keyParams = (newTpcErrorHandler == null) ? null :
      (CertificateInfo3) newTpcErrorHandler.clone();
 }
}
