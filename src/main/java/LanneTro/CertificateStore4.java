package LanneTro;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Access to a key/certificate store (PEM, SSH2, PPK, XML or certificate data), addressed by
 * subject, issuer or alias.
 */
interface CertificateStore4
{
  public abstract void load(int format, byte[] data, String password);

  public abstract void clear();

  public abstract ConnectionProperties3 findCertificate(String issuer, String serialNumber);

  public abstract ConnectionProperties3 findCertificateBySubject(String subject, byte[] certData);

  public abstract void removeEntry(String name);

  public abstract PrivateKey getPrivateKey(String subject, String password);

  public abstract PublicKey getPublicKey(String subject, byte[] certData);

  public abstract String exportPublicKey(String subject, byte[] certData);

  public abstract String exportPrivateKey(String subject, String password);

  public abstract boolean hasPrivateKey(String subject);

  public abstract String getEntryDescription(String subject);

  public abstract int getKeyType();

  public abstract KeyCertificate2[] getCertificateChain(String subject);

  public abstract void exportTo(CertStore2 store) throws Exception;

  public abstract Certificate[] getX509Chain(String subject);

  public abstract void setKeyEntry(String alias, Certificate certificate, PrivateKey privateKey, String password, Certificate[] chain);

  public abstract void createCertificateEntry(String subject, int version, int validityOffset, int validityDays, KeyCertificate2 issuer, ConnectionProperties3 properties, Vector extensions, String password, int keyLength, String signatureAlgorithm);

  public abstract byte[] exportEntry(String subject);

  public abstract void generateKey(String alias, String password, String name, int keySize);

  public abstract void importKey(byte[] privateKey, String password, String name, int version);

  public abstract void updateCertificateEntry(String subject, int version, int validityOffset, int validityDays, KeyCertificate2 issuer, ConnectionProperties3 properties, Vector extensions, String password, int keyLength, String signatureAlgorithm);

  public abstract String processData(byte[] data, long rounds, int keySize, int flags, String name);

  public abstract X509Certificate getCertificate();

  public abstract void setCertificate(X509Certificate certificate);

  /* Other names the callers use for the members above. */
  default void init(int format, byte[] data, String password) { load(format, data, password); }

  default void open(int format, byte[] data, String password) { load(format, data, password); }

  default void release() { clear(); }

  default ConnectionProperties3 loadCertificate(String subject, byte[] certData) { return findCertificateBySubject(subject, certData); }

  default ConnectionProperties3 loadEntry(String issuer, String serialNumber) { return findCertificate(issuer, serialNumber); }

  default KeyCertificate2[] getChain(String subject) { return getCertificateChain(subject); }

  default String getPrivateKeyText(String subject, String password) { return exportPrivateKey(subject, password); }

  default String getPublicKeyText(String subject, byte[] certData) { return exportPublicKey(subject, certData); }

  default void listCertificates(CertStore2 store) throws Exception { exportTo(store); }

  default void addEntry(String alias, Certificate certificate, PrivateKey privateKey, String password, Certificate[] chain) { setKeyEntry(alias, certificate, privateKey, password, chain); }

  default void createCertificate(String subject, int version, int validityOffset, int validityDays, KeyCertificate2 issuer, ConnectionProperties3 properties, Vector extensions, String password, int keyLength, String signatureAlgorithm) { createCertificateEntry(subject, version, validityOffset, validityDays, issuer, properties, extensions, password, keyLength, signatureAlgorithm); }

  default boolean isSelfSigned(String subject) { return hasPrivateKey(subject); }

  default X509Certificate getX509Certificate() { return getCertificate(); }

  default void setX509Certificate(X509Certificate certificate) { setCertificate(certificate); }
}
