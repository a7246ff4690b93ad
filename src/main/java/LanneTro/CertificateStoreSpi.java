package LanneTro;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Access to a key/certificate store (PEM, SSH2, PPK, XML or certificate data), addressed by
 * subject or alias.
 */
interface CertificateStoreSpi
{
  public abstract void open(int format, byte[] data, String password);

  public abstract void reset();

  public abstract CertificateInfo2 findCertificate(String subject, String fingerprint);

  public abstract CertificateInfo2 findCertificateByKey(String subject, byte[] fingerprint);

  public abstract void save(String name);

  public abstract PrivateKey getPrivateKey(String subject, String password);

  public abstract PublicKey getPublicKey(String subject, byte[] fingerprint);

  public abstract String getPublicKeyEncoded(String subject, byte[] fingerprint);

  public abstract String getPrivateKeyEncoded(String subject, String password);

  public abstract boolean hasPrivateKey(String subject);

  public abstract String getAlias(String subject);

  public abstract int getKeyAlgorithm();

  public abstract CertificateRecord[] getCertificateChain(String subject);

  public abstract void exportCertificates(CertificateVisitor visitor) throws Exception;

  public abstract Certificate[] getCertificates(String subject);

  public abstract void setKeyEntry(String alias, Certificate certificate, PrivateKey privateKey, String password, Certificate[] chain);

  public abstract void addCertificate(String subject, int version, int validityOffset, int validityDays, CertificateRecord issuer, CertificateInfo2 info, Vector extensions, String password, int keyLength, String signatureAlgorithm);

  public abstract X509Certificate getX509Certificate();

  /* Other names the callers use for the members above. */
  default CertificateInfo2 loadEntry(String subject, byte[] fingerprint) { return findCertificateByKey(subject, fingerprint); }

  default CertificateInfo2 findEntry(String subject, String fingerprint) { return findCertificate(subject, fingerprint); }

  default void removeEntry(String name) { save(name); }

  default CertificateRecord[] getChain(String subject) { return getCertificateChain(subject); }

  default String getKeyAlias(String subject) { return getAlias(subject); }

  default String getPrivateKeyText(String subject, String password) { return getPrivateKeyEncoded(subject, password); }

  default String getPublicKeyText(String subject, byte[] fingerprint) { return getPublicKeyEncoded(subject, fingerprint); }

  default int getKeyType() { return getKeyAlgorithm(); }
}
