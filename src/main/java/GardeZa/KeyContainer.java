package GardeZa;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Vector;

/** Contains an encoded key (which can be decoded to access fields containing X.509 cert data). */
public class KeyContainer extends CertificateBase {
  /** Key usage bits, in the same order as KEY_USAGE_NAMES. */
  protected static final int[]	 KEY_USAGE_BITS = 
    { 128, 64, 32, 16, 8, 4, 2, 1 };

  protected static final String[] KEY_USAGE_NAMES = new String[] {
    "Digital Signatures",
    "Key Authentication",
    "Key Encryption",
    "Data Encryption",
    "Key Agreement",
    "Certificate Signing",
    "Key Signing",
    "Encryption Only"
  };

  private byte[] 	certBytes 	= EMPTY_BYTES;
  /** The binary data of the key store which is kept in memory. */
  private byte[]  storeBytes = ByteUtils.toBytes("MY");
  /** Friendly name for display. */
  private String 	displayName = "";
  /** Set from the password when a certificate is loaded. */
  private String 	keyAlias = "";
  /** The name of the store. */
  private String 	alias = "";
  /** The password to access the key store. */
  private String 	password = "";
  /** The type of the key; -1 until determined. */
  private int			  keyType = -1;
  /** The type of the store. */
  private int			  certType = 0;
  /** The loaded certificate. */
  private CertificateInfo certHandle = null;
  /** The list of extensions; null until requested. */
  private Vector attributes = null;
  /** The helper class to handle the loading of the certificate. */
  private StoreApi store = null;
  /** Set to true initially to allow settings to be changed. */
  private boolean modifiable = false;
  /** Set to true when a certificate has been loaded. */
  private boolean certLoaded = false;
  /** Set to true if extended mode has been enabled. */
  private boolean extendedMode = !SecurityConfig.usePlatformSecurityApi;

  /**
   * Creates an empty container. Sets the modifiable flag to true,
   * which allows the caller to set extensions and other properties.
   */
  public KeyContainer() {
    this.modifiable = true;
    certHandle = new CertificateInfo();
  }

  public KeyContainer(boolean extendedMode) {
    this();
    this.extendedMode = extendedMode;
  }

  /** Loads the certificate from the given store.
   * @param certType	Type of the store.
   * @param storeBytes The byte array containing the contents of the key store.
   * @param alias The name of the store.
   * @param password	The store password.
   * @param certBytes The raw byte data of the certificate that will be loaded.
   */
  public KeyContainer(int certType, byte[] storeBytes, String alias, String password, byte[] certBytes) {
    this(certType, storeBytes, alias, password, certBytes, !SecurityConfig.usePlatformSecurityApi);
  }

  /** Loads the certificate from the given store.
   * @param certType	Type of the store.
   * @param storeBytes The byte array containing the contents of the key store.
   * @param alias The name of the store.
   * @param password	The store password.
   * @param certBytes The raw byte data of the certificate that will be loaded.
   */
  public KeyContainer(int certType, byte[] storeBytes, String alias, String password, byte[] certBytes, boolean extendedMode) {
    this();
    this.extendedMode = extendedMode;
    this.modifiable = false;
    this.load(certType, storeBytes, alias, password, certBytes);
  }

  /** Constructor which initializes with a store type, store, and password. */
  public KeyContainer(int certType, byte[] storeBytes, String alias, String password) {
    this(certType, storeBytes, alias, password, EMPTY_BYTES);
  }

  /** Constructor which initializes with a store type, store, and password. */
  public KeyContainer(int certType, byte[] storeBytes, String alias, String password, boolean extendedMode) {
    this(certType, storeBytes, alias, password, EMPTY_BYTES, extendedMode);
  }
  
  /** Constructor which initializes with a store type, store, and password. */
  public KeyContainer(int certType, String storeText, String alias, String password) {
    this(certType, ByteUtils.fromText(storeText), alias, password, EMPTY_BYTES);
  }

  /** Constructor which initializes with a store type, store, and password. */
  public KeyContainer(int certType, String storeText, String alias, String password, boolean extendedMode) {
    this(certType, ByteUtils.fromText(storeText), alias, password, EMPTY_BYTES, extendedMode);
  }

  /** Constructor */
  public KeyContainer(int certType, String storeText, String alias, byte[] certBytes) {
    this(certType, ByteUtils.fromText(storeText), alias, "", certBytes);
  }

  /** Constructor */
  public KeyContainer(int certType, String storeText, String alias, byte[] certBytes, boolean extendedMode) {
    this(certType, ByteUtils.fromText(storeText), alias, "", certBytes, extendedMode);
  }

  /** Constructor */
  public KeyContainer(int certType, byte[] storeBytes, String alias, byte[] certBytes) {
    this(certType, storeBytes, alias, "", certBytes);
  }
  
  /** Constructor */
  public KeyContainer(int certType, byte[] storeBytes, String alias, byte[] certBytes, boolean extendedMode) {
    this(certType, storeBytes, alias, "", certBytes, extendedMode);
  }

  /** Constructor which initializes with the given store bytes. */
  public KeyContainer(byte[] storeBytes) {
    this(9, storeBytes, "", "*", EMPTY_BYTES);
  }

  /** Constructor which initializes with the given store bytes. */
  public KeyContainer(byte[] storeBytes, boolean extendedMode) {
    this(9, storeBytes, "", "*", EMPTY_BYTES, extendedMode);
  }

  /** Constructor which initializes with the given store text. */
  public KeyContainer(String storeText) {
    this(8, ByteUtils.fromText(storeText), "", "*", EMPTY_BYTES);
  }

  /** Constructor which initializes with the given store text. */
  public KeyContainer(String storeText, boolean extendedMode) {
    this(8, ByteUtils.fromText(storeText), "", "*", EMPTY_BYTES, extendedMode);
  }

  /**
   * Stores copies of the store and certificate bytes, so later changes to the caller's arrays do
   * not reach this object. The display name starts as the alias and can be replaced with
   * setDisplayName without touching the alias.
   */
  private void load(int certType, byte[] storeBytes, String alias, String password, byte[] certBytes) {
    this.certType = certType;
    this.storeBytes = ByteUtils.copy(storeBytes);
    this.alias = alias;
    this.password = password;
    this.certBytes = ByteUtils.copy(certBytes);
    this.displayName = alias; //may be set independently later

    // The store must be opened before loadCertificate is called, because loadCertificate runs on
    // the adapter that initStore picks from certType.
    initStore();
    this.certHandle = store.findCertificateInfo(password, this.certBytes);
    // The password is also kept as keyAlias. Once a certificate is loaded, getPassword returns the
    // value from the certificate handle instead of this field.
    this.keyAlias = password;
    // From here on setCertType, setStoreBytes, setAlias, setPassword and setCertBytes throw error
    // 290. There is no way to load a second time.
    this.certLoaded = true;
  }
  
  /**
   * Types 11 and 12 always get the PKCS7 store. In extended mode, types 2 and 3 get the JKS store,
   * types of 6 and above get the PKCS store, and any other type below 6, except 4 and 5, throws
   * error 271. Types 4 and 5, and every type outside extended mode, fall back to the JCA store.
   */
  private void initStore() {
    if(this.certType == 11 ||
       this.certType == 12) {
      store = new Pkcs7CertificateReader();
    } else if(usesExtendedMode() && certType != 5 && certType != 4) {
      if(certType < 6) {
        if(certType != 3 && certType != 2) {
          throw new ApiException(271, "Store type not supported.");
        }
        store = new KeyStoreCertificateStore();
      } else {
        store = new CertificateStore2();
        // For PKCS store types other than 6 and 8, non-empty store bytes are copied into
        // certBytes, so the certificate is later read from the store data itself. Empty store
        // bytes leave certBytes as they were.
        if(storeBytes.length > 0) {
          if(certType != 6 && certType != 8) {
            certBytes = ByteUtils.copy(storeBytes);
          }
        }
      }
    } else {
      store = new KeyStoreCertificateStore();
    } 
    // The adapter is opened with the current certType, storeBytes and alias, so these fields must
    // be set before initStore is called.
    store.load(certType, storeBytes, alias);
  }

  /** Returns true if properties of this object may be changed. */
  public boolean isModifiable() {
    return this.modifiable;
  }

  /** Sets the modifiable flag of this object. */
  public void setModifiable(boolean modifiable) {
    this.modifiable = modifiable;
  }
  /** Returns the binary data of the key store. */
  public byte[] getStoreBytes() {
    return this.storeBytes;
  }

  /** Returns the store name. */
  public String getAlias() {
    return this.alias;
  }
  
  /** Returns the type of the store. */
  public int getCertType() { 
    return certType; 
  }

  /** Sets the type of the store. */
  public void setCertType(int certType) { 
    // The store configuration is frozen once any load has happened. This keeps the open store and
    // the loaded handle consistent with each other.
    if(certLoaded) {
      throw new ApiException(290, 
                  "This field cannot be set if a certificate is already loaded.");
    }
    this.certType = certType; 
  }

  /** Sets the binary data of the key store which is kept in memory. */
  public void setStoreBytes(byte[] storeBytes) {
    if(certLoaded) {
      throw new ApiException(290, 
                  "This field cannot be set if a certificate is already loaded.");
    }
    this.storeBytes = ByteUtils.copy(storeBytes);
  }

  /** Sets the name of the store and opens it. */
  public void setAlias(String alias) {
    if(certLoaded) {
      throw new ApiException(290, 
                  "This field cannot be set if a certificate is already loaded.");
    }
    this.alias = alias;
    this.displayName = alias; //may be set independently after
    // The store is reopened at once with the new alias, so certType and storeBytes should be set
    // before the alias.
    initStore();
  }
  /** Sets the store password and loads the certificate. */
  public void setPassword(String password) {
    if(certLoaded) {
      throw new ApiException(290, 
                  "This field cannot be set if a certificate is already loaded.");
    }
    this.password = password;
    // The store is opened lazily if no alias was set first. The certificate is then loaded with
    // the current certBytes, which may be empty.
    if(store == null) {
      initStore();
    }
    certHandle = store.findCertificateInfo(password, certBytes);
    certLoaded = true;
  }
  /** Sets the binary contents of the certificate and loads it. */
  public void setCertBytes(byte[] certBytes) {
    if(certLoaded) {
      throw new ApiException(290, 
                  "This field cannot be set if a certificate is already loaded.");
    }
    this.certBytes = ByteUtils.copy(certBytes);
    // As in setPassword, the store is opened lazily if none exists yet.
    if(store == null) {
      initStore();
    }
    certHandle = store.findCertificateInfo(this.password, certBytes);
    certLoaded = true;
  }

  /** Returns the certificates from the store. */
  public Certificate[] getCertificateChain() {
    if(store == null) {
      return null;
    }
	  // The store is checked for null but certHandle is not. This relies on certHandle being set,
	  // which the no-argument constructor does.
	  return store.getCertificates(certHandle.getHandle());
	}

  /** Returns the certificate chain as containers. */
  public KeyContainer[] getChain() {
    if(store == null) {
      return null;
    }
    try {
      // The store builds its chain entries as SecurityParams; each becomes a container of its
      // certificate, in PEM as the store builds them.
      SecurityParams[] chain = store.getCertificateChain(certHandle.getHandle());
      KeyContainer[] containers = new KeyContainer[chain.length];
      for(int i = 0; i < chain.length; i++) {
        containers[i] = new KeyContainer(ByteUtil.wrapPem(chain[i].getRawBytes(), "CERTIFICATE"));
      }
      return containers;
    } catch(Exception ex) {
      throw new ApiException(274, "Unable to retrieve certificate chain: "
                  + ApiException.messageOf(ex));
    }
  }

  /** Sets the display name of the certificate. */
  public void setDisplayName(String name) {
    this.displayName = name;
  }

  /** Gets the display name of the certificate. */
  public String getDisplayName() {
    return displayName == null? "" : displayName;
  }

  /** Returns the certificate as XML or as certificate bytes, depending on the serialization mode. */
  public byte[] getEncoded() {
    // The output form depends on a global setting. A serialCounter of 1 gives XML, and any other
    // value gives the certificate bytes, which are PEM or raw.
    if(BaseFunction2.serialCounter == 1) {
      return getEncodedBytes();
    }
    return getCertBytes();
  }

  /** Returns the certificate bytes, PEM encoding the raw certificate if none were given. */
  public byte[] getCertBytes() {
    // The certificate bytes are built lazily from the handle and cached in certBytes. Types 10 and
    // 13 keep the raw bytes, while other types are PEM wrapped, but only when raw data exists. If
    // no raw data exists, the empty or null value is returned unchanged.
    if(certBytes == null || certBytes.length ==  0) {
      byte[] rawBytes = getRawCertBytes();
      if(certType == 13 || certType == 10) {
        certBytes = rawBytes;
      } else if(rawBytes.length > 0) {
        certBytes = ByteUtils.toPem(rawBytes, "CERTIFICATE");
      }
    }
    return certBytes;
  }

  
  /** Returns the certificate formatted in XML, including the private key if available. */
  public byte[] getEncodedBytes() {
    return encode(true);
  }

  /** Converts this certificate into XML bytes.
   *  @return The byte array for this certificate. */
  public byte[] encode(boolean includePrivateKey) {
    if(certHandle == null) {
      return EMPTY_BYTES;
    }
    byte[] certBytes = getRawCertBytes();
    String xml = "";
    // A self-signed handle, or one with no certificate data, is written as key XML, preferring the
    // private key when it is requested and available. Otherwise the certificate is written as
    // base64 inside X509Data, with lines wrapped at 72 characters.
    if(certHandle.isSelfSigned() || certBytes == null || certBytes.length == 0) {
      if(includePrivateKey) {
        xml = this.getPrivateKeyEncoded();
      }
      if(ByteUtils.isEmpty(xml)) {
        xml = getPublicKeyEncoded();
      }
    } else {
      xml = "<X509Data><X509Certificate>";
      xml+= ByteUtils.normalizeText(ByteUtils.toBase64(certBytes, 0, certBytes.length, true, 72));
      xml+= "</X509Certificate></X509Data>";
    } 
    return ByteUtils.toBytes(xml);
  }

	/** Returns the binary data of the certificate. */
  public byte[] getRawCertBytes() {
	  if(certHandle == null) {
      return EMPTY_BYTES;
    }
    return certHandle.getEncoded();
	}

  /** Returns a comma separated list of all subject alt names
   *  associated with this certificate. */
  public String getSubjectAltNames() {
    String subjectIDs = "";
    byte[] subjectAltNames = getExtensionValue("2.5.29.17");
    if(subjectAltNames != null && subjectAltNames.length > 0) {
      ExtensionList extensions = new ExtensionList();
      extensions.decode(subjectAltNames);
      for(int i=0; i < extensions.getChildCount(); i++) {
        SubjectAltNameValue subjectID = (SubjectAltNameValue)extensions.getChild(i);
        if(subjectID.subjectAltName != null) {
          if(subjectIDs.length() > 0) {
            subjectIDs += ", ";
          }
          subjectIDs += subjectID.subjectAltName;
        }
      }
    }
    return subjectIDs;
  }

  /** Returns a formatted string containing a list of all subject alt names
   *  associated with this certificate. */
  public String getSubjectAltNameText() {
    byte[] subjectAltNames = getExtensionValue("2.5.29.17");
    if(subjectAltNames != null && subjectAltNames.length > 0) {
      return BaseFunction2.formatSubjectAltNames(subjectAltNames);
    }
    return "";
  }

  /** Sets the subject alt names for this certificate from a comma delineated list. */
  public void setSubjectAltNames(String subjectNames) {
    ExtensionList extensions = BaseFunction2.parseSubjectAltNames(subjectNames);
    setExtension("2.5.29.17", extensions.getContent());
  }

  /** Returns the byte array value of the specified extension. */
  public byte[] getExtensionValue(String oid) {
    // Returns an empty array, never null, when the extension is absent or no certificate handle
    // exists. The extension list is fetched lazily on first use.
    byte[] buffer = EMPTY_BYTES;
    if(attributes == null) {
      getExtensions();
    }
    if(attributes != null) {
      for(int i=0; i < attributes.size(); i++) {
        NamedPayload nvp = (NamedPayload)attributes.elementAt(i);
        if(oid.equals(nvp.getName())) {
          buffer = nvp.getData();
          break;
        }
      }
    }
    return buffer;
  }

  /** Sets an extension of this certificate. */
  public void setExtension(String oid, byte[] value) {
    // Extension setters only work while modifiable is true. That is the case after the no-argument
    // constructor and false after a loading constructor, unless setModifiable changes it.
    if(!this.modifiable) {
      throw new ApiException(202,
       "This property may not be set when a certificate is loaded.");
    }
    if(attributes == null) {
      getExtensions();
    }
    // If no handle exists the list stays null, and the value is dropped without any error.
    if(attributes != null) {
      for(int i=0; i < attributes.size(); i++) {
        NamedPayload nvp = (NamedPayload)attributes.elementAt(i);
        if(oid.equals(nvp.getName())) {
          // An existing entry keeps the caller's array without copying it, while a new entry
          // stores a copy. Only the first entry with a matching OID is updated.
          nvp.setData(value);
          return;
        }
      }
      attributes.add(new NamedPayload(oid, ByteUtils.copy(value), false));
    }
  }

  /** Returns the extensions of this certificate. */
  public Vector getExtensions() {
    // The handle's item list is fetched once and cached. Later edits work on that same Vector
    // object.
    if(attributes == null && certHandle != null) {
      attributes = certHandle.getExtensions();
    }
    return attributes;
  }

  /** Returns a comma delineated list of the extended key usage OIDs in the cert extensions. */
  public String getExtendedKeyUsage() {
    String oidText = "";
    byte[] certBytes = this.getExtensionValue("2.5.29.37");
    if(certBytes != null && certBytes.length > 0) {
      try {
        BerCodec reader = new BerCodec(certBytes);
        certBytes = reader.readContents();
      } catch(Exception ex) {
      }
      ExtensionSequence2 eku = new ExtensionSequence2();
      eku.decode(certBytes);
      for(int i=0; i < eku.getChildCount(); i++) {
        ObjectIdentifier2 objectID = (ObjectIdentifier2)eku.getChild(i);
        oidText += (oidText.length() > 0? ", " : "") + objectID.oid;
      }
    }
    return oidText;
  }

  /** Sets the extended key usage extension from a comma delineated list of OIDs. */
  public void setExtendedKeyUsage(String ekuList) {
    if(!this.modifiable) {
      throw new ApiException(202,
                             "This property may not be set when a certificate is loaded.");
    } 
    ExtensionSequence2 eku = new ExtensionSequence2();
    // Each comma-separated token is trimmed and stored as an OID without any validation. Setting
    // this replaces the whole extension.
    String[] tokens = ByteUtils.split(ekuList, ",");
    for(int i=0; i < tokens.length; i++) {
      String token = tokens[i].trim();
      ObjectIdentifier2 oid = new ObjectIdentifier2();
      oid.oid = token;
      eku.addChild(oid);
    }
    setExtension("2.5.29.37", eku.getContent());
  }

  /** Returns the X.509 subject name fields of the X.509 cert. */
  public String getSubjectName() {
    if(certHandle == null) {
      return "";
    }
    return certHandle.getSubject();
  }

  /** Returns the date and time that this certificate becomes valid. */
  public String getNotBefore() {
    if(certHandle == null) {
      return "";
    }
    return certHandle.getNotBefore();
  }

  /** Returns the date and time that this certificate expires. */
  public String getNotAfter() {
    if(certHandle == null) {
      return "";
    }
    return certHandle.getNotAfter();
  }

  /** Returns 0 if the cert is currently valid, 1 if expired, or -1 if not yet valid. */
  public int checkValidity() {
    // The current time goes through the same formatter and parser as the certificate dates, so
    // both sides of the comparison have the same precision. Both endpoints count as valid, because
    // equal times return 0.
    Date valid = DateParser.parse(DateParser.formatNow("dd-MMM-yyyy HH:mm:ss"));
    Date notBefore = DateParser.parse(getNotBefore());
    Date notAfter = DateParser.parse(getNotAfter());
    //if now < notBefore return a not yet valid indicator
    if(valid.compareTo(notBefore) < 0) {
      return -1;
    } 
    //if now > notAfter, return cert expired indicator
    else if(valid.compareTo(notAfter) > 0){
      return 1;
    } else {
      return 0;
    }
  }

  /** Returns the certificate password. */
  public String getPassword() {
    if(certHandle == null) {
      return this.password;
    }
    return certHandle.getAlias();
  }

  /** Returns the X.509 issuer names. */
  public String getIssuerName() {
    if(certHandle == null) {
      return "";
    }
    return certHandle.getIssuer();
  }

  /** Returns the public key information from the store. */
  public String getPublicKeyInfo() {
    if(store == null) {
      return "";
    }
    return store.getKeyName(certHandle.getHandle());
  }
  
  /**
   * Checks for the existence of a private key in the store. 
   * @return True if a private key is available.
   */
  public boolean hasPrivateKey() {
    if(store == null) {
      return false;
    }
    return store.hasPrivateKey(certHandle.getHandle());
  }
 
  /**
   * Returns the private key as XML or as text, depending on the serialization mode. 
   */
  public String getPrivateKeyText() {
    if(BaseFunction2.serialCounter == 1) {
      return getPrivateKeyEncoded();
    } 
    return getPrivateKeyFormatted();
  }
  
  /**
   * Returns the public key as XML or as text, depending on the serialization mode. 
   */
  public String getPublicKeyText() {
    if(BaseFunction2.serialCounter == 1) {
      return getPublicKeyEncoded();
    } 
    return getPublicKeyFormatted();
  }

   /** Returns the private key text from the store. */
  public String getPrivateKeyFormatted() {
    if(store == null) {
      return "";
    }
    return store.getPrivateKeyPem(certHandle.getHandle(), displayName);
  }
  
   /** Returns the public key text from the store. */
  public String getPublicKeyFormatted() {
    if(store == null) {
      return "";
    }
    return store.getPublicKeyPem(password, certBytes);
  }

  /** Returns the XML encoding of an available private key. */
  public String getPrivateKeyEncoded() {
    if(store == null || !hasPrivateKey()) {
      return "";
    }
    return KeyCertUtil.encodeKeyXml(this, true);
  }

  /** Returns the XML encoding of the public key. */
  public String getPublicKeyEncoded() {
    if(store == null) {
      return "";
    }
    return KeyCertUtil.encodeKeyXml(this, false);
  }

	/** Returns the type of the key: 0 unknown, 1 RSA, 2 DSA, 3 ECC, 4 EdDSA, 255 other. */
	public int getKeyType() {
	  // The result is cached once it is known. The store's own answer is used first, and the
	  // algorithm name is used only when the store returns -1.
	  if(store == null) {
      return 0;
    }
	  if(keyType == -1) {
	    keyType = store.getKeyType();
	    if(keyType == -1) {
        String keyAlg = getKeyAlgorithm();
        if(keyAlg == null || keyAlg.length() == 0) {
          keyType = 0;
        } else if(keyAlg.equals("RSA")) {
          keyType = 1;
        } else if(keyAlg.equals("DSA")) {
          keyType = 2;
        } else if(keyAlg.equals("ECC")) {
          keyType = 3;
        } else if(keyAlg.equals("EdDSA")) {
          keyType = 4;
        } else {
          keyType = 255;
        }
      }
	  }
	  return keyType;
	}

  /** Returns the key algorithm. */
	public String getKeyAlgorithm() {
	  if(certHandle == null) {
      return "";
    }
    return certHandle.getKeyAlgorithm();
	}

  /** Sets the key algorithm name in this cert handle.
   *  Note: this only sets the value but cannot change the actual algorithm. */
  public void setCertificateName(String algName) {
    if(!this.modifiable) {
      throw new ApiException(202,
                             "This property may not be set when a certificate is loaded.");
    }
    if(certHandle != null) {
      certHandle.setKeyAlgorithm(algName);
    }
  }

	/** Returns the version for this certificate. */
	public int getVersion() {
	  if(certHandle == null) {
      return 0;
    }
    // The handle holds the version as "V1", "V2" or "V3"; an empty text means unknown.
    return certHandle.getVersion().length() > 1 ? Integer.parseInt(certHandle.getVersion().substring(1)) : 0;
	}

	/** Returns the serial number for this certificate. */
	public String getSerialNumber() {
	  if(certHandle == null) {
      return "";
    }
    return certHandle.getSerialNumber();
	}

	/** Returns the signature algorithm for this certificate. */
	public String getSignatureAlgorithm() {
	  if(certHandle == null) {
      return "";
    }
    return certHandle.getEncoding();
	}

	/** Returns the subject key id for this certificate. */
	public String getSubjectKeyId() {
	  // These three getters do not check certHandle for null, unlike the other handle getters.
	  return certHandle.getComment();
	}

 	/** Returns the authority key id for this certificate. */
	public String getAuthorityKeyId() {
	  return certHandle.getThumbprint();
	}

 	/** Returns the thumbprint for this certificate. */
	public String getThumbprint() {
	  return certHandle.getSha256Thumbprint();
	}

  /** Returns a comma delineated string of usage names in this certificate. */
  public String getKeyUsageNames() {
	  int usageBits = this.getKeyUsageBits();
    String keyUsageText = "";
    if(usageBits != 0) {
      // Each known bit is cleared as it is named, so whatever remains afterwards are bits that
      // have no name. For example, 0x1A0 gives "Digital Signatures, Key Encryption, Other
      // Purposes: " followed by the hex for 0x100.
      for(int i=0; i < KEY_USAGE_BITS.length; i++) {
        if((usageBits & KEY_USAGE_BITS[i]) == KEY_USAGE_BITS[i]) {
          if(keyUsageText.length() > 0) {
            keyUsageText += ", ";
          }
          keyUsageText += KEY_USAGE_NAMES[i];
        }
        usageBits &= ~KEY_USAGE_BITS[i];
      }
    }
    if(usageBits != 0) {
      if(keyUsageText.length() > 0) {
        keyUsageText += ", ";
      }
      keyUsageText += "Other Purposes: " + ByteUtils.toHex((long)usageBits, 4);
    }
    return keyUsageText;
  }

  /** Sets the key usage names for this certificate. */
  public void setKeyUsageNames(String list) {
    if(!this.modifiable) {
      throw new ApiException(202,
                             "This property may not be set when a certificate is loaded.");
    }
    //parse list into bitmask
    int bitmask = 0;
    String[] tokens = ByteUtils.split(list, ",");
    for(int i=0; i < tokens.length; i++) {
      String token = tokens[i].trim();
      for(int j=0; j < KEY_USAGE_NAMES.length; j++) {
        // A token can set more than one bit if it matches more than one name. Tokens that match no
        // name are ignored, and if nothing matches, the mask is 0, which removes the extension.
        if(ByteUtils.matches(token, KEY_USAGE_NAMES[j])) {
          bitmask |= KEY_USAGE_BITS[j];
        }
      }
    }
    setKeyUsageBits(bitmask);
  }

 	/** Returns the bitmask of key_usage flags for this certificate. */
	public int getKeyUsageBits() {
    byte[] keyUsage = getExtensionValue("2.5.29.15");
    if(keyUsage != null && keyUsage.length != 0) {
      BytePacket keyUsageExt= new BytePacket();
      keyUsageExt.decode(keyUsage);
      int keyBits = ByteUtils.toInt(keyUsageExt.payload, 0, keyUsageExt.payload.length);
      return keyBits & 0xFF; //only 8 bits are valid
    }
	  return 0;
	}

 	/** Sets the bitmask of key usage flags in this certificate; a value of 0 or less removes the extension. */
	public void setKeyUsageBits(int keyUsage) {
	  if(!this.modifiable) {
      throw new ApiException(202,
                             "This property may not be set when a certificate is loaded.");
    }
	  // Positive values are written as a two-byte payload. Zero or negative values remove the
	  // first keyUsage entry instead.
	  if(keyUsage > 0) {
      BytePacket extension = new BytePacket();
      extension.payload = ByteUtils.fromInt(keyUsage, 2);
      setExtension("2.5.29.15", extension.encode());
    } else {
      if(attributes == null) {
        getExtensions();
      }
      if(attributes != null) {
        for(int i=0; i < attributes.size(); i++) {
          if("2.5.29.15".equals(((NamedPayload)attributes.elementAt(i)).getName())) {
            attributes.removeElementAt(i);
            break;
          }
        }
      }
    }
	}

  /** Returns the signature of the X.509 cert. */
  public String getSignature() {
    if(certHandle == null) {
      return "";
    }
    return certHandle.getComment();
  }

  /** Returns the private key from the store. */
  public PrivateKey getPrivateKey() {
    if(store == null) {
      return null;
    }
    return store.getPrivateKey(certHandle.getHandle(), displayName);
  }

  /** Returns the public key from the store. */
  public PublicKey getPublicKey() {
    if(store == null) {
      return null;
    }
    return store.getPublicKey(password, certBytes);
  }

  /** Returns an X509Certificate representation of this object. */
  public X509Certificate getX509Certificate() {
    if(store == null) {
      return null;
    }
    return store.getX509Certificate();
  }
  
  /** Sets the X.509 certificate representation for this object. */
  public void setX509Certificate(X509Certificate cert) {
    // With no store, a JCA store is created. The subject DN is passed where other callers pass the
    // password.
    if(store == null) {
      store = new KeyStoreCertificateStore();
    }
    store.setX509Certificate(cert);
    certHandle = store.findCertificateInfo(cert.getSubjectDN().getName(), EMPTY_BYTES);
  }

  /** Returns the MD5 fingerprint of this key. */
  public String getMd5Fingerprint() {
    return computeFingerprint("MD5");
  }

  /** Returns the colon separated hex fingerprint of this key using the selected hash. */
  public String computeFingerprint(String hashType) {
    String fingerprint = "";
    try {
      PacketBuffer encodedHostKey= new PacketBuffer();
      PublicKey pubkey = this.getPublicKey();
      // If the store gives no key object, the formatted public key text is decoded and parsed as a
      // new store to get one.
      if(pubkey == null && this.getPublicKeyFormatted().length() > 0) {
        KeyContainer keyCert = new KeyContainer(ByteUtils.decode(this.getPublicKeyFormatted()));
        pubkey = keyCert.getPublicKey();
      }
      if(pubkey != null) {
        if(this.getKeyType() == 1) {
          RSAPublicKey fPubKey = (RSAPublicKey) pubkey;
          if(fPubKey == null && this.getPublicKeyFormatted().length() > 0) {
            KeyContainer keyCert = new KeyContainer(ByteUtils.decode(this.getPublicKeyFormatted()));
            fPubKey = (RSAPublicKey)keyCert.getPublicKey();
          }
          if(fPubKey != null) {
            encodedHostKey.writeString("ssh-rsa");
            encodedHostKey.writeLengthPrefixed(fPubKey.getPublicExponent().toByteArray());
            encodedHostKey.writeLengthPrefixed(fPubKey.getModulus().toByteArray());
          }
        } else if(this.getKeyType() == 2) {
          DSAPublicKey fPubKey = (DSAPublicKey) pubkey;
          if(fPubKey != null) {
            encodedHostKey.writeString("ssh-dss");
            encodedHostKey.writeLengthPrefixed(fPubKey.getParams().getP().toByteArray());
            encodedHostKey.writeLengthPrefixed( fPubKey.getParams().getQ().toByteArray());
            encodedHostKey.writeLengthPrefixed( fPubKey.getParams().getG().toByteArray());
            encodedHostKey.writeLengthPrefixed( fPubKey.getY().toByteArray());
          }
        } else if (getKeyType() == 3) {
          ECPublicKey fPubKey = (ECPublicKey) pubkey;
          if(fPubKey != null) {
            EcKeyWriter.writePublicKey(fPubKey, encodedHostKey);
          }
        } else if (getKeyType() == 4) {
          EdKey fPubKey = (EdKey) pubkey;  
          if(fPubKey != null) {
            SecurityParameters2 params = new SecurityParameters2();
            params.keyLength = fPubKey.getParameters().getCurve();
            params.sharedSecret = fPubKey.getKeyData();
            SshEdKeyFactory.applyKeyType(params, encodedHostKey);
          }
        }
      }
      // The hash type defaults to MD5 (6), with SHA1 (7) and SHA256 (15) as the other choices. The
      // digest is then hex encoded (8), and each pair of hex characters is joined with ":". For
      // example, a 16-byte MD5 digest gives 32 hex characters, or 16 pairs separated by 15 colons.
      if(encodedHostKey.getLength() > 0) {
        byte[] keyBytes = encodedHostKey.toArray();
        //check for SHA1 or SHA256 or just assume MD5
        int algType = 6;
        if(hashType.equalsIgnoreCase("SHA1")) {
          algType = 7;
        } else if(hashType.equalsIgnoreCase("SHA256")) {
          algType = 15;
        }
        keyBytes = ByteUtils.encode(algType, keyBytes);
        //convert the hash to a hex string
        keyBytes = ByteUtils.encode(8, keyBytes);
        for(int bytesCopied=0; bytesCopied < keyBytes.length; ) {
          char buf = (char) keyBytes[bytesCopied++];
          fingerprint += buf; 
          buf = (char) keyBytes[bytesCopied++];
          fingerprint += buf;
          if(bytesCopied < keyBytes.length) {
            fingerprint += ":";
          }
        }
      }
    } catch (ApiException e) {}
    return fingerprint;
  }

  /** Returns true if this certificate is self-signed. */
  public boolean isSelfSigned() {
    return certHandle != null && certHandle.isSelfSigned();
  }

  public boolean usesExtendedMode() {
    // Extended mode is always on when the global limited flag is off, whatever the constructor
    // argument was.
    return this.extendedMode || !SecurityConfig.usePlatformSecurityApi;
  }

  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    // This is a shallow copy, so the clone shares the store, handle and byte arrays with the
    // original.
    return super.clone();
  }

}
