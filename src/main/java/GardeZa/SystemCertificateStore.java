package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * Certificate store read through the platform KeyStore: types 2 and 4 name a PFX or JKS file, 3
 * and 5 hold its bytes. Types 6 and above are read as the base store reads them.
 */
public class SystemCertificateStore extends CertificateStore3 {

  private KeyStore keyStore = null;

  public SystemCertificateStore() {
  }

  @Override
  public void storeBlob(int storeType, byte[] data, String password) {
    if (storeType >= 6) {
      super.storeBlob(storeType, data, password);
      return;
    }
    if (storeType < 2)
      throw new CodedException2(702, "Functionality not available: cannot open certificate store type \"" + storeType + "\" in Java.");
    this.password = password;
    this.storeType = storeType;
    InputStream stream = null;
    try {
      if (storeType == 2 || storeType == 4)
        stream = new FileInputStream(ByteUtil.toFileName(data));
      else
        stream = new ByteArrayInputStream(data);
      keyStore = CertUtil2.openKeyStore(storeType, null);
      keyStore.load(stream, password != null && password.length() > 0 ? password.toCharArray() : null);
      // Every certificate of the KeyStore becomes an entry, named by its subject; the alias is kept
      // as the entry's value.
      for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
        String alias = (String) aliases.nextElement();
        Certificate cert = keyStore.getCertificate(alias);
        if (cert == null)
          continue;
        ParamEntry entry = new ParamEntry();
        entry.owner = new CertificateChoice2();
        entry.owner.decode(cert.getEncoded());
        entry.name = getSubject(entry.owner);
        entry.value = alias;
        entries.add(entry);
      }
    } catch (CodedException2 e) {
      throw e;
    } catch (Exception e) {
      throw new CodedException2(e, 271, "Cannot open certificate store: " + e.getMessage());
    } finally {
      try {
        if (stream != null)
          stream.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * The private key of the KeyStore entry whose subject is the given name, read with the store
   * password; other store types keep the base store's key.
   */
  @Override
  public PrivateKey getPrivateKey(String subject, String alg) {
    if (keyStore == null)
      return super.getPrivateKey(subject, alg);
    try {
      for (int i = 0; i < entries.size(); i++) {
        ParamEntry entry = (ParamEntry) entries.get(i);
        if (!entry.name.equals(subject))
          continue;
        Key key = keyStore.getKey(entry.value, password != null ? password.toCharArray() : new char[0]);
        if (key instanceof PrivateKey)
          return (PrivateKey) key;
      }
    } catch (Exception e) {
      throw new CodedException2(e, 271, "Cannot read private key: " + e.getMessage());
    }
    return super.getPrivateKey(subject, alg);
  }
}
