/*
 * Wraps one certificate entry held in a certificate store chosen at load time, and exposes its
 * fields, extensions, keys and encodings. A wrapper is either built empty and editable, or loaded
 * by a constructor or load(). When loaded, loadCertificate copies the inputs, initStore picks and
 * opens a store from the store type and permissive mode, and that store turns the key password and
 * certificate bytes into the entry. Many getters return empty defaults when the entry or store is
 * null. Extension edits go through a lazily cached list and need the editable flag. Store-setup
 * setters work only before an entry is loaded.
 */
package GardeZa;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Vector;

public class CertificateWrapper extends MimeBodyBase {

  // Key usage bits, in the same order as keyUsageNames.

  protected static final int[] keyUsageBits
      = new int[] {128, 64, 32, 16, 8, 4, 2, 1};

  /**
   * Index i names the bit keyUsageBits[i], so both arrays must keep the same length and order;
   * getKeyUsageNames and setKeyUsageNames pair them by index.
   */
  protected static final String[] keyUsageNames
      = new String[] {"Digital Signatures", "Key Authentication",
                      "Key Encryption", "Data Encryption", "Key Agreement",
                      "Certificate Signing", "Key Signing", "Encryption Only"};

  protected static final byte[] EMPTY_BYTES = SecurityConfig.emptyBytes;

  //----------------------------------
  private byte[] certBytes = EMPTY_BYTES;
  /**
   * Default keystore content, kept until a loading constructor, load() or setKeyStoreBytes
   * replaces it.
   */
  private byte[] keyStoreBytes = ByteUtil2.toBytes("MY");

  /**
   * Starts as the store password, because loadCertificate and setPassword both copy the password
   * here. getPrivateKey and getPrivateKeyPem pass it to the store; setAlias overrides it until the
   * next setPassword.
   */
  private String alias = "";
  private String entryName = "";
  private String password = "";
  private String keyPassword = "";

  /**
   * -1 means not yet computed; getKeyType fills it on first use and load() resets it.
   */
  private int keyType = -1;
  /**
   * With the default 0, initStore throws code 271 in permissive mode, so an empty wrapper needs
   * setStoreType before setPassword.
   */
  private int storeType = 0;

  private CommandOptions entry = null;
  /**
   * Lazily filled from the entry by getExtensions and then edited in place by the extension
   * setters.
   */
  private Vector extensions = null;

  private CertificateStore keyStore = null;
  private boolean editable = false;
  /**
   * Once true, setStoreType, setKeyStoreBytes, setPassword, setKeyPassword and setCertBytes all
   * throw code 290.
   */
  private boolean certLoaded = false;
  /**
   * isPermissive also ORs in the global flag, so when the platform security API is off this field
   * has no effect.
   */
  private boolean permissive = !SecurityConfig.usePlatformSecurityApi;


  // Constructors

  public CertificateWrapper () {
    super ();
    this.editable = true;
    // A blank entry rather than null, so the entry getters read this object until a certificate is
    // loaded; keyStore stays null.
    this.entry = new CommandOptions();
  }

  public CertificateWrapper (boolean permitWeak) {
    this();
    this.permissive = permitWeak;
  }

  public CertificateWrapper (int storeType, byte[] keyStoreBytes, String password, String keyPassword, byte[] certBytes) {
    // Without an explicit flag, permissive mode follows the global setting.
    this(storeType, keyStoreBytes, password, keyPassword, certBytes, !SecurityConfig.usePlatformSecurityApi);
  }

  public CertificateWrapper (int storeType, byte[] keyStoreBytes, String password, String keyPassword, byte[] certBytes, boolean permitWeak) {
    this();
    this.permissive = permitWeak;
    // Loaded wrappers start read-only: editable is cleared before loading, so extension, subject
    // and usage setters throw code 202 until setEditable(true).
    this.editable = false;
    this.loadCertificate(storeType, keyStoreBytes, password, keyPassword, certBytes);
  }

  public CertificateWrapper (int storeType, byte[] keyStoreBytes, String password, String keyPassword) {
    this(storeType, keyStoreBytes, password, keyPassword, EMPTY_BYTES);
  }

  public CertificateWrapper (int storeType, byte[] keyStoreBytes, String password, String keyPassword, boolean permitWeak) {
    this(storeType, keyStoreBytes, password, keyPassword, EMPTY_BYTES, permitWeak);
  }

  public CertificateWrapper (int storeType, String keyStoreText, String password, String keyPassword) {
    this(storeType, ByteUtil2.textToBytes(keyStoreText), password, keyPassword, EMPTY_BYTES);
  }

  public CertificateWrapper (int storeType, String keyStoreText, String password, String keyPassword, boolean permitWeak) {
    this(storeType, ByteUtil2.textToBytes(keyStoreText), password, keyPassword, EMPTY_BYTES, permitWeak);
  }

  public CertificateWrapper (int storeType, String keyStoreText, String password, byte[] certBytes) {
    this(storeType, ByteUtil2.textToBytes(keyStoreText), password, "", certBytes);
  }

  public CertificateWrapper (int storeType, String keyStoreText, String password, byte[] certBytes, boolean permitWeak) {
    this(storeType, ByteUtil2.textToBytes(keyStoreText), password, "", certBytes, permitWeak);
  }

  public CertificateWrapper (int storeType, byte[] keyStoreBytes, String password, byte[] certBytes) {
    this(storeType, keyStoreBytes, password, "", certBytes);
  }

  public CertificateWrapper (int storeType, byte[] keyStoreBytes, String password, byte[] certBytes, boolean permitWeak) {
    this(storeType, keyStoreBytes, password, "", certBytes, permitWeak);
  }

  public CertificateWrapper (byte[] certBytes) {
    // Raw certificate bytes travel as the keystore content with store type 9, an empty password
    // and key password "*". In permissive mode initStore then copies them into certBytes.
    this(9, certBytes, "", "*", EMPTY_BYTES);
  }

  public CertificateWrapper (byte[] certBytes, boolean permitWeak) {
    this(9, certBytes, "", "*", EMPTY_BYTES, permitWeak);
  }

  public CertificateWrapper (String certText) {
    // Text is converted with textToBytes and loaded as store type 8, which initStore never copies
    // into certBytes.
    this(8, ByteUtil2.textToBytes(certText), "", "*", EMPTY_BYTES);
  }

  public CertificateWrapper (String certText, boolean permitWeak) {
    this(8, ByteUtil2.textToBytes(certText), "", "*", EMPTY_BYTES, permitWeak);
  }


  // Properties


  private void loadCertificate (int storeType, byte[] keyStoreBytes, String password, String keyPassword, byte[] certBytes) {
    // These fields must be assigned before initStore, which reads storeType, keyStoreBytes,
    // password and the permissive mode.
    this.storeType = storeType;
    this.keyStoreBytes = ByteUtil2.copyOf(keyStoreBytes);
    this.password = password;
    this.keyPassword = keyPassword;
    this.certBytes = ByteUtil2.copyOf(certBytes);
    this.alias = password;

    initStore();

    // Retrieve the certificate entry that matches the key password.
    this.entry = keyStore.createEntryFromBytes(keyPassword, certBytes);
    // getEntryName reports the key password used to build the entry.
    this.entryName = keyPassword;

    this.certLoaded = true;
  }

  private void initStore() {
    // The branch order decides the store. Types 11 and 12 always get the PKCS7 loader. Otherwise
    // non-permissive mode, or type 4 or 5, gets the system store. Any remaining type of 6 or more
    // gets CertificateStore3, and 2 or 3 gets the file store. For example, type 7 in
    // non-permissive mode uses the system store, while type 0 or 1 in permissive mode throws 271.
    if (storeType == 11 || storeType == 12)
      keyStore = new Pkcs7CertificateLoader();
    else if (!isPermissive() || storeType == 5 || storeType == 4)
      keyStore = new SystemCertificateStore();
    else if (storeType >= 6) {
      keyStore = new CertificateStore3();
      // Only for CertificateStore3 types other than 6 and 8, and only when keystore bytes are
      // present; type 9 from the byte-array constructor takes this path.
      if (keyStoreBytes.length > 0 && (storeType != 6 && storeType != 8))
        certBytes = ByteUtil2.copyOf(keyStoreBytes);
    }
    else if (storeType == 3 || storeType == 2)
      keyStore = new FileCertificateStore();
    else
      throw new CodedException2(271, "Store type not supported.");
    // Open the specified key store with the password.
    keyStore.storeBlob(storeType, keyStoreBytes, password);
  }

  /** Reloads this wrapper with the given certificate, read as the byte-array constructor reads it. */
  public void load (X509Certificate certificate) {
    try {
      // keyType and extensions are cached per entry, so they are cleared before the entry is
      // replaced; editable is left as it was.
      this.keyType = -1;
      this.extensions = null;
      // getEncoded on X509Certificate yields the DER bytes, which take the same path as the
      // byte-array constructor.
      loadCertificate(9, certificate.getEncoded(), "", "*", EMPTY_BYTES);
    }
    catch (java.security.cert.CertificateEncodingException ex) {
      throw new CodedException2("Unable to read the certificate: " + ex.getMessage());
    }
  }

  //Loads an entry using its alias
  public void reloadEntry(String alias, String pass){
    // Only the entry changes; cached extensions and keyType keep the values read from the previous
    // entry.
    this.entry = keyStore.getEntryByAlias(alias, pass);
  }

  public CommandOptions getEntry(){
    return this.entry;
  }

  public void removeEntry(){
    // Deletes the entry's key id from the store; this wrapper keeps its entry object afterwards.
    if (this.entry != null)
      keyStore.deleteEntry(this.entry.getKeyId());
  }

  public boolean isEditable () {
    return this.editable;
  }

  public void setEditable (boolean editable) {
    this.editable = editable;
  }

  public byte[] getKeyStoreBytes () {
    return this.keyStoreBytes;
  }

  public String getPassword () {
    return this.password;
  }

  public String getPasswordText () { return getPassword(); }

  public int getStoreType () {
    return this.storeType;
  }

  public void setStoreType (int storeType) {

    if (this.certLoaded)
      throw new CodedException2(290, "This field cannot be set if a certificate is already loaded.");

    this.storeType = storeType;
  }

  public void setKeyStoreBytes (byte[] keyStoreBytes) {

    if (this.certLoaded)
      throw new CodedException2(290, "This field cannot be set if a certificate is already loaded.");

    this.keyStoreBytes = ByteUtil2.copyOf (keyStoreBytes);
  }

  public void setPassword (String password) {

    if (this.certLoaded)
      throw new CodedException2(290, "This field cannot be set if a certificate is already loaded.");

    this.password = password;
    this.alias = password;
    // Rebuilds and reopens the store at once from the current storeType and keyStoreBytes, so
    // those must be set first.
    initStore();
  }

  public void setKeyPassword (String keyPassword) {

    if (this.certLoaded)
      throw new CodedException2(290, "This field cannot be set if a certificate is already loaded.");

    this.keyPassword = keyPassword;

    if (this.keyStore == null)
      initStore();

    // This creates the store first if none exists.
    this.entry = keyStore.createEntryFromBytes(keyPassword, this.certBytes);
    // Once this runs, the other setup setters throw 290. setKeyPassword and setCertBytes therefore
    // cannot both be called: whichever comes first wins.
    this.certLoaded = true;
  }

  public void setKeyPasswordValue (String keyPassword) { setKeyPassword(keyPassword); }

  public void setCertBytes (byte[] certBytes) {

    if (this.certLoaded)
      throw new CodedException2(290, "This field cannot be set if a certificate is already loaded.");

    this.certBytes = ByteUtil2.copyOf (certBytes);
    // As in setKeyPassword, the store is created first if none exists; the entry is built from
    // the caller's array, not the copy.
    if (this.keyStore == null)
      initStore();
    this.entry = keyStore.createEntryFromBytes(keyPassword, certBytes);
    // The entry uses the current keyPassword, which is still "" unless a constructor supplied one.
    this.certLoaded = true;
  }

  public void setPrivateKeyBytes (byte[] certBytes) { setCertBytes(certBytes); }

  //-------------------------------------------------------------------------
  /** Retrieves the certificate chain for this certificate from the key storage, as Java certificates. */

  public Certificate[] getCertificateChain () {
    // Returns null rather than an empty array when no store was ever created.
    return this.keyStore == null ? null : keyStore.getCertificateChain(this.entry.getKeyId());
  }

  //-------------------------------------------------------------------------
  /** Retrieves the certificate chain for this certificate from the key storage, as a set of CertificateWrapper instances. */

  public CertificateWrapper[] getChain () {
    if (this.keyStore == null)
      return null;

    try {
      return keyStore.getCertificateEntries(this.entry.getKeyId());
    }
    catch (Exception ex) {
      // Any failure from the store, checked or not, is rethrown with code 274 and the cause's
      // message.
      throw new CodedException2(274, "Unable to retrieve certificate chain: " + CodedException2.messageOf(ex));
    }
  }

  //-------------------------------------------------------------------------

  public void setAlias (String alias) {
    this.alias = alias;
  }

  public String getAlias () {
    return alias != null ? alias : "";
  }

  /** Returns the certificate as XML bytes or PEM bytes, depending on KeyUtil.flags. */

  public byte[] getEncoded () {
    // KeyUtil.flags is read on each call, so the format can change between calls.
    return KeyUtil.flags == 1 ? this.getXmlBytes() : this.getPemBytes();
  }

  public byte[] getCertificateBytes () { return getEncoded(); }

  public byte[] getThumbprint () { return getEncoded(); }

  /** Returns the certificate PEM content binary bytes. */

  public byte[] getPemBytes () {
    // Filled lazily on first call when no certificate bytes were supplied or copied in by
    // initStore.
    if (this.certBytes == null || this.certBytes.length == 0) {
      byte[] certificate = this.getRawCertificate();
      // Store types 13 and 10 keep the raw entry bytes; all others wrap non-empty bytes in a PEM
      // CERTIFICATE block, and empty bytes leave certBytes empty.
      if (storeType == 13 || storeType == 10)
        this.certBytes = certificate;
      else if (certificate.length > 0)
        this.certBytes = ByteUtil2.toPem(certificate, "CERTIFICATE");
    }

    // The filled value stays in certBytes, which getPublicKey and getPublicKeyPem also pass to the
    // store, so calling this first can change what they see.
    return this.certBytes;
  }

  /** Returns the raw certificates of the chain for this certificate, packed into one blob. */

  public byte[] getChainBytes () {
    CertificateWrapper[] chain = this.getChain();
    // Each chain member contributes its raw entry bytes, appended in chain order to a blob from
    // the PKCS7 helper.
    ValueParser buffer = Pkcs7CertificateLoader.newPkcs7Blob();
    for (int i = 0; i < chain.length; i++)
      Pkcs7CertificateLoader.appendContent(buffer, chain[i].getRawCertificate());
    return buffer.toByteArray();
  }

  public byte[] getXmlBytes () {
    return buildXmlBytes(true);
  }

  public byte[] buildXmlBytes (boolean getKey) {
    if (this.entry == null)
      return EMPTY_BYTES;

    byte[] certContent = this.getRawCertificate();
    
    String keyContent = "";
    // isEnabled is the same test isSelfSigned uses. A non-self-signed certificate with bytes
    // therefore gets base64 in an X509Data element, and no key output is attempted.
    if (!this.entry.isEnabled() && certContent != null && certContent.length > 0) {
      // Output only the certificate if it is not a self-signed certificate.
      keyContent = "<X509Data><X509Certificate>" + ByteUtil2.bytesToString(ByteUtil2.base64Encode(certContent, 0, certContent.length, true, 72));
      keyContent += "</X509Certificate></X509Data>";
    }
    else {
      if (getKey)
        keyContent = this.getXmlWithKey();

      // When the key form is not requested or is empty, for example because the store holds no
      // private key, the output falls back to the public form.
      if (ByteUtil2.isNullOrEmpty(keyContent))
        keyContent = this.getXmlWithoutKey();
    }

    return ByteUtil2.toBytes(keyContent);
  }

  public byte[] getRawCertificate() {
    return this.entry == null ? EMPTY_BYTES : this.entry.getEncoded();
  }

  public String getSubjectAltNames() {
    String subjectAltNames = "";

    byte[] extensionValue = this.getExtensionValue("2.5.29.17");
    if (extensionValue != null && extensionValue.length > 0) {
      ExtensionList2 altNamesList = new ExtensionList2();
      altNamesList.load(extensionValue);
      for (int i = 0; i < altNamesList.getCount(); i++) {
        SubjectAltName altName = (SubjectAltName) altNamesList.getItem(i);
        // Entries without a value are skipped; the rest are joined with ", ", so two names a and b
        // give "a, b".
        if (altName.value != null) {
          if (subjectAltNames.length() > 0)
            subjectAltNames += ", ";
          subjectAltNames += altName.value;
        }
      }
    }

    return subjectAltNames;
  }

  public byte[] getSubjectKeyIdentifier() {
    byte[] subjectKeyID = this.getExtensionValue("2.5.29.14");

    if (subjectKeyID != null && subjectKeyID.length > 0) {
      // Values longer than one byte are parsed as an octet string and its content returned. A
      // single byte throws. An empty value is returned as it is.
      if (subjectKeyID.length > 1) {
        ByteArrayPacket octetString = new ByteArrayPacket();
        octetString.load(subjectKeyID);
        return octetString.content;
      }
      throw new CodedException2("Unrecognized subject key identifier");
    }

    return subjectKeyID;
  }

  public byte[] getSubjectKeyId() { return getSubjectKeyIdentifier(); }

  public String getSubjectAltNameText() {
    byte[] subjExtValue = this.getExtensionValue("2.5.29.17");
    String subjAltNames = "";

    if (subjExtValue != null && subjExtValue.length > 0) {
      return KeyUtil.subjectAltNamesToString(subjExtValue);
    }

    return subjAltNames;
  }

  public String getSubjectAlt() { return getSubjectAltNameText(); }

  public void setSubjectAltNames(String value) {
    setExtensionValue("2.5.29.17", KeyUtil.parseSubjectAltNames(value).toByteArray ());
  }

  public byte[] getExtensionValue (String oidString) {
    byte[] value = EMPTY_BYTES;

    // Triggers the lazy load. With no entry the list stays null and the result is EMPTY_BYTES.
    if (this.extensions == null)
      this.getExtensions();

    if (this.extensions != null) {
      for (int i = 0; i < this.extensions.size(); i++) {
        BinaryValue2 extension = (BinaryValue2) this.extensions.elementAt(i);
        // Linear search by OID name; only the first matching extension is read.
        if (oidString.equals(extension.getName())) {
          value = extension.getData();
          break;
        }
      }
    }

    return value;
  }

  public void setExtensionValue (String oidString, byte[] value) {

    if (!this.editable)
      throw new CodedException2(202, "This property may not be set when a certificate is loaded.");

    if (this.extensions == null)
      this.getExtensions();

    // With no entry the list stays null, and the call then stores nothing.
    if (this.extensions != null) {
      for (int i = 0; i < this.extensions.size(); i++) {
        BinaryValue2 extension = (BinaryValue2) this.extensions.elementAt(i);
        if (oidString.equals(extension.getName())) {
          // An existing extension keeps its position and flag; only its data changes.
          extension.setData(value);
          return;
        }
      }

      // Did not find an extension matching the given OID - add a new one.
      extensions.add(new BinaryValue2(oidString, ByteUtil2.copyOf(value), false));
    }
  }

  public Vector getExtensions () {
    // Reads the entry once; later calls return the same Vector, which the setters modify in place.
    if (this.extensions == null && this.entry != null)
      this.extensions = this.entry.getEntries();

    return this.extensions;
  }

  public String getExtendedKeyUsage () {
    String oidString = "";
    byte[] octetString = this.getExtensionValue("2.5.29.37");
    if (octetString == null || octetString.length == 0)
      return oidString;

    try {
      // If unwrapping throws, the original bytes are parsed instead.
      octetString = new ByteWriter3(octetString).readContent();
    }
    catch (Exception ex) {}

    UsageListExtension extendedKeyUsages = new UsageListExtension();
    extendedKeyUsages.load(octetString);

    for (int i = 0; i < extendedKeyUsages.getCount(); i++) {
      OidDecoder kpEntry = (OidDecoder) extendedKeyUsages.getItem(i);
      // Joins OIDs with ", ", so two usages 1.2.3 and 4.5 give "1.2.3, 4.5".
      oidString += oidString.length() > 0 ? ", " : "";
      oidString += kpEntry.oid;
    }

    return oidString;
  }

  /** Replaces the extended key usage extension with the given usages.
      The input must be a comma-separated list of OID strings. */

  public void setExtendedKeyUsage (String kpString) {

    if (!this.editable)
      throw new CodedException2(202, "This property may not be set when a certificate is loaded.");

    UsageListExtension keyUsages = new UsageListExtension();

    // Each comma-separated piece is trimmed and added as an OID in input order, so " 1.2.3 ,4.5"
    // yields "1.2.3" and "4.5".
    String[] oids = ByteUtil2.split(kpString, ",");
    for (int i = 0; i < oids.length; i++) {
      String oid = oids[i].trim();
      OidDecoder keyUsage = new OidDecoder();
      keyUsage.oid = oid;
      keyUsages.addItem(keyUsage);
    }

    // The whole extension is replaced rather than merged with existing usages.
    setExtensionValue("2.5.29.37", keyUsages.toByteArray ());
  }

  public String getIssuer () {
    return this.entry == null ? "" : this.entry.getIssuer();
  }

  public String getNotBefore () {
    return this.entry == null ? "" : this.entry.getName();
  }

  public String getNotAfter () {
    return this.entry == null ? "" : this.entry.getDescription();
  }

  public int getValidityStatus () {
    // The current time is formatted as text and parsed back as GMT, so it is compared in the same
    // form as the entry's values.
    Date now = DateUtil.parseGmtDate(DateUtil.now("dd-MMM-yyyy HH:mm:ss"));
    Date notBefore = DateUtil.parseGmtDate(this.getNotBefore());
    Date notAfter = DateUtil.parseGmtDate(this.getNotAfter());

    // -1 if now is before the first value, 1 if after the second, otherwise 0, with both
    // boundaries inclusive.
    if (now.compareTo(notBefore) < 0)
      return -1;
    else if (now.compareTo(notAfter) > 0)
      return 1;
    else
      return 0;
  }

  public String getName () {
    // Without an entry the key password is returned in place of a subject.
    if (this.entry == null)
      return this.keyPassword;

    return this.entry.getSubject();
  }

  public String getSubject () { return getName(); }

  public void setSubject (String value) {
    if (!this.editable)
      throw new CodedException2(202, "This property may not be set when a certificate is loaded.");

    if (this.entry != null)
      this.entry.setSubject(value);
  }

  public String getVersion () {
    return this.entry == null ? "" : this.entry.getVersion();
  }

  public String getEntryName () {
    return this.entryName;
  }

  public String getFingerprint () {
    return this.entry == null ? "" : this.entry.getThumbprint();
  }

  public String getFingerprintValue () { return getFingerprint(); }

  public String getStoreTypeName () {
    if (this.keyStore == null)
      return "";
    return this.keyStore.getAliasFor(this.entry.getKeyId());
  }

  public String getStoreTypeLabel () { return getStoreTypeName(); }

  public String getPublicKeyInfo () { return getStoreTypeName(); }

  public boolean hasPrivateKey () {
    // The store is asked about the entry's key id; with no store the result is false.
    return this.keyStore == null ? false : this.keyStore.containsAlias(this.entry.getKeyId());
  }

  public String getEncodedKeyText()
  {
    // The global flag is read on each call: 1 selects XML, any other value selects PEM.
    return KeyUtil.flags == 1 ? getXmlWithKey() : getPrivateKeyPem();
  }

  public String getEncodedCertText()
  {
    return KeyUtil.flags == 1 ? getXmlWithoutKey() : getPublicKeyPem();
  }

  public String getPrivateKeyPem () {
    // Passes the alias, which is the store password unless setAlias changed it.
    return this.keyStore == null ? "" : this.keyStore.getPasswordFor(this.entry.getKeyId(), this.alias);
  }

  public String getPublicKeyPem () {
    // Passes the key password and certBytes as currently held, which getPemBytes may have filled.
    return this.keyStore == null ? "" : this.keyStore.encodeWithKey(this.keyPassword, this.certBytes);
  }

  public String getXmlWithKey () {
    return (this.keyStore == null || !this.hasPrivateKey()) ? "" : KeyUtil.keyToXml(this, true);
  }

  public String getXmlWithoutKey () {
    return (this.keyStore == null) ? "" : KeyUtil.keyToXml(this, false);
  }

  public String getPublicKeyFormatted () { return getXmlWithoutKey(); }

  /** Returns the key type as one of the following: RSA=1, DSA=2, ECC=3, EdDSA=4. An unrecognized algorithm gives 255;
      if there is no key store or no algorithm, 0 is returned. */

  public int getKeyType () {
    if (this.keyStore == null)
      return 0;

    // The first call stores keyStore.size(). The algorithm name is mapped only when that call also
    // yields -1, and the result is cached for later calls.
    if (this.keyType == -1) {
      this.keyType = this.keyStore.size();
      if (this.keyType == -1) {
        String algorithm = getKeyAlgorithm();
        if (algorithm == null || algorithm.length() == 0)
          this.keyType = 0;
        else if (algorithm.equals("RSA"))
          this.keyType = 1;
        else if (algorithm.equals("DSA"))
          this.keyType = 2;
        else if (algorithm.equals("ECC"))
          this.keyType = 3;
        else if (algorithm.equals("EdDSA"))
          this.keyType = 4;
        else
          this.keyType = 255;
      }
    }

    return this.keyType;
  }

  /** Returns the name of the algorithm used by the keys. */

  public String getKeyAlgorithm () {
    return this.entry == null ? "" : this.entry.getKeyAlgorithm();
  }

  public void setFingerprint (String value) {
    if (!this.editable)
      throw new CodedException2(202, "This property may not be set when a certificate is loaded.");

    if (this.entry != null)
      this.entry.setThumbprint(value);
  }

  public void setKeyAlgorithm (String value) {
    if (!this.editable)
      throw new CodedException2(202, "This property may not be set when a certificate is loaded.");

    if (this.entry != null)
      this.entry.setKeyAlgorithm(value);
  }

  /** Returns the key size. */

  public int getKeySize () {
    return this.entry == null ? 0 : this.entry.getFlags();
  }

  /** Returns the algorithm used to sign this certificate. */

  public String getSignatureAlgorithm () {
    return this.entry == null ? "" : this.entry.getSignatureAlgorithm();
  }

  public String getSerialNumber () {
    return this.entry == null ? "" : this.entry.getSerialNumber();
  }

  /** Returns the common name attribute for this entity. */

  public String getCommonName () {
    return this.entry.getCommonName();
  }

  /** Returns the organization name attribute for this entity. */

  public String getOrganization () {
    return this.entry.getOrganization();
  }

  /** Returns the country attribute for this entity. */

  public String getCountry () {
    return this.entry.getCountry();
  }

  /** Returns the key usages that this key may be used for, expressed as a string containing a comma-separated list. */

  public String getKeyUsageNames () {
    int usageSet = this.getKeyUsageBits();
    String usages = "";

    if (usageSet != 0) {
      for (int i = 0; i < keyUsageBits.length; i++) {
        // Bits are tested from high to low. For example, a value of 160 (128 + 32) gives "Digital
        // Signatures, Key Encryption".
        if ((usageSet & keyUsageBits[i]) == keyUsageBits[i]) {
          if (usages.length() > 0)
            usages += ", ";
          usages += keyUsageNames[i];
        }
        // Each tested bit is cleared, so whatever remains after the loop lies outside the eight
        // known bits.
        usageSet &= ~keyUsageBits[i];
      }
    }

    if (usageSet != 0) {
      if (usages.length() > 0)
        usages += ", ";
      usages += "Other Purposes: " + ByteUtil2.toHexString((long) usageSet, 4);
    }

    return usages;
  }

  /** Specify a set of key usages that this certificate may be used with according to the key usage extension. Each
      usage is one of the names in keyUsageNames. Separate multiple usages with commas. */

  public void setKeyUsageNames (String usageString) {

    if (!this.editable)
      throw new CodedException2(202, "This property may not be set when a certificate is loaded.");

    int keyUsages = 0;
    String[] usages = ByteUtil2.split(usageString, ",");
    // Names are trimmed and matched against every known name. For example, "Key Encryption,
    // Certificate Signing" gives 32 | 4 = 36, and unknown names add nothing.
    for (int i = 0; i < usages.length; i++) {
      String usage = usages[i].trim();
      for (int j = 0; j < keyUsageNames.length; j++)
        if (ByteUtil2.textMatches(usage, keyUsageNames[j]))
          keyUsages = keyUsages | keyUsageBits[j];
    }

    setKeyUsageBits(keyUsages);
  }

  public int getKeyUsageBits () {
    byte[] octetString = this.getExtensionValue("2.5.29.15");
    if (octetString == null || octetString.length == 0)
      return 0;

    ByteArrayPayload bstring = new ByteArrayPayload();
    bstring.load(octetString);

    // Only the low eight bits are returned, matching the eight entries in keyUsageBits.
    return ByteUtil2.toInt(bstring.content, 0, bstring.content.length) & 0xff;
  }

  public void setKeyUsageBits (int keyUsageValue) {
    if (!this.editable)
      throw new CodedException2(202, "This property may not be set when a certificate is loaded.");

    // A positive value writes or replaces the extension. Zero or a negative value removes it
    // instead.
    if (keyUsageValue > 0) {
      ByteArrayPayload octetString = new ByteArrayPayload();
      // The value is written as two bytes before being wrapped and stored.
      octetString.content = ByteUtil2.intToBytes(keyUsageValue, 2);
      setExtensionValue("2.5.29.15", octetString.toByteArray ());
    }
    else {
      if (extensions == null)
        this.getExtensions();

      if (this.extensions != null) {
        // Removes only the first matching extension and stops.
        for (int i = 0; i < this.extensions.size(); i++) {
          if ("2.5.29.15".equals(((BinaryValue2) this.extensions.elementAt(i)).getName())) {
            this.extensions.removeElementAt(i);
            break;
          }
        }
      }
    }
  }

  /** Returns the hashing algorithm used to sign this certificate. */

  public String getSignatureHashName () {
    // The signature algorithm name is mapped to an OID, then to its hash name.
    return this.entry == null ? "" : CertUtil.signatureHashName(CertUtil.signatureOidFor(this.entry.getSignatureAlgorithm()));
  }

  /** Returns the private key, if any, for this certificate. */

  public PrivateKey getPrivateKey () {
    // Passes the entry's key id and the alias to the store.
    return this.keyStore == null ? null : keyStore.getPrivateKey(this.entry.getKeyId(), this.alias);
  }

  public PublicKey getPublicKey () {
    return this.keyStore == null ? null : this.keyStore.getPublicKey(this.keyPassword, this.certBytes);
  }

  /** Retrieves the RSA private key associated with this certificate. If the private key is missing or
      uses a different algorithm, this method will throw an exception. */

  private RSAPrivateKey getRsaPrivateKey () {
    PrivateKey result = this.getPrivateKey();
    // instanceof is false for null, so a missing private key throws this same error.
    if (!(result instanceof RSAPrivateKey))
      throw new CodedException2(0, "Private key found with algorithm other than RSA.");
    return (RSAPrivateKey) result;
  }

  /** Returns the private exponent value (named d in the PKCS#1 standard) for an RSA private key pair. */

  public byte[] getPrivateExponent2 () {
    // BigInteger.toByteArray is big-endian two's complement and may start with a zero sign byte.
    return this.getRsaPrivateKey().getPrivateExponent().toByteArray();
  }

  public byte[] getKeyHandle () { return getPrivateExponent2(); }

  /** Returns the modulus (named n in the PKCS#1 standard) for an RSA private key pair. */

  public byte[] getModulus2 () {
    return this.getRsaPrivateKey().getModulus().toByteArray();
  }

  public byte[] getKeyContainer () { return getModulus2(); }

  /** Retrieves the X509Certificate instance from the key storage. */

  public X509Certificate getX509Certificate () {
    return (this.keyStore == null) ? null : this.keyStore.getRootCertificate();
  }

  //-------------------------------------------------------------------------
  /** Computes a fingerprint value for the key represented by this certificate. */

  public String getMd5Fingerprint() {
    return this.computeFingerprint("MD5");
  }

  public String computeFingerprint(String hashName) {
    String result = "";
    try {
      PacketBuffer2 blob = new PacketBuffer2();
      PublicKey key = this.getPublicKey();
      // If the store yields no key but a PEM form exists, a temporary wrapper is built from the
      // decoded text and its public key is used.
      if (key == null && this.getPublicKeyPem().length() > 0) {
        CertificateWrapper keyInfo = new CertificateWrapper(ByteUtil2.decodeKeyText(this.getPublicKeyPem()));
        key = keyInfo.getPublicKey();
      }

      if (key != null) {
        // The branch follows getKeyType; the matching cast assumes the key's class agrees with
        // that type.
        if (this.getKeyType() == 1) {
          RSAPublicKey rsaKey = (RSAPublicKey) key;
          if (rsaKey == null && this.getPublicKeyPem().length() > 0) {
            CertificateWrapper keyInfo = new CertificateWrapper(ByteUtil2.decodeKeyText(this.getPublicKeyPem()));
            rsaKey = (RSAPublicKey) keyInfo.getPublicKey();
          }

          if (rsaKey != null) {
            // The blob is the name followed by length-prefixed exponent and modulus, in that
            // order.
            blob.writeString("ssh-rsa");
            blob.writeLengthPrefixed(rsaKey.getPublicExponent().toByteArray());
            blob.writeLengthPrefixed(rsaKey.getModulus().toByteArray());
          }
        }
        else if (this.getKeyType() == 2) {
          DSAPublicKey dsaKey = (DSAPublicKey) key;
          if (dsaKey != null) {
            // DSA keys add length-prefixed p, q, g and y after the name.
            blob.writeString("ssh-dss");
            blob.writeLengthPrefixed(dsaKey.getParams().getP().toByteArray());
            blob.writeLengthPrefixed(dsaKey.getParams().getQ().toByteArray());
            blob.writeLengthPrefixed(dsaKey.getParams().getG().toByteArray());
            blob.writeLengthPrefixed(dsaKey.getY().toByteArray());
          }
        }
        else if (this.getKeyType() == 3) {
          ECPublicKey eccKey = (ECPublicKey) key;
          if (eccKey != null) {
            EcKeyWriter.writePublicKey(eccKey, blob);
          }
        }
        else if (this.getKeyType() == 4) {
          EdKey eddsaKey = (EdKey) key;
          if (eddsaKey != null) {
            EccKeyParams dsaParams = new EccKeyParams();
            dsaParams.curveId = eddsaKey.getParameters().getCurve();
            dsaParams.edPublic = eddsaKey.getKeyData();
            EdKeyEntryWriter.writeKey(dsaParams, blob);
          }
        }
      }

      if (blob.getLength() > 0) {
        byte[] keyBytes = blob.getData();
        // SHA1 and SHA256, in any case, select other ids. Any other name, including "MD5" from
        // getMd5Fingerprint, keeps this default.
        int hashId = 6;
        if (hashName.equalsIgnoreCase("SHA1"))
          hashId = 7;
        else if (hashName.equalsIgnoreCase("SHA256"))
          hashId = 15;

        // Hash the key blob, then turn the hash into hex text.
        keyBytes = ByteUtil2.applyAlgorithm(hashId, keyBytes);
        keyBytes = ByteUtil2.applyAlgorithm(8, keyBytes);
        // Output characters are taken two at a time and separated by colons, so "ab12cd" becomes
        // "ab:12:cd".
        for (int i = 0; i < keyBytes.length; ) {
          result += "" + (char)keyBytes[i++];
          result += "" + (char)keyBytes[i++];
          if (i < keyBytes.length)
            result += ":";
        }
      }
    }
    catch (CodedException2 ex) {
      // Returns a blank result.
    }

    return result;
  }

  /** Returns true if this certificate is self-signed. */

  public boolean isSelfSigned () {
    // True only with an entry whose isEnabled is set; an empty wrapper gives false.
    return this.entry != null && this.entry.isEnabled();
  }

  /** Returns true if permissive mode is set or the platform security API is not in use. */

  public boolean isPermissive () {
    // True when either flag allows it, so turning the global platform API off makes every wrapper
    // permissive.
    return this.permissive || !SecurityConfig.usePlatformSecurityApi;
  }

  /** Creates a copy of this certificate. */

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
