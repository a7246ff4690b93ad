package LanneTro;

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

/**
 * An X.509 certificate together with its key, held in one of several kinds of certificate store.
 * <p>
 * The store is chosen from the store type when the certificate is loaded. Once a certificate is loaded, the store type,
 * key data, alias and certificate data can no longer be changed.
 **/
public class KeyCertificate2 extends CertificateBase {

    /**
     * The bit flags for key usage. The values work in concert with the {@link #KEY_USAGE_NAMES}.
     */
    protected static final int[] KEY_USAGE_BITS = {
            0x0080,
            0x0040,
            0x0020,
            0x0010,
            0x0008,
            0x0004,
            0x0002,
            0x0001
    };
    /**
     * The names of the values for key usage. These will be displayed when describing the key usage. The values work in concert
     * with the {@link #KEY_USAGE_BITS}.
     **/
    protected static final String[] KEY_USAGE_NAMES = {
            "Digital Signatures",
            "Key Authentication",
            "Key Encryption",
            "Data Encryption",
            "Key Agreement",
            "Certificate Signing",
            "Key Signing",
            "Encryption Only"
    };
    protected static final byte[] EMPTY_BYTES = MimeConstants.EMPTY_BYTES;
    /**
     * The algorithm RSA.
     */
    public static final String ALG_RSA = "RSA";
    /**
     * The algorithm DSA.
     */
    public static final String ALG_DSA = "DSA";
    /**
     * The algorithm ECC.
     */
    public static final String ALG_ECC = "ECC";
    /**
     * The key type is not known or is unusable.
     **/
    public static final int KEY_TYPE_UNKNOWN = 0;
    /**
     * The key type is RSA.
     **/
    public static final int KEY_TYPE_RSA = 1;
    /**
     * The key type is DSA.
     **/
    public static final int KEY_TYPE_DSA = 2;
    /**
     * Certificate data.
     **/
    private byte[] certData = EMPTY_BYTES;
    /**
     * Key reference data for the store.
     **/
    private byte[] keyData = StringUtil4.stringToBytes("MY");
    /**
     * Key alias.
     **/
    private String keyAlias = "";
    /**
     * The name given when the certificate was loaded.
     **/
    private String password = "";
    /**
     * Alias.
     **/
    private String alias = "";
    /**
     * The name or password used to load the certificate.
     **/
    private String subject = "";
    /**
     * Key type, or -1 if not yet determined.
     **/
    private int keyType = -1;
    /**
     * The store type.
     **/
    private int storeType = 0;
    // Information returned when a certificate is loaded.
    private ConnectionProperties3 properties = null;
    /**
     * The certificate extensions.
     **/
    private Vector extensions = null;
    /**
     * The store for the certificate.
     **/
    private CertificateStore4 store = null;
    /**
     * The flag indicates whether the certificate is new.
     *
     * This will always be true if the certificate was created empty.
     **/
    private boolean isNew = false;
    /**
     * The flag indicates whether the certificate was loaded.
     **/
    private boolean loaded = false;
    /**
     * The flag indicates to use the JCE method of managing certificates.
     **/
    private boolean useJce = !SecurityConfig.usePlatformSecurityApi;

    /**
     * Creates an empty certificate.
     **/
    public KeyCertificate2() {

        // Marks an empty certificate as new, so the extension, key usage and subject setters,
        // which throw unless the certificate is new, are allowed on it.
        isNew = true;

        // Starts with empty properties rather than null, so the getters that test properties for
        // null read empty values instead of returning their defaults.
        properties = new ConnectionProperties3();

    }

    /**
     * Creates a new empty certificate, with a flag which indicates whether to use the JCE.
     **/
    public KeyCertificate2(boolean jce) {

        // Runs the empty constructor first so the properties object exists before the JCE flag is
        // replaced.
        this();
        useJce = jce;

    }

    /**
     * Constructor used internally to create a cert from already loaded data.
     *
     * @param props Connection properties obtained from a load.
     **/
    public KeyCertificate2(ConnectionProperties3 props) {

        // No store is created here, so the methods that return early on a null store give "", null
        // or false until a store is set.
        properties = props;
        isNew = false;

    }

    /**
     * Typically the run-time constructor.
     *
     * @param storeType   The type of store.
     * @param storeData   The data associated with the store.
     * @param username    The alias.
     * @param nameToMatch The string to match.
     * @param certificate The certificate data, if any.
     **/
    public KeyCertificate2(int storeType, byte[] storeData, String username, String nameToMatch, byte[] certificate) {

        // The JCE default is the opposite of the platform security API setting, the same rule used
        // for the field initialiser.
        this(storeType, storeData, username, nameToMatch, certificate, !SecurityConfig.usePlatformSecurityApi);

    }

    /**
     * A constructor with control over whether to use JCE or the original style of coding.
     *
     * @param storeType   The type of store.
     * @param storeData   The data associated with the store.
     * @param username    The alias.
     * @param nameToMatch The string to match.
     * @param certificate The certificate data, if any.
     * @param useJce      Whether to use the JCE or not.
     **/
    public KeyCertificate2(
            int storeType, byte[] storeData, String username, String nameToMatch, byte[] certificate, boolean
            useJce) {

        // Chains to the empty constructor so properties are never null, even if the load below
        // throws.
        this();

        this.useJce = useJce;
        // Cleared after the empty constructor set it, so a certificate loaded through this path
        // rejects the setters guarded by the new flag.
        isNew = false;
        loadFromBytes(storeType, storeData, username, nameToMatch, certificate);

    }

    /**
     * Creates a certificate without certificate data.
     **/
    public KeyCertificate2(int storeType, byte[] storeData, String username, String nameToMatch) {

        this(storeType, storeData, username, nameToMatch, EMPTY_BYTES);

    }

    /**
     * Creates a certificate without certificate data, with control over whether to use the JCE.
     **/
    public KeyCertificate2(int storeType, byte[] storeData, String username, String nameToMatch, boolean useJce) {

        this(storeType, storeData, username, nameToMatch, EMPTY_BYTES, useJce);

    }

    /**
     * Creates a certificate without certificate data, with the store data given as text.
     **/
    public KeyCertificate2(int storeType, String storeData, String username, String nameToMatch) {

        this(storeType, StringUtil4.parseBytes(storeData), username, nameToMatch, EMPTY_BYTES);

    }

    /**
     * Creates a certificate without certificate data, with the store data given as text, with control over whether to
     * use the JCE.
     **/
    public KeyCertificate2(int storeType, String storeData, String username, String nameToMatch, boolean useJce) {

        this(storeType, StringUtil4.parseBytes(storeData), username, nameToMatch, EMPTY_BYTES, useJce);

    }

    /**
     * Creates a certificate from certificate data, with the store data given as text.
     **/
    public KeyCertificate2(int storeType, String storeData, String username, byte[] certificate) {

        this(storeType, StringUtil4.parseBytes(storeData), username, "", certificate);

    }

    /**
     * Creates a certificate from certificate data, with the store data given as text, with control over whether to use
     * the JCE.
     **/
    public KeyCertificate2(int storeType, String storeData, String username, byte[] certificate, boolean useJce) {

        this(storeType, StringUtil4.parseBytes(storeData), username, "", certificate, useJce);

    }

    /**
     * Creates a certificate from certificate data.
     **/
    public KeyCertificate2(int storeType, byte[] storeData, String username, byte[] certificate) {

        this(storeType, storeData, username, "", certificate);

    }

    /**
     * Creates a certificate from certificate data, with control over whether to use the JCE.
     **/
    public KeyCertificate2(int storeType, byte[] storeData, String username, byte[] certificate, boolean useJce) {

        this(storeType, storeData, username, "", certificate, useJce);

    }

    /**
     * Creates a certificate of store type 9 from the given data.
     **/
    public KeyCertificate2(byte[] storeData) {

        // Store type 9 takes the raw bytes with "*" as the name to match and no certificate data.
        this(9, storeData, "", "*", EMPTY_BYTES);

    }

    /**
     * Creates a certificate of store type 9 from the given data, with control over whether to use the JCE.
     **/
    public KeyCertificate2(byte[] storeData, boolean useJce) {

        this(9, storeData, "", "*", EMPTY_BYTES, useJce);

    }

    /**
     * Creates a certificate of store type 8 from the given text.
     **/
    public KeyCertificate2(String storeData) {

        // Store type 8 takes text that is parsed to bytes, with "*" as the name to match and no
        // certificate data.
        this(8, StringUtil4.parseBytes(storeData), "", "*", EMPTY_BYTES);

    }

    /**
     * Creates a certificate of store type 8 from the given text, with control over whether to use the JCE.
     **/
    public KeyCertificate2(String storeData, boolean useJce) {

        this(8, StringUtil4.parseBytes(storeData), "", "*", EMPTY_BYTES, useJce);

    }

    /**
     * The internal method used in the delegation of the actual loads.
     *
     * @param storeType   The type of store.
     * @param storeData   The data associated with the store.
     * @param username    The alias.
     * @param keyName     The name that will match.
     * @param certificate The certificate data, if any.
     **/
    private void loadFromBytes(int storeType, byte[] storeData, String username, String keyName, byte[] certificate) {

        // Store the data.
        this.storeType = storeType;
        // Copies the inputs so later changes by the caller to those arrays do not reach this
        // object.
        keyData = StringUtil4.copy(storeData);
        alias = username;
        subject = keyName;
        certData = StringUtil4.copy(certificate);

        // The key alias starts equal to the alias; setKeyAlias can change it afterwards without
        // touching the alias.
        keyAlias = username;

        // Init the store.
        initStore();

        // Load information about the cert.
        properties = store.loadCertificate(keyName, certData);

        // The name to match is kept as the password and returned by getKeyPassword.
        password = keyName;

        // Set the loaded flag.
        loaded = true;

    }

    /**
     * Picks the store class from the store type and the JCE mode. The tests run in order: 11 or 12
     * always use CertificateStore3, even without the JCE; otherwise with no JCE, or for types 4
     * and 5, the memory store is used; 6 and above use the SSH store; 2 and 3 use the JKS store;
     * anything else, such as 0, 1 or negative numbers, throws 271.
     */
    private void initStore() {

        if (storeType == 11 || storeType == 12) {
            store = new CertificateStore3();
        } else if (!usesJce() || storeType == 5 || storeType == 4) {
            store = new MemoryStore();
        } else if (storeType >= 6) {
            store = new SshKeyStore();
            // For SSH store types other than 6 and 8, non-empty key data is also taken as the
            // certificate data. For example, type 9 with 100 bytes of store data sets certData to
            // a copy of those 100 bytes.
            if (keyData.length > 0 && storeType != 6 && storeType != 8) {
                certData = StringUtil4.copy(keyData);
            }
        } else if (storeType == 3 || storeType == 2) {
            store = new MemoryStore();
        } else {
            throw new ServiceException(271, "Store type not supported.");
        }

        // The location/type of store.
        store.init(storeType, keyData, alias);

    }

    /**
     * Loads an entry from the store by reference and password.
     **/
    public void loadEntry(String reference, String password) {

        // Needs a store to exist first, from a load or from setAlias; on a null store this throws
        // a NullPointerException.
        properties = store.loadEntry(reference, password);

    }

    /**
     * Returns the information loaded for the certificate.
     **/
    public ConnectionProperties3 getEntry() {

        return properties;

    }

    /**
     * Removes the certificate from the store.
     **/
    public void removeEntry() {

        // The password field of the loaded properties serves as the entry key in the store, as in
        // the other store lookups below.
        if (properties != null) store.removeEntry(properties.getPassword());

    }

    /**
     * Returns the store.
     *
     * This method is used to provide direct access to the Certificate Store.
     **/
    public CertificateStore4 getStore() {

        return store;

    }

    /**
     * Returns whether the certificate is new.
     * <P>
     * Note that this property is always true, if you use the simple constructor KeyCertificate2().
     *
     * @return Whether the certificate is new or not.
     **/
    public boolean isNew() {

        return isNew;

    }

    /**
     * Sets the new flag.
     *
     * @param flag Whether the certificate is new.
     **/
    public void setNew(boolean flag) {

        isNew = flag;

    }

    /**
     * Returns the key reference data associated with this certificate.
     *
     * @return The key reference data associated with this certificate.
     **/
    public byte[] getKeyData() {

        return keyData;

    }

    /**
     * Gets the alias.
     *
     * @return The alias of the certificate.
     **/
    public String getAlias() {

        return alias;

    }

    /**
     * Returns the type of store.
     *
     * @return The store type.
     **/
    public int getStoreType() {

        return storeType;

    }

    /**
     * Sets the type of store.
     * <P>
     * This field may only be set <i>before</i> the certificate is loaded.
     *
     * @param storeType The store type.
     * @throws ServiceException if a certificate is already loaded.
     **/
    public void setStoreType(int storeType) {

        // The store type, key data, alias and certificate data are locked once loaded is set;
        // loaded is never cleared in this class.
        if (loaded) throw new ServiceException(290, "This field cannot be set if a certificate is already loaded.");

        this.storeType = storeType;

    }

    /**
     * Sets the key reference data associated with this certificate.
     *
     * @param keyData The key reference data associated with this certificate.
     * @throws ServiceException if a certificate is already loaded.
     * @see #setKeyDataRange
     **/
    public void setKeyData(byte[] keyData) {

        if (loaded) throw new ServiceException(290, "This field cannot be set if a certificate is already loaded.");

        this.keyData = StringUtil4.copy(keyData);

    }

    /**
     * Sets the key reference data associated with this certificate.
     *
     * @param keyData The key reference data associated with this certificate.
     * @param start   The start of the value.
     * @param n       The number of bytes to copy.
     * @throws ServiceException if a certificate is already loaded.
     **/
    public void setKeyDataRange(byte[] keyData, int start, int n) {

        if (loaded) throw new ServiceException(290, "This field cannot be set if a certificate is already loaded.");

        this.keyData = StringUtil4.copyRange(keyData, start, n);

    }

    /**
     * Sets the alias for the key or certificate, and prepares the store.
     *
     * @param alias The alias of the certificate.
     **/
    public void setAlias(String alias) {

        if (loaded) throw new ServiceException(290, "This field cannot be set if a certificate is already loaded.");

        this.alias = alias;

        // Set the key alias and prepare the store.
        keyAlias = alias;
        // The store is rebuilt from the current store type and key data, so setStoreType and
        // setKeyData must be called before setAlias to take effect.
        initStore();

    }

    /**
     * Loads the certificate using the given password.
     *
     * @param password The password associated with the certificate.
     **/
    public void loadWithPassword(String password) {

        if (loaded) throw new ServiceException(290, "This field cannot be set if a certificate is already loaded.");

        subject = password;

        // Builds the store only if none exists, so a store prepared by setAlias is reused.
        if (store == null) initStore();

        properties = store.loadCertificate(password, certData);

        // Loaded.
        loaded = true;

    }

    /**
     * Sets the certificate data to be used by this instance and loads it.
     *
     * @param data The certificate data.
     **/
    public void setCertData(byte[] data) {

        if (loaded) throw new ServiceException(290, "This field cannot be set if a certificate is already loaded.");

        certData = StringUtil4.copy(data);

        // Builds the store only if none exists, as loadWithPassword does. The caller's array is
        // passed through, not the copy.
        if (store == null) initStore();
        properties = store.loadCertificate(subject, data);

        // Loaded.
        loaded = true;

    }

    /**
     * Sets the certificate data to be used by this instance and loads it.
     *
     * @param certData The certificate data.
     * @param start    The start of the value.
     * @param n        The number of bytes to copy.
     * @throws ServiceException if a certificate is already loaded.
     **/
    public void setCertDataRange(byte[] certData, int start, int n) {

        if (loaded) throw new ServiceException(290, "This field cannot be set if a certificate is already loaded.");

        this.certData = StringUtil4.copyRange(certData, start, n);
        // This uses the field, so only the copied range is loaded.
        if (store == null) initStore();
        properties = store.loadCertificate(subject, this.certData);

        // Loaded.
        loaded = true;

    }

    /**
     * Gets the certificate chain from the store.
     *
     * @return The certificate chain, or null if there is no store.
     **/
    public Certificate[] getCertificateChain() {

        if (store == null) return null;
        // Assumes properties is not null whenever a store exists.
        KeyCertificate2[] chain = store.getCertificateChain(properties.getPassword());
        Certificate[] certs = new Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) certs[i] = chain[i].getX509Certificate();
        return certs;

    }

    /**
     * Returns the certificate chain as an array of individual certificates.
     *
     * @return The certificate chain, or null if there is no store.
     **/
    public KeyCertificate2[] getChain() {

        if (store == null) return null;
        try {
            return store.getChain(properties.getPassword());
        } catch (Exception eox) {
            throw new ServiceException(274, "Unable to retrieve certificate chain: " + ServiceException.messageOf(eox));
        }

    }

    /**
     * Sets the key alias.
     *
     * @param keyAlias The key alias or blank.
     **/
    public void setKeyAlias(String keyAlias) {

        this.keyAlias = keyAlias;

    }

    /**
     * Returns the key alias, or blank if it is null.
     *
     * @return The key alias or blank.
     **/
    public String getKeyAlias() {

        // Null is mapped to "" because setKeyAlias accepts null.
        return keyAlias != null ? keyAlias : "";

    }

    /**
     * Gets the PEM form or the encoded form of the certificate, depending on the output mode.
     *
     * @see KeyCertificate2#getCertEncoded
     **/
    public byte[] getEncoded() {

        if (CertUtil.flags == 1) return getPem();
        else return getCertEncoded();

    }

    /**
     * Gets the certificate data.
     *
     * @return The certificate data if set, otherwise the bytes extracted from the certificate, wrapped as a CERTIFICATE
     * block unless the store type is 13 or 10.
     * @see KeyCertificate2#getEncoded
     **/
    public byte[] getCertEncoded() {

        // The certificate bytes are worked out once and cached in certData, so later changes to
        // properties do not alter the result.
        if (certData == null || certData.length == 0) {
            byte[] certBytes = getCertBytes();
            if (storeType == 13 || storeType == 10) {
                certData = certBytes;
            } else {
                // When there are no certificate bytes, certData stays empty and the next call
                // tries again.
                if (certBytes.length > 0) certData = StringUtil4.toPem(certBytes, "CERTIFICATE");
            }
        }

        return certData;

    }

    /**
     * Returns the PKCS7 data holding the certificate chain.
     *
     * @return This data.
     **/
    public byte[] getPkcs7() {

        SignedDataParser info;

        // getChain returns null when there is no store, so this loop throws a NullPointerException
        // in that case.
        KeyCertificate2[] chain = getChain();

        info = CertificateStore3.newPkcs7();

        for (int i = 0; i < chain.length; i++) CertificateStore3.addCertificate(info, chain[i].getCertBytes());

        return info.getBytes();

    }

    /**
     * Gets the PEM form of the certificate data, including the private key if available.
     *
     * @return The Pem form of the certificate data.
     **/
    public byte[] getPem() {

        return getPemFormatted(true);

    }

    /**
     * Builds the PEM form of the data. If there is no private key, the certificate is returned as an X509Data XML block.
     *
     * @param includeKey Whether the private key should be included.
     * @return The PEM encoded form of the data.
     **/
    public byte[] getPemFormatted(boolean includeKey) {

        if (properties == null) return EMPTY_BYTES;

        byte[] certData = getCertBytes();
        String output = "";

        // When there is no private key but there are certificate bytes, the output is an XML
        // X509Data block with Base64 text wrapped at 72 columns, not PEM.
        if (properties.isEnabled() == false && certData != null && certData.length > 0) {

            output = "<X509Data><X509Certificate>";
            output += StringUtil4.bytesToString(StringUtil4.encodeBase64(certData, 0, certData.length, true, 72));
            output += "</X509Certificate></X509Data>";

        } else {

            // Create the string.
            if (includeKey) output = getPrivateKeyFormatted();
            // Falls back to the public key when the private key text is empty, either because it
            // was not requested or because the store gave none.
            if (StringUtil4.isEmpty(output)) output = getPublicKeyFormatted();

        }

        // Write out.
        return StringUtil4.stringToBytes(output);

    }

    /**
     * Returns the certificate bytes or zero length array if unable.
     *
     * @return The cert bytes or the zero length array.
     **/
    public byte[] getCertBytes() {

        // The certificate bytes are carried in the key field of the properties.
        return properties == null ? EMPTY_BYTES : properties.getKey();

    }

    /**
     * Gets the subject alternative names from the certificate.
     *
     * The string will contain commas to separate parts.
     *
     * @return The alternative names or the empty string if there were none.
     **/
    public String getAltNames() {

        String names = "";

        // 2.5.29.17 Subject Alternative Name.
        byte[] value = getExtension("2.5.29.17");
        if (value != null && value.length > 0) {
            ExtensionsElement list = new ExtensionsElement();
            list.decodeAll(value);
            for (int i = 0; i < list.getCount(); i++) {
                // Every item is cast to SubjectAltNameExtension2; any other item type throws
                // ClassCastException.
                SubjectAltNameExtension2 alt = (SubjectAltNameExtension2) list.getItem(i);
                if (alt.value != null) {
                    // Collect the parts.
                    if (names.length() > 0) names += ", ";
                    names += alt.value;
                }
            }
        }

        return names;

    }

    /**
     * Gets the subject key identifier as a byte array.
     *
     * @return The bytes of the key identifier.
     **/
    public byte[] getSubjectKeyId() {

        byte[] buffer = null;

        // 2.5.29.14 Subject Key Id
        byte[] value = getExtension("2.5.29.14");
        if (value != null && value.length > 0) {

            // Strip the octet string prefix.
            if (value.length > 2 && value[0] == 4 && value[1] == 20) {
                buffer = StringUtil4.copyRange(value, 2, 20);
            } else throw new ServiceException("Not recognized subject key identifier");

        } else buffer = value;

        return buffer;

    }

    /**
     * Gets the subject alternative names from the certificate as text.
     *
     * @return The alternative names or the empty string if there were none.
     **/
    public String getAltNameText() {

        String names = "";

        // 2.5.29.17 Subject Alternative Name.
        byte[] value = getExtension("2.5.29.17");
        if (value != null && value.length > 0) names = CertUtil.formatSubjectAltNames(value);

        return names;

    }

    /**
     * Sets the subject alternative names of the certificate.
     *
     * @param names The list to set.
     **/
    public void setAltNames(String names) {

        setExtension("2.5.29.17", CertUtil.parseSubjectAltNames(names).encode());

    }

    /**
     * Returns an extension with the given id. The return value is zero length if there was no match.
     *
     * @param id The OID based identifier, such as 2.5.29.17.
     * @return The extension's byte array, or zero length if not found.
     **/
    public byte[] getExtension(String id) {

        byte[] buffer = EMPTY_BYTES;

        // Fills the cache from the properties on first use. With no properties the cache stays
        // null and every id gives the empty array.
        if (extensions == null) getExtensions();

        if (extensions != null) {
            for (int i = 0; i < extensions.size(); i++) {
                CertExtension item = (CertExtension) extensions.elementAt(i);
                if (id.equals(item.getOid())) {
                    buffer = item.getValue();
                    break;
                }
            }
        }

        return buffer;

    }

    /**
     * Sets an extension with the given id, replacing the value of an existing one or adding a new one.
     *
     * @param id    The OID based identifier, such as 2.5.29.17.
     * @param value The extension's byte array.
     **/
    public void setExtension(String id, byte[] value) {

        // Only new certificates can be edited; a loaded certificate throws 202.
        if (!isNew) throw new ServiceException(202, "This property may not be set when a certificate is loaded.");

        if (extensions == null) getExtensions();

        if (extensions != null) {
            for (int i = 0; i < extensions.size(); i++) {
                CertExtension item = (CertExtension) extensions.elementAt(i);
                if (id.equals(item.getOid())) {
                    // The existing value is replaced without a copy, while a newly added value is
                    // copied below.
                    item.setValue(value);
                    return;
                }
            }
            // When there are no properties, the extension list is null and the value is dropped
            // without any error.
            extensions.add(new CertExtension(id, StringUtil4.copy(value), false));
        }

    }

    /**
     * Loads the extensions from the loaded certificate information, if not loaded yet.
     *
     * @return The X509 extensions or null.
     **/
    public Vector getExtensions() {

        if (extensions == null && properties != null) {
            // The cached list is the one held by the properties, so the setters here change that
            // list in place.
            extensions = properties.getParams();
        }

        return extensions;

    }

    /**
     * Gets a comma separated list of the OIDs in the extended key usage extension of the certificate.
     *
     * @return The list of the OIDs.
     **/
    public String getPolicyText() {

        String names = "";
        PolicyList list;
        ObjectIdentifier oid;

        // 2.5.29.37 Extended Key Usage
        byte[] value = getExtension("2.5.29.37");
        if (value != null && value.length > 0) {

            try {
                FieldWriter explode = new FieldWriter(value);
                // Unwraps the outer element when it parses; on failure the raw value is decoded as
                // it stands.
                value = explode.readValue();
            } catch (Exception eox) {
            }

            list = new PolicyList();
            list.decode(value);
            for (int i = 0; i < list.getCount(); i++) {
                if (names.length() > 0) names += ", ";
                oid = (ObjectIdentifier) list.getItem(i);
                names += oid.value;
            }

        }

        return names;

    }

    /**
     * Sets the extended key usage OIDs from a comma separated list, each in dot notation.
     *
     * @param names The list of the OIDs.
     **/
    public void setPolicies(String names) {

        if (!isNew) throw new ServiceException(202, "This property may not be set when a certificate is loaded.");

        PolicyList list;
        ObjectIdentifier oid;
        String[] items;
        String parts;

        list = new PolicyList();
        items = StringUtil4.split(names, ",");
        // Each name is trimmed and stored as given, with no check that it is a valid OID in dot
        // notation.
        for (int i = 0; i < items.length; i++) {
            parts = items[i].trim();
            oid = new ObjectIdentifier();
            oid.value = parts;
            list.add(oid);
        }

        // 2.5.29.37 Extended Key Usage
        setExtension("2.5.29.37", list.getEncoded());

    }

    /**
     * Returns the Issuer
     *
     * @return The Issuer or the empty string.
     **/
    public String getIssuer() {

        return properties == null ? "" : properties.getTitle();

    }

    /**
     * Returns the not before validity setting.
     *
     * @return The not before date string.
     **/
    public String getNotBefore() {

        return properties == null ? "" : properties.getHost();

    }

    /**
     * Returns the not after validity setting.
     *
     * @return The not after date string.
     **/
    public String getNotAfter() {

        return properties == null ? "" : properties.getDatabase();

    }

    /**
     * Compares the current date and time with the validity range.
     *
     * @return -1 if before the validity, 0, if within, and 1 if after.
     **/
    public int compareValidity() {

        // Formats the current time and parses it back so it matches the precision of the parsed
        // validity dates. The not before and not after strings must parse, or the compareTo calls
        // fail.
        Date today = DateTime.parseDate(DateTime.formatNow("dd-MMM-yyyy HH:mm:ss"));
        Date before = DateTime.parseDate(getNotBefore());
        Date after = DateTime.parseDate(getNotAfter());

        if (today.compareTo(before) < 0) return -1;
        else if (today.compareTo(after) > 0) return 1;
        return 0;

    }

    /**
     * Gets the name used to load the certificate if nothing is loaded, otherwise the value from the loaded information.
     *
     * @return The subject or password property.
     **/
    public String getSubjectOrPassword() {

        // Before anything is loaded this returns the name used to load; after a load it returns
        // the value from the loaded information.
        return properties == null ? subject : properties.getLocale();

    }

    /**
     * Gets the name that was given when the certificate was loaded.
     *
     * @return The name given at load.
     **/
    public String getKeyPassword() {

        return password;

    }

    /**
     * Gets the subject DN.
     *
     * @return The subject DN.
     **/
    public String getSubjectDn() {

        return properties == null ? "" : properties.getUser();

    }

    /**
     * Returns the subject DN with its parts in reverse order, where S= is written as ST= and E= as emailAddress=.
     *
     * @return The reordered name, or the name unchanged if it has no commas.
     **/
    public String reorderDn() {

        String name = this.getSubjectDn();

        if (!StringUtil4.isEmpty(name) && name.contains(",")) {

            // Splits on commas outside double quotes only, so a quoted value such as O="A, B"
            // stays in one part.
            final char QUOTE = '"';
            int pos;
            char ch;
            boolean inQuotes = false;
            StringBuilder current = new StringBuilder();
            StringBuilder total;
            Vector sorted = new Vector();
            String part;

            for (pos = 0; pos < name.length(); pos++) {
                ch = name.charAt(pos);
                if (inQuotes) {
                    if (ch == QUOTE) {
                        inQuotes = false;
                        current.append(ch);
                    } else current.append(ch);
                } else {
                    if (ch == QUOTE) {
                        inQuotes = true;
                        current.append(ch);
                    } else if (ch == ',') {
                        // Empty parts between consecutive commas are skipped.
                        if (current.length() > 0) {
                            sorted.add(current.toString());
                            current = new StringBuilder();
                        }
                    } else current.append(ch);
                }
            }

            // Write out the final part.
            if (current.length() > 0) sorted.add(current.toString());

            // Join the parts in reverse order.
            total = new StringBuilder();
            // Reverses the order of the parts. For example, "CN=a, S=b, E=c" becomes
            // "emailAddress=c,ST=b,CN=a".
            for (pos = sorted.size() - 1; pos >= 0; pos--) {
                part = sorted.get(pos).toString().trim();
                if (!StringUtil4.isEmpty(part)) {
                    if (part.startsWith("S=")) part = "ST=" + part.substring(2);
                    else if (part.startsWith("E=")) part = "emailAddress=" + part.substring(2);
                    total.append(part);
                    // Adds a separator after every part except index 0, so a part made only of
                    // spaces at index 0 can leave a trailing comma.
                    if (pos > 0) total.append(",");
                }
            }

            // Result.
            name = total.toString();

        }

        return name;

    }

    /**
     * Gets the signature algorithm.
     *
     * @return The signature algorithm, or "" if there is no store.
     **/
    public String getSignatureAlg() {

        return store == null ? "" : store.getEntryDescription(properties.getPassword());

    }

    public String getSignatureAlgorithmName() { return getSignatureAlg(); }

    /**
     * Returns the store's flag for this entry, which also decides whether the private key is formatted.
     *
     * @return true or false.
     **/
    public boolean isSelfSigned() {

        return store == null ? false : store.isSelfSigned(properties.getPassword());

    }

    /**
     * Returns the private key, formatted or as text depending on the output mode.
     **/
    public String getPrivateKeyPem() {

        return CertUtil.flags == 1 ? getPrivateKeyFormatted() : getPrivateKeyText();

    }

    /**
     * Returns the public key, formatted or as text depending on the output mode.
     **/
    public String getPublicKeyPem() {

        return CertUtil.flags == 1 ? getPublicKeyFormatted() : getPublicKeyText();

    }

    /**
     * Returns the private key in a text form.
     *
     * @return This text, or "" if there is no store.
     **/
    public String getPrivateKeyText() {

        return store == null ? "" : store.getPrivateKeyText(properties.getPassword(), keyAlias);

    }

    /**
     * Returns the public key in a text form.
     *
     * @return This text, or "" if there is no store.
     **/
    public String getPublicKeyText() {

        return store == null ? "" : store.getPublicKeyText(subject, certData);

    }

    /**
     * Returns the formatted private key.
     *
     * @return The formatted private key, or "" if there is no store or {@link #isSelfSigned()} is false.
     **/
    public String getPrivateKeyFormatted() {

        String output = "";

        if (store != null) {
            // The private key is formatted only when the store's flag for this entry is set.
            if (isSelfSigned()) output = CertUtils.exportKeyXml(this, true);
        }

        return output;

    }

    /**
     * Returns the formatted public key.
     *
     * @return The formatted public key, or "" if there is no store.
     **/
    public String getPublicKeyFormatted() {

        return store == null ? "" : CertUtils.exportKeyXml(this, false);

    }

    /**
     * Returns the key type, such as {@link #KEY_TYPE_UNKNOWN}, {@link #KEY_TYPE_RSA}, {@link #KEY_TYPE_DSA}.
     *
     * @return The key type number.
     **/
    public int getKeyType() {

        if (store == null) {

            return KEY_TYPE_UNKNOWN;

        } else {

            // The key type is worked out once and cached; -1 means it has not been worked out yet.
            if (keyType == -1) {

                keyType = store.getKeyType();

                // Fall back to the algorithm name; other algorithms give 255.
                if (keyType == -1) {
                    String algorithm = getKeyAlgorithm();
                    if (algorithm == null || algorithm.length() == 0) keyType = KEY_TYPE_UNKNOWN;
                    else {
                        if (algorithm.equals(ALG_RSA)) keyType = KEY_TYPE_RSA;
                        else if (algorithm.equals(ALG_DSA)) keyType = KEY_TYPE_DSA;
                        else keyType = 255;

                    }
                }

            }

            return keyType;

        }

    }

    /**
     * Gets the key algorithm, such as RSA, or DSA, or something else.
     *
     * @return The key algorithm.
     **/
    public String getKeyAlgorithm() {

        return properties == null ? "" : properties.getSchema();

    }

    /**
     * Sets the subject DN.
     *
     * @param subject The subject DN.
     **/
    public void setSubjectDn(String subject) {

        if (!isNew) throw new ServiceException(202, "This property may not be set when a certificate is loaded.");

        // Writes to the same properties field that getSubjectDn reads from.
        if (properties != null) properties.setUser(subject);

    }

    /**
     * Returns the key size in bits.
     *
     * @return The key size in bits.
     **/
    public int getKeySize() {

        return properties == null ? 0 : properties.getPort();

    }

    /**
     * Returns the serial number in string form.
     *
     * @return The serial number or "".
     **/
    public String getSerialNumber() {

        return properties == null ? "" : properties.getTimeout();

    }

    /**
     * Returns the role.
     *
     * @return The role or "".
     **/
    public String getRole() {

        return properties == null ? "" : properties.getRole();

    }

    /**
     * Returns the SHA1 thumbprint.
     *
     * @return The thumbprint.
     **/
    public String getSha1Thumbprint() {

        // These thumbprint getters do not check for null properties, unlike the getters above.
        return properties.getProxyHost();

    }

    /**
     * Returns the SHA256 thumbprint.
     *
     * @return The thumbprint.
     **/
    public String getSha256Thumbprint() {

        return properties.getOption();

    }

    /**
     * Returns the MD5 thumbprint.
     *
     * @return The thumbprint.
     **/
    public String getMd5Thumbprint() {

        return properties.getComment();

    }

    /**
     * Returns a descriptive string of the key usages.
     * <P>
     * The names will be one or more of the following: {@link #KEY_USAGE_NAMES}.
     *
     * @return The descriptive string of the key usages.
     **/
    public String getKeyUsageNames() {

        int bits = getKeyUsageBits();
        String names = "";

        if (bits != 0) {
            for (int i = 0; i < KEY_USAGE_BITS.length; i++) {

                // Each bit is tested on its own, so one value gives several names. For example,
                // 0x00A0 gives "Digital Signatures, Key Encryption".
                if ((bits & KEY_USAGE_BITS[i]) == KEY_USAGE_BITS[i]) {
                    if (names.length() > 0) names += ", ";
                    names += KEY_USAGE_NAMES[i];
                }

                // Turn off the bit for the next test.
                bits &= ~KEY_USAGE_BITS[i];

            }
        }

        if (bits != 0) {
            if (names.length() > 0) names += ", ";
            // getKeyUsageBits masks the value to 8 bits, which all appear in the table, so this
            // branch is reached only through an override of that method.
            names += "Other Purposes: " + StringUtil4.toHex((long) bits, 4);
        }

        return names;

    }

    /**
     * Sets the key usage bits from a comma separated list of {@link #KEY_USAGE_NAMES}.
     **/
    public void setKeyUsageNames(String names) {

        if (!isNew) throw new ServiceException(202, "This property may not be set when a certificate is loaded.");

        int found = 0;
        String[] items = StringUtil4.split(names, ",");
        String name;

        // Go for the match.
        for (int i = 0; i < items.length; i++) {

            name = items[i].trim();
            // Names are matched case-insensitively; unknown names are ignored, so a list with no
            // matches removes the extension.
            for (int n = 0; n < KEY_USAGE_NAMES.length; n++) if (StringUtil4.equalsIgnoreCase(name, KEY_USAGE_NAMES[n])) found |= KEY_USAGE_BITS[n];

        }

        setKeyUsageBits(found);

    }

    /**
     * Returns the key usage bits, which will correspond to the sum of the bits specified in {@link #KEY_USAGE_BITS}.
     *
     * @return The key usage bits.
     **/
    public int getKeyUsageBits() {

        int bits = 0;

        byte[] value = getExtension("2.5.29.15");
        if (value != null && value.length != 0) {

            BinaryDataNode codec1 = new BinaryDataNode();
            codec1.decode(value);
            // Only the low 8 bits are kept, since the names table covers just those bits.
            bits = StringUtil4.toInt(codec1.content, 0, codec1.content.length) & 255;

        }

        return bits;

    }

    /**
     * Sets the key usage bits, which will be a sum of the bits specified in {@link #KEY_USAGE_BITS}. Zero or less removes
     * the extension.
     *
     * @param bits The key usage bits to use.
     **/
    public void setKeyUsageBits(int bits) {

        if (!isNew) throw new ServiceException(202, "This property may not be set when a certificate is loaded.");

        if (bits > 0) {
            BinaryDataNode codec = new BinaryDataNode();
            // The bits are written as 2 bytes. For example, 0x00A0 becomes 00 A0.
            codec.content = StringUtil4.intToBytes(bits, 2);
            setExtension("2.5.29.15", codec.encode());
        } else {
            if (extensions == null) getExtensions();
            // A value of zero or less removes the first key usage extension, and only the first.
            if (extensions != null) {
                for (int i = 0; i < extensions.size(); i++) {
                    if ("2.5.29.15".equals(((CertExtension) extensions.elementAt(i)).getOid())) {
                        extensions.removeElementAt(i);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Returns the signature.
     *
     * @return The signature.
     **/
    public String getSignature() {

        return properties == null ? "" : properties.getCharset();

    }

    /**
     * Returns the private key from the certificate.
     *
     * @return The private key from the certificate.
     **/
    public PrivateKey getPrivateKey() {

        return store == null ? null : store.getPrivateKey(properties.getPassword(), keyAlias);

    }

    /**
     * Returns the public key from the certificate.
     *
     * @return The public key from the certificate.
     **/
    public PublicKey getPublicKey() {

        return store == null ? null : store.getPublicKey(subject, certData);

    }

    private RSAPrivateKey getRsaPrivateKey() {
        // Get the key.
        PrivateKey key = getPrivateKey();
        // Any key that is not RSA, including a null key, throws with code 0.
        if (!(key instanceof RSAPrivateKey)) throw new ServiceException(0, "Private key found with algorithm other than RSA.");

        return (RSAPrivateKey) key;

    }

    /**
     * Returns the private exponent of the RSA private key.
     *
     * @return The private exponent.
     **/
    public byte[] getRsaPrivateExponent() {

        // Get the key.
        RSAPrivateKey key = getRsaPrivateKey();
        // toByteArray gives a signed two's complement form, so a leading zero byte may appear.
        return key.getPrivateExponent().toByteArray();

    }

    /**
     * Returns the modulus of the RSA private key.
     *
     * @return The modulus.
     **/
    public byte[] getRsaModulus() {

        return getRsaPrivateKey().getModulus().toByteArray();

    }

    /**
     * Gets the X509Certificate.
     *
     * @return The X509 certificate.
     **/
    public X509Certificate getX509Certificate() {

        return store == null ? null : store.getX509Certificate();

    }

    /**
     * Sets the X509Certificate.
     *
     * @param cert The X509Certificate.
     **/
    public void setX509Certificate(X509Certificate cert) {

        // Creates a memory store on demand so a certificate can be set on an empty instance.
        if (store == null) store = new MemoryStore();

        store.setX509Certificate(cert);
        // The subject DN of the certificate is used as the name to match for the loaded
        // information.
        properties = store.loadCertificate(cert.getSubjectDN().getName(), EMPTY_BYTES);

    }

    /**
     * Returns the SSH fingerprint of the public key as colon separated pairs, or "" if it cannot be built.
     **/
    public String getSshFingerprint() {

        String desc = "";
        byte[] data;

        try {
            WireStream stream = new WireStream();
            PublicKey key = getPublicKey();
            if (key == null && getPublicKeyText().length() > 0) {
                // Falls back to parsing the public key text as a store type 8 certificate when the
                // store gives no key object.
                key = new KeyCertificate2(StringUtil4.fromPemText(getPublicKeyText())).getPublicKey();
            }
            if (key != null) {
                if (getKeyType() == KEY_TYPE_RSA) {
                    RSAPublicKey rsa = (RSAPublicKey) key;
                    if (rsa == null && getPublicKeyText().length() > 0) {
                        rsa = (RSAPublicKey) new KeyCertificate2(StringUtil4.fromPemText(getPublicKeyText())).getPublicKey();
                    }
                    if (rsa != null) {
                        stream.writeString("ssh-rsa");
                        stream.writeMpint(rsa.getPublicExponent().toByteArray());
                        stream.writeMpint(rsa.getModulus().toByteArray());
                    }
                } else if (getKeyType() == KEY_TYPE_DSA) {
                    DSAPublicKey dsa = (DSAPublicKey) key;
                    if (dsa != null) {
                        stream.writeString("ssh-dss");
                        stream.writeMpint(dsa.getParams().getP().toByteArray());
                        stream.writeMpint(dsa.getParams().getQ().toByteArray());
                        stream.writeMpint(dsa.getParams().getG().toByteArray());
                        stream.writeMpint(dsa.getY().toByteArray());
                    }
                } else if (getKeyType() == 3) {
                    ECPublicKey ecc = (ECPublicKey) key;
                    if (ecc != null) {
                        EcdsaKeyCodec.writeEcdsaPublicKey(ecc, stream);
                    }
                }
            }
            if (stream.size() > 0) {
                // With a 2-character code for each byte, for example "ab12...", the pairs are
                // joined with colons, giving "ab:12:...".
                data = StringUtil4.convert(8, StringUtil4.convert(6, stream.toByteArray()));
                int i = 0;
                while (i < data.length) {
                    desc += (char) data[i++];
                    desc += (char) data[i++];
                    if (i < data.length) desc += ":";
                }
            }
        } catch (ServiceException eoe1) {
        }

        return desc;

    }

    public boolean hasPrivateKey() {
        return properties != null && properties.isEnabled();
    }

    static byte[] decodeIfPem(byte[] data) {

        int i;
        // Only the first 5000 bytes are scanned, so a long input is treated as PEM based on its
        // prefix.
        int max = 5000;
        if (data.length < max) max = data.length;

        // Catch any character that is a non-PEM character.
        for (i = 0; i < max; i++) if ((data[i] < '+' && data[i] != ' ' && data[i] != 0x0D && data[i] != 0x0A && data[i] != 0x09) || data[i] > 'z') break;

        // Decode the data if it is PEM, or leave it as is.
        return i >= max ? StringUtil4.decodeBase64(data) : data;

    }

    /**
     * Sets the flag that controls whether to use the JCE.
     *
     * @param flag The flag.
     **/
    public void setJceMode(boolean flag) {

        useJce = flag;

    }

    public boolean usesJce() {

        // Also true whenever the platform security API is off, whatever the flag holds.
        return useJce || !SecurityConfig.usePlatformSecurityApi;

    }

    /**
     * Returns a copy made by the superclass clone.
     *
     * @return The clone.
     **/
    @Override
    public Object clone() throws CloneNotSupportedException {

        // The clone is shallow, so the arrays, properties, extension list and store are shared
        // with the original.
        return super.clone();

    }

}
