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

public class SecurityParams extends ConfigBase {

	/**
	 * Each entry is one bit of the first KeyUsage byte, high bit first, and pairs by index with
	 * KEY_USAGE_NAMES; reordering either array changes which name maps to which bit.
	 */
	protected static final int[] KEY_USAGE_BITS = new int[] { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

	protected static final String[] KEY_USAGE_NAMES = new String[] {
			  "Digital Signatures",
			  "Key Authentication",
			  "Key Encryption",
			  "Data Encryption",
			  "Key Agreement",
			  "Certificate Signing",
			  "Key Signing",
			  "Encryption Only" };

	protected static final byte[] EMPTY_BYTES = ProviderBase.EMPTY_BYTES;

	/**
	 * Stores the certificate bytes.
	 */
	private byte[] certBytes = EMPTY_BYTES;

	/**
	 * Stores the certificate store bytes.
	 */
	private byte[] storeBytes = StringUtil4.getBytes("MY");

	/**
	 * Stores the alias passed in during creation.
	 */
	private String alias = "";

	/**
	 * The alias the certificate was loaded with.
	 */
	private String certAlias = "";

	/**
	 * The current store type.
	 */
	private String storeType = "";

	/**
	 * The current key alias.
	 */
	private String keyAlias = "";

	/**
	 * Minus one means not yet computed; getAlgorithmCode fills it on first call and caches the
	 * result.
	 */
	private int algorithmCode = -1;

	/**
	 * The current store type code.
	 */
	private int storeTypeCode = 0;

	/**
	 * Stores the loaded certificate entry.
	 */
	private CertificateInfo certEntry = null;

	/**
	 * Stores the extensions for this certificate.
	 */
	private Vector extensions = null;

	/**
	 * Stores the cert storage backend.
	 */
	private StoreApi backend = null;

	/**
	 * Determines whether the dn fields are editable.
	 */
	private boolean editable = false;

	/**
	 * Determines whether a certificate is loaded.
	 */
	private boolean loaded = false;

	/**
	 * Determines whether upgrade is allowed.
	 */
	private boolean strictMode = !ProviderBase.usePlatformSecurityApi;

	/**
	 * Creates empty, editable security parameters.
	 *
	 */
	public SecurityParams() {
		super();
		// A default-built instance has no store loaded, so its distinguished name fields and
		// extensions may still be set.
		editable = true;
		certEntry = new CertificateInfo();
	}

	public SecurityParams(boolean strictMode) {
		this();
		// Runs after this(), so the caller's choice replaces the default set by the field
		// initializer.
		this.strictMode = strictMode;
	}

	/**
	 * Loads the alias or thumbprint from a certificate store.
	 *
	 * @param storeTypeCode the store type code
	 *
	 * @param storeBytes a handle to a certificate store
	 *
	 * @param storeType the store type name
	 *
	 * @param keyAlias the key alias
	 *
	 * @param certBytes the certificate bytes
	 *
	 */
	public SecurityParams(int storeTypeCode, byte[] storeBytes, String storeType, String keyAlias, byte[] certBytes) {
		this(storeTypeCode, storeBytes, storeType, keyAlias, certBytes, !ProviderBase.usePlatformSecurityApi);
	}

	/**
	 * Loads the alias or thumbprint from a certificate store.
	 *
	 * @param storeTypeCode the store type code
	 *
	 * @param storeBytes a handle to a certificate store
	 *
	 * @param storeType the store type name
	 *
	 * @param keyAlias the key alias
	 *
	 * @param certBytes the certificate bytes
	 *
	 * @param strictMode whether to allow store upgrade
	 *
	 */
	public SecurityParams(int storeTypeCode, byte[] storeBytes, String storeType, String keyAlias, byte[] certBytes, boolean strictMode) {
		this();
		this.strictMode = strictMode;
		// Store-loaded instances start read-only, so every setter guarded by editable throws until
		// setEditable(true) is called.
		editable = false;
		// The order matters: load reads strictMode through initBackend, so strictMode must be
		// assigned before this call.
		load(storeTypeCode, storeBytes, storeType, keyAlias, certBytes);
	}

	/**
	 * Loads the alias or thumbprint from a certificate store.
	 *
	 * @param storeTypeCode the store type code
	 *
	 * @param storeBytes a handle to a certificate store
	 *
	 * @param storeType the store type name
	 *
	 * @param keyAlias the key alias
	 *
	 */
	public SecurityParams(int storeTypeCode, byte[] storeBytes, String storeType, String keyAlias) {
		this(storeTypeCode, storeBytes, storeType, keyAlias, EMPTY_BYTES);
	}

	/**
	 * Loads the alias or thumbprint from a certificate store.
	 *
	 * @param storeTypeCode the store type code
	 *
	 * @param storeBytes a handle to a certificate store
	 *
	 * @param storeType the store type name
	 *
	 * @param keyAlias the key alias
	 *
	 * @param strictMode whether to allow store upgrade
	 *
	 */
	public SecurityParams(int storeTypeCode, byte[] storeBytes, String storeType, String keyAlias, boolean strictMode) {
		this(storeTypeCode, storeBytes, storeType, keyAlias, EMPTY_BYTES, strictMode);
	}

	/**
	 * Loads the alias or thumbprint from a certificate store.
	 *
	 * @param storeTypeCode the store type code
	 *
	 * @param storeBytes a handle to a certificate store
	 *
	 * @param storeType the store type name
	 *
	 * @param keyAlias the key alias
	 *
	 */
	public SecurityParams(int storeTypeCode, String storeBytes, String storeType, String keyAlias) {
		this(storeTypeCode, StringUtil4.parseBytes(storeBytes), storeType, keyAlias, EMPTY_BYTES);
	}

	/**
	 * Loads the alias or thumbprint from a certificate store.
	 *
	 * @param storeTypeCode the store type code
	 *
	 * @param storeBytes a handle to a certificate store
	 *
	 * @param storeType the store type name
	 *
	 * @param keyAlias the key alias
	 *
	 * @param strictMode whether to allow store upgrade
	 *
	 */
	public SecurityParams(int storeTypeCode, String storeBytes, String storeType, String keyAlias, boolean strictMode) {
		this(storeTypeCode, StringUtil4.parseBytes(storeBytes), storeType, keyAlias, EMPTY_BYTES, strictMode);
	}

	/**
	 * Loads the selected certificate from a store.
	 *
	 * @param storeTypeCode the store type code
	 *
	 * @param storeBytes a handle to a certificate store
	 *
	 * @param storeType the store type name
	 *
	 * @param certBytes the certificate bytes
	 *
	 */
	public SecurityParams(int storeTypeCode, String storeBytes, String storeType, byte[] certBytes) {
		this(storeTypeCode, StringUtil4.parseBytes(storeBytes), storeType, "", certBytes);
	}

	/**
	 * Loads the selected certificate from a store.
	 *
	 * @param storeTypeCode the store type code
	 *
	 * @param storeBytes a handle to a certificate store
	 *
	 * @param storeType the store type name
	 *
	 * @param certBytes the certificate bytes
	 *
	 * @param strictMode whether to allow store upgrade
	 *
	 */
	public SecurityParams(int storeTypeCode, String storeBytes, String storeType, byte[] certBytes, boolean strictMode) {
		this(storeTypeCode, StringUtil4.parseBytes(storeBytes), storeType, "", certBytes, strictMode);
	}

	/**
	 * Loads the selected certificate from a store.
	 *
	 * @param storeTypeCode the store type code
	 *
	 * @param storeBytes a handle to a certificate store
	 *
	 * @param storeType the store type name
	 *
	 * @param certBytes the certificate bytes
	 *
	 */
	public SecurityParams(int storeTypeCode, byte[] storeBytes, String storeType, byte[] certBytes) {
		this(storeTypeCode, storeBytes, storeType, "", certBytes);
	}

	/**
	 * Loads the selected certificate from a store.
	 *
	 * @param storeTypeCode the store type code
	 *
	 * @param storeBytes a handle to a certificate store
	 *
	 * @param storeType the store type name
	 *
	 * @param certBytes the certificate bytes
	 *
	 * @param strictMode whether to allow store upgrade
	 *
	 */
	public SecurityParams(int storeTypeCode, byte[] storeBytes, String storeType, byte[] certBytes, boolean strictMode) {
		this(storeTypeCode, storeBytes, storeType, "", certBytes, strictMode);
	}

	/**
	 * Loads the certificate from the given store bytes (store type 9).
	 *
	 * @param storeBytes the certificate store bytes
	 *
	 */
	public SecurityParams(byte[] storeBytes) {
		// The "*" key alias, store type 9 and empty certificate bytes are passed through as given;
		// the chosen backend decides what they mean.
		this(9, storeBytes, "", "*", EMPTY_BYTES);
	}

	/**
	 * Loads the certificate from the given store bytes (store type 9).
	 *
	 * @param storeBytes the certificate store bytes
	 *
	 * @param strictMode whether to allow store upgrade
	 *
	 */
	public SecurityParams(byte[] storeBytes, boolean strictMode) {
		this(9, storeBytes, "", "*", EMPTY_BYTES, strictMode);
	}

	/**
	 * Loads the certificate from the given store text (store type 8).
	 *
	 * @param storeBytes the certificate store text
	 *
	 */
	public SecurityParams(String storeBytes) {
		this(8, StringUtil4.parseBytes(storeBytes), "", "*", EMPTY_BYTES);
	}

	/**
	 * Loads the certificate from the given store text (store type 8).
	 *
	 * @param storeBytes the certificate store text
	 *
	 * @param strictMode whether to allow store upgrade
	 *
	 */
	public SecurityParams(String storeBytes, boolean strictMode) {
		this(8, StringUtil4.parseBytes(storeBytes), "", "*", EMPTY_BYTES, strictMode);
	}

	/**
	 * Loads the alias or thumbprint from a certificate store.
	 *
	 * @param storeTypeCode the store type code
	 *
	 * @param storeBytes a handle to a certificate store
	 *
	 * @param storeType the store type name
	 *
	 * @param keyAlias the key alias
	 *
	 * @param certBytes the certificate bytes
	 *
	 */
	private void load(int storeTypeCode, byte[] storeBytes, String storeType, String keyAlias, byte[] certBytes) {
		// set the store bytes and type
		this.storeTypeCode = storeTypeCode;
		// Stores a copy so later changes to the caller's array do not reach this instance.
		this.storeBytes = StringUtil4.copy(storeBytes);
		this.storeType  = storeType;
		this.keyAlias = keyAlias;
		this.certBytes = StringUtil4.copy(certBytes);
		// The alias starts as the store type name; setAlias can replace it later.
		this.alias = storeType;
		// init backend
		initBackend();
		// take the new items
		certEntry = backend.findCertificateInfo(keyAlias, certBytes);
		// Set only after loadCertificate returns, so a throwing backend leaves loaded false and
		// the setters still usable.
		certAlias = keyAlias;
		loaded = true;
	}

	/**
	 * Inits the backend store handler used for searching the cert store.
	 *
	 */
	private void initBackend() {
		// Codes 11 and 12 always use the PKCS#7 reader, even in strict mode. Codes below 2, and 6
		// and above when not strict, fall through to the other branches in order.
		if (storeTypeCode == 11 || storeTypeCode == 12) {
			backend = new Pkcs7CertificateReader();
		} else if (!isStrictMode() || storeTypeCode == 5 ||
				storeTypeCode == 4) {
			backend = new KeyStoreCertificateStore();
		} else if (storeTypeCode >= 6) {
			backend = new CertificateStore2();
			// use the store bytes as the certificate bytes
			if (storeBytes.length > 0 && storeTypeCode != 6 &&
					storeTypeCode != 8) {
				this.certBytes = StringUtil4.copy(storeBytes);
			}
		} else if (storeTypeCode == 3 || storeTypeCode == 2) {
			backend = new KeyStoreCertificateStore();
		} else {
			// Codes 0 and 1, and any negative code, reach this branch in strict mode.
			throw new ProtocolException(271, "Store type not supported.");
		}
		// initialize the backend
		backend.load(storeTypeCode, storeBytes, storeType);
	}

	/**
	 * Returns the cert entry reference.
	 *
	 * @return the current CertificateInfo instance
	 *
	 */
	public CertificateInfo getCertEntry() {
		return certEntry;
	}

	/**
	 * Removes the certificate specified by this security parameters from the
	 * current store.
	 *
	 */
	public void removeFromStore() {
		if (certEntry != null) {
			// Assumes backend is set; a default-built instance has a certEntry but no backend
			// until a store type is set.
			backend.deleteEntry(certEntry.getHandle());
		}
	}

	/**
	 * If true, then the dn fields are editable.
	 *
	 * @return true if the dn params can be set
	 *
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Configures whether the security parameters can be edited.
	 *
	 * @param editable true if editing is allowed
	 *
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Returns the store bytes that this certificate was loaded from.
	 *
	 * @return the bytes of this certificate's store
	 *
	 */
	public byte[] getStoreBytes() {
		return storeBytes;
	}

	/**
	 * Returns the store type that this certificate was loaded from.
	 *
	 * @return the store type for the current certificate
	 *
	 */
	public String getStoreType() {
		return storeType;
	}

	public int getStoreTypeCode() {
		return storeTypeCode;
	}

	/**
	 * Sets the store type code.
	 *
	 * @param typeCode the store type code to set
	 *
	 */
	public void setStoreTypeCode(int typeCode) {
		// Store settings are frozen once a certificate is loaded, because the backend was built
		// from them.
		if(loaded) throw new ProtocolException(290,
				"This field cannot be set if a certificate is already loaded.");
		this.storeTypeCode = typeCode;
	}

	/**
	 * Sets the store bytes.
	 *
	 * @param storeBytes the store bytes to set
	 *
	 */
	public void setStoreBytes(byte[] storeBytes) {
		if(loaded) throw new ProtocolException(290,
				"This field cannot be set if a certificate is already loaded.");
		this.storeBytes = StringUtil4.copy(storeBytes);
	}

	/**
	 * Sets the store type.
	 *
	 * @param typeName the store name to set
	 *
	 */
	public void setStoreType(String typeName) {
		if(loaded) throw new ProtocolException(290,
				"This field cannot be set if a certificate is already loaded.");
		this.storeType = typeName;
		this.alias = typeName;
		// Builds the backend at once from the current code and bytes, so setStoreTypeCode and
		// setStoreBytes must be called before this method.
		initBackend();
	}

	public void loadByAlias(String keyAlias) {
		if(loaded) throw new ProtocolException(290,
				"This field cannot be set if a certificate is already loaded.");
		this.keyAlias = keyAlias;
		// Reuses a backend built by setStoreType; it is only built here when none exists.
		if (backend == null) {
			initBackend();
		}
		certEntry = backend.findCertificateInfo(keyAlias, certBytes);
		loaded = true;
	}

	/**
	 * Loads the certificate from the given bytes.
	 *
	 * @param certBytes the certificate bytes to load
	 *
	 */
	public void loadFromBytes(byte[] certBytes) {
		if(loaded) throw new ProtocolException(290,
				"This field cannot be set if a certificate is already loaded.");
		this.certBytes = StringUtil4.copy(certBytes);
		// Needs a backend built earlier by a store constructor or setStoreType, or this line
		// throws a NullPointerException.
		certEntry = backend.findCertificateInfo(keyAlias, certBytes);
		loaded = true;
	}

	/**
	 * Returns the Certificate bundle from the underlying keystore.
	 *
	 * @return a Java Certificate array
	 *
	 */
	public Certificate[] getCertificates() {
		if (backend == null) {
			return null;
		}
		return backend.getCertificates(certEntry.getHandle());
	}

	/**
	 * Returns the certificate chain from the underlying keystore.
	 *
	 * @return an array of SecurityParams
	 *
	 */
	public SecurityParams[] getCertificateChain() {
		if (backend == null) {
			return null;
		}
		try {
			return backend.getCertificateChain(certEntry.getHandle());
		} catch (Exception chainError) {
			// Any failure from the backend, checked or unchecked, is rethrown as a
			// ProtocolException with code 274.
			throw new ProtocolException(274,
					"Unable to retrieve certificate chain: "
					+ ProtocolException.describe(chainError));
		}
	}

	/**
	 * Sets the alias parameter for this object.
	 *
	 * @param alias the new alias
	 *
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Returns the alias parameter for this object.
	 *
	 * @return the alias parameter
	 *
	 */
	public String getAlias() {
		// Guards against setAlias(null), so callers always get a string.
		return alias != null ? alias : "";
	}

	/**
	 * Returns the encoded certificate, in the form selected by
	 * CertUtil2.flags.
	 *
	 * @return a byte array of the certificate data
	 *
	 */
	public byte[] getEncodedCert() {
		// A count of 1 selects the XML form; any other value selects the certificate bytes.
		if (CertUtil2.flags == 1) {
			return getPemBytes();
		} else {
			return getCertBytes();
		}
	}

	/**
	 * Returns the certificate bytes, building them from the raw certificate
	 * when none are set.
	 *
	 * @return a byte array of the certificate data
	 *
	 */
	public byte[] getCertBytes() {
		// Built lazily and cached in certBytes, so later calls return the same array.
		if (certBytes == null || certBytes.length == 0) {
			byte[] rawBytes = getRawBytes();
			// Codes 13 and 10 keep the raw bytes; other codes wrap them as PEM under the
			// CERTIFICATE label. Empty raw bytes leave certBytes unchanged.
			if (storeTypeCode == 13 || storeTypeCode == 10) {
				certBytes = rawBytes;
			} else if (rawBytes.length > 0){
				certBytes = StringUtil4.toPem(rawBytes, "CERTIFICATE");
			}
		}
		return certBytes;
	}

	/**
	 * Returns the certificate chain as PKCS#7 bytes.
	 *
	 * @return a byte array of the chain data
	 *
	 */
	public byte[] getPkcs7Bytes() {
		// get the chain
		SecurityParams[] chain = getCertificateChain();
		// init the pkcs7 container
		ContentInfo2 data = Pkcs7CertificateReader.createSignedData();
		// add all the certificates
		for (int i = 0; i < chain.length; i++) {
			Pkcs7CertificateReader.addCertificate(data, chain[i].getRawBytes());
		}
		// return the pkcs7 object bytes
		return data.getBytes();
	}

	/**
	 * Returns the XML data of the certificate, including the private key
	 * text when available.
	 *
	 * @return the certificate XML data
	 *
	 */
	public byte[] getPemBytes() {
		return getXmlDataBytes(true);
	}

	/**
	 * Returns the XML data of the certificate.
	 *
	 * @param allowEmpty whether to include the private key text if no
	 * certificate is available
	 *
	 * @return the certificate XML data
	 *
	 */
	public byte[] getXmlDataBytes(boolean allowEmpty) {
		if(certEntry == null) return EMPTY_BYTES;
		
		byte[] rawBytes = getRawBytes();
		
		String certText = "";
		// A certificate that is not self-signed and has raw bytes is emitted as X509Data, base64
		// wrapped at 72 columns. Otherwise key XML is used.
		if (!certEntry.isSelfSigned() &&
				(rawBytes != null && rawBytes.length > 0)) { 
			certText = "<X509Data><X509Certificate>";
			certText += StringUtil4.escapeXml(
					StringUtil4.encodeBase64(rawBytes, 0, rawBytes.length, true, 72));
			certText += "</X509Certificate></X509Data>";
		} else {
			if (allowEmpty) {
				certText = getXmlText();
			}
			// Falls back to the public-key XML when the private-key form was skipped or came back
			// empty.
			if (StringUtil4.isEmpty(certText)) {
				certText = getPemText();
			}
		}
		return StringUtil4.getBytes(certText);
	}

	/**
	 * Returns the raw encoded certificate.
	 *
	 * @return the encoded certificate bytes
	 *
	 */
	public byte[] getRawBytes() {
		if(certEntry == null) return EMPTY_BYTES;
		return certEntry.getEncoded();
	}

	/**
	 * This method returns the subject alternate names as a string.
	 *
	 * @return a string containing the extension value
	 *
	 */
	public String getSubjectAltNames() {
		// init the text to return
		String text = "";
		// load the raw value
		byte[] textBytes = getExtensionValue("2.5.29.17");
		// if the value was found
		if (textBytes != null && textBytes.length > 0) {
			// declare the alt names list
			ExtensionsNode altNameList = new ExtensionsNode();
			// attempt to parse the list
			altNameList.decode(textBytes);
			// collect the names
			for (int i = 0; i < altNameList.childCount(); i++) {
				// The cast assumes every decoded entry is a SubjectAltNameExtension. Entries with
				// null text are skipped without adding a separator.
				SubjectAltNameExtension name = (SubjectAltNameExtension)altNameList.getChild(i);
				if (name.text != null) {
					if (text.length() > 0) {
						text += ", ";
					}
					text += name.text;
				}
			}
		}
		return text;
	}

	/**
	 * This method returns the subject alternate names as a string.
	 *
	 * @return a string containing the extension value
	 *
	 */
	public String getSubjectAltNameText() {
		// load the raw value
		byte[] textBytes = getExtensionValue("2.5.29.17");
		// if the value was found
		if (textBytes != null && textBytes.length > 0) {
			return CertUtil2.formatSubjectAltNames(textBytes);
		}
		return "";
	}

	/**
	 * Sets the subject alternate names extension, using the specified list of
	 * names.
	 *
	 * @param subjectAltNames a string of the alt names
	 *
	 */
	public void setSubjectAltNames(String subjectAltNames) {
		setExtension("2.5.29.17", CertUtil2.parseSubjectAltNames(subjectAltNames).encode().getBytes());
	}

	/**
	 * Returns the extension DER value for the specified OID.
	 *
	 * @param oid an extension oid for the extension to get
	 *
	 * @return the extension value or empty bytes if not found
	 *
	 */
	public byte[] getExtensionValue(String oid) {
		byte[] value = EMPTY_BYTES;

		// Extensions load lazily once; when no certificate entry exists they stay null and every
		// lookup returns empty bytes.
		if (extensions == null) {
			loadExtensions();
		}

		if(extensions != null) {
			for (int i = 0; i < extensions.size(); i++) {
				CertExtension ext = (CertExtension)extensions.elementAt(i);
				// Only the first matching OID is returned, even if the list holds duplicates.
				if (oid.equals(ext.getName())) {
					value = ext.getData();
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Sets the value of the extension with the specified OID, adding the
	 * extension if it is not present.
	 *
	 * @param oid an extension oid for the extension value to set
	 *
	 * @param extensionValue the extension value to set
	 *
	 */
	public void setExtension(String oid, byte[] extensionValue) {

		// Edits the cached extension list in place. Nothing here writes it back to the certificate
		// entry.
		if(!editable) throw new ProtocolException(202,
				"This property may not be set when a certificate is loaded.");

		if (extensions == null) {
			loadExtensions();
		}

		if(extensions != null) {
			boolean found = false;
			for (int i = 0; i < extensions.size(); i++) {
				CertExtension ext = (CertExtension)extensions.elementAt(i);
				if(!found && oid.equals(ext.getName())) {
					found = true;
					ext.setData(extensionValue);
					break;
				}
			}
			if (!found) {
				// Stored as a non-critical extension with a copied value, so later changes to the
				// caller's array do not reach it.
				extensions.add(new CertExtension(oid, StringUtil4.copy(extensionValue), false));
			}
		}
	}

	/**
	 * Loads the extensions from the certificate entry.
	 *
	 * @return a vector of CertExtension objects
	 *
	 */
	public Vector loadExtensions() {
		if (extensions == null && certEntry != null) {
			extensions = certEntry.getExtensions();
		}
		return extensions;
	}

	/**
	 * Returns the extended key usage OIDs as a comma separated string.
	 *
	 * @return a string containing the extension value
	 *
	 */
	public String getExtendedKeyUsage() {
		// load the raw value
		byte[] textBytes = getExtensionValue("2.5.29.37");
		// if the value was found
		if (textBytes != null && textBytes.length > 0) {
			// try to unwrap the value; keep it as is on failure
			try {
				// The value may be wrapped in an outer DER element. If unwrapping fails, the bytes
				// are decoded as they are.
				textBytes = new DerBuffer(textBytes).readValueBytes();
			} catch (Exception e) { }
			String text = "";
			ExtKeyUsageList altNameList = new ExtKeyUsageList();
			// attempt to parse the list
			altNameList.decode(textBytes);
			// collect the usages
			for (int i = 0; i < altNameList.childCount(); i++) {
				if(text.length() > 0) text += ", ";
				ObjectIdentifier3 purpose = (ObjectIdentifier3)altNameList.getChild(i);
				text = text + purpose.oid;
			}
			return text;
		}
		return "";
	}

	/**
	 * Sets the extended key usage extension from a comma separated list of
	 * OIDs.
	 *
	 * @param extendedKeyUsage a comma separated list of usage OIDs
	 *
	 */
	public void setExtendedKeyUsage(String extendedKeyUsage) {
		if(!editable) throw new ProtocolException(202,
				"This property may not be set when a certificate is loaded.");
		ExtKeyUsageList usages = new ExtKeyUsageList();
		String[] usageNames = StringUtil4.split(extendedKeyUsage, ",");
		for (int i = 0; i < usageNames.length; i++) {
			// Each token is trimmed and stored as an OID without checking its form; an empty token
			// becomes an empty OID.
			String usageName = usageNames[i].trim();
			// add the usage
			ObjectIdentifier3 purpose = new ObjectIdentifier3();
			purpose.oid = usageName;
			usages.addChild(purpose);
		}
		byte[] usageValues = usages.getBytes();
		setExtension("2.5.29.37", usageValues);
	}

	/**
	 * Returns the value string for this Certificate's subject name.
	 *
	 * @return the certificate subject dn
	 *
	 */
	public String getSubjectDn() {
		// return the certificate dn
		if(certEntry == null) return "";
		return certEntry.getSubject();
	}

	/**
	 * Retrieves the notBefore date text for this certificate.
	 *
	 * @return the date not before property
	 *
	 */
	public String getNotBefore() {
		// return the certificate notBefore
		if(certEntry == null) return "";
		return certEntry.getNotBefore();
	}

	/**
	 * Retrieves the notAfter date for this certificate.
	 *
	 * @return the date not after property
	 *
	 */
	public String getNotAfter() {
		// return the certificate notAfter
		if(certEntry == null) return "";
		return certEntry.getNotAfter();
	}

	/**
	 * Determines if the current date lies between the Not Before and Not After
	 * date values. If it is, the method returns 0. If the current date is less
	 * than the NotBefore date, then the method returns -1. If the current date
	 * is greater than the NotAfter date, then the method returns 1.
	 *
	 * @return 0 if the certificate is valid
	 *
	 */
	public int checkValidity() {
		// Now is formatted and parsed again, so it has the same second precision and parser as the
		// certificate dates.
		Date today = DateTime2.parseDefault(DateTime2.formatNow("dd-MMM-yyyy HH:mm:ss"));
		Date notBefore = DateTime2.parseDefault(getNotBefore());
		Date notAfter = DateTime2.parseDefault(getNotAfter());
		// validate the dates
		if (today.compareTo(notBefore) < 0) {
			// not valid yet
			return -1;
		} else if (today.compareTo(notAfter) > 0) {
			// expired
			return 1;
		} else {
			// good
			return 0;
		}
	}

	/**
	 * Returns the alias of the loaded certificate, or the key alias if no
	 * certificate entry exists.
	 *
	 * @return a string containing the certificate alias
	 *
	 */
	public String getCertAlias() {
		if(certEntry == null){
			// Before a certificate entry exists, the requested key alias stands in for the
			// certificate alias.
			return keyAlias;
		}
		return certEntry.getAlias();
	}

	/**
	 * Returns the serial number of the specified X509 Certificate.
	 *
	 * @return the serial number of this certificate
	 *
	 */
	public String getSerial() {
		if(certEntry == null) return "";
		return certEntry.getSerialNumber();
	}

	/**
	 * Returns the provider name for the specified X509 Certificate.
	 *
	 * @return the provider name for this certificate
	 *
	 */
	public String getProviderName() {
		if(backend == null) return "";
		// Assumes certEntry is set whenever backend is, as it is after any load.
		return backend.getKeyName(certEntry.getHandle());
	}

	/**
	 * Determines whether we have a private key for the loaded certificate.
	 *
	 * @return true if a private key is available
	 *
	 */
	public boolean hasPrivateKey() {
		if(backend == null) return false;
		return backend.hasPrivateKey(certEntry.getHandle());
	}

	/**
	 * Returns a string representation of the certificate, in the form
	 * selected by CertUtil2.flags.
	 *
	 * @return the formatted certificate text
	 *
	 */
	public String getText() {
		if (CertUtil2.flags == 1) {
			return getXmlText();
		}
		return getTextBlock();
	}

	/**
	 * Returns an encoded representation of the certificate, in the form
	 * selected by CertUtil2.flags.
	 *
	 * @return the certificate text in encoded form
	 *
	 */
	public String getDetailText() {
		if (CertUtil2.flags == 1) {
			return getPemText();
		}
		return getKeyText();
	}

	/**
	 * Returns the certificate text from the store backend.
	 *
	 * @return the certificate text
	 *
	 */
	public String getTextBlock() {
		if(backend == null) return "";
		return backend.getPrivateKeyPem(certEntry.getHandle(), alias);
	}

	/**
	 * Returns the key text from the store backend.
	 *
	 * @return the key text
	 *
	 */
	public String getKeyText() {
		if(backend == null) return "";
		return backend.getPublicKeyPem(keyAlias, certBytes);
	}

	/**
	 * Returns the XML representation of the key, including the private
	 * key. Empty if no private key is available.
	 *
	 * @return the key XML text
	 *
	 */
	public String getXmlText() {
		// Private-key XML is produced only when the backend reports a private key; otherwise this
		// returns empty.
		if(backend == null || !hasPrivateKey()) return "";
		return CertUtil2.exportKeyXml(this, true);
	}

	/**
	 * Returns the XML representation of the public key.
	 *
	 * @return the key XML text
	 *
	 */
	public String getPemText() {
		if(backend == null) return "";
		return CertUtil2.exportKeyXml(this, false);
	}

	/**
	 * Returns the algorithm type of this certificate.
	 *
	 * @return the algorithm type of this certificate
	 *
	 */
	public int getAlgorithmCode() {
		if (backend == null) return 0;

		if (algorithmCode == -1) {
			algorithmCode = backend.getKeyType();
			if (algorithmCode == -1) {
				// fall back to the algorithm name of the certificate
				String textCode = getKeyAlgorithm();
				// Fallback mapping by name: empty is 0, RSA 1, DSA 2, ECC 3, EdDSA 4, and any
				// other name 255.
				if(textCode == null || textCode.length() == 0) {
					algorithmCode = 0;

				} else if(textCode.equals("RSA")) {
					algorithmCode = 1;

				} else if(textCode.equals("DSA")) {
					algorithmCode = 2;

				} else if(textCode.equals("ECC")) {
					algorithmCode = 3;

				} else if(textCode.equals("EdDSA")) {
					algorithmCode = 4;

				} else {
					algorithmCode = 255;
				}
			}
		}
		return algorithmCode;
	}

	/**
	 * Returns the key algorithm name of this certificate.
	 *
	 * @return the key algorithm name of this certificate
	 *
	 */
	public String getKeyAlgorithm() {
		if(certEntry == null) return "";
		return certEntry.getKeyAlgorithm();
	}

	/**
	 * Sets the algorithm type string for this certificate. This only applies
	 * when a certificate is being created.
	 *
	 * @param algorithm the algorithm to set
	 *
	 */
	public void setAlgorithm(String algorithm) {
		if(!editable) throw new ProtocolException(202,
				"This property may not be set when a certificate is loaded.");
		if(certEntry != null) {
			certEntry.setKeyAlgorithm(algorithm);
		}
	}

	/**
	 * Returns the key size of this certificate.
	 *
	 * @return the key size of this certificate
	 *
	 */
	public int getKeySize() {
		if(certEntry == null) return 0;
		return certEntry.getKeySize();
	}

	/**
	 * Returns the public key format of this certificate.
	 *
	 * @return the public key format of this certificate
	 *
	 */
	public String getPublicKeyFormat() {
		if(certEntry == null) return "";
		return certEntry.getSerialNumber();
	}

	/**
	 * Returns the key encoding for the specified certificate.
	 *
	 * @return the key encoding for the specified certificate
	 *
	 */
	public String getKeyEncoding() {
		if(certEntry == null) return "";
		return certEntry.getKeyEncoding();
	}

	/**
	 * Returns the version of the certificate or certificate request.
	 *
	 * @return the version text of the certificate entry
	 *
	 */
	public String getRequestVersion() {
		if(certEntry == null) return "";
		return certEntry.getVersion();
	}

	/**
	 * Returns the encoded key text of the certificate entry.
	 *
	 * @return the encoded key text
	 *
	 */
	public String getEncodedKeyText() {
		return getText();
	}

	/**
	 * Returns the fingerprint of the certificate.
	 *
	 * @return the certificate fingerprint
	 *
	 */
	public String getFingerprint() {
		return certEntry.getFingerprint();
	}

	/**
	 * Returns the thumbprint of the certificate.
	 *
	 * @return the certificate thumbprint
	 *
	 */
	public String getThumbprint() {
		return certEntry.getThumbprint();
	}

	/**
	 * Returns allowed usage for the current specified key (taken from the
	 * KeyUsage extension).
	 *
	 * @return the key usage as text
	 *
	 */
	public String getKeyUsageString() {
		// load the usage bitvalues
		int usageFlags = getKeyUsageBits();
		// init the key usage text
		String codeList = "";
		if (usageFlags != 0) {
			// append all the defined key uses
			for (int i = 0; i < KEY_USAGE_BITS.length; i++) {
				// For example, flags 0xA0 gives "Digital Signatures, Key Encryption" and clears
				// both bits.
				if ((usageFlags & KEY_USAGE_BITS[i]) == KEY_USAGE_BITS[i]) {
					codeList += (codeList.length() > 0)
						? ", " : "";
					codeList = codeList + KEY_USAGE_NAMES[i];
				}
				// remove this bit from the total
				usageFlags = (usageFlags & ~KEY_USAGE_BITS[i]);
			}
		}
		// check for a remainder
		if (usageFlags != 0) {
			// append another comma if needed
			codeList += (codeList.length() > 0)
				? ", " : "";
			// Any bits left are shown in hex padded to 4 digits. getKeyUsageBits masks to 0xFF, so
			// nothing is left when the value comes from there.
			codeList += "Other Purposes: "
				+ StringUtil4.toHex((long) usageFlags, 4);
		}
		// return the key usage string
		return codeList;
	}

	/**
	 * Parses the list of key usage strings.
	 *
	 * @param keyUsageString the set of usages to allow
	 *
	 */
	public void setKeyUsageString(String keyUsageString) {
		if(!editable) throw new ProtocolException(202,
				"This property may not be set when a certificate is loaded.");
		int usageBits = 0;
		String[] usageStrings = StringUtil4.split(keyUsageString, ",");
		for (int i = 0; i < usageStrings.length; i++) {
			String usageName = usageStrings[i].trim();
			for (int j = 0; j < KEY_USAGE_NAMES.length; j++) {
				// Names match case-insensitively. Unknown names are ignored, so a list with no
				// known names clears the extension.
				if(StringUtil4.equalsIgnoreCase(usageName, KEY_USAGE_NAMES[j])) {
					usageBits = usageBits | KEY_USAGE_BITS[j];
				}
			}
		}
		setKeyUsageBits(usageBits);
	}

	/**
	 * Returns the key usage bits of the KeyUsage extension.
	 *
	 * @return the key usage bits
	 *
	 */
	public int getKeyUsageBits() {
		// init the value to return
		int usageValue = 0;
		// load the extension
		byte[] extensionValue = getExtensionValue("2.5.29.15");
		// if the value was found
		if (extensionValue != null && extensionValue.length != 0) {
			ByteArrayItem item = new ByteArrayItem();
			item.decode(extensionValue);
			// Only the low byte is kept; bits from any second byte are dropped.
			usageValue = (StringUtil4.toInt(item.value, 0, item.value.length) & 0x00FF);
		}
		return usageValue;
	}

	/**
	 * Sets the key usage extension based upon the integer flags, or removes
	 * the extension if the flags are not positive.
	 *
	 * @param keyUsage the key usage settings to implement
	 *
	 */
	public void setKeyUsageBits(int keyUsage) {
		if(!editable) throw new ProtocolException(202,
				"This property may not be set when a certificate is loaded.");
		// Zero or a negative value removes the extension instead of encoding it.
		if (keyUsage > 0) {
			ByteArrayItem item = new ByteArrayItem();
			// Written as two bytes, so for example 0x80 is encoded as 0x00 0x80.
			item.value = StringUtil4.intToBytes(keyUsage, 2);
			setExtension("2.5.29.15", item.getBytes());
		} else {
			if (extensions == null) {
				loadExtensions();
			}
			if (extensions != null) {
				for (int i = 0; i < extensions.size(); i++) {
					if ("2.5.29.15".equals(
							((CertExtension)extensions.elementAt(i)).getName())) {
						// Only the first matching entry is removed.
						extensions.removeElementAt(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns the Policy text for this certificate.
	 *
	 * @return the policy text for this certificate
	 *
	 */
	public String getPolicy() {
		if(certEntry == null) return "";
		return CertUtil.signatureHashName(CertUtil.signatureOidFor(certEntry.getKeyEncoding()));
	}

	/**
	 * Returns the private key associated with this certificate.
	 *
	 * @return the private key for this certificate
	 *
	 */
	public PrivateKey getPrivateKey() {
		if(backend == null) return null;
		return backend.getPrivateKey(certEntry.getHandle(), alias);
	}

	/**
	 * Returns the public key associated with this certificate.
	 *
	 * @return the public key for this certificate
	 *
	 */
	public PublicKey getPublicKey() {
		if(backend == null) return null;
		return backend.getPublicKey(keyAlias, certBytes);
	}

	/**
	 * Returns the Security Params in X509 Certificate form. May be null.
	 *
	 * @return the X509 Certificate
	 *
	 */
	public X509Certificate getX509Certificate() {
		if(backend == null) return null;
		return backend.getX509Certificate();
	}

	/**
	 * Loads the given X509 certificate into these security parameters.
	 *
	 * @param certificate the certificate to load
	 *
	 */
	public void setX509Certificate(X509Certificate certificate) {
		if(backend == null) {
			// Creates a key store backend on demand, so this method works on a default-built
			// instance without a store type.
			backend = new KeyStoreCertificateStore();
		}
		backend.setX509Certificate(certificate);
		// The subject DN name is used as the lookup alias for the entry.
		certEntry = backend.findCertificateInfo(certificate.getSubjectDN().getName(),
				EMPTY_BYTES);
	}

	/**
	 * Returns the MD5 SSH fingerprint of the security parameters.
	 *
	 * @return the SSH md5 fingerprint
	 *
	 */
	public String getMd5Fingerprint() {
		return getSshFingerprint("MD5");
	}

	/**
	 * Returns the SSH fingerprint of the public key using the given hash
	 * ("SHA1", "SHA256", otherwise MD5).
	 *
	 * @return the SSH fingerprint, or an empty string if none is available
	 *
	 */
	public String getSshFingerprint(String type) {
		String fingerprint = "";
		try {
			// init the content stream
			ByteStream stream = new ByteStream();
			// get the public key
			PublicKey key = getPublicKey();
			// if the public key is not found, try to load it from the key text
			if (key == null && getKeyText().length() > 0) {
				// attempt to load the key
				String keyText = getKeyText();
				byte[] keyBytes = StringUtil4.decodeBytes(keyText);
				// Decoded key text is loaded through the store type 9 constructor to get a public
				// key.
				SecurityParams cert = new SecurityParams(keyBytes);
				key = cert.getPublicKey();
			}
			// if the key is null, then it could not be extracted
			if (key != null) {
				if (getAlgorithmCode() == 1) {
					// get the internal format rsa public key instance
					RSAPublicKey rsaKey = (RSAPublicKey)key;
					// A cast reference is null only when key was null, and key is not null inside
					// this branch, so this block never runs.
					if (rsaKey == null && getKeyText().length() > 0) {
						// attempt to load the key
						String keyText = getKeyText();
						byte[] keyBytes = StringUtil4.decodeBytes(keyText);
						SecurityParams cert = new SecurityParams(keyBytes);
						rsaKey = (RSAPublicKey)cert.getPublicKey();
					}
					if (rsaKey != null) {
						stream.writeString("ssh-rsa");
						// Field order follows the SSH public key format: name, then exponent, then
						// modulus, as two's complement bytes.
						stream.writeByteArray(rsaKey.getPublicExponent().toByteArray());
						stream.writeByteArray(rsaKey.getModulus().toByteArray());
					}
				} else if (getAlgorithmCode() == 2) {
					DSAPublicKey dsaKey = (DSAPublicKey)key;
					if (dsaKey != null) {
						stream.writeString("ssh-dss");
						stream.writeByteArray(dsaKey.getParams().getP().toByteArray());
						stream.writeByteArray(dsaKey.getParams().getQ().toByteArray());
						stream.writeByteArray(dsaKey.getParams().getG().toByteArray());
						stream.writeByteArray(dsaKey.getY().toByteArray());
					}
				} else if (getAlgorithmCode() == 3) {
					ECPublicKey ecKey =  (ECPublicKey)key;
					// verify the key exists
					if (ecKey != null) {
						SshEcdsaPublicKey.writePublicKey(ecKey, stream);
					}
				} else if (getAlgorithmCode() == 4) {
					EdDsaPublicKey edKey = (EdDsaPublicKey)key;
					// verify the key exists
					if (edKey != null) {
						// SSH Ed key blob: the curve's key type name, then the raw key bytes.
						stream.writeString(edKey.getParameters().getCurve() == 3 ? "ssh-ed25519" : "ssh-ed448");
						stream.writeByteArray(edKey.getRawKey());
					}
				}
			}
			// only set the key if data was written
			if (stream.size() > 0) {
				byte[] keyData = stream.toByteArray();
				// Hash code 6 is the default and is used for MD5 or any type that is not SHA1 or
				// SHA256.
				int algorithm = 6;
				if(type.equalsIgnoreCase("SHA1")) {
					algorithm = 7;
				} else if(type.equalsIgnoreCase("SHA256")) {
					algorithm = 15;
				}
				byte[] digestBytes = StringUtil4.transform(
						algorithm, keyData);
				byte[] fingerprintBytes = StringUtil4.transform(8, digestBytes);
				// join the encoded bytes in pairs separated by colons
				for (int i = 0; i < fingerprintBytes.length;) {
					fingerprint += (char)fingerprintBytes[i++];
					fingerprint += (char)fingerprintBytes[i++];
					if(i < fingerprintBytes.length) {
						fingerprint += ":";
					}
				}
			}
		} catch (ProtocolException keyError) {
			// return what was built so far if the key could not be read
		}
		return fingerprint;
	}

	/**
	 * Indicates whether the current certificate is self-signed.
	 *
	 * @return true if the certificate is self-signed
	 *
	 */
	public boolean isSelfSigned() {
		return certEntry != null && certEntry.isSelfSigned();
	}

	/**
	 * Returns whether upgrade from X509Certificate Store is allowed.
	 *
	 * @return true if allowed
	 *
	 */
	public boolean isStrictMode() {
		// Strict mode cannot be turned off while the platform security API is unavailable.
		return strictMode || !ProviderBase.usePlatformSecurityApi;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
