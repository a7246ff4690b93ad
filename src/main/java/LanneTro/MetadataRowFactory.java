/*
 * Exposes one CertStore through a flat set of methods: configure overloads install a new
 * KeyCertificate on the store, getters and setters read or write fields of the store's current
 * certificate or of the store itself, and action methods invoke store operations. Each store call
 * that can raise DriverException is rethrown as the unchecked CertRuntimeException, so callers
 * handle no checked exceptions. The DataSink3 callbacks at the end relay each event to the
 * RecordWriter listener when one is set. Byte arrays passed to configure are cloned when non-null,
 * so later changes by the caller do not reach the store.
 */
package LanneTro;

import java.io.UnsupportedEncodingException;

/**
 * Wraps a certificate store and forwards its events to an optional listener.
*/
public class MetadataRowFactory implements DataSink3 {
  /**
   * The constants 0 through 17 are the codes that getTypeName, setTypeName, getCertTypeName and
   * setCertTypeName convert to and from names; those methods use the literal numbers, so changing
   * a constant here does not change their mappings.
   */
  public static final int USER = 0;

  public static final int MACHINE = 1;

  public static final int PFXFILE = 2;

  public static final int PFXBLOB = 3;

  public static final int JKSFILE = 4;

  public static final int JKSBLOB = 5;

  public static final int PEMKEY_FILE = 6;

  public static final int PEMKEY_BLOB = 7;

  public static final int PUBLIC_KEY_FILE = 8;

  public static final int PUBLIC_KEY_BLOB = 9;

  public static final int SSHPUBLIC_KEY_BLOB = 10;

  public static final int P7BFILE = 11;

  public static final int P7BBLOB = 12;

  public static final int SSHPUBLIC_KEY_FILE = 13;

  public static final int PPKFILE = 14;

  public static final int PPKBLOB = 15;

  public static final int XMLFILE = 16;

  public static final int XMLBLOB = 17;

  /**
   * Set once in the constructor and never replaced; every certificate accessor below goes through
   * store.getCertificate(), so it acts on whichever certificate the last configure, initialize or
   * reset installed.
   */
  private CertStore store = null;
  /**
   * When null, each callback is dropped; setListener may replace it at any time.
   */
  private RecordWriter listener = null;

  /**
   * Starts with no listener, so every event is discarded until setListener is called.
   */
  public MetadataRowFactory() {
    this(null);
  }

  public MetadataRowFactory(RecordWriter listener) {
    super();
    this.listener = listener;
    try {
      this.store = new CertStore(this, this);

      // The store is set up with enabled raised, and the flag is lowered again after the try block
      // so later calls run outside that setup phase.
      this.store.enabled = true;

      this.store.setForcedManaged(false);

      // Defaults: store bytes from the text "MY", an empty store path (which getCharset returns)
      // and store type 0, which getCertTypeName reports as "USER".
      this.store.setStoreBytes("MY".getBytes());
      this.store.setStorePath("");
      this.store.setStoreType(0);
    } catch (DriverException e) {
      // do nothing
    }

    this.store.enabled = false;
  }

  public void setListener(RecordWriter value) {
    this.listener = value;
  }

  /**
   * Passes null as the certificate; the cast selects the KeyCertificate overload of
   * setCertificate.
   */
  public void reset() {
    try {
      this.store.setCertificate((KeyCertificate)(null));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Installs a KeyCertificate built with no arguments; the configure overloads below differ only
   * in which KeyCertificate constructor they call.
   */
  public void initialize() {
    try {
      this.store.setCertificate(new KeyCertificate());
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public void configure(boolean forSigning) {
    try {
      this.store.setCertificate(new KeyCertificate(forSigning));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public void configure(String certUser) {
    try {
      this.store.setCertificate(new KeyCertificate(certUser));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public void configure(String certUser, boolean forSigning) {
    try {
      this.store.setCertificate(new KeyCertificate(certUser, forSigning));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * A non-null array is cloned before use and null passes through unchanged; the overloads with a
   * trailing forSigning flag pass it on as the last constructor argument.
   */
  public void configure(byte[] certUser) {
    try {
      this.store.setCertificate(new KeyCertificate((certUser != null) ? (byte[])certUser.clone() : null));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public void configure(byte[] certUser, boolean forSigning) {
    try {
      this.store.setCertificate(new KeyCertificate((certUser != null) ? (byte[])certUser.clone() : null, forSigning));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Identifies the certificate by store path and store name, with a string password.
   */
  public void configure(int type, String storePath, String storeName, String password) {
    try {
      this.store.setCertificate(new KeyCertificate(type, storePath, storeName, password));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public void configure(int type, String storePath, String storeName, String password, boolean forSigning) {
    try {
      this.store.setCertificate(new KeyCertificate(type, storePath, storeName, password, forSigning));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Takes the certificate bytes in place of a store name and clones them when non-null.
   */
  public void configure(int type, String storePath, String password, byte[] certBytes) {
    try {
      this.store.setCertificate(new KeyCertificate(type, storePath, password, (certBytes != null) ? (byte[])certBytes.clone() : null));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public void configure(int type, String storePath, String password, byte[] certBytes, boolean forSigning) {
    try {
      this.store.setCertificate(new KeyCertificate(type, storePath, password, (certBytes != null) ? (byte[])certBytes.clone() : null, forSigning));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Supplies the store contents as bytes instead of a path, cloning them when non-null.
   */
  public void configure(int type, byte[] storeBytes, String storeName, String password) {
    try {
      this.store.setCertificate(new KeyCertificate(type, (storeBytes != null) ? (byte[])storeBytes.clone() : null, storeName, password));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public void configure(int type, byte[] storeBytes, String storeName, String password, boolean forSigning) {
    try {
      this.store.setCertificate(new KeyCertificate(type, (storeBytes != null) ? (byte[])storeBytes.clone() : null, storeName, password, forSigning));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Takes the password as bytes; each array is cloned on its own, and either may be null.
   */
  public void configure(int type, byte[] storeBytes, String storeName, byte[] StorePassword) {
    try {
      this.store.setCertificate(new KeyCertificate(type, (storeBytes != null) ? (byte[])storeBytes.clone() : null, storeName, (StorePassword != null) ? (byte[])StorePassword.clone() : null));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public void configure(int type, byte[] storeBytes, String storeName, byte[] StorePassword, boolean forSigning) {
    try {
      this.store.setCertificate(new KeyCertificate(type, (storeBytes != null) ? (byte[])storeBytes.clone() : null, storeName, (StorePassword != null) ? (byte[])StorePassword.clone() : null, forSigning));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Returns the certificate's not-before value.
   */
  public String getSubject() {
    return this.store.getCertificate().getNotBefore();
  }

  /**
   * Returns the array from getEncoded with no copy made here, unlike the setters, which clone or
   * copy their input.
   */
  public byte[] getKeyBytes() {
    return this.store.getCertificate().getEncoded();
  }
  public void setKeyBytes(byte[] value) {
    try {
      this.store.getCertificate().setCertBytes((value != null) ? (byte[])value.clone() : null);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Stores the part of value between start and end as copied by ByteArrays4.copyRange.
   */
  public void setKeyBytes(byte[] value, int start, int end) {
    try {
      this.store.getCertificate().setCertBytes(ByteArrays4.copyRange(value, start, end));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }
  /**
   * Encodes with the platform default charset, unlike setCertDataString, which uses the store
   * encoding; a null value throws NullPointerException before the store is touched.
   */
  public void setKeyString(String value) {
    try {
      this.store.getCertificate().setCertBytes(value.getBytes());
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Returns the certificate's store name.
   */
  public String getPassword() {
    return this.store.getCertificate().getStoreName();
  }

  /**
   * getAlias and setAlias both use the certificate's extended key usage, so a value set here reads
   * back from getAlias.
   */
  public String getAlias() {
    return this.store.getCertificate().getExtendedKeyUsage();
  }
  public void setAlias(String value) {
    try {
      this.store.getCertificate().setExtendedKeyUsage(value);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Returns the certificate's MD5 fingerprint text.
   */
  public String getPrivateKeyInfo() {
    return this.store.getCertificate().getMd5Fingerprint();
  }

  public String getCertificateText() {
    return this.store.getCertificate().getIssuer();
  }

  /**
   * getFileName and setFileName both use the certificate's alias.
   */
  public String getFileName() {
    return this.store.getCertificate().getAlias();
  }
  public void setFileName(String value) {
    try {
      this.store.getCertificate().setAlias(value);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public String getSecret() {
    return this.store.getCertificate().getPrivateKeyText();
  }

  public boolean isPrivate() {
    return this.store.getCertificate().hasPrivateKey();
  }

  public String getTitle() {
    return this.store.getCertificate().getProviderName();
  }

  public String getComment() {
    return this.store.getCertificate().getPublicKeyText();
  }

  /**
   * setNotes writes this same signature algorithm, so its value reads back here rather than from
   * getNotes, which returns the certificate's signature.
   */
  public String getSignatureAlgorithm() {
    return this.store.getCertificate().getSignatureAlgorithm();
  }
  public void setNotes(String value) {
    try {
      this.store.getCertificate().setSignatureAlgorithm(value);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public int getFlags() {
    return this.store.getCertificate().getFlags();
  }

  public String getDescription() {
    return this.store.getCertificate().getSerialNumber();
  }

  public String getNotes() {
    return this.store.getCertificate().getSignature();
  }

  /**
   * getRawData, setRawData and setRawString all use the certificate's store name bytes;
   * setRawString encodes with the platform default charset.
   */
  public byte[] getRawData() {
    return this.store.getCertificate().getStoreNameBytes();
  }
  public void setRawData(byte[] value) {
    try {
      this.store.getCertificate().setStoreName((value != null) ? (byte[])value.clone() : null);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public void setRawData(byte[] value, int start, int end) {
    try {
      this.store.getCertificate().setStoreName(ByteArrays4.copyRange(value, start, end));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }
  public void setRawString(String value) {
    try {
      this.store.getCertificate().setStoreName(value.getBytes());
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Returns the certificate's password, which is the field setPassword writes.
   */
  public String getStoreName() {
    return this.store.getCertificate().getPassword();
  }
  public void setPassword(String value) {
    try {
      this.store.getCertificate().setPassword(value);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * The certificate's type code, kept apart from getCertTypeCode, which reads the store's type.
   */
  public int getCertType() {
    return this.store.getCertificate().getType();
  }

  /**
   * Maps the certificate's type code to the matching constant name; e.g. 6 gives "PEMKEY_FILE".
   * Any code outside 0 to 17 raises a DriverException that the catch rewraps as
   * CertRuntimeException, so no string is returned for it.
   */
  public String getTypeName() {
    try {
      int index = getCertType();
      switch (index) {
        case 0: {
          return "USER";
        }

        case 1: {
          return "MACHINE";
        }

        case 2: {
          return "PFXFILE";
        }

        case 3: {
          return "PFXBLOB";
        }

        case 4: {
          return "JKSFILE";
        }

        case 5: {
          return "JKSBLOB";
        }

        case 6: {
          return "PEMKEY_FILE";
        }

        case 7: {
          return "PEMKEY_BLOB";
        }

        case 8: {
          return "PUBLIC_KEY_FILE";
        }

        case 9: {
          return "PUBLIC_KEY_BLOB";
        }

        case 10: {
          return "SSHPUBLIC_KEY_BLOB";
        }

        case 11: {
          return "P7BFILE";
        }

        case 12: {
          return "P7BBLOB";
        }

        case 13: {
          return "SSHPUBLIC_KEY_FILE";
        }

        case 14: {
          return "PPKFILE";
        }

        case 15: {
          return "PPKBLOB";
        }

        case 16: {
          return "XMLFILE";
        }

        case 17: {
          return "XMLBLOB";
        }

        default: {
          throw new DriverException("The Enum value '" + index + "' is invalid.");
        }
      }
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public void setType(int value) {
    try {
      this.store.getCertificate().setType(value);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }
  /**
   * Matching ignores case, so "pfxfile" sets type 2; the names are tried in order and the first
   * match wins. Null or an unlisted name throws CertRuntimeException and leaves the type
   * unchanged.
   */
  public void setTypeName(String value) {
    try {
      if (value == null) {
        throw new DriverException("The Enum string value can't be null.");
      }
      if (value.equalsIgnoreCase("USER")) {
        setType(0);
      }
      else if (value.equalsIgnoreCase("MACHINE")) {
        setType(1);
      }
      else if (value.equalsIgnoreCase("PFXFILE")) {
        setType(2);
      }
      else if (value.equalsIgnoreCase("PFXBLOB")) {
        setType(3);
      }
      else if (value.equalsIgnoreCase("JKSFILE")) {
        setType(4);
      }
      else if (value.equalsIgnoreCase("JKSBLOB")) {
        setType(5);
      }
      else if (value.equalsIgnoreCase("PEMKEY_FILE")) {
        setType(6);
      }
      else if (value.equalsIgnoreCase("PEMKEY_BLOB")) {
        setType(7);
      }
      else if (value.equalsIgnoreCase("PUBLIC_KEY_FILE")) {
        setType(8);
      }
      else if (value.equalsIgnoreCase("PUBLIC_KEY_BLOB")) {
        setType(9);
      }
      else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) {
        setType(10);
      }
      else if (value.equalsIgnoreCase("P7BFILE")) {
        setType(11);
      }
      else if (value.equalsIgnoreCase("P7BBLOB")) {
        setType(12);
      }
      else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) {
        setType(13);
      }
      else if (value.equalsIgnoreCase("PPKFILE")) {
        setType(14);
      }
      else if (value.equalsIgnoreCase("PPKBLOB")) {
        setType(15);
      }
      else if (value.equalsIgnoreCase("XMLFILE")) {
        setType(16);
      }
      else if (value.equalsIgnoreCase("XMLBLOB")) {
        setType(17);
      }
      else {
        throw new DriverException("The Enum string value '" + value + "' is invalid.");
      }
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public String getThumbprint() {
    return this.store.getCertificate().getThumbprintSha1();
  }
  /**
   * Writes the certificate's key usage text, so a value set here does not come back from
   * getThumbprint, which returns the SHA-1 thumbprint.
   */
  public void setThumbprint(String value) {
    try {
      this.store.getCertificate().setKeyUsage(value);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public String getSubjectName() {
    return this.store.getCertificate().getSubjectName();
  }

  public String getVersionText() {
    return this.store.getCertificate().getVersionText();
  }

  public String getKeyAlgorithm() {
    return this.store.getCertificate().getKeyAlgorithm();
  }

  public String getKeyLength() {
    return this.store.getCertificate().getKeyLength();
  }

  public String getSubjectAltNames() {
    return this.store.getCertificate().getSubjectAltNames();
  }
  public void setSubjectAltNames(String value) {
    try {
      this.store.getCertificate().setSubjectAltNames(value);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * setFlags writes these key usage bits, while getFlags reads the certificate's separate flags
   * value.
   */
  public int getKeyUsageBits() {
    return this.store.getCertificate().getKeyUsageBits();
  }

  public void setFlags(int value) {
    try {
      this.store.getCertificate().setKeyUsageBits(value);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Returns the certificate's public key hash.
   */
  public String getStoreNameValue() {
    return this.store.getCertificate().getPublicKeyHash();
  }

  /**
   * Certificate extension entries.
  */
  public void removeEntry(int index) {
    // Extension entries live in the store's subjects list and are indexed from 0 to
    // getEntryCount() minus one.
    this.store.getSubjects().removeElementAt(index);
  }

  public void clearEntries() {
    this.store.getSubjects().clear();
  }

  /**
   * Appends at the end, so the new entry's index equals the count before the call; a non-null
   * value is cloned.
   */
  public void addEntry(String name, byte[] value, boolean flag) {
    this.store.getSubjects().add(new CertExtension(name, (value != null) ? (byte[])value.clone() : null, flag));
  }

  public int getEntryCount() {
    return this.store.getSubjects().size();
  }

  /**
   * The elements are cast to CertExtension, so anything else added to the subjects list makes
   * these accessors throw ClassCastException.
   */
  public boolean isEntryCritical(int index) {
    return ((CertExtension)this.store.getSubjects().elementAt(index)).isCompressed();
  }
  public String getEntryName(int index) {
    return ((CertExtension)this.store.getSubjects().elementAt(index)).getName();
  }
  public byte[] getEntryValue(int index) {
    return ((CertExtension)this.store.getSubjects().elementAt(index)).getBytes();
  }

  /**
   * Decodes the entry bytes with the store's encoding; an unsupported charset name becomes a
   * CertRuntimeException whose message includes that name.
   */
  public String getEntryValueAsString(int index) {
    String charset = this.store.getEncoding();
    try {
      byte[] ret = ((CertExtension)this.store.getSubjects().elementAt(index)).getBytes();
      return (charset != "") ? new String(ret, charset) : new String(ret);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    } catch (UnsupportedEncodingException e) {
      throw new CertRuntimeException(new DriverException("Cannot get CertExtensions_Value as String using charset '" + charset + "'. " + e.getMessage()));
    }
  }

  /**
   * Returns the store-level bytes that setCertData, its range overload and setCertDataString
   * write, with no copy made here.
   */
  public byte[] getRawBytes() {
    return this.store.getStoreBytes();
  }

  public void setCertData(byte[] value) {
    try {
      this.store.setStoreBytes((value != null) ? (byte[])value.clone() : null);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public void setCertData(byte[] value, int start, int end) {
    try {
      this.store.setStoreBytes(ByteArrays4.copyRange(value, start, end));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }
  /**
   * Encodes with the store's own encoding through ByteArrays4.encodeString, unlike setKeyString
   * and setRawString, which use the platform default.
   */
  public void setCertDataString(String value) {
    try {
      this.store.setStoreBytes(ByteArrays4.encodeString(value, this.store.getEncoding()));
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * getCharset and setCharset both use the store path.
   */
  public String getCharset() {
    return this.store.getStorePath();
  }
  public void setCharset(String value) {
    try {
      this.store.setStorePath(value);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * The store's type code, which starts at 0 and is kept apart from the certificate's type code.
   */
  public int getCertTypeCode() {
    return this.store.getStoreType();
  }

  /**
   * Same table as getTypeName but applied to the store type; e.g. right after construction it
   * returns "USER".
   */
  public String getCertTypeName() {
    try {
      int index = getCertTypeCode();
      switch (index) {
        case 0: {
          return "USER";
        }

        case 1: {
          return "MACHINE";
        }

        case 2: {
          return "PFXFILE";
        }

        case 3: {
          return "PFXBLOB";
        }

        case 4: {
          return "JKSFILE";
        }

        case 5: {
          return "JKSBLOB";
        }

        case 6: {
          return "PEMKEY_FILE";
        }

        case 7: {
          return "PEMKEY_BLOB";
        }

        case 8: {
          return "PUBLIC_KEY_FILE";
        }

        case 9: {
          return "PUBLIC_KEY_BLOB";
        }

        case 10: {
          return "SSHPUBLIC_KEY_BLOB";
        }

        case 11: {
          return "P7BFILE";
        }

        case 12: {
          return "P7BBLOB";
        }

        case 13: {
          return "SSHPUBLIC_KEY_FILE";
        }

        case 14: {
          return "PPKFILE";
        }

        case 15: {
          return "PPKBLOB";
        }

        case 16: {
          return "XMLFILE";
        }

        case 17: {
          return "XMLBLOB";
        }

        default: {
          throw new DriverException("The Enum value '" + index + "' is invalid.");
        }
      }
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }
  public void setCertType(int value) {
    try {
      this.store.setStoreType(value);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }
  /**
   * Same name matching as setTypeName, but the result goes to the store type through setCertType.
   */
  public void setCertTypeName(String value) {
    try {
      if (value == null) {
        throw new DriverException("The Enum string value can't be null.");
      }
      if (value.equalsIgnoreCase("USER")) {
        setCertType(0);
      }
      else if (value.equalsIgnoreCase("MACHINE")) {
        setCertType(1);
      }
      else if (value.equalsIgnoreCase("PFXFILE")) {
        setCertType(2);
      }
      else if (value.equalsIgnoreCase("PFXBLOB")) {
        setCertType(3);
      }
      else if (value.equalsIgnoreCase("JKSFILE")) {
        setCertType(4);
      }
      else if (value.equalsIgnoreCase("JKSBLOB")) {
        setCertType(5);
      }
      else if (value.equalsIgnoreCase("PEMKEY_FILE")) {
        setCertType(6);
      }
      else if (value.equalsIgnoreCase("PEMKEY_BLOB")) {
        setCertType(7);
      }
      else if (value.equalsIgnoreCase("PUBLIC_KEY_FILE")) {
        setCertType(8);
      }
      else if (value.equalsIgnoreCase("PUBLIC_KEY_BLOB")) {
        setCertType(9);
      }
      else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) {
        setCertType(10);
      }
      else if (value.equalsIgnoreCase("P7BFILE")) {
        setCertType(11);
      }
      else if (value.equalsIgnoreCase("P7BBLOB")) {
        setCertType(12);
      }
      else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) {
        setCertType(13);
      }
      else if (value.equalsIgnoreCase("PPKFILE")) {
        setCertType(14);
      }
      else if (value.equalsIgnoreCase("PPKBLOB")) {
        setCertType(15);
      }
      else if (value.equalsIgnoreCase("XMLFILE")) {
        setCertType(16);
      }
      else if (value.equalsIgnoreCase("XMLBLOB")) {
        setCertType(17);
      }
      else {
        throw new DriverException("The Enum string value '" + value + "' is invalid.");
      }
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Returns the store's answer to the query string, wrapping any DriverException.
   */
  public String getCertProperty(String query) {
    try {
      return this.store.getCertProperty(query);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }
  /**
   * Forwards the name and number to the store's createCertificate.
   */
  public void setCertProperty(String name, int value) {
    try {
      this.store.createCertificate(name, value);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }
  /**
   * Forwards the value to the store's createKey.
   */
  public void removeCertProperty(String value) {
    try {
      this.store.createKey(value);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Deletes the store's current certificate through deleteCertificate.
   */
  public void clearCert() {
    try {
      this.store.deleteCertificate();
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Forwards the path to the store's deleteKey.
   */
  public void setSecret(String path) {
    try {
      this.store.deleteKey(path);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Forwards both strings to the store's exportKeyStore.
   */
  public void setNamedValue(String path, String issuer) {
    try {
      this.store.exportKeyStore(path, issuer);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Returns the text produced by the store's generateCsr for these two arguments.
   */
  public String getNamedValue(String caProviderName, String serialNumber) {
    try {
      return this.store.generateCsr(caProviderName, serialNumber);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Forwards all three strings to the store's installCertificate.
   */
  public void setNamedValues(String fileName, String path, String keyName) {
    try {
      this.store.installCertificate(fileName, path, keyName);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Passes the array to importSignedCsr without cloning it, unlike the configure overloads.
   */
  public void setBytesWithCharset(byte[] certEncoded, String path) {
    try {
      this.store.importSignedCsr(certEncoded, path);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Forwards the path and number to the store's issueCertificate.
   */
  public void setNamedInt(String path, int permissions) {
    try {
      this.store.issueCertificate(path, permissions);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Returns the store's certificate store listing; getLastWarning, getStatusText and
   * getDiagnostics return its key, machine store and certificate listings in the same way.
   */
  public String getLastError() {
    try {
      return this.store.listCertificateStores();
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public String getLastWarning() {
    try {
      return this.store.listKeys();
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public String getStatusText() {
    try {
      return this.store.listMachineStores();
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  public String getDiagnostics() {
    try {
      return this.store.listCertificates();
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Forwards the filter string to the store's loadCertificate.
   */
  public void setDirectory(String filter) {
    try {
      this.store.loadCertificate(filter);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }
  /**
   * Returns the store's result from selectCertificate for the given path.
   */
  public String getDirectoryValue(String path) {
    try {
      return this.store.selectCertificate(path);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Calls the store's clearAction; the current certificate is changed only through setCertificate.
   */
  public void resetStore() {
    try {
      this.store.clearAction();
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }
  /**
   * Exports through the store's exportToFile to the given path.
   */
  public void setStoreLocation(String path) {
    try {
      this.store.exportToFile(path);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Returns the store's chain listing from listChain.
   */
  public String getStoreFlags() {
    try {
      return this.store.listChain();
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Hands the array and length to the store's signCsr without copying and returns its text.
   */
  public String readChunk(byte[] chunk, int length) {
    try {
      return this.store.signCsr(chunk, length);
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Skips closing when no store exists; a failed close is rethrown as CertRuntimeException.
   */
  public void dispose() {
    try {
      if (this.store != null) {
        this.store.close();
      }
    } catch (DriverException e) {
      throw new CertRuntimeException(e);
    }
  }

  /**
   * Each callback passes its arguments unchanged to the matching RecordWriter method and does
   * nothing without a listener; e.g. writeRecord becomes listener.writeBlock.
   */
  @Override
  public void writeRecord(byte[] itemGroup, String name, String expr, String fromExprs, int start, int end) {
    if (listener != null) {
      listener.writeBlock(itemGroup, name, expr, fromExprs, start, end);
    }
  }

  @Override
  public void writeRecordFlagged(byte[] itemGroup, String orderByExprs, String path, String perConnectionPass, boolean forSigning) {
    if (listener != null) {
      listener.writeBlockFlag(itemGroup, orderByExprs, path, perConnectionPass, forSigning);
    }
  }

  /**
   * This two-argument event goes to writeLine, and the four-argument overload below goes to
   * writeEntry.
   */
  @Override
  public void fireEvent(int code, String message) {
    if (listener != null) {
      listener.writeLine(code, message);
    }
  }

  @Override
  public void fireEvent(String eventType, int affectedRows, String statement, int statementIndex) {
    if (listener != null) {
      listener.writeEntry(eventType, affectedRows, statement, statementIndex);
    }
  }

  /**
   * Plain messages go to the listener's writeText.
   */
  @Override
  public void fireMessage(String message) {
    if (listener != null) {
      listener.writeText(message);
    }
  }
}
