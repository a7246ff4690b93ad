package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

/**
 * Provides an interface for managing certificate stores.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class CertStore extends SecurityProviderBase
{
    //==========================================================================
    //  Action codes
    //==========================================================================

    //The running action; 0 when idle.
    private int action = 0;

    //==========================================================================
    //  Private members
    //==========================================================================

    //The certificate currently referenced by the driver.
    private KeyCertificate certificate = null;

    //The certificate store type.
    protected String storeName = "";
    // Store type 4 selects JavaKeyStore in createStore.
    protected int storeType = 4;
    protected byte[] storeBytes = EMPTY_BYTES;
    protected String storePath = "";
    protected String password = "";

    //The output buffer.
    private StringBuffer output = new StringBuffer();

    //The generation parameters.
    private int validityDays = 1 * 365;
    private int validityOffset = 0;
    private String signatureAlgorithm = "SHA256";
    private Vector subjects = new Vector();
    // This default key length is passed to store.create when a certificate is generated.
    private int keyLength = 2048;

    private String[] outputFormats = new String[]{"PEM"};
    private String[] exportFormats = new String[]{"PFX"};
    private String comment = "";

    //The generated certificate.
    private byte[] exportedCert = EMPTY_BYTES;

    //The data listener
    private DataSink3 listener = null;
    
    //==========================================================================
    //  Constructor
    //==========================================================================

    public CertStore(Object exchange, Object busyMutex)
    {
        super(busyMutex);

        if (exchange instanceof DataSink3)
            this.listener = (DataSink3)exchange;
    }

    //==========================================================================
    //  Action invocation methods
    //==========================================================================

    /**
     * Interrupts the running action, if any, by setting a pending error.
     */
    void checkInterrupt()
    {
        // Only flags an error on a running action. The worker picks it up through
        // throwPendingErrors, and when idle nothing happens.
        synchronized (syncObject)
        {
            if (action != 0)
                setPendingError(new DriverException(301, "Interrupted."));
        }
    }

    /**
     * Ensures that the driver is not busy.  If so, raises an error.
     */
    private void ensureIdle()
    {
        synchronized (syncObject)
        {
            // At most one action runs at a time. A second caller gets error 143 instead of
            // waiting.
            if (action != 0)
                throw new DriverException(143, "Busy performing other action.");

            // An error left over from a previous action is raised here, before a new action can
            // begin.
            throwPendingErrors();
        }
    }

    /**
     * Creates the accessor for the current store type and opens it.
     */
    private StoreAccessor createStore()
    {
        StoreAccessor sa = null;

        // Order matters. Types 11 and 12 always use the PKCS7 parser, even when the platform API
        // is enabled. Any other type below 6 that is not listed is rejected.
        if (storeType == 11 || storeType == 12)
            sa = new Pkcs7CertificateParser();
        else if (SecurityProviderBase.usePlatformSecurityApi || (storeType == 5 || storeType == 4))
            sa = new JavaKeyStore();
        else if (storeType == 3 || storeType == 2)
            sa = new JavaKeyStore();
        else if (storeType < 6)
            throw new DriverException(271, "Store type not supported.");
        else
            sa = new CertificateStore();

        // The accessor opens with the current type, bytes and path, so those setters have to be
        // called before the action.
        sa.writeBlock(storeType, storeBytes, storePath);

        return (sa);
    }

    /**
     * Performs an action on the store.
     */
    public void performAction(int actionCode)
    {
        // Code 0 means interrupt and never starts an action.
        if (actionCode == 0)
        {
            checkInterrupt();
            return;
        }

        synchronized (syncObject)
        {
            // ensureIdle locks the same monitor again, which is allowed because Java monitors are
            // reentrant. Checking and claiming the action inside one lock stops two callers from
            // both starting.
            ensureIdle();

            action = actionCode;
        }

        // The selected certificate is restored afterwards, so an action cannot change the
        // selection.
        KeyCertificate saveCert = certificate;
        try
        {
            switch (actionCode)
            {
                case 1 :
                case 4 :
                    throw new DriverException(702, "Functionality not available");
                
                case 2 :
                    //List the certificates in the store.
                    StoreAccessor store = createStore();
                    try
                    {
                        store.saveStore(this);
                    }
                    catch (Exception ex)
                    {
                        throw new DriverException(274, "Cannot get certificate list: " + DriverException.messageOf(ex));
                    }
                    break;
                
                case 3 :
                    //List the chain of the selected certificate.
                    if (certificate == null)
                        throw new DriverException(274, "Cannot get certificate chain: a certificate has not be selected.");

                    Certificate[] chain = null;
                    try
                    {
                        chain = certificate.getCertificateChain();
                    }
                    catch (Exception ex)
                    {
                        throw new DriverException(274, "Cannot get certificate chain: " + DriverException.messageOf(ex));
                    }
                    // Entries that are not X.509 are skipped. The two trailing values are always
                    // logged as 0.
                    for (int i = 0; i < chain.length; i++)
                    {
                        if (chain[i] instanceof X509Certificate)
                        {
                            X509Certificate x509 = (X509Certificate)chain[i];
                            String subjectName = x509.getSubjectDN().getName();
                            String issuerName = x509.getIssuerDN().getName();
                            // The serial number is written in hexadecimal, for example 255 becomes
                            // "ff".
                            String serialNumber = x509.getSerialNumber().toString(16);
                            logEntryHex(x509.getEncoded(), subjectName, issuerName, serialNumber, 0, 0);
                        }
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            // Errors are stored rather than thrown here, so the finally block can reset the state
            // and then raise them.
            setPendingError(e);
        }
        finally
        {
            synchronized (syncObject)
            {
                certificate = saveCert;
                // Clearing the action before throwPendingErrors leaves the store idle even when
                // that call throws.
                action = 0;
                throwPendingErrors();
            }
        }
    }

    //==========================================================================
    //  Certificate store methods
    //==========================================================================

    /**
     * Gets the store bytes.
     */
    public byte[] getStoreBytes()
    {
        return storeBytes;
    }

    /**
     * Gets the store path, if the store is stored on disk.
     */
    public String getStorePath()
    {
        return storePath;
    }

    /**
     * Gets the store type.
     */
    public int getStoreType()
    {
        return storeType;
    }

    /**
     * Gets the currently selected certificate.
     */
    public KeyCertificate getCertificate()
    {
        return certificate;
    }

    /**
     * Gets the new certificate extensions.
     */
    public Vector getSubjects()
    {
        // While a certificate is selected, its extensions replace the stored subject list.
        if (certificate != null)
            subjects = certificate.getExtensions();
        return subjects;
    }

    /**
     * Sets the currently selected certificate.
     */
    public void setCertificate(KeyCertificate certificate)
    {
        this.certificate = certificate;
    }

    /**
     * Sets the store bytes.
     */
    public void setStoreBytes(byte[] value)
    {
        // The value must not be null. The whole array is copied, so later changes to the caller's
        // array have no effect.
        setStoreBytesRange(value, 0, value.length);
    }

    /**
     * Sets the store bytes range.
     */
    public void setStoreBytesRange(byte[] value, int pos, int len)
    {
        this.storeBytes = StringUtil5.copyRange(value, pos, len);
    }

    /**
     * Sets the store path, if the store is stored on disk.
     */
    public void setStorePath(String value)
    {
        storePath = value;
    }

    /**
     * Sets the store type.
     */
    public void setStoreType(int value)
    {
        storeType = value;
    }

    //==========================================================================
    //  Store accessor methods
    //==========================================================================

    /**
     * Logs an entry during any method that generates data.
     */
    public void logEntry(byte[] bytes, String key1, String key2, String key3, boolean value)
    {
        if (listener != null)
            listener.writeRecordFlagged(bytes, key1, key2, key3, value);
        
        // output is replaced by listCertificates and listChain; before either one, entries are
        // collected in the initial buffer.
        output.append(key1 + '\t' + key2 + '\t' + key3 + '\t' + value + TextUtil.newLine());
    }

    /**
     * Logs an entry during any method that generates data.
     */
    public void logEntryHex(byte[] bytes, String key1, String key2, String key3, int value1, int value2)
    {
        synchronized (syncObject)
        {
            if (listener != null)
                listener.writeRecord(bytes, key1, key2, key3, value1, value2);

            output.append(key1 + '\t' + key2 + '\t' + key3 + '\t' + Integer.toHexString(value1) + '\t' + Integer.toHexString(value2) + TextUtil.newLine());
        }
    }

    //==========================================================================
    //  Certificate generation methods
    //==========================================================================

    /**
     * Gets the number of days a certificate should be valid.  (Default is 365.)
     */
    public int getValidityDays()
    {
        return validityDays;
    }

    /**
     * Sets the number of days a certificate should be valid.  (Default is 365.)
     */
    public void setValidityDays(int value)
    {
        validityDays = value;
    }

    /**
     * Gets the algorithm used to sign the certificate.
     */
    public String getSignatureAlgorithm()
    {
        return signatureAlgorithm;
    }

    /**
     * Sets the algorithm used to sign the certificate.
     */
    public void setSignatureAlgorithm(String value)
    {
        // A null value is stored as an empty string, so the getter never returns null.
        signatureAlgorithm = (value == null) ? "" : value;
    }

    /**
     * Gets the key length to use for generating the key.
     */
    public int getKeyLength()
    {
        return keyLength;
    }

    /**
     * Sets the key length to use for generating the key.
     */
    public void setKeyLength(int value)
    {
        keyLength = value;
    }

    //==========================================================================
    //  Certificate store methods
    //==========================================================================

    /**
     * Lists system certificate stores for the current user.
     */
    public String listCertificateStores()
    {
        throw new DriverException(702, "ListCertificateStores is not available in Java.");
    }

    /**
     * Lists system certificate stores machine user.
     */
    public String listMachineStores()
    {
        throw new DriverException(702, "ListMachineStores is not available in Java.");
    }

    /**
     * Lists the certificates in a certificate store.
     */
    public String listCertificates()
    {
        // A fresh buffer for each call keeps results from earlier listings out. The logEntry
        // callbacks append to it during the action.
        output = new StringBuffer();
        performAction(2);
        return output.toString();
    }

    /**
     * Lists the certificates in the selected certificate's chain.
     */
    public String listChain()
    {
        output = new StringBuffer();
        performAction(3);
        return output.toString();
    }

    /**
     * Clears the pending action.
     */
    public void clearAction()
    {
        // Resets the action without locking and without raising pending errors.
        this.action = 0;
    }

    /**
     * Generates a Certificate Signing Request (CSR).
     */
    public String generateCsr(String commonName, String keyContainer)
    {
        throw new DriverException(702, "GenerateCSR is not available in Java.");
    }

    /**
     * Signs a Certificate Signing Request (CSR).
     */
    public String signCsr(byte[] csrBytes, long serialNumber)
    {
        throw new DriverException(702, "SignCSR is not available in Java.");
    }

    /**
     * Parses a certificate signing request and selects the certificate made from it; returns the
     * text form of the request.
     */
    public String selectCertificate(String serialNumber)
    {
        String[] keyContainer = new String[1];
        // The one-element array is an out parameter that receives the text form of the request.
        certificate = CertUtils.parseCsr(serialNumber, keyContainer);
        return keyContainer[0];
    }

    /**
     * Imports the signed certificate where the key container is the current "Key Container" value.
     */
    public void importSignedCsr(byte[] newCertBytes, String newCommonName)
    {
        throw new DriverException(702, "ImportSignedCSR is not available in Java.");
    }

    /**
     * Stores a private key.
     */
    public void createKey(String keyContainer)
    {
        throw new DriverException(702, "CreateKey is not available in Java.");
    }

    /**
     * Deletes a key from a certificate store.
     */
    public void deleteKey(String keyContainer)
    {
        throw new DriverException(702, "DeleteKey is not available in Java.");
    }

    /**
     * Lists the keys in the key store.
     */
    public String listKeys()
    {
        throw new DriverException(702, "ListKeys is not available in Java.");
    }

    /**
     * Creates a certificate; if a certificate is selected, it is passed along as the issuer.
     */
    public void createCertificate(String commonName, int signatureHashAlgorithm)
    {
        if (usePlatformSecurityApi)
            throw new DriverException(702, "CreateCertificate is not available in Java.");
        else
        {
            StoreAccessor store = createStore();
            try
            {
                // A selected certificate is passed along as the issuer. With none selected, the
                // new certificate is self-signed through a null issuer.
                store.writeEntry(commonName, signatureHashAlgorithm, validityOffset, validityDays, null, (certificate == null) ? null : certificate.getCertificate(), getSubjects(), "", keyLength, signatureAlgorithm);
            }
            finally
            {
                // The store is closed even when create fails, and in that case the selection is
                // left unchanged.
                store.close();
            }

            // The new certificate is then selected by common name from the same store settings.
            certificate = new KeyCertificate(storeType, storeBytes, storePath, commonName);
        }
    }

    /**
     * Creates a certificate signed by a supplied Certificate Authority (CA).
     */
    public void issueCertificate(String commonName, int signatureHashAlgorithm)
    {
        throw new DriverException(702, "IssueCertificate is not available in Java.");
    }

    /**
     * Permanently deletes the certificate.
     */
    public void deleteCertificate()
    {
        if (storeBytes == null)
            throw new DriverException(271, "A certificate store must be selected prior to this operation.");

        if (certificate == null)
            throw new DriverException(272, "A certificate must be specified prior to this operation.");

        certificate.deleteEntry();
        certificate = null;
    }

    /**
     * Loads the certificate from the specified value.
     */
    public void loadCertificate(String certPem)
    {
        certificate = new KeyCertificate(certPem);
    }

    /**
     * Exports the selected certificate to a file.
     */
    public void exportToFile(String filePath)
    {
        if (certificate == null)
            throw new DriverException(272, "A certificate must be specified prior to this operation.");

        String certOutputFormat = "";
        // Only the first "|" field chooses the format. An empty list falls through to PEM.
        if (outputFormats.length > 0)
            certOutputFormat = outputFormats[0];

        byte[] toWrite = EMPTY_BYTES;
        if (certOutputFormat.equalsIgnoreCase("OpenSSHPublicKey") || certOutputFormat.equalsIgnoreCase("SSH2PublicKey"))
        {
            PacketBuffer buffer = new PacketBuffer();
            if (certificate.getKeyType() == 1)
            {
                buffer.writeString("ssh-rsa");
                RSAPublicKey key = (RSAPublicKey)certificate.getPublicKey();
                // The exponent comes before the modulus, for example e=65537 is written as length
                // 3 followed by the bytes 01 00 01. For DSA the order is p, q, g, then y.
                buffer.writeLengthPrefixed(key.getPublicExponent().toByteArray());
                buffer.writeLengthPrefixed(key.getModulus().toByteArray());
            }
            else if (certificate.getKeyType() == 2)
            {
                buffer.writeString("ssh-dss");
                DSAPublicKey key = (DSAPublicKey)certificate.getPublicKey();
                buffer.writeLengthPrefixed(key.getParams().getP().toByteArray());
                buffer.writeLengthPrefixed(key.getParams().getQ().toByteArray());
                buffer.writeLengthPrefixed(key.getParams().getG().toByteArray());
                buffer.writeLengthPrefixed(key.getY().toByteArray());
            }

            if (certOutputFormat.equalsIgnoreCase("OpenSSHPublicKey"))
            {
                String key = "";
                if (certificate.getKeyType() == 1)
                    key = "ssh-rsa ";
                else if (certificate.getKeyType() == 2)
                    key = "ssh-dss ";

                // The encoded blob goes on a single line, so the line breaks are removed.
                key += StringUtil5.toBase64String(StringUtil5.toBase64Bytes(buffer.toByteArray())).replace("\r\n", "");
                if (comment.length() > 0)
                    key += " " + comment;

                toWrite = StringUtil5.toBytes(key);
            }
            else
            {
                // The second "|" field sets the SSH2 armor line length, for example
                // "SSH2PublicKey|64". It defaults to 72, and a non-numeric value throws
                // NumberFormatException.
                int ll = 72;
                if (outputFormats.length > 1)
                    ll = Integer.parseInt(outputFormats[1]);

                byte[] buff = buffer.toByteArray();
                toWrite = StringUtil5.armor(buff, "SSH2 PUBLIC KEY", 4, ll, comment);
            }
        }
        else if (certOutputFormat.equalsIgnoreCase("XML"))
        {
            toWrite = certificate.getXmlKeyInfo();
        }
        else if (certOutputFormat.equalsIgnoreCase("P7B"))
        {
            toWrite = certificate.getPkcs7();
        }
        else if (certOutputFormat.equalsIgnoreCase("PEM") || certOutputFormat.length() == 0)
        {
            toWrite = certificate.getPemCertificate();
        }
        else
        {
            String error = "CertificateOutputFormat \"" + certOutputFormat + "\" not supported.";
            throw new DriverException(202, error);
        }

        OutputStream file = null;
        try
        {
            file = new FileOutputStream(StringUtil5.toFile(filePath));
            file.write(toWrite, 0, toWrite.length);
        }
        catch (IOException ex)
        {
            throw new DriverException(304, "Cannot write to file: " + DriverException.messageOf(ex));
        }
        finally
        {
            try
            {
                if (file != null)
                    file.close();
            }
            catch (Exception e) { }
        }
    }

    /**
     * Exports the selected certificate to a key store.  The exported bytes are kept in the ExportedCert property;
     * if no path is specified, nothing is written.
     */
    public void exportKeyStore(String filePath, String password)
    {
        if (certificate == null)
            throw new DriverException(272, "A certificate must be specified prior to this operation.");

        // ExportedCert is updated before the path check, so it is refreshed even when nothing is
        // written.
        exportedCert = buildExport(password);

        OutputStream channel = null;
        if (StringUtil5.isBlank(filePath))
            return;

        try
        {
            // A false append flag truncates an existing file.
            channel = new FileOutputStream(filePath, false);
            channel.write(exportedCert);
            channel.flush();
        }
        catch (Exception ex)
        {
            throw new DriverException(288, "Cannot export certificate: " + DriverException.messageOf(ex));
        }
        finally
        {
            try
            {
                if (channel != null)
                    channel.close();
            }
            catch (IOException eio) { }
        }
    }

    /**
     * Works with the key store to store a key and certificate chain with the supplied alias, password, and certificate in the store.
     */
    public void setKeyEntryFromParts(String alias, String password, String certs)
    {
        //Create the KeyCertificate
        KeyCertificate kc = new KeyCertificate(2, alias, password, certs);

        //Choose the appropriate key
        String key = (this.password != null && this.password.length() > 0) ? this.password : ((password != null) ? password : "");

        //Create a key store
        StoreAccessor store = createStore();

        //Set the key entry
        store.setKeyEntry(kc.getProviderName(), kc.getX509Certificate(), kc.getPrivateKey(), key, kc.getCertificateChain());
    }

    public void installCertificate(String alias, String password, String certs) { setKeyEntryFromParts(alias, password, certs); }

    /**
     * Converts the certificate and key into the export format and returns the bytes.
     */
    private byte[] buildExport(String password)
    {
        //Get export format
        String exportFormat = (exportFormats.length > 0) ? exportFormats[0] : "";
        OutputStream channel = null;

        byte[] toWrite = EMPTY_BYTES;
        try
        {
            if (exportFormat.equalsIgnoreCase("PKCS8"))
            {
                //The PEM bytes are the exported bytes
                channel = new ByteArrayOutputStream();
                channel.write(StringUtil5.toBytes(CertUtil.encryptPrivateKeyPem(certificate.getPrivateKeyPem(), password)));
                channel.flush();
            }
            else if (exportFormat.equalsIgnoreCase("PKCS1") || exportFormat.equalsIgnoreCase("PEM"))
            {
                //Encrypt the PEM file, if needed.
                channel = new ByteArrayOutputStream();
                channel.write(StringUtil5.toBytes(CertUtil.decodeRsaPrivate(certificate.getPrivateKeyPem(), password)));
                channel.flush();
            }
            else if (exportFormat.length() == 0 || exportFormat.equalsIgnoreCase("PFX") || exportFormat.equalsIgnoreCase("PKCS12"))
            {
                //Now, create a key store
                KeyStore store;

                //Choose the appropriate export password
                char[] exportPassword = null;
                // The store password protects the key entry when one is set. Only the argument
                // protects the file.
                if (this.password != null && this.password.length() > 0)
                    exportPassword = this.password.toCharArray();
                else if (password != null && password.length() > 0)
                    exportPassword = password.toCharArray();

                char[] keyPassword = null;
                if (password != null && password.length() > 0)
                    keyPassword = password.toCharArray();

                store = CertUtil.openKeyStore(2, storeName);
                // Loading with null creates an empty keystore, so the export holds just this one
                // entry.
                store.load(null, null);
                store.setKeyEntry(certificate.getCommonName(), certificate.getPrivateKey(), exportPassword, certificate.getCertificateChain());
                channel = new ByteArrayOutputStream();
                store.store(channel, keyPassword);
            }
            else
            {
                throw new Exception("ExportFormat \"" + exportFormat + "\" not supported.");
            }

            //Now, return the exported bytes.
            return ((ByteArrayOutputStream)channel).toByteArray();
        }
        catch (Exception ex)
        {
            throw new DriverException(288, "Cannot export certificate: " + DriverException.messageOf(ex));
        }
        finally
        {
            try
            {
                if (channel != null)
                    channel.close();
            }
            catch (IOException eio) { }
        }
    }
    
    //==============
    //  Public methods
    //==============

    /**
     * Gets or sets one setting given as text ("name" or "name=value"), through handleConfig.
     */
    public String getCertProperty(String query) { return config(query); }

    /**
     * Gets settings from the provider.
     */
    @Override
    protected String handleConfig(ParseFeature feat) throws DriverException
    {
        if (feat.isNamed("CertFriendlyName"))
        {
            if (feat.isGet())
            {
                return (certificate != null) ? certificate.getSubjectName() : "";
            }
        }
        else if (feat.isNamed("CertValidityTime"))
        {
            if (feat.isGet())
                return "" + getValidityDays();
            else
                setValidityDays(feat.getIntValue());
        }
        else if (feat.isNamed("CertValidityOffset"))
        {
            if (feat.isGet())
                return "" + validityOffset;
            else
                validityOffset = feat.getIntValue();
        }
        else if (feat.isNamed("CertKeyLength"))
        {
            if (feat.isGet())
                return "" + getKeyLength();
            else
                setKeyLength(feat.getIntValue());
        }
        else if (feat.isNamed("CertSignatureAlgorithm"))
        {
            if (feat.isGet())
                return getSignatureAlgorithm();
            else
                setSignatureAlgorithm(feat.getStringValue());
        }
        else if (feat.isNamed("KeyFormat"))
        {
            // This value is a static on CertificateKeyUtil, so setting it affects every instance.
            if (feat.isGet())
                return "" + CertificateKeyUtil.counter;
            else
                CertificateKeyUtil.counter = feat.getIntValue();
        }
        else if (feat.isNamed("CertUsageFlags"))
        {
            if (feat.isGet())
            {
                return (certificate == null) ? "0" : "" + certificate.getKeyUsageBits();
            }
            else if (certificate != null)
            {
                // Editing requires the certificate to be marked new. The previous flag is restored
                // even if the setter throws.
                boolean saved = certificate.isNew();
                try
                {
                    certificate.setNew(true);
                    certificate.setKeyUsageBits(feat.getIntValue());
                }
                finally
                {
                    certificate.setNew(saved);
                }
            }
        }
        else if (feat.isNamed("CertUsage"))
        {
            if (feat.isGet())
            {
                return (certificate == null) ? "" : certificate.getKeyUsage();
            }
            else if (certificate != null)
            {
                boolean saved = certificate.isNew();
                try
                {
                    certificate.setNew(true);
                    certificate.setKeyUsage(feat.getStringValue());
                }
                finally
                {
                    certificate.setNew(saved);
                }
            }
        }
        else if (feat.isNamed("SubjectAltNames"))
        {
            if (feat.isGet())
            {
                return (certificate == null) ? "" : certificate.getSubjectAltNamesText();
            }
            else if (certificate != null)
            {
                boolean saved = certificate.isNew();
                try
                {
                    certificate.setNew(true);
                    certificate.setSubjectAltNames(feat.getStringValue());
                }
                finally
                {
                    certificate.setNew(saved);
                }
            }
        }
        else if (feat.isNamed("CertIsGenerated") && feat.isGet())
        {
            // Read only. A set request falls through to the base class.
            return "" + (certificate != null && certificate.isCa());
        }
        else if (feat.isNamed("CertificateOutputFormat"))
        {
            if (feat.isGet())
            {
                return StringUtil5.join(outputFormats, "|");
            }
            else
            {
                outputFormats = StringUtil5.split(feat.getStringValue(), "|", true);
            }
        }
        else if (feat.isNamed("ExportFormat"))
        {
            if (feat.isGet())
            {
                return StringUtil5.join(exportFormats, "|");
            }
            else
            {
                exportFormats = StringUtil5.split(feat.getStringValue(), "|", true);
            }
        }
        else if (feat.isNamed("CertComment"))
        {
            if (feat.isGet())
                return comment;
            else
                comment = feat.getStringValue();
        }
        else if (feat.isNamed("ExportedCert") && feat.isGet())
        {
            // Long exports are wrapped before formatting.
            return charsetMode.decodeText((ByteUtils.isBinary(exportedCert)) ? ByteUtils.transform(8, exportedCert) : exportedCert);
        }
        else
        {
            return super.handleConfig(feat);
        }

        // Set requests and unsupported gets on known names return an empty string.
        return "";
    }
}
