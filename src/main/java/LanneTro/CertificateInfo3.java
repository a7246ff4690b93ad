package LanneTro;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

/**
 * Java representation of an X.509 Public Key Certificate.
 */
public class CertificateInfo3 extends AbstractSettings
{
    /**
     * A list of known usage bits as defined by X.509.
     */
    protected final static int[] keyUsageBits =  { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
    /**
     * A list of known friendly names of usage bits.
     */
    protected final static String[] keyUsageNames = { "Digital Signatures", "Key Authentication", "Key Encryption", "Data Encryption",
        "Key Agreement", "Certificate Signing", "Key Signing", "Encryption Only"
    };
    protected static final byte[] EMPTY_BYTES = MimeConstants.EMPTY_BYTES;

    private byte[] encodedCert;
    private byte[] keyStoreBytes;
    private String alias, loadedAlias;
    private String password, certAlias;
    private int keyType, storeType;
    private ConnectionOptions2 certInfo;
    private CertificateStoreApi store;
    private Vector extensions;
    private boolean isNew, loaded;
    private boolean useBuiltInStore;

    /**
     * Create an instance of CertificateInfo to allow a certificate to be created.
     */
    public CertificateInfo3()
    {
        // Starts empty so getCertificateDer can tell nothing is cached yet and fetch the bytes
        // from the loaded info on first use.
        this.encodedCert = EMPTY_BYTES;
        this.keyStoreBytes = StringUtil3.stringToBytes("MY");
        this.password = this.alias = this.loadedAlias = this.certAlias = "";
        this.keyType = -1;
        this.storeType = 0;
        this.certInfo = null;
        this.extensions = null;
        this.store = null;
        this.isNew = this.loaded = false;
        // The built-in store is the default only when the platform security API is off; the
        // boolean constructors override this.
        this.useBuiltInStore = !CryptoBase2.usePlatformSecurityApi;

        // This constructor marks the object as new, so setExtension, setKeyUsage and the other
        // setters are allowed; loading constructors clear it again.
        this.isNew = true;
        this.certInfo = new ConnectionOptions2();
    }

    /**
     * Create an instance of CertificateInfo to allow a certificate to be created.
     *
     * @param builtIn Specify true to support the built-in certificate store.
     */
    public CertificateInfo3( boolean builtIn )
    {
        // Chaining to the default constructor gives a fresh ConnectionOptions2 and the "new"
        // state; only the store choice differs.
        this();

        this.useBuiltInStore = builtIn;
    }

    /**
     * Create an instance of CertificateInfo to represent a byte array.
     *
     * @param keyStoreType Type of key store that represents the byte array.
     * @param storeBytes Actual byte array with binary key store or certificate.
     * @param keyStorePassword Password to access the key store.
     * @param storeAlias Name of the certificate to load.
     * @param encodedCert The X.509 encoded public certificate to use.
     */
    public CertificateInfo3( int keyStoreType, byte[] storeBytes,
        String keyStorePassword, String storeAlias, byte[] encodedCert )
    {
        this( keyStoreType, storeBytes, keyStorePassword, storeAlias,
            encodedCert, !CryptoBase2.usePlatformSecurityApi );
    }

    /**
     * Create an instance of CertificateInfo to represent a byte array.
     *
     * @param keyStoreType Type of key store that represents the byte array.
     * @param storeBytes Actual byte array with binary key store or certificate.
     * @param keyStorePassword Password to access the key store.
     * @param storeAlias Name of the certificate to load.
     * @param encodedCert The X.509 encoded public certificate to use.
     * @param builtIn Specify true to support the built-in certificate store.
     */
    public CertificateInfo3( int keyStoreType, byte[] storeBytes,
        String keyStorePassword, String storeAlias, byte[] encodedCert,
        boolean builtIn )
    {
        // Defaults are applied first, then the store flag is fixed before load, because initStore
        // reads usesBuiltInStore to pick the store class.
        this();

        this.useBuiltInStore = builtIn;
        // A loaded certificate is read-only for extension, usage and algorithm setters, which
        // throw while isNew is false.
        this.isNew = false;
        this.load( keyStoreType, storeBytes, keyStorePassword, storeAlias, encodedCert );
    }

    /**
     * Create an instance of CertificateInfo to represent a byte array.
     *
     * @param keyStoreType Type of key store that represents the byte array.
     * @param storeBytes Actual byte array with binary key store or certificate.
     * @param keyStorePassword Password to access the key store.
     * @param storeAlias Name of the certificate to load.
     */
    public CertificateInfo3( int keyStoreType, byte[] storeBytes, String keyStorePassword, String storeAlias )
    {
        this( keyStoreType, storeBytes, keyStorePassword, storeAlias, EMPTY_BYTES );
    }

    /**
     * Create an instance of CertificateInfo to represent a byte array.
     *
     * @param keyStoreType Type of key store that represents the byte array.
     * @param storeBytes Actual byte array with binary key store or certificate.
     * @param password Password to access the key store.
     * @param name Name of the certificate to load.
     * @param builtIn Specify true to support the built-in certificate store.
     */
    public CertificateInfo3( int keyStoreType, byte[] storeBytes, String password, String name, boolean builtIn )
    {
        this( keyStoreType, storeBytes, password, name, EMPTY_BYTES, builtIn );
    }

    /**
     * Create an instance of CertificateInfo to represent a string.
     *
     * @param keyStoreType Type of key store that represents the string.
     * @param textRep String representation with base-64 key store or certificate.
     * @param keyStorePassword Password to access the key store.
     * @param storeAlias Name of the certificate to load.
     */
    public CertificateInfo3( int keyStoreType, String textRep,
        String keyStorePassword, String storeAlias )
    {
        this( keyStoreType, StringUtil3.decodeBase64( textRep ),
            keyStorePassword, storeAlias, EMPTY_BYTES );
    }

    /**
     * Create an instance of CertificateInfo to represent a string.
     *
     * @param keyStoreType Type of key store that represents the string.
     * @param textRep String representation with base-64 key store or certificate.
     * @param password Password to access the key store.
     * @param name Name of the certificate to load.
     * @param builtIn Specify true to support the built-in certificate store.
     */
    public CertificateInfo3( int keyStoreType, String textRep, String password, String name, boolean builtIn )
    {
        this( keyStoreType, StringUtil3.decodeBase64( textRep ), password, name, EMPTY_BYTES, builtIn );
    }

    /**
     * Create an instance of CertificateInfo to represent a base-64 .CER file.
     *
     * @param keyStoreType Type of key store that represents a .CER file.
     * @param textRep String representation of public X.509 certificate.
     * @param password Password to access the key store.
     * @param encodedCert X509 encoded certificate.
     */
    public CertificateInfo3( int keyStoreType, String textRep, String password, byte[] encodedCert )
    {
        this( keyStoreType, StringUtil3.decodeBase64( textRep ), password, "", encodedCert );
    }

    /**
     * Create an instance of CertificateInfo to represent a base-64 .CER file.
     *
     * @param keyStoreType Type of key store that represents a .CER file.
     * @param textRep String representation of public X.509 certificate.
     * @param password Password to access the key store.
     * @param encodedCert X509 encoded certificate.
     * @param builtIn Specify true to support the built-in certificate store.
     */
    public CertificateInfo3( int keyStoreType, String textRep, String password, byte[] encodedCert, boolean builtIn )
    {
        this( keyStoreType, StringUtil3.decodeBase64( textRep ), password, "", encodedCert, builtIn );
    }

    /**
     * Create an instance of CertificateInfo to represent a binary .CER file.
     *
     * @param keyStoreType Type of key store that represents a binary .CER file.
     * @param storeBytes Binary representation of public X.509 certificate.
     * @param password Password to access the key store.
     * @param encodedCert X509 encoded certificate.
     */
    public CertificateInfo3( int keyStoreType, byte[] storeBytes, String password, byte[] encodedCert )
    {
        this( keyStoreType, storeBytes, password, "", encodedCert );
    }

    /**
     * Create an instance of CertificateInfo to represent a binary .CER file.
     *
     * @param keyStoreType Type of key store that represents a binary .CER file.
     * @param storeBytes Binary representation of public X.509 certificate.
     * @param password Password to access the key store.
     * @param encodedCert X509 encoded certificate.
     * @param builtIn Specify true to support the built-in certificate store.
     */
    public CertificateInfo3( int keyStoreType, byte[] storeBytes, String password, byte[] encodedCert, boolean builtIn )
    {
        this( keyStoreType, storeBytes, password, "", encodedCert, builtIn );
    }

    /**
     * Create an instance of CertificateInfo to represent a byte array.
     *
     * @param encodedCert X509 encoded certificate.
     */
    public CertificateInfo3( byte[] encodedCert )
    {
        // Type 9 with alias "*" treats the bytes as the store itself; the encoded certificate is
        // left empty and comes from the store.
        this( 9, encodedCert, "", "*", EMPTY_BYTES );
    }

    /**
     * Create an instance of CertificateInfo to represent a byte array.
     *
     * @param keyStore X509 encoded certificate.
     * @param builtIn Specify true to support the built-in certificate store.
     */
    public CertificateInfo3( byte[] keyStore, boolean builtIn )
    {
        this( 9, keyStore, "", "*", EMPTY_BYTES, builtIn );
    }

    /**
     * Create an instance of CertificateInfo to represent a string.
     *
     * @param keyStore String representation with base-64 key store or certificate.
     */
    public CertificateInfo3( String keyStore )
    {
        // Same as the byte-array form but with type 8 for base-64 input, which initStore does not
        // copy into encodedCert.
        this( 8, StringUtil3.decodeBase64( keyStore ), "", "*", EMPTY_BYTES );
    }

    /**
     * Create an instance of CertificateInfo to represent a string.
     *
     * @param keyStore String representation with base-64 key store or certificate.
     * @param builtIn Specify true to support the built-in certificate store.
     */
    public CertificateInfo3( String keyStore, boolean builtIn )
    {
        this( 8, StringUtil3.decodeBase64( keyStore ), "", "*", EMPTY_BYTES, builtIn );
    }

    /**
     * Must run at most once per object: it sets loaded, after which every store setter throws.
     */
    private void load( int keyStoreType, byte[] storeBytes,
        String keyStorePassword, String storeAlias, byte[] encodedCert )
    {
        this.storeType = keyStoreType;
        // The store and certificate arrays are copied, so later changes to the caller's arrays do
        // not reach this object.
        this.keyStoreBytes = StringUtil3.copyOf( storeBytes );
        this.password = keyStorePassword;
        this.certAlias = storeAlias;
        this.encodedCert = StringUtil3.copyOf( encodedCert );
        // The alias is seeded with the password; getPrivateKey and getPrivateKeyEncoded pass this
        // alias to the store.
        this.alias = keyStorePassword;

        // The store has to exist before loadInfo, and initStore may replace encodedCert with the
        // store bytes.
        this.initStore();

        // The field is passed, so a copy that initStore made from the store bytes is used here.
        this.certInfo = this.store.loadInfo( this.certAlias, this.encodedCert );
        this.loadedAlias = storeAlias;
        this.loaded = true;
    }

    /**
     * Picks the store class from storeType and the built-in flag, then initialises it with the
     * current bytes and password. Types 11 and 12 always use the PKCS#7 loader; with the built-in
     * store, types 4 and 5 fall through to the platform store.
     */
    private void initStore()
    {
        if ( this.storeType == 11 || this.storeType == 12 )
        {
            this.store = new Pkcs7CertificateLoader();
        }
        else if ( this.usesBuiltInStore() && this.storeType != 5 &&
            this.storeType != 4 )
        {
            // Under the built-in store, only types 2 and 3 are valid below 6; 0, 1 and negative
            // types are rejected.
            if ( this.storeType < 6 )
            {
                if ( this.storeType != 3 && this.storeType != 2 )
                {
                    throw new ConfigException( 271, "Store type not supported." );
                }

                this.store = new KeyStoreCertificateStore();
            }
            else
            {
                this.store = new CertificateStore8();

                // Except for types 6 and 8, the store bytes also serve as the certificate data.
                if ( this.keyStoreBytes.length > 0 && this.storeType != 6 &&
                    this.storeType != 8 )
                {
                    // The store bytes become the certificate, so getCertificateDer returns them
                    // and does not fetch them from certInfo.
                    this.encodedCert = StringUtil3.copyOf( this.keyStoreBytes );
                }
            }
        }
        else
        {
            this.store = new KeyStoreCertificateStore();
        }

        // Every branch ends here, so a store is never left uninitialised; an unsupported type
        // throws before any store is assigned.
        this.store.init( this.storeType, this.keyStoreBytes, this.password );
    }

    /**
     * Get the loaded certificate information.
     *
     * @return A connection options instance representing the certificate.
     */
    public ConnectionOptions2 getInfo()
    {
        return this.certInfo;
    }

    /**
     * Remove the current certificate entry from the store.
     */
    public void deleteEntry()
    {
        if ( this.certInfo != null )
        {
            // The catalog from the loaded info identifies the entry, so nothing is selected before
            // a certificate is loaded.
            this.store.deleteEntry( this.certInfo.getCatalog() );
        }
    }

    /**
     * Get a value indicating whether this object describes a new certificate whose properties may be set.
     *
     * @return true if the certificate is new.
     */
    public boolean isNewCertificate()
    {
        return this.isNew;
    }

    /**
     * Set a value indicating whether this object describes a new certificate whose properties may be set.
     *
     * @param value true to mark the certificate as new.
     */
    public void setNew( boolean value )
    {
        this.isNew = value;
    }

    /**
     * Get the key store data.
     *
     * @return Byte array containing the key store data.
     */
    public byte[] getStoreBytes()
    {
        return this.keyStoreBytes;
    }

    /**
     * Get the key store password.
     *
     * @return The Java keystore password as a string.
     */
    public String getPassword()
    {
        return this.password;
    }

    /**
     * Get the key store type.
     *
     * @return Integer indicating the type of key store.
     */
    public int getStoreType()
    {
        return this.storeType;
    }

    /**
     * Set the key store type.
     *
     * @param value key store type.
     */
    public void setStoreType( int value )
    {
        // Store settings are fixed once a certificate is loaded, since the store was built from
        // them.
        if ( this.loaded )
        {
            throw new ConfigException( 290, "This field cannot be set if a certificate is already loaded." );
        }
        this.storeType = value;
    }

    /**
     * Set the key store data.
     *
     * @param value byte array with the keystore data.
     */
    public void setStoreBytes( byte[] value )
    {
        if ( this.loaded )
        {
            throw new ConfigException( 290, "This field cannot be set if a certificate is already loaded." );
        }
        this.keyStoreBytes = StringUtil3.copyOf( value );
    }

    /**
     * Set the key store password.
     *
     * @param value The Java keystore password as a string.
     */
    public void setPassword( String value )
    {
        if ( this.loaded )
        {
            throw new ConfigException( 290, "This field cannot be set if a certificate is already loaded." );
        }
        this.password = value;
        // The password also resets the alias used for private key lookup, matching what load does.
        this.alias = value;

        // The store is rebuilt at once so it uses the new password; the type and bytes must
        // already be set.
        this.initStore();
    }

    /**
     * Set the certificate name and load the certificate.
     *
     * @param value The certificate common name or alias within the key store.
     */
    public void setCertAlias( String value )
    {
        if ( this.loaded )
        {
            throw new ConfigException( 290, "This field cannot be set if a certificate is already loaded." );
        }
        this.certAlias = value;

        // The store is built lazily here so callers can set type, bytes and password first, in any
        // order.
        if ( this.store == null )
        {
            this.initStore();
        }

        this.certInfo = this.store.loadInfo( this.certAlias, this.encodedCert );
        // Loading here locks all store setters, so set the alias last.
        this.loaded = true;
    }

    /**
     * Set X.509 encoded public certificate data and load the certificate.
     *
     * @param value The .CER file for the certificate to load.
     */
    public void setEncodedCert( byte[] value )
    {
        if ( this.loaded )
        {
            throw new ConfigException( 290, "This field cannot be set if a certificate is already loaded." );
        }
        this.encodedCert = StringUtil3.copyOf( value );
        // This assumes a store already exists; unlike setCertAlias it does not create one, so call
        // setPassword or setCertAlias first.
        this.certInfo = this.store.loadInfo( this.certAlias, value );
        this.loaded = true;
    }

    /**
     * Get the certificate object(s) in the certificate chain.
     *
     * @return An array containing one or more certificates.
     */
    public Certificate[] getCertificateChain()
    {
        if ( this.store == null )
        {
            return null;
        }
        // When a store exists but nothing is loaded, certInfo may be null here.
        return this.store.getCertificates( this.certInfo.getCatalog() );
    }

    /**
     * Get objects wrapping the chain of certificates for the current certificate.
     *
     * @return Array of certificate objects representing the certificate chain.
     */
    public CertificateInfo3[] getChain()
    {
        if ( this.store == null )
        {
            return null;
        }
        try
        {
            return this.store.getChainCerts( this.certInfo.getCatalog() );
        }
        catch ( Exception ex )
        {
            // Any store failure is rethrown as ConfigException 274 with the cause described.
            throw new ConfigException( 274,
                "Unable to retrieve certificate chain: " + ConfigException.describe( ex ) );
        }
    }

    /**
     * Set the alias.
     *
     * @param value The alias.
     */
    public void setAlias( String value )
    {
        this.alias = value;
    }

    /**
     * Get the alias.
     *
     * @return The alias.
     */
    public String getAlias()
    {
        return this.alias != null ? this.alias : "";
    }

    /**
     * Get the key information or the encoded certificate, depending on the configured format.
     *
     * @return The encoded certificate.
     */
    public byte[] getEncodedData()
    {
        // A global switch: when CertificateKeyUtil.counter is 1, XML key info is returned instead
        // of the certificate.
        if ( CertificateKeyUtil.counter == 1 )
        {
            return this.getKeyInfo();
        }
        return this.getCertificateDer();
    }

    public byte[] getThumbprint() { return getEncodedData(); }

    /**
     * Get the encoded X509 certificate.
     *
     * @return The .CER file for the certificate to load.
     */
    public byte[] getCertificateDer()
    {
        // The certificate is cached after the first call; later calls return the stored bytes.
        if ( this.encodedCert == null || this.encodedCert.length == 0 )
        {
            byte[] result = this.getCertificateBytes();

            // Types 13 and 10 keep the raw DER. Other types are cached as PEM with a CERTIFICATE
            // label.
            if ( this.storeType == 13 || this.storeType == 10 )
            {
                this.encodedCert = result;
            }
            else if ( result.length > 0 )
            {
                // An empty result is not cached, so the next call tries again.
                this.encodedCert = StringUtil3.toPem( result, "CERTIFICATE" );
            }
        }
        return this.encodedCert;
    }

    /**
     * Get the encoded X509 certificate chain.
     *
     * @return The .CER file for the chain of the certificate.
     */
    public byte[] getChainEncoded()
    {
        CertificateInfo3[] chain = this.getChain();
        CmsContentParser signedData = Pkcs7CertificateLoader.newSignedData();

        // This assumes a store exists; getChain returns null without one, and this loop would then
        // throw.
        for ( int i = 0; i < chain.length; i++ )
        {
            Pkcs7CertificateLoader.addCertificate( signedData, chain[i].getCertificateBytes() );
        }
        return signedData.encode();
    }

    /**
     * Get the key information in XML format, including the private key if it exists.
     *
     * @return The public or private key information in XML format.
     */
    public byte[] getKeyInfo()
    {
        return this.buildKeyInfo( true );
    }

    /**
     * Get the certificate or key information in XML format.
     *
     * @param includePrivate true to include the private key value if it exists.
     *
     * @return The public or private key information in XML format.
     */
    public byte[] buildKeyInfo( boolean includePrivate )
    {
        // Nothing is loaded, so there is no key or certificate to describe.
        if ( this.certInfo == null )
        {
            return EMPTY_BYTES;
        }

        byte[] certBin = this.getCertificateBytes();
        String resultXml = "";

        // Self-signed certificates, and entries with no certificate bytes, are exported as key
        // XML. Other certificates are embedded as X509Data.
        if (  this.certInfo.isEnabled() || certBin == null || certBin.length == 0 )
        {
            if ( includePrivate )
            {
                // Prefer the private key export when requested.
                resultXml = this.getOpenSshPrivateKey();
            }

            if ( StringUtil3.isNullOrEmpty( resultXml ) )
            {
                // Fall back to the public key export.
                resultXml = this.getOpenSshPublicKey();
            }
        }
        else
        {
            // Embed the base-64 certificate without line breaks.
            String pem = StringUtil3.fromRawBytes( StringUtil3.base64Encode( certBin, 0, certBin.length, true, 72 ) );
            // Line breaks are removed so the base-64 value sits on one line inside the XML
            // element.
            pem = StringUtil3.removeLineBreaks( pem );

            resultXml = "<X509Data><X509Certificate>" + pem;
            resultXml += "</X509Certificate></X509Data>";
        }
        return StringUtil3.stringToBytes( resultXml );
    }

    /**
     * Get the binary X.509 certificate without any text encoding.
     *
     * @return A byte array containing the binary certificate.
     */
    public byte[] getCertificateBytes()
    {
        if ( this.certInfo == null )
        {
            return EMPTY_BYTES;
        }
        return this.certInfo.getData();
    }

    /**
     * Get the string representation of Subject Alternative Name extension.
     *
     * @return General Names as DNS or email addresses.
     */
    public String getSubjectAltNames()
    {
        String names = "";
        byte[] sans = this.getExtension( "2.5.29.17" );

        if ( sans != null && sans.length > 0 )
        {
            Extensions certSans = new Extensions();
            certSans.decode( sans );

            for ( int i = 0; i < certSans.size(); i++ )
            {
                ConnectionContext2 san = (ConnectionContext2)certSans.get( i );
                // Names without a string value are skipped, and the rest are joined with ", ".
                if ( san.value != null )
                {
                    if ( names.length() > 0 )
                    {
                        names += ", ";
                    }

                    names += san.value;
                }
            }
        }
        return names;
    }

    /**
     * Like getSubjectAltNames, get a formatted view of the Subject Alternative Names.
     *
     * @return General Names as DNS or email addresses.
     */
    public String getSubjectAltNamesText()
    {
        String names = "";
        byte[] sans = this.getExtension( "2.5.29.17" );

        if ( sans != null && sans.length > 0 )
        {
            names = CertificateKeyUtil.formatSubjectAltNames( sans );
        }
        return names;
    }

    /**
     * Set the SubjectAltName as DNS or email names.
     *
     * @param value Subject Alternative Names with DNS or email addresses.
     */
    public void setSubjectAltNames( String value )
    {
        Extensions certSans = CertificateKeyUtil.parseSubjectAltNames( value );
        // Goes through setExtension, so this throws when the certificate is loaded.
        this.setExtension( "2.5.29.17", certSans.encode() );
    }

    /**
     * Get the binary encoding of an extension with a specific ObjectIdentifier.
     *
     * @param oid The ObjectIdentifier of the extension in string form.
     *
     * @return An ASN1 encoding of the extension in a byte array.
     */
    public byte[] getExtension( String oid )
    {
        // Returns an empty array, never null, when there are no extensions or the OID is absent.
        byte[] result = EMPTY_BYTES;

        if ( this.extensions == null )
        {
            this.getExtensions();
        }

        if ( this.extensions != null )
        {
            for ( int i = 0; i < this.extensions.size(); i++ )
            {
                CertExtension ext = (CertExtension)this.extensions.elementAt( i );

                if ( oid.equals( ext.getOid() ) )
                {
                    // The first extension with a matching OID wins.
                    return ext.getValue();
                }
            }
        }
        return result;
    }

    /**
     * Set the binary encoding of an extension with a specific ObjectIdentifier.
     *
     * @param oid The ObjectIdentifier of the extension in string form.
     * @param value An ASN1 encoding of the extension in a byte array.
     */
    public void setExtension( String oid, byte[] value )
    {
        if ( !this.isNew )
        {
            throw new ConfigException( 202,
                "This property may not be set when a certificate is loaded." );
        }

        if ( this.extensions == null )
        {
            this.getExtensions();
        }

        if ( this.extensions != null )
        {
            for ( int i = 0; i < this.extensions.size(); i++ )
            {
                CertExtension ext = (CertExtension)this.extensions.elementAt( i );
                if ( oid.equals( ext.getOid() ) )
                {
                    // An existing extension is changed in place, so the extension order stays the
                    // same.
                    ext.setValue( value );
                    return;
                }
            }

            // Add a new CertExtension instance.
            this.extensions.add( new CertExtension( oid, StringUtil3.copyOf( value ), false ) );
        }
    }

    /**
     * Get the list of certificate extensions.
     *
     * @return list of extension instances.
     */
    public Vector getExtensions()
    {
        if ( this.extensions == null && this.certInfo != null )
        {
            // The list comes from certInfo and is kept, so later changes edit that same Vector.
            this.extensions = this.certInfo.getParameters();
        }
        return this.extensions;
    }

    /**
     * Get the list of extended key usages as Object Identifiers,
     * separated by commas.
     *
     * @return A list of extended key usages.
     */
    public String getExtendedKeyUsage()
    {
        byte[] ekus = this.getExtension( "2.5.29.37" );

        if ( ekus != null && ekus.length > 0 )
        {
            try
            {
                // The value is unwrapped one ASN.1 level when it parses, then decoded as a
                // sequence of OIDs.
                ekus = new DerWriter3( ekus ).readContent();
            }
            catch ( Exception ex )  { } // Keep the raw value if it cannot be unwrapped.

            String extKeyUsages = "";
            ExtKeyUsageSequence2 seq = new ExtKeyUsageSequence2();
            seq.decode( ekus );

            for ( int i = 0; i < seq.size(); i++ )
            {
                extKeyUsages += ( extKeyUsages.length() > 0 ? ", " : "" ) +
                    ((ObjectIdentifier2)seq.getItem( i )).oidString;
            }

            return extKeyUsages;
        }
        return "";
    }

    /**
     * Set the list of extended key usages as Object Identifiers,
     * separated by commas.
     *
     * @param value A list of extended key usages.
     */
    public void setExtendedKeyUsage( String value )
    {
        if ( !this.isNew )
        {
            throw new ConfigException( 202,
                "This property may not be set when a certificate is loaded." );
        }

        ExtKeyUsageSequence2 seq = new ExtKeyUsageSequence2();
        // Entries are trimmed but not checked, so each piece is stored as an OID string as given.
        String[] ekeys = StringUtil3.split( value, "," );

        for ( int i = 0; i < ekeys.length; i++ )
        {
            String ekey = ekeys[i].trim();
            ObjectIdentifier2 oid = new ObjectIdentifier2();
            oid.oidString = ekey;

            seq.add( oid );
        }

        this.setExtension( "2.5.29.37", seq.encode() );
    }

    /**
     * Get the Subject name for a certificate, which is typically a DN.
     *
     * @return The Subject name for the certificate, which is usually a DN.
     */
    public String getSubjectName()
    {
        if ( this.certInfo == null )
        {
            return "";
        }
        return this.certInfo.getTag();
    }

    /**
     * Get the starting date of validity as a date string.
     *
     * @return The NotBefore in the certificate as a date string.
     */
    public String getNotBefore()
    {
        if ( this.certInfo == null )
        {
            return "";
        }
        return this.certInfo.getHost();
    }

    /**
     * Get the ending date of validity as a date string.
     *
     * @return The NotAfter in the certificate as a date string.
     */
    public String getNotAfter()
    {
        if ( this.certInfo == null )
        {
            return "";
        }
        return this.certInfo.getUsername();
    }

    /**
     * Determine the validity of a certificate based on notBefore and notAfter.
     *
     * @return -1 if the certificate is not yet valid, or 1 if the certificate
     *         has expired, 0 if the current date is between validity dates.
     */
    public int checkValidity()
    {
        // "Now" is formatted and parsed again so it has the same precision and parsing as the
        // certificate dates.
        java.util.Date now = DateValue.parseDate( DateValue.formatNow( "dd-MMM-yyyy HH:mm:ss" ) );

        java.util.Date notBefore = DateValue.parseDate( this.getNotBefore() );
        java.util.Date notAfter = DateValue.parseDate( this.getNotAfter() );

        // Results: -1 before NotBefore, 1 after NotAfter, and 0 for any moment in between, ends
        // included.
        if ( now.compareTo( notBefore ) < 0 )
        {
            return -1;
        }

        if ( now.compareTo( notAfter ) > 0 )
        {
            return 1;
        }
        return 0;
    }

    /**
     * Get the JCE-compatible friendly name for a certificate.
     *
     * @return Friendly name for a certificate, or its alias.
     */
    public String getFriendlyName()
    {
        if ( this.certInfo == null )
        {
            // With nothing loaded, the requested alias is returned as the name.
            return this.certAlias;
        }
        return this.certInfo.getUrl();
    }

    /**
     * Get the Issuer name for a certificate.
     *
     * @return The Issuer name for the certificate, which may be a DN.
     */
    public String getIssuer()
    {
        if ( this.certInfo == null )
        {
            return "";
        }
        return this.certInfo.getPassword();
    }

    /**
     * Get the alias for the entry with a private key.
     *
     * @return Currently selected alias, or an entry that contains a private key.
     */
    public String getKeyAlias()
    {
        if ( this.store == null )
        {
            return "";
        }
        return this.store.getKeyAlias( this.certInfo.getCatalog() );
    }

    /**
     * Check whether a public/private key entry exists.
     *
     * @return True if an entry with a private key exists for the given alias.
     */
    public boolean hasPrivateKey()
    {
        if ( this.store == null )
        {
            return false;
        }
        return this.store.hasPrivateKey( this.certInfo.getCatalog() );
    }

    /**
     * Export the private key and return it in string format.
     *
     * @return The private key extracted from the certificate store.
     */
    public String getPrivateKeyString()
    {
        if ( CertificateKeyUtil.counter == 1 )
        {
            return this.getOpenSshPrivateKey();
        }

        return this.getPrivateKeyEncoded();
    }

    /**
     * Export the public key and return it in string format.
     *
     * @return The public key extracted from the certificate store.
     */
    public String getPublicKeyString()
    {
        if ( CertificateKeyUtil.counter == 1 )
        {
            return this.getOpenSshPublicKey();
        }

        return this.getPublicKeyEncoded();
    }

    /**
     * Get the encoded private key from the store.
     *
     * @return The private key extracted from the certificate store.
     */
    public String getPrivateKeyEncoded()
    {
        if ( this.store == null )
        {
            return "";
        }
        return this.store.getPrivateKeyEncoded( this.certInfo.getCatalog(), this.alias );
    }

    /**
     * Get an encoding of the public key from the key store, if possible.
     *
     * @return Encoded public key if the certificate has it.
     */
    public String getPublicKeyEncoded()
    {
        if ( this.store == null )
        {
            return "";
        }
        return this.store.getPublicKeyEncoded( this.certAlias, this.encodedCert );
    }

    /**
     * Export the private key text, if a private key exists.
     *
     * @return The exported private key, or an empty string.
     */
    public String getOpenSshPrivateKey()
    {
        if ( this.store == null || !this.hasPrivateKey() )
        {
            return "";
        }

        return CertificateKeyUtil.exportKeyXml( this, true );
    }

    /**
     * Export the public key text.
     *
     * @return The exported public key, or an empty string.
     */
    public String getOpenSshPublicKey()
    {
        if ( this.store == null )
        {
            return "";
        }

        return CertificateKeyUtil.exportKeyXml( this, false );
    }

    /**
     * Get the key type: RSA, DSA, ECC or EdDSA.
     *
     * @return 1 for RSA, 2 for DSA, 3 for ECC, 4 for EdDSA, 255 for other algorithms, or 0 if unknown.
     */
    public int getKeyTypeCode()
    {
        if ( this.store == null )
        {
            return 0;
        }

        // -1 means not yet worked out. The result is cached after the first call, even when it is
        // 0 or 255.
        if ( this.keyType == -1 )
        {
            this.keyType = this.store.getKeyType();

            if ( this.keyType == -1 )
            {
                // When the store cannot tell the key type, it is mapped from the algorithm name:
                // RSA=1, DSA=2, ECC=3, EdDSA=4, anything else 255.
                String keyAlgorithm = this.getSignatureAlgorithm();

                if ( keyAlgorithm == null || keyAlgorithm.length() == 0 )
                {
                    this.keyType = 0;
                }

                else if ( keyAlgorithm.equals( "RSA" ) )
                {
                    this.keyType = 1;
                }

                else if ( keyAlgorithm.equals( "DSA" ) )
                {
                    this.keyType = 2;
                }

                else if ( keyAlgorithm.equals( "ECC" ) )
                {
                    this.keyType = 3;
                }

                else if ( keyAlgorithm.equals( "EdDSA" ) )
                {
                    this.keyType = 4;
                }

                else
                {
                    this.keyType = 255;
                }
            }
        }
        return this.keyType;
    }

	/**
	 * Get the public key signature algorithm type.
     *
     * @return The signature algorithm type.
	 */
    public String getSignatureAlgorithm()
    {
        if ( this.certInfo == null )
        {
            return "";
        }
        return this.certInfo.getAlias();
    }

	/**
     * Set the certificate signature algorithm.
     *
	 * @param sigAlgorithm The signature algorithm type.
	 */
    public void setSignatureAlgorithm( String sigAlgorithm )
    {
        if ( !this.isNew )
        {
            throw new ConfigException( 202,
                "This property may not be set when a certificate is loaded." );
        }

        if ( this.certInfo != null )
        {
            this.certInfo.setAlias( sigAlgorithm );
        }
    }

    /**
     * Get the certificate version.
     *
     * @return An integer value indicating the certificate version.
     */
    public int getVersion()
    {
        if ( this.certInfo == null )
        {
            return 0;
        }
        return this.certInfo.getDatabase();
    }

    /**
     * Get the serial number of a certificate as a hex string.
     *
     * @return The Serial Number of the certificate, as a hex string.
     */
    public String getSerialNumberHex()
    {
        if ( this.certInfo == null )
        {
            return "";
        }
        return this.certInfo.getCharset();
    }

    /**
     * Get the Issuer Distinguished Name of the certificate.
     *
     * @return The Issuer DN.
     */
    public String getIssuerDn()
    {
        if ( this.certInfo == null )
        {
            return "";
        }
        return this.certInfo.getEncoding();
    }

    /**
     * Get the public key size in bits.
     *
     * @return The public key size in bits as a string.
     */
    public String getPublicKeyBits()
    {
        // These three getters do not check for null; they require a loaded certificate.
        return this.certInfo.getDriver();
    }

    /**
     * Get the public key algorithm OID.
     *
     * @return The OID string for the public key algorithm.
     */
    public String getPublicKeyAlgorithmOid()
    {
        return this.certInfo.getPath();
    }

    /**
     * Get the public key algorithm parameters.
     *
     * @return The algorithm parameters if they are available with the algorithm.
     */
    public String getPublicKeyParams()
    {
        return this.certInfo.getLabel();
    }

    /**
     * Get the key usage in human-readable form.
     *
     * @return A comma-separated list of key usage names.
     */
    public String getKeyUsageText()
    {
        int bits = this.getKeyUsageMask();
        String result = "";

        if ( bits != 0 )
        {
            for ( int i = 0; i < CertificateInfo3.keyUsageBits.length; i++ )
            {
                // Names are matched from the high bit down. Example: 0xA0 gives "Digital
                // Signatures, Key Encryption".
                if ( ( bits & CertificateInfo3.keyUsageBits[i] ) == CertificateInfo3.keyUsageBits[i] )
                {
                    if ( result.length() > 0 )
                    {
                        result += ", ";
                    }
                    result += CertificateInfo3.keyUsageNames[i];
                }
                // Each known bit is cleared so only unnamed bits remain for the "Other Purposes"
                // text. Because the mask is 0xFF, this is always empty.
                bits &= ~CertificateInfo3.keyUsageBits[i];
            }
        }

        if ( bits != 0 )
        {
            if ( result.length() > 0 )
            {
                result += ", ";
            }

            result += "Other Purposes: " + StringUtil3.toHex( (long)bits, 4 );
        }
        return result;
    }

    /**
     * Set the certificate usage flags in human-readable form.
     *
     * @param value A comma-separated list of key usage purposes.
     */
    public void setKeyUsage( String value )
    {
        if ( !this.isNew )
        {
            throw new ConfigException( 202,
                "This property may not be set when a certificate is loaded." );
        }

        int keyUsageBits = 0;
        String[] keyUsage = StringUtil3.split( value, "," );

        for ( int i = 0; i < keyUsage.length; i++ )
        {
            String keyName = keyUsage[i].trim();

            for ( int j = 0; j < CertificateInfo3.keyUsageNames.length; j++ )
            {
                // Names are matched without regard to case; unknown names are ignored without
                // error.
                if ( StringUtil3.equalsIgnoreCase( keyName, CertificateInfo3.keyUsageNames[j] ) )
                {
                    keyUsageBits |= CertificateInfo3.keyUsageBits[j];
                }
            }
        }
        this.setKeyUsageBits( keyUsageBits );
    }

    /**
     * Get the public key purpose or usage as an integer.
     *
     * @return The key usage bits.
     */
    public int getKeyUsageMask()
    {
        int result = 0;
        byte[] usages = this.getExtension( "2.5.29.15" );

        if ( usages != null && usages.length != 0 )
        {
            FixedBytesMessage msg = new FixedBytesMessage();
            msg.decode( usages );

            // Only the low byte is kept, which covers exactly the eight named usage bits.
            result = StringUtil3.unsignedValue( msg.content, 0, msg.content.length ) & 0xFF;
        }
        return result;
    }

    public int getKeyUsageValue() { return getKeyUsageMask(); }

    // The stores keep the public key size in bits in the info's database field.
    public int getKeyLength() { return this.certInfo == null ? 0 : this.certInfo.getDatabase(); }

    /**
     * Set the public key purpose or usage as an integer; zero or less removes the extension.
     *
     * @param value The key usage bits.
     */
    public void setKeyUsageBits( int value )
    {
        if ( !this.isNew )
        {
            throw new ConfigException( 202,
                "This property may not be set when a certificate is loaded." );
        }

        // Zero or a negative value removes the extension instead of encoding an empty one.
        if ( value > 0 )
        {
            FixedBytesMessage keyUse = new FixedBytesMessage();
            // The value is written as two bytes. Example: 0x80 becomes the bytes 00 80.
            keyUse.content = StringUtil3.intToBytes( value, 2 );

            this.setExtension( "2.5.29.15", keyUse.encode() );
        }
        else
        {
            if ( this.extensions == null )
            {
                this.getExtensions();
            }

            if ( this.extensions != null )
            {
                for ( int i = 0; i < this.extensions.size(); i++ )
                {
                    if ( "2.5.29.15".equals( ((CertExtension)this.extensions.elementAt( i )).getOid() ) )
                    {
                        this.extensions.removeElementAt( i );
                        // Only the first matching extension is removed.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Get the subject key ID for a certificate.
     *
     * @return subject key ID of the certificate.
     */
    public String getSubjectKeyId()
    {
        if ( this.certInfo == null )
        {
            return "";
        }
        return this.certInfo.getComment();
    }

    /**
     * Get the PrivateKey for the certificate.
     *
     * @return The private key extracted from the certificate store.
     */
    public PrivateKey getPrivateKey()
    {
        if ( this.store == null )
        {
            return null;
        }

        return this.store.getPrivateKey( this.certInfo.getCatalog(), this.alias );
    }

    /**
     * Get a public key object from a keystore if possible.
     *
     * @return The specified public key object or null if it does not exist.
     */
    public PublicKey getPublicKey()
    {
        if ( this.store == null )
        {
            return null;
        }
        return this.store.getPublicKey( this.certAlias, this.encodedCert );
    }

    /**
     * Get the X509Certificate for this CertificateInfo.
     *
     * @return The system X509Certificate object represented by this class.
     */
    public X509Certificate getX509Certificate()
    {
        if ( this.store == null )
        {
            return null;
        }
        return this.store.getX509Certificate();
    }

    /**
     * Set the X509Certificate for this CertificateInfo.
     *
     * @param value The system X509Certificate object represented by this class.
     */
    public void setX509Certificate( X509Certificate value )
    {
        // Without a store, a platform key store is created so the given certificate can be held.
        if ( this.store == null )
        {
            this.store = new KeyStoreCertificateStore();
        }

        this.store.setCertificate( value );
        // The subject DN becomes the alias passed to loadInfo. This does not set loaded, so the
        // store setters stay usable.
        this.certInfo = this.store.loadInfo( value.getSubjectDN().getName(), EMPTY_BYTES );
    }

    /**
     * Get the MD5 hash for the public key.
     *
     * @return A hex string containing the MD5 public key fingerprint.
     */
    public String getMd5Fingerprint()
    {
        return this.getFingerprint( "MD5" );
    }

    /**
     * Get the public key fingerprint for the specified algorithm.
     *
     * @return A hex string containing the public key fingerprint.
     */
    public String getFingerprint( String algorithm )
    {
        String fingerprint = "";

        try
        {
            PacketBuffer3 key = new PacketBuffer3();
            PublicKey publicKey = this.getPublicKey();

            // When no key object is available, the key is taken from its PEM encoding through a
            // temporary certificate object.
            if ( publicKey == null && this.getPublicKeyEncoded().length() > 0 )
            {
                CertificateInfo3 certInfo = new CertificateInfo3( StringUtil3.fromPem( this.getPublicKeyEncoded() ) );
                publicKey = certInfo.getPublicKey();
            }

            if ( publicKey != null )
            {
                // The blob follows the SSH wire layout: the type name, then length-prefixed
                // numbers. For RSA the exponent comes before the modulus.
                if ( this.getKeyTypeCode() == 1 )
                {
                    RSAPublicKey certKey = (RSAPublicKey)publicKey;

                    if ( certKey == null && this.getPublicKeyEncoded().length() > 0 )
                    {
                        CertificateInfo3 certInfo = new CertificateInfo3( StringUtil3.fromPem( this.getPublicKeyEncoded() ) );
                        certKey = (RSAPublicKey)certInfo.getPublicKey();
                    }

                    if ( certKey != null )
                    {
                        key.writeString( "ssh-rsa" );
                        key.writeLengthPrefixed( certKey.getPublicExponent().toByteArray() );
                        key.writeLengthPrefixed( certKey.getModulus().toByteArray() );
                    }
                }
                else if ( this.getKeyTypeCode() == 2 )
                {
                    DSAPublicKey certKey = (DSAPublicKey)publicKey;

                    if ( certKey != null )
                    {
                        key.writeString( "ssh-dss" );
                        key.writeLengthPrefixed( certKey.getParams().getP().toByteArray() ); // Prime
                        key.writeLengthPrefixed( certKey.getParams().getQ().toByteArray() ); // Subprime
                        key.writeLengthPrefixed( certKey.getParams().getG().toByteArray() ); // Base
                        key.writeLengthPrefixed( certKey.getY().toByteArray() );
                    }
                }
                else if ( this.getKeyTypeCode() == 3 )
                {
                    ECPublicKey certKey = (ECPublicKey)publicKey;

                    if ( certKey != null )
                    {
                        EncryptedEcKey.writeEcdsaPublicKey( certKey, key );
                    }
                }
                else if ( this.getKeyTypeCode() == 4 )
                {
                    EdDsaPublicKey certKey = (EdDsaPublicKey)publicKey;

                    if ( certKey != null )
                    {
                        CryptoParams2 cp = new CryptoParams2();
                        cp.length = certKey.getPoint().getValue();
                        cp.iv = certKey.toBytes();
                        SshEdKeyHandler.applySshAlgorithm( cp, key );
                    }
                }
            }

            // Generate the hash/fingerprint.
            if ( key.getLength() > 0 )
            {
                // MD5 is the default; only the names SHA1 and SHA256 choose other hashes, ignoring
                // case.
                int fpType = 6;

                if ( algorithm.equalsIgnoreCase( "SHA1" ) )
                {
                    fpType = 7;
                }
                else if ( algorithm.equalsIgnoreCase( "SHA256" ) )
                {
                    fpType = 15;
                }

                byte[] hashSig = key.toByteArray();
                // Hash the key blob, then convert the digest to text.
                byte[] digest = StringUtil3.transform( fpType, hashSig );
                // The digest is turned into hex text, then split into colon-separated pairs, for
                // example "ab:cd:…".
                digest = StringUtil3.transform( 8, digest );

                // Apply the proper format for the fingerprint.
                int fpIndex = 0;

                while ( fpIndex < digest.length )
                {
                    fingerprint += (char)digest[fpIndex++];
                    fingerprint += (char)digest[fpIndex++];

                    if ( fpIndex < digest.length )
                    {
                        fingerprint += ":";
                    }
                }
            }
        }
        catch ( ConfigException ex )  { }

        return fingerprint;
    }

    /**
     * Get a flag indicating whether the certificate is self signed.
     *
     * @return True if the certificate is self signed, otherwise False.
     */
    public boolean isSelfSigned()
    {
        return this.certInfo != null && this.certInfo.isEnabled();
    }

    /**
     * Get the setting indicating whether the builtin certificate store should be used.
     *
     * @return True if the builtin certificate store should be used, or else False.
     */
    public boolean usesBuiltInStore()
    {
        // The built-in store is used whenever the platform API is off, whatever the per-object
        // flag says.
        return this.useBuiltInStore || !CryptoBase2.usePlatformSecurityApi;
    }

    /**
     *  Return a clone of this object.
     *
     *  @exception CloneNotSupportedException Exception occurred.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // This is a shallow clone: the store, the extension Vector and the arrays are shared with
        // the original.
        return super.clone();
    }
}
