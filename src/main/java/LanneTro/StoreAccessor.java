/*
 * Defines the contract for a key and certificate store addressed by alias. It covers adding and
 * removing key entries with their chains, reading private keys, public keys, certificates and
 * session data, setting a root certificate, saving to a CertStore and closing. Only signatures are
 * declared; all behavior, including what an unknown alias yields, is left to the implementing
 * class.
 */
package LanneTro;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

interface StoreAccessor
{
  public abstract void setKeyEntry(String alias, Certificate certificate, PrivateKey privateKey, String password, Certificate[] chain);

  public abstract Certificate[] getChain(String alias);

  public abstract void writeEntry(String alias, int kind, int flags, int length, KeyCertificate certificate, SessionConfig2 session, Vector items, String label, int count, String value);

  /**
   * saveStore is the only member declared to throw a checked exception.
   */
  public abstract void saveStore(CertStore store)
    throws Exception;

  public abstract void removeEntry(String alias);

  public abstract SessionConfig2 loadSession(String alias, byte[] data);

  public abstract KeyCertificate[] listCertificates(String alias);

  public abstract X509Certificate getRootCertificate();

  public abstract int size();

  public abstract String lookupValue(String key, String defaultValue);

  public abstract boolean containsAlias(String alias);

  public abstract String getAliasPassword(String alias);

  public abstract PrivateKey getPrivateKey(String alias, String password);

  public abstract String encodeKey(String alias, byte[] data);

  public abstract PublicKey getPublicKey(String alias, byte[] data);

  public abstract void writeBlock(int type, byte[] data, String name);

  public abstract void close();

  public abstract void setRootCertificate(X509Certificate certificate);
}
