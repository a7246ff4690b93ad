package LanneTro;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Vector;

/**
 * Contains information about a certificate and its keys, loaded from a certificate store or from bytes.
 * <p>
 * To export the public/private key of this certificate, use the <b>getPrivateKeyXml</b> and <b>getPublicKeyXml</b>
 * methods.
 * </p>
 */
public class KeyCertificate extends PathNodeBase {

	/** Lookup key usage bytes. Part of implementation of getKeyUsage */
	protected static final int[] KEY_USAGE_BITS = {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};

	/** Lookup key usage flags. Part of implementation of getKeyUsage. */
	protected static final String[] KEY_USAGE_NAMES = {"Digital Signatures", "Key Authentication",
		"Key Encryption", "Data Encryption", "Key Agreement", "Certificate Signing", "Key Signing",
		"Encryption Only"};

	/**
	 * Set on load. If left empty, getPemCertificate fills it lazily and then keeps returning that
	 * cached value.
	 */
	private byte[] encodedCert = DEFAULT_DATA;

	private byte[] storeName = StringUtil5.toAsciiBytes("MY");

	private String alias = "";

	private String loadedName = "";

	private String password = "";

	private String entryName = "";

	/**
	 * -1 means not yet resolved. getKeyType fills it once and keeps any later value, including 0.
	 */
	private int keyTypeCache = -1;

	private int type = 0;

	private SessionConfig2 certificate = null;

	private Vector extensions = null;

	private CertificateStore store = null;

	private boolean isNew = false;

	private boolean loaded = false;

	/**
	 * Without an explicit choice this follows the platform flag: it is true exactly when the
	 * platform security API is off.
	 */
	private boolean useDefaultProvider = !SecurityProviderBase.usePlatformSecurityApi;

	/**
	 * Creates an empty KeyCertificate object.
	 */
	public KeyCertificate() {
		// A fresh object is new and holds an empty certificate, so setters that require isNew are
		// allowed.
		isNew = true;
		certificate = new SessionConfig2();
	}

	/**
	 * Creates an empty KeyCertificate object.
	 * 
	 * @param useDefaultProvider
	 *            Whether to use the default certificate store provider
	 */
	public KeyCertificate(boolean useDefaultProvider) {
		this();
		// Overrides the field default, and is done before anything reads it.
		this.useDefaultProvider = useDefaultProvider;
	}

	/**
	 * Creates a KeyCertificate object.
	 * 
	 * @param storeType
	 *            Type of certificate store
	 * @param storeName
	 *            Name of certificate store
	 * @param storePassword
	 *            Password of certificate store
	 * @param entryName
	 *            Name of certificate
	 * @param encodedCert
	 *            Encoded certificate
	 */
	public KeyCertificate(
		int storeType,
		byte[] storeName,
		String storePassword,
		String entryName,
		byte[] encodedCert) {
		this(storeType, storeName, storePassword, entryName, encodedCert,
			!SecurityProviderBase.usePlatformSecurityApi);

	}

	/**
	 * Creates a KeyCertificate object.
	 * 
	 * @param storeType
	 *            Type of certificate store
	 * @param storeName
	 *            Name of certificate store
	 * @param storePassword
	 *            Password of certificate store
	 * @param entryName
	 *            Name of certificate
	 * @param encodedCert
	 *            Encoded certificate
	 * @param useDefaultProvider
	 *            Whether to use the default certificate store provider
	 */
	public KeyCertificate(
		int storeType,
		byte[] storeName,
		String storePassword,
		String entryName,
		byte[] encodedCert,
		boolean useDefaultProvider) {
		this();
		// Set before load, because initStore reads it through isStoreAllowed to pick the store
		// class.
		this.useDefaultProvider = useDefaultProvider;
		// this() marked the object as new. A loaded certificate is not new, so extension and usage
		// setters throw from here on.
		isNew = false;
		load(storeType, storeName, storePassword, entryName, encodedCert);
	}

	/**
	 * Creates a KeyCertificate object.
	 * 
	 * @param storeType
	 *            Type of certificate store
	 * @param storeName
	 *            Name of certificate store
	 * @param storePassword
	 *            Password of certificate
	 * @param entryName
	 *            Name of certificate
	 */
	public KeyCertificate(int storeType, byte[] storeName, String storePassword, String entryName) {
		this(storeType, storeName, storePassword, entryName, DEFAULT_DATA);
	}

	/**
	 * Creates a KeyCertificate object.
	 * 
	 * @param storeType
	 *            Type of certificate store
	 * @param storeName
	 *            Name of certificate store
	 * @param storePassword
	 *            Password of certificate
	 * @param entryName
	 *            Name of certificate
	 * @param useDefaultProvider
	 *            Whether to use the default certificate store provider
	 */
	public KeyCertificate(
		int storeType,
		byte[] storeName,
		String storePassword,
		String entryName,
		boolean useDefaultProvider) {
		this(storeType, storeName, storePassword, entryName, DEFAULT_DATA, useDefaultProvider);
	}

	/**
	 * Creates a KeyCertificate object.
	 * 
	 * @param storeType
	 *            Type of certificate store
	 * @param storeName
	 *            Name of certificate store
	 * @param storePassword
	 *            Password of certificate
	 * @param entryName
	 *            Name of certificate
	 */
	public KeyCertificate(
		int storeType,
		String storeName,
		String storePassword,
		String entryName) {
		// The string form of the store name is Base64 decoded before use.
		this(storeType, StringUtil5.decodeBase64(storeName), storePassword, entryName, DEFAULT_DATA);
	}

	/**
	 * Creates a KeyCertificate object.
	 * 
	 * @param storeType
	 *            Type of certificate store
	 * @param storeName
	 *            Name of certificate store
	 * @param storePassword
	 *            Password of certificate
	 * @param entryName
	 *            Name of certificate
	 * @param useDefaultProvider
	 *            Whether to use the default certificate store provider
	 */
	public KeyCertificate(
		int storeType,
		String storeName,
		String storePassword,
		String entryName,
		boolean useDefaultProvider) {
		this(storeType, StringUtil5.decodeBase64(storeName), storePassword, entryName, DEFAULT_DATA,
			useDefaultProvider);
	}

	/**
	 * Creates a KeyCertificate object.
	 * 
	 * @param storeType
	 *            Type of certificate store
	 * @param storeName
	 *            Name of certificate store
	 * @param storePassword
	 *            Password of certificate
	 * @param encodedCert
	 *            Encoded certificate
	 */
	public KeyCertificate(
		int storeType,
		String storeName,
		String storePassword,
		byte[] encodedCert) {
		this(storeType, StringUtil5.decodeBase64(storeName), storePassword, "", encodedCert);
	}

	/**
	 * Creates a KeyCertificate object.
	 * 
	 * @param storeType
	 *            Type of certificate store
	 * @param storeName
	 *            Name of certificate store
	 * @param storePassword
	 *            Password of certificate
	 * @param encodedCert
	 *            Encoded certificate
	 * @param useDefaultProvider
	 *            Whether to use the default certificate store provider
	 */
	public KeyCertificate(
		int storeType,
		String storeName,
		String storePassword,
		byte[] encodedCert,
		boolean useDefaultProvider) {
		this(storeType, StringUtil5.decodeBase64(storeName), storePassword, "", encodedCert,
			useDefaultProvider);
	}

	/**
	 * Creates a KeyCertificate object.
	 * 
	 * @param storeType
	 *            Type of certificate store
	 * @param storeName
	 *            Name of certificate store
	 * @param storePassword
	 *            Password of certificate
	 * @param encodedCert
	 *            Encoded certificate
	 */
	public KeyCertificate(
		int storeType,
		byte[] storeName,
		String storePassword,
		byte[] encodedCert) {
		this(storeType, storeName, storePassword, "", encodedCert);
	}

	/**
	 * Creates a KeyCertificate object.
	 * 
	 * @param storeType
	 *            Type of certificate store
	 * @param storeName
	 *            Name of certificate store
	 * @param storePassword
	 *            Password of certificate
	 * @param encodedCert
	 *            Encoded certificate
	 * @param useDefaultProvider
	 *            Whether to use the default certificate store provider
	 */
	public KeyCertificate(
		int storeType,
		byte[] storeName,
		String storePassword,
		byte[] encodedCert,
		boolean useDefaultProvider) {
		this(storeType, storeName, storePassword, "", encodedCert, useDefaultProvider);
	}

	/**
	 * Load a certificate from bytes.
	 * 
	 * @param storeBytes
	 *            Byte array
	 */
	public KeyCertificate(byte[] storeBytes) {
		// Type 9 treats the given bytes as the store itself, with entry "*" and no password.
		// initStore also copies them into encodedCert.
		this(9, storeBytes, "", "*", DEFAULT_DATA);
	}

	/**
	 * Load a certificate from bytes.
	 * 
	 * @param storeBytes
	 *            Byte array
	 * @param useDefaultProvider
	 *            Whether to use the default certificate store provider
	 */
	public KeyCertificate(
		byte[] storeBytes,
		boolean useDefaultProvider) {
		this(9, storeBytes, "", "*", DEFAULT_DATA, useDefaultProvider);
	}

	/**
	 * Load a certificate from an encoded string.
	 * 
	 * @param storeName
	 *            Base64 encoded string
	 */
	public KeyCertificate(
		String storeName) {
		// Type 8 takes the decoded Base64 bytes as the store. Unlike type 9, they are not copied
		// into encodedCert.
		this(8, StringUtil5.decodeBase64(storeName), "", "*", DEFAULT_DATA);
	}

	/**
	 * Load a certificate from an encoded string.
	 * 
	 * @param storeName
	 *            Base64 encoded string
	 * @param useDefaultProvider
	 *            Whether to use the default certificate store provider
	 */
	public KeyCertificate(
		String storeName,
		boolean useDefaultProvider) {
		this(8, StringUtil5.decodeBase64(storeName), "", "*", DEFAULT_DATA,
			useDefaultProvider);
	}

	/**
	 * Stores every setting before initStore, which reads type, storeName and password and may
	 * replace encodedCert. findCertificate then receives the possibly replaced bytes.
	 */
	private void load(
		int storeType,
		byte[] storeName,
		String storePassword,
		String entryName,
		byte[] encodedCert) {
		type = storeType;
		this.storeName = StringUtil5.copyBytes(storeName);
		this.entryName = entryName;
		password = storePassword;
		this.encodedCert = StringUtil5.copyBytes(encodedCert);
		// The store password also serves as the alias passed for private key access. setAlias can
		// change it afterwards.
		alias = storePassword;

		initStore();

		certificate = store.findCertificate(entryName, this.encodedCert);

		loadedName = entryName;
		// From here on setType, setStoreName, setPassword, setEntryName and setCertBytes throw.
		loaded = true;
	}

	/**
	 * Checks run in this order. Types 11 and 12 always get the PKCS#7 parser. Otherwise a
	 * disallowed store, or type 4 or 5, gets JavaKeyStore. Type 6 and above get CertificateStore,
	 * and 2 and 3 get JavaKeyStore. Only an allowed store with type 1, 0 or below fails with 271.
	 */
	private void initStore() {
		// Pick the store implementation for the store type
		if ((type == 11) || (type == 12)) {
			store = new Pkcs7CertificateParser();
		} else if (!isStoreAllowed() || (type == 5) || (type == 4)) {
			store = new JavaKeyStore();
		} else if (type >= 6) {
			store = new CertificateStore();
			// For store type 7, and 9 and above, the store name bytes are the certificate itself,
			// so they replace encodedCert. An empty name keeps it.
			if ((storeName.length > 0) && (type != 6) && (type != 8)) {
				encodedCert = StringUtil5.copyBytes(storeName);
			}
		} else if (type == 3 || type == 2) {
			store = new JavaKeyStore();
		} else {
			throw new DriverException(
				271,
				"Store type not supported.");
		}

		// Runs on every call, including each setPassword, so the store is rebuilt and reloaded
		// each time.
		store.load(type, storeName, password);
	}

	/**
	 * Return the underlying certificate object.
	 * 
	 * @return Certificate object
	 */
	public SessionConfig2 getCertificate() {
		return certificate;
	}

	/**
	 * Delete this certificate.
	 */
	public void deleteEntry() {
		if (certificate != null) {
			store.setKeyAlias(certificate.getKeyName());
		}
	}

	/**
	 * Check if this is a new certificate rather than one loaded from a store.
	 * 
	 * @return true if the certificate is new.
	 */
	public boolean isNew() {
		return this.isNew;
	}

	/**
	 * Set whether this is a new certificate.
	 */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * The name of the store currently being used.
	 */

	public byte[] getStoreName() {
		// Returns the held array itself, not a copy.
		return storeName;
	}

	public byte[] getStoreNameBytes() { return getStoreName(); }

	/**
	 * The password for the store currently being used.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * The type of the certificate store.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Set the store type for this certificate - cannot be done after load.
	 */
	public void setType(int type) {
		if (loaded) {
			throw new DriverException(290, "This field cannot be set if a certificate is already loaded.");
		}
		this.type = type;
	}

	public void setStoreName(byte[] storeName) {
		if (loaded) {
			throw new DriverException(290, "This field cannot be set if a certificate is already loaded.");
		}
		this.storeName = StringUtil5.copyBytes(storeName);
	}

	/**
	 * initStore runs here immediately, so type and store name must be set first. An unsupported
	 * type throws 271 at this point. The password also becomes the alias.
	 */
	public void setPassword(String password) {
		if (loaded) {
			throw new DriverException(290, "This field cannot be set if a certificate is already loaded.");
		}
		this.password = password;
		alias = password;
		initStore();
	}

	public void setEntryName(String entryName) {
		if (loaded) {
			throw new DriverException(290, "This field cannot be set if a certificate is already loaded.");
		}
		this.entryName = entryName;
		// Reuses any store created by setPassword. Otherwise it builds one from the current type,
		// store name and password.
		if (store == null) {
			initStore();
		}
		certificate = store.findCertificate(entryName, encodedCert);
		// Finding the entry counts as loading, so no further store setting can be changed.
		loaded = true;
	}

	public void setCertBytes(byte[] bytes) {
		if (loaded) {
			throw new DriverException(290, "This field cannot be set if a certificate is already loaded.");
		}
		encodedCert = StringUtil5.copyBytes(bytes);
		if (store == null) {
			initStore();
		}
		certificate = store.findCertificate(entryName, bytes);
		loaded = true;
	}

	public Certificate[] getCertificateChain() {
		if (store == null) {
			return null;
		}
		return store.getJavaCertificates(certificate.getKeyName());
	}

	/**
	 * Retrieve the certificate chain from the store.
	 */
	public KeyCertificate[] getChain() {
		if (store == null) {
			return null;
		}
		try {
			// Any failure is rethrown as DriverException 274 carrying the cause's message.
			return store.getCertificateChain(certificate.getKeyName());
		} catch (Exception ex) {
			throw new DriverException(
				274,
				"Unable to retrieve certificate chain: " + DriverException.messageOf(ex));
		}
	}

	/**
	 * The PIN, password, or passphrase for accessing certificate store or PEM file.
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * The PIN, password, or passphrase for accessing certificate store or PEM file.
	 */
	public String getAlias() {
		// Never returns null; a null alias reads as empty.
		return ((alias != null) ? alias : "");
	}

	public byte[] getEncoded() {
		// 1 selects the XML key format
		if (CertificateKeyUtil.counter == 1) {
			return getXmlKeyInfo();
		}
		return getPemCertificate();
	}

	/**
	 * A PEM encoded certificate for the cert object.
	 */
	public byte[] getPemCertificate() {
		if ((encodedCert == null) || (encodedCert.length == 0)) {
			byte[] data = getCertificateData();
			// Types 13 and 10 keep the raw certificate data. Every other type gets it wrapped in
			// PEM armor with the CERTIFICATE label. Empty data leaves the field empty, so the
			// lookup is repeated on the next call.
			if (type == 13 || type == 10) {
				encodedCert = data;
			} else if (data.length > 0) {
				encodedCert = StringUtil5.encodePem(data, "CERTIFICATE");
			}
		}
		return encodedCert;
	}

	public byte[] getPkcs7() {
		KeyCertificate[] chain = getChain();
		CmsContentInfoParser p7b = Pkcs7CertificateParser.createSignedData();
		// Adds the DER of each chain member in the order getChain returns them.
		for (int i = 0; i < chain.length; i++) {
			Pkcs7CertificateParser.addCertificate(p7b, chain[i].getCertificateData());
		}
		return p7b.getEncoded();
	}

	/**
	 * Export the certificate as XML key information.
	 */
	public byte[] getXmlKeyInfo() {
		return buildKeyInfo(true);
	}

	/**
	 * Return the key information as XML: the certificate as X509Data, or else the key XML.
	 */
	public byte[] buildKeyInfo(boolean includeXml) {
		String xml = "";
		if (this.certificate == null) {
			return DEFAULT_DATA;
		}
		byte[] der = getCertificateData();
		// A CA certificate, or one without DER data, is described by its key instead. That is
		// private key XML when requested and present, otherwise public key XML.
		if (certificate.isCa() || (der == null) || (der.length <= 0)) {
			if (includeXml) {
				xml = getPrivateKeyXml();
			}
			if (StringUtil5.isEmpty(xml)) {
				xml = getPublicKeyXml();
			}
		} else {
			xml = "<X509Data><X509Certificate>";
			// Base64 is produced in 72-character lines and the breaks are then removed, so the
			// element holds one unbroken line.
			xml += StringUtil5.removeLineBreaks(
				StringUtil5.base64Encode(der, 0, der.length, true, 72));
			xml += "</X509Certificate></X509Data>";
		}
		return StringUtil5.toAsciiBytes(xml);
	}

	/**
	 * DER-encoded bytes for this certificate.
	 */
	public byte[] getCertificateData() {
		if (this.certificate == null) {
			return DEFAULT_DATA;
		}
		return (this.certificate.getDer());
	}

	// ################## X.509 Version 3 extensions #######################//

	/**
	 * Return the SubjectAltNames X509v3 extension (2.5.29.17).
	 * 
	 * @return Comma separated names, if present.
	 */
	public String getSubjectAltNames() {
		String result = "";
		byte[] data = getExtension("2.5.29.17");
		if ((data != null) && (data.length > 0)) {
			SubjectAltNameSequence seq = new SubjectAltNameSequence();
			seq.decode(data);
			for (int i = 0; i < seq.size(); i++) {
				SubjectAltNameExtension ext = (SubjectAltNameExtension) seq.get(i);
				// Names without a text form are skipped; the rest are joined with ", ".
				if (ext.textValue != null) {
					if (result.length() > 0) {
						result += ", ";
					}
					result += ext.textValue;
				}
			}
		}
		return result;
	}

	public String getSubjectAltNamesText() {
		String result = "";
		byte[] data = getExtension("2.5.29.17");
		if ((data != null) && (data.length > 0)) {
			result = CertUtil.formatSubjectAltNames(data);
		}
		return result;
	}

	public void setSubjectAltNames(String text) {
		setExtension("2.5.29.17", CertificateKeyUtil.parseSubjectAltNames(text).encode());
	}

	/**
	 * Retrieve the specified X509v3 extension.
	 * 
	 * @param oid
	 *            X509v3 extension oid
	 * @return Extension bytes, if present.
	 */
	public byte[] getExtension(String oid) {
		byte[] none = DEFAULT_DATA;
		// The list is fetched lazily once. An absent oid, or no list at all, yields DEFAULT_DATA.
		// The first entry with a matching oid wins.
		if (extensions == null) {
			getExtensions();
		}
		if (extensions != null) {
			for (int i = 0; i < extensions.size(); i++) {
				CertExtension ext = (CertExtension) extensions.elementAt(i);
				if (oid.equals(ext.getName())) {
					return ext.getBytes();
				}
			}
			return none;
		} else {
			return none;
		}
	}

	/**
	 * Set an X509v3 extension, replacing the value of an existing one with the same oid.
	 * 
	 * @param oid
	 *            X509v3 extension oid
	 * @param value
	 *            Extension bytes
	 */
	public void setExtension(String oid, byte[] value) {
		// Only new certificates accept extension changes.
		if (!isNew) {
			throw new DriverException(202, "This property may not be set when a certificate is loaded.");
		}
		if (extensions == null) {
			getExtensions();
		}
		// When no extension list can be obtained, the value is dropped without error. An existing
		// oid is updated in place, and a new one is appended.
		if (extensions != null) {
			for (int i = 0; i < extensions.size(); i++) {
				CertExtension ext = (CertExtension) extensions.elementAt(i);
				if (oid.equals(ext.getName())) {
					ext.setBytes(value);
					return;
				}
			}
			extensions.add(new CertExtension(oid, StringUtil5.copyBytes(value), false));
		}
	}

	public Vector getExtensions() {
		// Cached on first call; stays null while there is no certificate.
		if ((extensions == null) && (certificate != null)) {
			extensions = certificate.getExtensionList();
		}
		return extensions;
	}

	/**
	 * Retrieve the ExtendedKeyUsage extension.
	 * 
	 * @return values, if present.
	 */
	public String getExtendedKeyUsage() {
		byte[] data = getExtension("2.5.29.37");
		if ((data != null) && (data.length > 0)) {
			// Tries to unwrap one outer BER element. If that fails, the raw extension bytes are
			// decoded as they are.
			try {
				BerCodec codec = new BerCodec(data);
				data = codec.readBytes();
			} catch (Exception e) {
				// Ignore
			}
			String result = "";
			ExtKeyUsageSequence seq = new ExtKeyUsageSequence();
			seq.decode(data);
			for (int i = 0; i < seq.size(); i++) {
				// Oids appear in extension order, joined with ", ".
				result += ((result.length() > 0) ? ", " : "") + ((OidDecoder) seq.get(i)).oid;
			}
			return result;
		} else {
			return "";
		}
	}

	/**
	 * Set the ExtendedKeyUsage extension from a comma separated list.
	 */
	public void setExtendedKeyUsage(String usages) {
		if (!isNew) {
			throw new DriverException(202, "This property may not be set when a certificate is loaded.");
		}
		ExtKeyUsageSequence seq = new ExtKeyUsageSequence();
		String[] parts = StringUtil5.split(usages, ",");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			OidDecoder oid = new OidDecoder();
			oid.oid = part;
			seq.add(oid);
		}
		setExtension("2.5.29.37", seq.getEncoded());
	}

	// #########################################################//

	/**
	 * A string containing the Subject Distinguished Name.
	 */
	public String getSubjectName() {
		if (certificate == null) {
			return "";
		}
		return certificate.getSubjectDn();
	}

	/**
	 * Return certificate start date.
	 */
	public String getNotBefore() {
		if (certificate == null) {
			return "";
		}
		return certificate.getNotBeforeText();
	}

	/**
	 * Return certificate expiration date.
	 */
	public String getNotAfter() {
		if (certificate == null) {
			return "";
		}
		return certificate.getNotAfterText();
	}

	/**
	 * Check if the cert is expired.
	 * 
	 * @return <ul>
	 *         <li>-1 - certificate is not yet valid</li>
	 *         <li>0 - certificate is valid</li>
	 *         <li>1 - certificate is expired</li>
	 *         </UL>
	 */
	public int checkValidity() {
		// The current time is cut to whole seconds and parsed the same way as the certificate
		// dates. A time equal to either bound counts as valid (0).
		Date now = DateTime.parseDate(
			DateTime.formatNow("dd-MMM-yyyy HH:mm:ss"));
		Date notBefore = DateTime.parseDate(getNotBefore());
		Date notAfter = DateTime.parseDate(getNotAfter());
		if (now.compareTo(notBefore) < 0) {
			return -1;
		} else if (now.compareTo(notAfter) > 0) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * The Common Name portion of the subject field of this certificate.
	 */
	public String getCommonName() {
		if (certificate == null) {
			// Without a certificate, the entry name stands in as the common name.
			return entryName;
		}
		return certificate.getCommonName();
	}

	/**
	 * The issuer distinguished name of this certificate.
	 */
	public String getIssuer() {
		if (certificate == null) {
			return "";
		} else {
			return certificate.getIssuerDn();
		}
	}

	/**
	 * Return the provider name for this certificate.
	 */
	public String getProviderName() {
		if (store == null) {
			return "";
		}
		return store.getKeyContainer(certificate.getKeyName());
	}

	/**
	 * Check if this certificate has a private key.
	 * 
	 * @return True if this certificate has a private key.
	 */
	public boolean hasPrivateKey() {
		if (store == null) {
			return false;
		}
		return store.hasPrivateKey(certificate.getKeyName());
	}

	/**
	 * Return private key text.
	 */
	public String getPrivateKeyText() {
		if (CertificateKeyUtil.counter == 1) {
			return getPrivateKeyXml();
		} else {
			return getPrivateKeyPem();
		}
	}

	/**
	 * Return public key text.
	 */
	public String getPublicKeyText() {
		if (CertificateKeyUtil.counter == 1) {
			return getPublicKeyXml();
		} else {
			return getPublicKeyPem();
		}
	}

	/**
	 * Export the private key material as text.
	 */
	public String getPrivateKeyPem() {
		if (store == null) {
			return "";
		}
		return store.getPrivateKeyText(certificate.getKeyName(), alias);
	}

	/**
	 * Export the public key material as text.
	 */
	public String getPublicKeyPem() {
		if (store == null) {
			return "";
		}
		return store.getPublicKeyText(entryName, encodedCert);
	}

	/**
	 * Export the private key material as XML.
	 */
	public String getPrivateKeyXml() {
		if ((store == null) || !hasPrivateKey()) {
			return "";
		} else {
			return CertUtils.exportKeyXml(this, true);
		}
	}

	/**
	 * Export the public key material as XML.
	 */
	public String getPublicKeyXml() {
		if (store == null) {
			return "";
		}
		return CertUtils.exportKeyXml(this, false);
	}

	/** Get the type of the public/private keypair. */
	public int getKeyType() {
		if (store == null) {
			return 0;
		}
		// The store's answer is taken first. A -1 from it means unknown and falls through to the
		// algorithm name.
		if (keyTypeCache == -1) {
			keyTypeCache = store.getKeyType();
		}
		if (keyTypeCache == -1) { // Fall back to the key algorithm name
			String algorithm = getKeyAlgorithm();
			// Codes are RSA 1, DSA 2, ECC 3, EdDSA 4, any other name 255, and no name 0.
			// getFingerprint branches on these values.
			if ((algorithm != null) && (algorithm.length() != 0)) {
				if (algorithm.equals("RSA")) {
					keyTypeCache = 1;
				} else if (algorithm.equals("DSA")) {
					keyTypeCache = 2;
				} else if (algorithm.equals("ECC")) {
					keyTypeCache = 3;
				} else if (algorithm.equals("EdDSA")) {
					keyTypeCache = 4;
				} else {
					keyTypeCache = 255;
				}
			} else {
				keyTypeCache = 0;
			}
		}
		return keyTypeCache;
	}

	/** Get the name of the algorithm used by public/private keypair. */
	public String getKeyAlgorithm() {
		if (certificate == null) {
			return "";
		}
		return certificate.getKeyAlgorithm();
	}

	/**
	 * Set the signature algorithm to be used by this certificate.
	 */
	public void setSignatureAlgorithm(String name) {
		if (!isNew) {
			throw new DriverException(202, "This property may not be set when a certificate is loaded.");
		}
		if (certificate != null) {
			certificate.setSignatureAlgorithm(name);
		}
	}

	/**
	 * Version of the X.509 certificate.
	 */
	public int getVersion() {
		if (certificate == null) {
			return 0;
		}
		return certificate.getVersion();
	}

	public int getFlags() { return getVersion(); }

	/** The version as the entry keeps it, for example "V3". */
	public String getVersionText() {
		if (certificate == null) {
			return "";
		}
		return certificate.getSuffix();
	}

	/** The key size in bits, as text. */
	public String getKeyLength() {
		if (certificate == null) {
			return "";
		}
		return "" + certificate.getCount();
	}

	/**
	 * Serial number of the X.509 certificate. Note: the serial number uniquely identifies the certificate in
	 * association with its issuer.
	 */
	public String getSerialNumber() {
		if (certificate == null) {
			return "";
		}
		return certificate.getSerialNumber();
	}

	/**
	 * Digital signature for the certificate.
	 */
	public String getSignature() {
		if (certificate == null) {
			return "";
		}
		return certificate.getSignature();
	}

	// The entry keeps the signature algorithm name where getSignature reads it.
	public String getSignatureAlgorithm() { return getSignature(); }

	public String getCertId() {
		return certificate.getCertId();
	}

	/**
	 * SHA1 thumbprint for the X.509 certificate.
	 */
	public String getThumbprintSha1() {
		return certificate.getThumbprintSha1();
	}

	public String getThumbprintSha256() {
		return certificate.getThumbprintSha256();
	}

	/**
	 * Return a string which represents the purpose/usage(s) or other details about the certificate.
	 */
	public String getKeyUsage() {
		int flags = getKeyUsageBits();
		String result = "";
		if (flags != 0) {
			// Bits are tested from 0x80 down, so names come out in table order, and each tested
			// bit is then cleared from flags. For example, 0xA0 gives "Digital Signatures, Key
			// Encryption".
			for (int i = 0; i < KEY_USAGE_BITS.length; i++) {
				if ((flags & KEY_USAGE_BITS[i]) == KEY_USAGE_BITS[i]) {
					if (result.length() > 0) {
						result += ", ";
					}
					result += KEY_USAGE_NAMES[i];
				}
				flags = flags & ~KEY_USAGE_BITS[i];
			}
		}
		if (flags != 0) {
			if (result.length() > 0) {
				result += ", ";
			}
			result += "Other Purposes: " + StringUtil5.formatHex((long) flags, 4);
		}
		return result;
	}

	public void setKeyUsage(String usages) {
		if (!isNew) {
			throw new DriverException(202, "This property may not be set when a certificate is loaded.");
		}
		// Names match KEY_USAGE_NAMES ignoring case, and unknown parts are ignored. If none match,
		// bits stay 0 and setKeyUsageBits removes the extension.
		int bits = 0;
		String[] parts = StringUtil5.split(usages, ",");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			for (int k = 0; k < KEY_USAGE_NAMES.length; k++) {
				if (StringUtil5.matchesIgnoreCase(part, KEY_USAGE_NAMES[k])) {
					bits = bits | KEY_USAGE_BITS[k];
				}
			}
		}
		setKeyUsageBits(bits);
	}

	/**
	 * Return the key usage bits of the public/private keypair. Part of implementation of getKeyUsage
	 */
	public int getKeyUsageBits() {
		byte[] data = getExtension("2.5.29.15"); // Key usage
		if ((data == null) || (data.length == 0)) {
			return 0;
		}
		KeyWritable kw = new KeyWritable();
		kw.decode(data, 0);
		// Only the low 8 bits are kept, one per KEY_USAGE_BITS entry.
		return StringUtil5.readIntBytes(kw.value, 0, kw.value.length) & 0xFF;
	}

	/**
	 * Set the key usage bits.
	 */
	public void setKeyUsageBits(int bits) {
		if (!isNew) {
			throw new DriverException(202, "This property may not be set when a certificate is loaded.");
		}
		// Zero or negative removes the first key usage extension instead of writing one.
		if (bits > 0) {
			KeyWritable kw = new KeyWritable();
			// Positive values are stored as two bytes.
			kw.value = StringUtil5.intToBytes(bits, 2);
			setExtension("2.5.29.15", kw.getEncoded());
		} else {
			if (extensions == null) {
				getExtensions();
			}
			if (extensions != null) {
				for (int i = 0; i < extensions.size(); i++) {
					if ("2.5.29.15".equals(((CertExtension) extensions.elementAt(i)).getName())) {
						extensions.removeElementAt(i);
						return;
					}
				}
			}
		}
	}

	/**
	 * Hash of the public key contained within this certificate.
	 */
	public String getPublicKeyHash() {
		if (certificate == null) {
			return "";
		}
		// SHA-1 over the encoded public key (its SubjectPublicKeyInfo), in hex.
		PublicKey key = getPublicKey();
		return key == null ? "" : CertUtil.digestToHex("SHA1", key.getEncoded());
	}

	public PrivateKey getPrivateKey() {
		if (store == null) {
			return null;
		}
		return store.getPrivateKey(certificate.getKeyName(), alias);
	}

	public PublicKey getPublicKey() {
		if (store == null) {
			return null;
		}
		return store.getPublicKey(entryName, encodedCert);
	}

	public X509Certificate getX509Certificate() {
		if (store == null) {
			return null;
		} else {
			return store.getX509Certificate();
		}
	}

	public void setX509Certificate(X509Certificate x509) {
		if (store == null) {
			// A certificate set this way uses a JavaKeyStore unless a store already exists. The
			// entry is looked up by the subject DN text. isNew and loaded are left as they are.
			store = new JavaKeyStore();
		}
		store.setX509Certificate(x509);
		certificate = store.findCertificate(x509.getSubjectDN().getName(), DEFAULT_DATA);
	}

	public String getMd5Fingerprint() {
		return getFingerprint("MD5");
	}

	/**
	 * Fingerprint of the public key in SSH wire format, as colon separated hex pairs.
	 */
	public String getFingerprint(String hashAlgorithm) {
		String ret = "";
		// Only DriverException is caught and turns into an empty result. Other exceptions, such as
		// a ClassCastException from the casts below, reach the caller.
		try {
			PacketBuffer buf = new PacketBuffer();
			PublicKey key = getPublicKey();
			// When the store has no key object, the PEM text is parsed through a new
			// KeyCertificate built from its bytes, which uses store type 9.
			if (key == null) {
				if (getPublicKeyPem().length() > 0) {
					key = new KeyCertificate(StringUtil5.toUtf8Bytes(getPublicKeyPem())).getPublicKey();
				}
			}
			if (key != null) {
				// The branch follows getKeyType, not the class of the key object.
				if (getKeyType() == 1) {
					RSAPublicKey rsa = (RSAPublicKey) key;
					if (rsa == null) {
						if (getPublicKeyPem().length() > 0) {
							rsa = (RSAPublicKey) new KeyCertificate(
								StringUtil5.toUtf8Bytes(getPublicKeyPem())).getPublicKey();
						}
					}
					if (rsa != null) {
						// SSH wire order is the name, then the exponent before the modulus.
						// toByteArray is two's complement, so a value with its top bit set gains a
						// leading zero byte, as the mpint form expects.
						buf.writeString("ssh-rsa");
						buf.writeLengthPrefixed(rsa.getPublicExponent().toByteArray());
						buf.writeLengthPrefixed(rsa.getModulus().toByteArray());
					}
				} else if (getKeyType() == 2) {
					DSAPublicKey dsa = (DSAPublicKey) key;
					if (dsa != null) {
						buf.writeString("ssh-dss");
						// DSA parameters follow the name in p, q, g, y order.
						buf.writeLengthPrefixed(dsa.getParams().getP().toByteArray());
						buf.writeLengthPrefixed(dsa.getParams().getQ().toByteArray());
						buf.writeLengthPrefixed(dsa.getParams().getG().toByteArray());
						buf.writeLengthPrefixed(dsa.getY().toByteArray());
					}
				} else if (getKeyType() == 3) {
					ECPublicKey ecc = (ECPublicKey) key;
					if (ecc != null) {
						EcPublicKeyWriter.write(ecc, buf);
					}
				} else if (getKeyType() == 4) {
					EdDsaPublicKey6 ec = (EdDsaPublicKey6) key;
					if (ec != null) {
						KeyBundle2 keys = new KeyBundle2();
						keys.length = ec.getPoint().getCurve();
						keys.saltF = ec.getEncoded();
						EdKeyPairEncoder.writeAlgorithmName(keys, buf);
					}
				}
			}

			// An unsupported key type writes nothing, which leaves the result empty.
			if (buf.getLength() > 0) {
				byte[] buffer = buf.toByteArray();
				int digest;
				// Any name other than SHA1 or SHA256, compared ignoring case, falls back to MD5.
				if (hashAlgorithm.equalsIgnoreCase("SHA1")) {
					digest = 7;
				} else if (hashAlgorithm.equalsIgnoreCase("SHA256")) {
					digest = 15;
				} else { // assume MD5
					digest = 6;
				}
				byte[] data = StringUtil5.hashWith(
					8,
					StringUtil5.hashWith(digest, buffer));
				// Join the hex digits in pairs separated by colons
				int i = 0;
				// Reads two characters per step, so the text must have even length. For example,
				// "a1b2c3" becomes "a1:b2:c3".
				while (i < data.length) {
					ret += (char) data[i++];
					ret += (char) data[i++];
					if (i < data.length) {
						ret += ":";
					}
				}
			}
		} catch (DriverException e) {
			// Return empty
		}
		return ret;
	}

	public boolean isCa() {
		return ((certificate != null) && certificate.isCa());
	}

	public boolean isStoreAllowed() {
		// True when this object asked for the default provider, or when the platform security API
		// is off.
		return (useDefaultProvider || !SecurityProviderBase.usePlatformSecurityApi);
	}

	@Override
	public Object clone()
		throws CloneNotSupportedException {
		return super.clone();
	}
}
