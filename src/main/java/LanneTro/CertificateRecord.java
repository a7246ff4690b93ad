package LanneTro;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

/**
 * CertificateRecord provides a storage class for generating and manipulating X509 certificates and
 * private keys.
 *
 * @pdk
 */
public class CertificateRecord extends CertificateBase {

    /**
     * Bit masks for the first byte of the KeyUsage BIT STRING, one entry per usage from
     * digitalSignature to encipherOnly. Entry i must pair with keyUsageNames[i], because
     * getKeyUsageString and setKeyUsageString walk both arrays with the same index.
     */
    protected final static int keyUsageBits[] = new int[] {
        0x80, // digitalSignature
              // (0),
        0x40, // nonRepudiation (rebuttable commitment) (1),
        0x20, // keyEncipherment (2),
        0x10, // dataEncipherment (3),
        0x08, // keyAgreement (4),
        0x04, // keyCertSign (5),
        0x02, // cRLSign (6),
        0x01 // encipherOnly (7),
    };
    /**
     * Display names parallel to keyUsageBits, in the same order. setKeyUsageString matches input
     * text against these strings, so renaming one changes which input it accepts.
     */
    protected final static String keyUsageNames[] = new String[] {
        "Digital Signatures",
        // (0),
        "Key Authentication", // (1)
        "Key Encryption", // (2)
        "Data Encryption", // (3)
        "Key Agreement", // (4)
        "Certificate Signing", // (5)
        "Key Signing", // (6)
        "Encryption Only" // (7)
    };
    protected static final byte[] EMPTY_BYTES = MimeConstants.EMPTY_BYTES;

    private byte[] certData = EMPTY_BYTES;
    private byte[] storeData = ByteUtils.toBytes("MY");
    private String password = "";
    private String certName = "";
    private String alias = "";
    private String certAlias = "";
    private int keyType = -1;
    private int storeType = 0;

    private CertificateInfo2 entry = null;
    private Vector extensions = null;
    private CertificateStoreSpi keyStore = null;
    private boolean editable = false;
    private boolean loaded = false;
    /**
     * This is only a preference. isCompatibilityMode returns true whenever the platform security
     * API is off, whatever this field holds.
     */
    private boolean compatibilityMode = !MimeConstants.usePlatformSecurityApi;

    /**
     * Creates a new new Certificate object.
     *
     * @pdk
     */
    public CertificateRecord() {
        // A record built without a store starts editable, with a blank entry and no keyStore.
        // Methods that check keyStore therefore return their empty result until a store is opened.
        editable = true;
        entry = new CertificateInfo2();
    }

    /**
     * Creates a new new Certificate object.
     *
     * @param compatibilityMode always true for compatibility; false to use the operating system.
     * @pdk
     */
    public CertificateRecord(boolean compatibilityMode) {
        this();
        this.compatibilityMode = compatibilityMode;
    }

    /**
     * Creates a Cert from a given certificate found in a store of the given type.
     *
     * @param type the type of store to retrieve this certificate from.
     * @param storeGuid specifies the store to retrieve the certificate from.
     * @param connection is the password to the store.
     * @param aliasTo the alias to retrieve the certificate for from the store.
     * @param certificate contains the data of the certificate to load.
     * @pdk
     */
    public CertificateRecord(int type, byte[] storeGuid, String connection, String aliasTo, byte[] certificate) {
        this(type, storeGuid, connection, aliasTo, certificate, !MimeConstants.usePlatformSecurityApi);
    }

    /**
     * Creates a Cert from a given certificate found in a store of the given type.
     *
     * @param type the type of store to retrieve this certificate from.
     * @param storeGuid specifies the store to retrieve the certificate from.
     * @param connection is the password to the store.
     * @param aliasTo the alias to retrieve the certificate for from the store.
     * @param certificate contains the data of the certificate to load.
     * @param compatibilityMode always true for compatibility; false to use the operating system.
     * @pdk
     */
    public CertificateRecord(int type, byte[] storeGuid, String connection, String aliasTo, byte[] certificate, boolean compatibilityMode) {
        // this() must run first because it resets editable and entry. compatibilityMode must then
        // be set before load, since initStore reads it to pick the store class.
        this();
        this.compatibilityMode = compatibilityMode;
        editable = false;
        load(type, storeGuid, connection, aliasTo, certificate);
    }

    /**
     * Creates a Cert from a given certificate found in a store of the given type.
     *
     * @param type the type of store to retrieve this certificate from.
     * @param storeGuid specifies the store to retrieve the certificate from.
     * @param connection is the password to the store.
     * @param aliasTo the alias to retrieve the certificate for from the store.
     * @pdk
     */
    public CertificateRecord(int type, byte[] storeGuid, String connection, String aliasTo) {
        this(type, storeGuid, connection, aliasTo, EMPTY_BYTES);
    }

    /**
     * Creates a Cert from a given certificate found in a store of the given type.
     *
     * @param type the type of store to retrieve this certificate from.
     * @param storeData specifies the store to retrieve the certificate from.
     * @param connection is the password to the store.
     * @param aliasTo the alias to retrieve the certificate for from the store.
     * @param compatibilityMode always true for compatibility; false to use the operating system.
     * @pdk
     */
    public CertificateRecord(int type, byte[] storeData, String connection, String aliasTo, boolean compatibilityMode) {
        this(type, storeData, connection, aliasTo, EMPTY_BYTES, compatibilityMode);
    }

    /**
     * Creates a Cert from a given certificate found in a store of the given type.
     *
     * @param type the type of store to retrieve this certificate from.
     * @param storeGuid specifies the store to retrieve the certificate from.
     * @param connection is the password to the store.
     * @param aliasTo the alias to retrieve the certificate for from the store.
     * @pdk
     */
    public CertificateRecord(int type, String storeGuid, String connection, String aliasTo) {
        this(type, ByteUtils.fromString(storeGuid), connection, aliasTo, EMPTY_BYTES);
    }

    /**
     * Creates a Cert from a given certificate found in a store of the given type.
     *
     * @param type the type of store to retrieve this certificate from.
     * @param storeData specifies the store to retrieve the certificate from.
     * @param connection is the password to the store.
     * @param aliasTo the alias to retrieve the certificate for from the store.
     * @param compatibilityMode always true for compatibility; false to use the operating system.
     * @pdk
     */
    public CertificateRecord(int type, String storeData, String connection, String aliasTo, boolean compatibilityMode) {
        this(type, ByteUtils.fromString(storeData), connection, aliasTo, EMPTY_BYTES, compatibilityMode);
    }

    /**
     * Creates a Cert from a given certificate found in a store of the given type.
     *
     * @param type the type of store to retrieve this certificate from.
     * @param storeGuid specifies the store to retrieve the certificate from.
     * @param connection is the password to the store.
     * @param certificate contains the data of the certificate to load.
     * @pdk
     */
    public CertificateRecord(int type, String storeGuid, String connection, byte[] certificate) {
        this(type, ByteUtils.fromString(storeGuid), connection, "", certificate);
    }

    /**
     * Creates a Cert from a given certificate found in a store of the given type.
     *
     * @param type the type of store to retrieve this certificate from.
     * @param storeGuid specifies the store to retrieve the certificate from.
     * @param connection is the password to the store.
     * @param certificate contains the data of the certificate to load.
     * @param compatibilityMode always true for compatibility; false to use the operating system.
     * @pdk
     */
    public CertificateRecord(int type, String storeGuid, String connection, byte[] certificate, boolean compatibilityMode) {
        this(type, ByteUtils.fromString(storeGuid), connection, "", certificate, compatibilityMode);
    }

    /**
     * Creates a Cert from a given certificate found in a store of the given type.
     *
     * @param type the type of store to retrieve this certificate from.
     * @param storeGuid specifies the store to retrieve the certificate from.
     * @param connection is the password to the store.
     * @param certificate contains the data of the certificate to load.
     * @pdk
     */
    public CertificateRecord(int type, byte[] storeGuid, String connection, byte[] certificate) {
        this(type, storeGuid, connection, "", certificate);
    }

    /**
     * Creates a Cert from a given certificate found in a store of the given type.
     *
     * @param type the type of store to retrieve this certificate from.
     * @param storeGuid specifies the store to retrieve the certificate from.
     * @param connection is the password to the store.
     * @param certificate contains the data of the certificate to load.
     * @param compatibilityMode always true for compatibility; false to use the operating system.
     * @pdk
     */
    public CertificateRecord(int type, byte[] storeGuid, String connection, byte[] certificate, boolean compatibilityMode) {
        this(type, storeGuid, connection, "", certificate, compatibilityMode);
    }

    /** Create a Cert from the given certificate data (store type 9)
     */
    public CertificateRecord(byte[] certificate) {
        // The certificate bytes go in as store data, with store type 9 and alias "*". In
        // compatibility mode initStore copies store data into certData for type 9, so the bytes
        // reach loadEntry.
        this(9, certificate, "", "*", EMPTY_BYTES);
    }

    /** Create a Cert from the given certificate data (store type 9)
     */
    public CertificateRecord(byte[] certificate, boolean compatibilityMode) {
        this(9, certificate, "", "*", EMPTY_BYTES, compatibilityMode);
    }

    /** Create a Cert from the given certificate text (store type 8)
     */
    public CertificateRecord(String certificate) {
        // For store type 8, initStore does not copy store data into certData, so the text stays
        // store data only and certData stays empty.
        this(8, ByteUtils.fromString(certificate), "", "*", EMPTY_BYTES);
    }

    /** Create a Cert from the given certificate text (store type 8)
     */
    public CertificateRecord(String certificate, boolean compatibilityMode) {
        this(8, ByteUtils.fromString(certificate), "", "*", EMPTY_BYTES, compatibilityMode);
    }

    /**
     * All fields are set before initStore, because initStore reads storeType, storeData and alias
     * and may replace certData. The connection string is stored as both alias and password, so it
     * is also the value the store is opened with.
     */
    private void load(int storeType, byte[] storeData, String password, String certAlias, byte[] certData) {
        this.storeType = storeType;
        // Both arrays are copied, so later changes to the caller's arrays do not reach this
        // record.
        this.storeData = ByteUtils.copy(storeData);
        this.alias = password;
        this.certAlias = certAlias;
        this.certData = ByteUtils.copy(certData);
        this.password = password;

        initStore();

        // This uses this.certData rather than the argument, because initStore may have replaced it
        // with the store data.
        entry = keyStore.loadEntry(certAlias, this.certData);
        // certName keeps the alias that was asked for, even when the entry reports a different
        // alias through getCertAlias.
        certName = this.certAlias;
        // From here on, the store and certificate setters throw error 290.
        loaded = true;
    }

    private void initStore() {
        // The order of the branches matters. Types 11 and 12 always use the PKCS#7 store. Outside
        // compatibility mode every other type uses ParamSizer. In compatibility mode, 4 and 5 go
        // to ParamSizer, 6 and above to CertificateStore5, 2 and 3 to ParamSizer, and anything
        // else, including the default 0, throws error 271.
        if (storeType == 11 || storeType == 12) {
            keyStore = new Pkcs7CertificateStore2();
        } else if (!isCompatibilityMode() || storeType == 5 || storeType == 4) {
            keyStore = new ParamSizer();
        } else if (storeType >= 6) {
            keyStore = new CertificateStore5();
            // Note. Need to handle PEM. Should perhaps put a pem method in the base class
            if (storeData.length > 0 && storeType != 6 && storeType != 8) {
                // For store types other than 6 and 8, the store data is itself the certificate, so
                // it becomes certData. The data is copied, so certData and storeData do not share
                // an array.
                this.certData = ByteUtils.copy(storeData);
            }
        } else if (storeType == 3 || storeType == 2) {
            keyStore = new ParamSizer();
        } else
            throw new PgpException(271, "Store type not supported.");

        // The store is opened with alias, which setAlias and load also keep as the password.
        keyStore.open(storeType, storeData, alias);
    }

    /**
     * Replaces the current entry with the one the store finds for the given alias and text.
     *
     * @param certAlias the alias of the entry.
     * @param certText the text passed to the store.
     */
    public void selectEntry(String certAlias, String certText) {
        // Replaces entry without touching the cached extensions list, which still holds the
        // previous entry's extensions if it was already read.
        entry = keyStore.findEntry(certAlias, certText);
    }

    /**
     * The issuer and serial number are passed as the alias and text of selectEntry.
     */
    public void loadCertificate(String issuer, String serialNumber) { selectEntry(issuer, serialNumber); }

    public CertificateInfo2 getEntry() {
        return entry;
    }

    /**
     * Does nothing when there is no entry. The entry field itself stays set after the store
     * removes it.
     */
    public void removeEntry() {
        if (entry != null) {
            keyStore.removeEntry(entry.getName());
        }
    }

    /**
     * Determines whether public key properties may be modified. Public key properties may only be modified for empty
     * certificate records.
     *
     * @return true when the properties may be modified; false otherwise.
     * @see #setEditable
     * @pdk
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * Enables or disables editing of the properties of the public key component of this certificate.
     *
     * @param editable the new value of editable
     * @see #isEditable
     * @pdk
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * The data specifying the store to retrieve the certificate from.
     *
     * @return the storeData
     * @pdk
     */
    public byte[] getStoreData() {
        return storeData;
    }

    /**
     * The alias used when opening the store.
     *
     * @return the Alias
     * @pdk
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Specifies the type of store to retrieve this certificate from.
     *
     * @pdk
     */
    public int getStoreType() {
        return storeType;
    }

    /**
     * Specifies the type of store to retrieve this certificate from.
     *
     * @pdk
     */
    public void setStoreType(int value) {
        // Store settings are fixed once a certificate is loaded, because the open store and entry
        // were derived from them.
        if (loaded)
            throw new PgpException(290, "This field cannot be set if a certificate is already loaded.");
        this.storeType = value;
    }

    public void setStoreData(byte storeData[]) {
        if (loaded)
            throw new PgpException(290, "This field cannot be set if a certificate is already loaded.");
        this.storeData = ByteUtils.copy(storeData);
    }

    /**
     * Sets the store data, not certData.
     */
    public void setEncoded(byte[] storeData) { setStoreData(storeData); }

    /**
     * The alias used when opening the store. It is also used as the password.
     *
     * @param value the alias
     * @pdk
     */
    public void setAlias(String value) {
        // The new value is also the password, and the store is reopened with the current storeType
        // and storeData. Set those before calling this.
        if (loaded)
            throw new PgpException(290, "This field cannot be set if a certificate is already loaded.");
        this.alias = value;
        this.password = value;

        initStore();
    }

    /**
     * Sets the alias of the certificate and loads it from the store.
     *
     * @param certAlias the certAlias
     * @pdk
     */
    public void setCertAlias(String certAlias) {
        if (loaded)
            throw new PgpException(290, "This field cannot be set if a certificate is already loaded.");
        this.certAlias = certAlias;
        // The store is opened here only if setAlias has not opened it yet. The entry is then
        // loaded from whatever certData holds at this point.
        if (keyStore == null)
            initStore();
        entry = keyStore.loadEntry(certAlias, certData);
        loaded = true;
    }

    /**
     * Sets the content of a certificate for example the DER componentEncoding of a certificate read from a file.
     *
     * @param value the certData
     * @pdk
     */
    public void setCertData(byte[] value) {
        // keyStore must already be open. In this class setAlias is the only setter that opens it
        // without also marking the record loaded.
        if (loaded)
            throw new PgpException(290, "This field cannot be set if a certificate is already loaded.");

        this.certData = ByteUtils.copy(value);
        // The caller's array is passed to the store, while the field keeps its own copy.
        entry = keyStore.loadEntry(certAlias, value);
        loaded = true;
    }

    public void setSubject(String certAlias) { setCertAlias(certAlias); }

    public Certificate[] getCertificates() {
        if (keyStore == null)
            return null;

        return keyStore.getCertificates(entry.getName());
    }

    /**
     * Finds the certificate chain (if any) for this certificate.
     *
     * @return An array of Cert entries assembled into a chain.
     * @pdk
     */
    public CertificateRecord[] getChain() {
        if (keyStore == null)
            return null;

        try {
            // Any failure from the store comes out as PgpException 274, with the cause's message.
            return keyStore.getChain(entry.getName());
        } catch (Exception ex) {
            throw new PgpException(274, "Unable to retrieve certificate chain: " + PgpException.messageOf(ex));
        }
    }

    /**
     * Sets the password used to access the private key.
     *
     * @param value the new password.
     * @pdk
     */
    public void setPassword(String value) {
        password = value;
    }

    /**
     * Gets the password used to retrieve the private key.
     *
     * @return the password.
     * @pdk
     */
    public String getPassword() {
        // A null password is reported as an empty string.
        return (password != null ? password : "");
    }

    /**
     * Retrieves the certificate either as XML key info or as PEM, depending on the configured output format.
     *
     * @return a byte array containing the representation of this certificate.
     */
    public byte[] getEncoded() {
        // CertUtil.flags == 1 selects XML key info. Any other value selects PEM.
        if (CertUtil.flags == 1)
            return getXmlKeyInfo();
        else
            return getPemBytes();
    }

    /**
     * Retrieves the PEM encoding for the certificate.
     *
     * @return a byte array containing the PEM encoded certificate.
     * @pdk
     */
    public byte[] getPemBytes() {
        // certData is filled lazily here and cached, and later getPublicKey and
        // getPublicKeyEncodedRaw calls pass this cached value to the store. Types 13 and 10 keep
        // the raw bytes unwrapped. If the raw certificate is empty, certData stays empty.
        if (certData == null || certData.length == 0) {
            byte nec[] = getRawCertificate();
            if (storeType == 13 || storeType == 10)
                this.certData = nec;
            else if (nec.length > 0)
                certData = ByteUtils.toPem(nec, "CERTIFICATE");
        }

        // This returns the field itself, so callers share the array with this record.
        return certData;
    }

    /**
     * Converts a Cert from a raw x.509 byte certificate to a PKCS #7 certificate chain certificate.
     *
     * @return A byte[] containing a X.509 PKCS7 certificate.
     * @pdk
     */
    public byte[] getPkcs7() {
        CertificateRecord[] chainArray = getChain();
        SignedDataParser sd = Pkcs7CertificateStore2.newPkcs7();
        // Certificates are added in the order getChain returns them, as raw DER.
        for (int i = 0; i < chainArray.length; i++) {
            Pkcs7CertificateStore2.addCertificate(sd, chainArray[i].getRawCertificate());
        }
        return sd.encode();
    }

    /**
     * Retrieves the public key record of this certificate in XML (XMLDSIG) format.
     *
     * @return a byte array containing the XML format of the public key component of this certificate.
     * @pdk
     */
    public byte[] getXmlKeyInfo() {
        return getXmlKeyInfo(true);
    }

    /**
     * Retrieves the public key record of this certificate in XML (XMLDSIG) format.
     *
     * @return a byte array containing the XML format of the public key component of this certificate.
     * @param usePEMFormat determines whether the private key is included.
     */
    public byte[] getXmlKeyInfo(boolean usePEMFormat) {
        // With no entry the result is empty, not an error.
        if (entry == null)
            return EMPTY_BYTES;

        byte[] nbuf = getRawCertificate();
        String xml = "";
        // For a self-signed certificate, or when there are no raw bytes, the result is key XML
        // rather than X509Data. The parameter decides whether the private key is tried first. The
        // public key is used when the private key text is empty.
        if (entry.isSelfSigned() || nbuf == null || nbuf.length <= 0) {
            if (usePEMFormat) {
                xml = getPrivateKeyPem();
            }
            if (ByteUtils.isEmpty(xml)) {
                xml = getPublicKeyPem();
            }
        } else {
            xml = "<X509Data>";
            xml += "<X509Certificate>";
            // The DER certificate is base64-encoded with line breaks every 72 characters.
            xml += ByteUtils.asString((ByteUtils.encodeBase64(nbuf, 0, nbuf.length, true, 72)));
            xml += "</X509Certificate>";
            xml += "</X509Data>";
        }

        return ByteUtils.toBytes(xml);
    }

    /**
     * Retrieves the public key record as the ASN1 encoding for the certificate.
     *
     * @return a byte array containing the ASN1 representation of this cert.
     */
    public byte[] getRawCertificate() {
        if (entry == null)
            return EMPTY_BYTES;

        return entry.getEncoded();
    }

    /**
     * Returns the common names of the alternative subject names (i.e. DNS and IP addresses) in this certificate.
     *
     * @return The subject names comma separated
     * @see #setSubjectAltNames(String)
     * @see #getSubjectAltNameText()
     * @pdk
     */
    public String getSubjectAltNames() {
        String result = "";
        // Sequence
        byte[] certExtension = getExtension("2.5.29.17");
        if (certExtension != null && certExtension.length > 0) {
            PrimeInfoSequence san = new PrimeInfoSequence();
            san.decode(certExtension);

            for (int i = 0; i < san.size(); i++) {
                GeneralName san2 = (GeneralName) san.get(i);
                if (san2.text != null) {
                    if (result.length() > 0) {
                        result += ", ";
                    }
                    result += san2.text;
                }
            }
        }

        return result;
    }

    /**
     * Returns the key identifier as the array of bytes.
     *
     * @return The key identifier.
     * @pdk
     */
    public byte[] getSubjectKeyIdentifier() {
        byte res[] = getExtension("2.5.29.14");
        if (res != null && res.length > 0) {
            if (res.length > 1) {
                // The extension value is the extnValue OCTET STRING, which holds the KeyIdentifier
                // OCTET STRING.
                OctetStringField octet = new OctetStringField();
                octet.decode(res);
                OctetStringField keyId = new OctetStringField();
                keyId.decode(octet.value);
                return keyId.value;
            } else {
                throw new PgpException("Unrecognized subject key identifier");
            }
        }

        return res;
    }

    /**
     * Gets a string representation of the subject alternative names.
     *
     * @see #setSubjectAltNames(String)
     * @see #getSubjectAltNames()
     * @pdk
     */
    public String getSubjectAltNameText() {
        byte[] certExtension = getExtension("2.5.29.17");
        if (certExtension != null && certExtension.length > 0)
            return CertUtil.formatSubjectAltNames(certExtension);

        return "";
    }

    /**
     * Sets the value of the subject alt name extension.
     *
     * @see #getSubjectAltNameText()
     * @see #getSubjectAltNames()
     * @param value the new value. This is a textual representation of the structure (list of fields).
     * @pdk
     */
    public void setSubjectAltNames(String value) {
        // Goes through setExtension, so this throws when the record is not editable.
        byte[] san = CertUtil.parseSubjectAltNames(value).encode();
        setExtension("2.5.29.17", san);
    }

    /**
     * Gets the ASN.1 representation of an extension.
     *
     * @param oid the object identifier for the extension.
     * @return the ASN.1 representation of the extension.
     * @pdk
     */
    public byte[] getExtension(String oid) {
        // Extensions are loaded lazily from the entry. The first extension with a matching OID
        // wins, and its stored array is returned without a copy. With no extension, or no entry,
        // the result is EMPTY_BYTES.
        byte[] result = EMPTY_BYTES;
        if (extensions == null)
            getExtensions();
        if (extensions != null) {
            for (int i = 0; i < extensions.size(); i++) {
                CertExtension ex = (CertExtension) extensions.elementAt(i);
                if (oid.equals(ex.getOid())) {
                    return ex.getValue();
                }
            }
        } else
            return result;

        return result;
    }

    /**
     * Sets the value of an extension.
     *
     * @param oid the object identifier for the extension.
     * @param value the ASN.1 representation of the extension.
     * @pdk
     */
    public void setExtension(String oid, byte[] value) {
        // An existing extension is updated in place with the array given. A new one is appended
        // with a copy of the value. When there is no entry, and so no extension list, the call
        // does nothing.
        if (!editable)
            throw new PgpException(202, "This property may not be set when a certificate is loaded.");
        if (extensions == null)
            getExtensions();
        if (extensions != null) {
            for (int i = 0; i < extensions.size(); i++) {
                CertExtension ex = (CertExtension) extensions.elementAt(i);
                if (oid.equals(ex.getOid())) {
                    ex.setValue(value);
                    return;
                }
            }
            extensions.add(new CertExtension(oid, ByteUtils.copy(value), false));
        }
    }

    /**
     * The list is read from the entry once and then cached. setExtension changes this cached
     * Vector, and a later change of entry does not reset it.
     */
    public Vector getExtensions() {
        if (extensions == null && entry != null)
            extensions = entry.getExtensions();
        return extensions;
    }

    /**
     * Gets the extended key usage.
     *
     * @return a comma separated list of extended key usage OIDs.
     * @pdk
     */
    public String getExtendedKeyUsage() {
        byte ext[] = getExtension("2.5.29.37");
        if (ext != null && ext.length > 0) {
            try {
                AsnCodec oid = new AsnCodec(ext);
                ext = oid.readContent();
            } catch (Exception ex) {

            }
            String names = "";
            ExtKeyUsageList usage = new ExtKeyUsageList();
            usage.decode(ext);
            for (int i = 0; i < usage.size(); i++) {
                // OIDs are joined with ", ", in the order they appear in the extension.
                names += (names.length() > 0 ? ", " : "") + ((ObjectIdentifierType) usage.get(i)).oid;
            }
            return names;
        }

        return "";
    }

    /**
     * Sets the extended key usage.
     *
     * @param value a comma separated list of extended key usage OIDs.
     * @pdk
     */
    public void setExtendedKeyUsage(String value) {
        if (!editable)
            throw new PgpException(202, "This property may not be set when a certificate is loaded.");
        ExtKeyUsageList names = new ExtKeyUsageList();

        // Each comma-separated item is trimmed and stored as an OID without any format check.
        String t[] = ByteUtils.split(value, ",");
        for (int i = 0; i < t.length; i++) {
            value = t[i].trim();
            ObjectIdentifierType name = new ObjectIdentifierType();
            name.oid = value;
            names.add(name);
        }

        setExtension("2.5.29.37", names.encode());
    }

    /**
     * Returns the subject Distinguished Name (DN) of this certificate.
     *
     * @return A <code>String</code> representing the certificate's subject DN
     * @pdk
     */
    public String getSubjectDn() {
        if (entry == null)
            return "";
        return entry.getSubject();
    }

    /**
     * Returns the issuer Distinguished Name (DN) of this certificate.
     *
     * @return A <code>String</code> representing the certificate's issuer DN
     * @pdk
     */
    public String getIssuerDn() {
        if (entry == null)
            return "";
        return entry.getIssuer();
    }

    public String getIssuer() { return getIssuerDn(); }

    /**
     * Return the serial number of the certificate.
     *
     * @return the serial number.
     * @pdk
     */
    public String getSerialNumber() {
        if (entry == null)
            return "";
        return entry.getSerialNumber();
    }

    /**
     * Return the version of the certificate.
     *
     * @return the version.
     */
    public String getVersion() {
        if (entry == null)
            return "";
        return entry.getVersion();
    }

    /**
     * Returns the certificate part of the name.
     *
     * @return String representing the certificate name that is stored in the keystore.
     * @pdk
     */
    public String getCertAlias() {
        // Before an entry exists, this returns the alias that was requested.
        if (entry == null)
            return certAlias;
        return entry.getAlias();
    }

    /**
     * Returns the name under which the certificate was loaded.
     *
     * @return String representing the certificate's name.
     * @pdk
     */
    public String getCertName() {
        return certName;
    }

    /**
     * Returns the signature algorithm of the certificate.
     *
     * @return String representing the name of the algorithm.
     * @pdk
     */
    public String getSignatureAlgorithm() {
        if (entry == null)
            return "";
        return entry.getSignatureAlgorithm();
    }

    /**
     * Retrieves the name of the private key associated with this certificate record.
     *
     * @return a string containing the name of the private key, or an empty string when no private key is associated with this
     *         record.
     * @pdk
     */
    public String getKeyAlias() {
        if (keyStore == null)
            return "";
        return keyStore.getKeyAlias(entry.getName());
    }

    /**
     * Indicates whether a key is available for this certificate. If no key is available there will be no private key material
     * associated with the certificate.
     *
     * @return true, if a key is available; otherwise, false.
     * @pdk
     */
    public boolean hasPrivateKey() {
        if (keyStore == null)
            return false;
        return keyStore.hasPrivateKey(entry.getName());
    }

    /**
     * Retrieves the private key as a <code>String</code>.
     *
     * @return a <code>String</code> containing the private key.
     * @pdk
     */
    public String getPrivateKeyEncoded() {
        if (CertUtil.flags == 1)
            return getPrivateKeyPem();

        return getPrivateKeyEncodedRaw();
    }

    /**
     * Retrieves the public key as a String.
     *
     * @return a string containing the public key
     * @see #getPublicKeyEncodedRaw
     * @pdk
     */
    public String getPublicKeyEncoded() {
        if (CertUtil.flags == 1)
            return getPublicKeyPem();

        return getPublicKeyEncodedRaw();
    }

    /**
     * Retrieves the private key as a <code>String</code>.
     *
     * @return a <code>String</code> containing the private key.
     * @pdk
     */
    public String getPrivateKeyEncodedRaw() {
        if (keyStore == null)
            return "";
        return keyStore.getPrivateKeyText(entry.getName(), password);
    }

    /**
     * Retrieves the public key as a String.
     *
     * @return a string containing the public key
     * @pdk
     */
    public String getPublicKeyEncodedRaw() {
        if (keyStore == null)
            return "";

        return keyStore.getPublicKeyText(certAlias, certData);
    }

    /**
     * Retrieves the private key as a ASN.1 base64 encoded string.
     *
     * @return a <code>String</code> containing the private key.
     * @pdk
     */
    public String getPrivateKeyPem() {
        if (keyStore == null || !hasPrivateKey())
            return "";

        return CertUtil.keyToXml(this, true);
    }

    /**
     * Retrieves the public key as a ASN.1 base64 encoded string.
     *
     * @return a <code>String</code> containing the public key.
     * @pdk
     */
    public String getPublicKeyPem() {
        if (keyStore == null)
            return "";

        return CertUtil.keyToXml(this, false);
    }

    /**
     * Returns the type of key used: 1 for RSA, 2 for DSA, 3 for ECC, 4 for EdDSA, 255 for any other algorithm and 0 when
     * no algorithm is known.
     *
     * @return an int specifying the type of key.
     * @pdk
     */
    public int getKeyType() {
        // With no store the result is 0 and is not cached. Otherwise -1 means "not computed yet".
        // The store's answer is tried first, then the key algorithm name. The name comparison is
        // exact and case-sensitive, so "ecc" maps to 255.
        if (keyStore == null)
            return 0;

        if (keyType == -1) {
            keyType = keyStore.getKeyType();
            if (keyType == -1) {
                String t = getKeyAlgorithm();
                if (t == null || t.length() == 0)
                    keyType = 0;
                else if (t.equals("RSA"))
                    keyType = 1;
                else if (t.equals("DSA"))
                    keyType = 2;
                else if (t.equals("ECC"))
                    keyType = 3;
                else if (t.equals("EdDSA"))
                    keyType = 4;
                else
                    keyType = 255;
            }
        }
        return keyType;
    }

    /**
     * Gets the algorithm of the key.
     *
     * @return a String representing the algorithm used to generate the key pair.
     * @pdk
     */
    public String getKeyAlgorithm() {
        if (entry == null)
            return "";
        return entry.getKeyAlgorithm();
    }

    /**
     * Sets the algorithm of the key.
     *
     * @param value a String representing the algorithm used to generate the key pair.
     * @pdk
     */
    public void setKeyAlgorithm(String value) {
        if (!editable)
            throw new PgpException(202, "This property may not be set when a certificate is loaded.");

        if (entry != null)
            entry.setKeyAlgorithm(value);
    }

    /**
     * Returns the key size.
     *
     * @return an int specifying the size of the key.
     * @pdk
     */
    public int getKeySize() {
        if (entry == null)
            return 0;
        return entry.getKeySize();
    }

    /**
     * Returns the format of the key.
     *
     * @return A String that specifies the format.
     * @pdk
     */
    public String getKeyFormat() {
        if (entry == null)
            return "";
        return entry.getSerialNumber();
    }

    /**
     * Returns the encoding of the key.
     *
     * @return A String that specifies the encoding.
     * @pdk
     */
    public String getKeyEncoding() {
        if (entry == null)
            return "";
        return entry.getSignatureAlgorithm();
    }

    /**
     * Returns the SHA1 digest.
     *
     * @return a String containing the digest.
     * @pdk
     */
    public String getSha1Digest() {
        return entry.getSha1Digest();
    }

    /**
     * Returns the SHA256 digest.
     *
     * @return a String containing the digest.
     * @pdk
     */
    public String getSha256Digest() {
        return entry.getSha256Digest();
    }

    /**
     * Returns the SHA512 digest.
     *
     * @return a String containing the digest.
     * @pdk
     */
    public String getSha512Digest() {
        return CertUtil.digestToHex("SHA512", entry.getEncoded());
    }

    /**
     * Returns the list of key usages in a comma separated form.
     *
     * @pdk
     */
    public String getKeyUsageString() {
        // Example: bits 0xA0 give "Digital Signatures, Key Encryption". Each table bit is cleared
        // after it is checked, so whatever remains after the loop is reported as hex under "Other
        // Purposes".
        int keyUsage = getKeyUsageBits();
        String usage = "";
        if (keyUsage != 0) {
            for (int i = 0; i < keyUsageBits.length; i++) {
                if ((keyUsage & keyUsageBits[i]) == keyUsageBits[i]) {
                    if (usage.length() > 0)
                        usage += ", ";
                    usage += keyUsageNames[i];
                }
                keyUsage &= ~keyUsageBits[i];
            }
        }

        if (keyUsage != 0) {
            if (usage.length() > 0)
                usage += ", ";
            usage += "Other Purposes: " + ByteUtils.toHex((long) keyUsage, 4);
        }
        return usage;
    }

    /**
     * Defines the key usage string using a list of options in a comma delimited form rather than as bits.
     *
     * @pdk
     */
    public void setKeyUsageString(String usage) {
        // Every trimmed item is compared against every name. Items that match nothing are ignored.
        // If nothing matches, the mask is 0 and setKeyUsageBits removes the extension.
        if (!editable)
            throw new PgpException(202, "This property may not be set when a certificate is loaded.");

        int keyUsage = 0;
        String usages[] = ByteUtils.split(usage, ",");
        for (int i = 0; i < usages.length; i++) {
            usage = usages[i].trim();
            for (int j = 0; j < keyUsageNames.length; j++) {
                if (ByteUtils.matches(usage, keyUsageNames[j])) {
                    keyUsage = keyUsage | keyUsageBits[j];
                }
            }
        }

        setKeyUsageBits(keyUsage);
    }

    /**
     * Returns the bits enabled for authorizing certificate usage.
     *
     * @pdk
     */
    public int getKeyUsageBits() {
        byte nec[] = getExtension("2.5.29.15");
        if (nec == null || nec.length == 0)
            return 0;

        BinaryDataNode bitField = new BinaryDataNode();
        bitField.decode(nec);
        // Only the low 8 bits of the value read from the bit string are kept, so usages beyond the
        // first byte are dropped.
        return ((int) ByteUtils.toLong(bitField.content, 0, bitField.content.length) & 0xFF);
    }

    /**
     * Sets the bits for enabling certificate usage.
     *
     * @pdk
     */
    public void setKeyUsageBits(int bits) {
        if (!editable)
            throw new PgpException(202, "This property may not be set when a certificate is loaded.");

        // A positive mask is stored as two bytes of content. Zero or a negative value removes the
        // first keyUsage extension instead of storing an empty mask.
        if (bits > 0) {
            BinaryDataNode bitFields = new BinaryDataNode();
            bitFields.content = ByteUtils.toByteArray(bits, 2);
            setExtension("2.5.29.15", bitFields.encode());
        } else {
            if (extensions == null)
                getExtensions();
            if (extensions != null) {
                for (int i = 0; i < extensions.size(); i++) {
                CertExtension ex = (CertExtension) extensions.elementAt(i);
                if ("2.5.29.15".equals(ex.getOid())) {
                    extensions.removeElementAt(i);
                    return;
                }
            }
            } else
                return;
        }
    }

    /**
     * Returns a description of the certificate if one is stored locally.
     *
     * @return a <code>String</code> containing the description.
     * @pdk
     */
    public String getDescriptionText() {
        if (entry == null)
            return "";
        return getKeyUsageString();
    }

    /**
     * Gets the private key associated with the certificate.
     *
     * @return A PrivateKey object containing the private key associated with the certificate. If no store is available
     *         the method returns null.
     * @pdk
     */
    public PrivateKey getPrivateKey() {
        if (keyStore == null) {
            return null;
        }
        // The private key is requested by entry name and unlocked with the record's password.
        return keyStore.getPrivateKey(entry.getName(), password);
    }

    /**
     * Gets the public key associated with the certificate.
     *
     * @return A PublicKey object containing the public key associated with the certificate. If no store is available the
     *         method returns null.
     * @pdk
     */
    public PublicKey getPublicKey() {
        if (keyStore == null) {
            return null;
        }

        // The public key is requested by certAlias and certData, not by entry name, so a cached
        // PEM in certData affects the lookup.
        return keyStore.getPublicKey(certAlias, certData);
    }

    private RSAPrivateKey getRsaPrivateKey() {
        PrivateKey key = getPrivateKey();
        // A null key also fails the instanceof check, so a missing key throws too.
        if (!(key instanceof RSAPrivateKey)) {
            throw new PgpException(0, "Private key found with algorithm other than RSA.");
        }
        return (RSAPrivateKey) key;
    }

    /**
     * Gets the private exponent of the RSA private key associated with the certificate.
     *
     * @return the exponent.
     * @pdk
     */
    public byte[] getPrivateExponent3() {
        // BigInteger.toByteArray gives two's-complement big-endian bytes. A value whose top bit is
        // set gets a leading zero byte, for example 257 bytes for a 2048-bit value.
        return getRsaPrivateKey().getPrivateExponent().toByteArray();
    }

    /**
     * Gets the modulus of the RSA private key associated with the certificate.
     *
     * @return the modulus.
     * @pdk
     */
    public byte[] getModulus3() {
        return getRsaPrivateKey().getModulus().toByteArray();
    }

    public byte[] getModulus() { return getModulus3(); }

    public byte[] getPrivateExponent() { return getPrivateExponent3(); }

    /**
     * Gets the X.509 certificate associated with this record.
     *
     * @return An X509Certificate object associated with this certificate record. Returns null when no store is available.
     * @pdk
     */
    public X509Certificate getX509Certificate() {
        if (keyStore == null)
            return null;
        else
            return keyStore.getX509Certificate();
    }

    /**
     * Converts the public key part of this certificate to a ssh public key component and retrieves the MD5 fingerprint of the
     * ssh public key.
     *
     * @return a String containing the MD5 fingerprint of the key.
     * @pdk
     */
    public String getMd5Fingerprint() {
        return getFingerprint("MD5");
    }

    /**
     * Converts the public key part of this certificate to a ssh public key component and retrieves the MD5 or SHA1
     * fingerprint of the ssh public key.
     *
     * @param algorithm must be SHA1, SHA256 or MD5
     * @return a String containing the MD5 or SHA1 or SHA256 fingerprint of the key.
     * @pdk
     */
    public String getFingerprint(String algorithm) {
        // Builds the SSH wire-format public key blob, hashes it and formats the hash as hex pairs
        // separated by colons. An unknown key type or a missing key leaves the buffer empty, and
        // the result is "".
        String text = "";
        try {
            PacketBuffer2 buffer = new PacketBuffer2();
            PublicKey publicKey = getPublicKey();
            // When the store gives no key object, the raw public key text is decoded and parsed
            // through a temporary record.
            if (publicKey == null && getPublicKeyEncodedRaw().length() > 0)
                publicKey = new CertificateRecord(ByteUtils.decode(getPublicKeyEncodedRaw())).getPublicKey();
            if (publicKey != null) {
                // getKeyType decides the cast, so it must agree with the key object's class. Only
                // PgpException is swallowed below, and other exceptions propagate.
                if (getKeyType() == 1) {
                    RSAPublicKey key = (RSAPublicKey) publicKey;
                    if (key == null && getPublicKeyEncodedRaw().length() > 0)
                        key = (RSAPublicKey) new CertificateRecord(ByteUtils.decode(getPublicKeyEncodedRaw())).getPublicKey();
                    if (key != null) {
                        buffer.writeString("ssh-rsa");
                        // In the ssh-rsa blob the public exponent comes before the modulus. The
                        // ssh-dss blob below holds p, q, g, y in that order.
                        buffer.writeBytes(key.getPublicExponent().toByteArray());
                        buffer.writeBytes(key.getModulus().toByteArray());
                    }
                } else if (getKeyType() == 2) {
                    DSAPublicKey key = (DSAPublicKey) publicKey;
                    if (key != null) {
                        buffer.writeString("ssh-dss");
                        buffer.writeBytes(key.getParams().getP().toByteArray());
                        buffer.writeBytes(key.getParams().getQ().toByteArray());
                        buffer.writeBytes(key.getParams().getG().toByteArray());
                        buffer.writeBytes(key.getY().toByteArray());
                    }
                } else if (getKeyType() == 3) {
                    ECPublicKey key = (ECPublicKey) publicKey;
                    if (key != null) {
                        SshEcdsaPublicKey.write(key, buffer);
                    }
                } else if (getKeyType() == 4) {
                    EdDsaPublicKey3 key = (EdDsaPublicKey3) publicKey;
                    if (key != null) {
                        CryptoParams params = new CryptoParams();
                        params.iterations = key.getParams().getId();
                        params.key = key.getEncoded2();
                        SshEd25519PublicKey.write(params, buffer);
                    }
                }
            }
            byte hash[];

            if (buffer.getLength() > 0) {
                byte b[] = buffer.toByteArray();
                // Any name other than SHA1 or SHA256, including MD5, keeps id 6. The name is
                // compared case-insensitively.
                int hashId = 6;
                if (algorithm.equalsIgnoreCase("SHA1"))
                    hashId = 7;
                else if (algorithm.equalsIgnoreCase("SHA256"))
                    hashId = 15;

                b = ByteUtils.transform(hashId, b);
                hash = ByteUtils.transform(8, b);
                // Two hex characters per byte, separated by colons.
                int i = 0;
                // Reads two characters per iteration, so it relies on the hex text having an even
                // length. "a1b2" becomes "a1:b2".
                while (i < hash.length) {
                    text += (char) hash[i++];
                    text += (char) hash[i++];
                    if (i < hash.length)
                        text += ":";
                }
            }
        } catch (PgpException ex1) {

        }
        return text;
    }

    /**
     * Determines if this certificate is self signed.
     *
     * @return if this certificate is self signed.
     * @pdk
     */
    public boolean isSelfSigned() {
        if (entry == null) {
            return false;
        }
        return entry.isSelfSigned();
    }

    /**
     * Determines whether compatibility mode is being used.
     *
     * @return true if so; false otherwise.
     * @pdk
     */
    public boolean isCompatibilityMode() {
        // When the platform security API is off, compatibility mode is forced on, whatever the
        // constructor was given.
        if (!MimeConstants.usePlatformSecurityApi)
            return true;
        return compatibilityMode;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getSubject() { return getSubjectDn(); }

}
