/*
 * Wraps one CertificateStore7 behind the KeyStoreApi methods. Each Cert* property method reads or
 * changes the store's selected certificate, the Store* methods read or change the store itself,
 * and each action method hands its arguments to the matching store call. Outside the constructor,
 * a ConfigException from the store is rethrown inside the unchecked CodedRuntimeException, so
 * callers handle no checked exceptions. The byte-array setters pass on a clone of their argument,
 * or a copied range of it, rather than the caller's array. The facade is passed to the store as
 * both of its first two constructor arguments, and the fire methods forward events to an optional
 * KeyStoreListener.
 */
package LanneTro;

import java.io.UnsupportedEncodingException;

/**
 * Every Cert* getter and setter calls store.getSelectedCert() each time it runs, so what it
 * touches depends on the last setCert or clearCert call, or on whatever the store itself then
 * reports as selected.
 */
public class KeyStoreFacade implements KeyStoreApi
{
    /**
     * Store type codes 0 to 17, taken by setStoreType and setCertStoreType. Both *TypeName
     * switches and both string parsers repeat this same list, so a new code has to be added in all
     * five places to stay consistent.
     */
    public static final int USER              =  0;
    public static final int MACHINE           =  1;
    public static final int PFXFILE           =  2;
    public static final int PFXBLOB           =  3;
    public static final int JKSFILE           =  4;
    public static final int JKSBLOB           =  5;
    public static final int PEMKEY_FILE       =  6;
    public static final int PEMKEY_BLOB       =  7;
    public static final int PUBLIC_KEY_FILE   =  8;
    public static final int PUBLIC_KEY_BLOB   =  9;
    public static final int SSHPUBLIC_KEY_BLOB = 10;
    public static final int P7BFILE           = 11;
    public static final int P7BBLOB           = 12;
    public static final int SSHPUBLIC_KEY_FILE = 13;
    public static final int PPKFILE           = 14;
    public static final int PPKBLOB           = 15;
    public static final int XMLFILE           = 16;
    public static final int XMLBLOB           = 17;

    /**
     * Created in the constructor and used by nearly every method here; dispose hands it
     * releaseResources.
     */
    private CertificateStore7 store = null;
    /**
     * May be null, in which case every fire method drops its event; setListener can replace it at
     * any time.
     */
    private KeyStoreListener listener = null;

    /**
     * Starts with no listener, so events are dropped until setListener supplies one.
     */
    public KeyStoreFacade()
    {
        this(null);
    }

    public KeyStoreFacade(KeyStoreListener listener)
    {
        // Assigned before the store is built, so the listener is already in place for any event
        // fired while the defaults below are applied.
        this.listener = listener;
        try
        {
            store = new CertificateStore7(this, this);
            // Raised only while the default settings are applied and lowered again after the try
            // block.
            store.initializing = true;
            store.setAutoCommit(false);
            // Defaults are store data from the text MY (platform charset bytes), an empty path and
            // type USER (0).
            store.setStoreData("MY".getBytes());
            store.setStorePath("");
            store.setStoreType(USER);
        }
        catch( ConfigException ex ) { /* ignored */ }
        // Runs after the catch, so the flag is cleared even when a default setter failed; such a
        // failure is swallowed, leaving the remaining defaults unapplied.
        store.initializing = false;
    }

    public void setListener(KeyStoreListener listener)
    {
        this.listener = listener;
    }

    public void clearCert()
    {
        try
        {
            // The cast makes the call resolve to the CertificateInfo3 overload of setSelectedCert
            // while passing null.
            store.setSelectedCert((CertificateInfo3)null);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCert()
    {
        try
        {
            // Selects a new CertificateInfo3 built by its no-argument constructor; the overloads
            // that follow differ only in which CertificateInfo3 constructor they use.
            store.setSelectedCert(new CertificateInfo3());
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCert( boolean privateKeyExtractable )
    {
        try
        {
            store.setSelectedCert(new CertificateInfo3(privateKeyExtractable));
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCert( String keyHexStr )
    {
        try
        {
            // keyHexStr goes to CertificateInfo3 unchanged; nothing is parsed or checked here.
            store.setSelectedCert(new CertificateInfo3(keyHexStr));
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCert( String keyHexStr, boolean privateKeyExtractable )
    {
        try
        {
            store.setSelectedCert(new CertificateInfo3(keyHexStr, privateKeyExtractable));
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCert( byte [] certEncoded )
    {
        try
        {
            // The clone means later writes to the caller's array do not reach the selected
            // certificate; a null array is passed on as null instead of failing on clone.
            store.setSelectedCert(new CertificateInfo3(certEncoded != null ? certEncoded.clone() : null));
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCert( byte [] certEncoded, boolean privateKeyExtractable )
    {
        try
        {
            store.setSelectedCert(new CertificateInfo3(certEncoded != null ? certEncoded.clone() : null, privateKeyExtractable));
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCert( int storeType, String subjectDn, String keyAlgorithm, String password )
    {
        try
        {
            // storeType is expected to be one of the codes above, but this method does no range
            // check before building the certificate.
            store.setSelectedCert(new CertificateInfo3(storeType, subjectDn, keyAlgorithm, password));
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCert( int storeType, String subjectDn, String keyAlgorithm, String password,
                          boolean keyExtractable )
    {
        try
        {
            store.setSelectedCert(new CertificateInfo3(storeType, subjectDn, keyAlgorithm, password,
                    keyExtractable));
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCert( int storeType, String subjectDn, String keyAlgorithm, byte [] keyEncoded )
    {
        try
        {
            // Same as the password form, with the key given as encoded bytes, cloned or passed as
            // null.
            store.setSelectedCert(new CertificateInfo3(storeType, subjectDn, keyAlgorithm,
                    keyEncoded != null ? keyEncoded.clone() : null));
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCert( int storeType, String subjectDn, String keyAlgorithm, byte [] keyEncoded,
                          boolean keyExtractable )
    {
        try
        {
            store.setSelectedCert(new CertificateInfo3(storeType, subjectDn, keyAlgorithm,
                    keyEncoded != null ? keyEncoded.clone() : null, keyExtractable));
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCert( int storeType, byte [] storeData, String storePassword, String subjectDn )
    {
        try
        {
            // Selects by store contents plus password and subject; storeData is cloned, null kept
            // as null.
            store.setSelectedCert(new CertificateInfo3(storeType, storeData != null ?
                    storeData.clone() : null, storePassword, subjectDn));
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCert( int storeType, byte [] storeData, String storePassword, String subjectDn,
                          boolean keyExtractable )
    {
        try
        {
            store.setSelectedCert(new CertificateInfo3(storeType, storeData != null ?
                    storeData.clone() : null, storePassword, subjectDn, keyExtractable));
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCert( int storeType, byte [] storeData, String storePassword, byte [] keyEncoded )
    {
        try
        {
            // Both storeData and keyEncoded are cloned independently, so either may be null
            // without affecting the other.
            store.setSelectedCert(new CertificateInfo3(storeType, storeData != null ?
                    storeData.clone() : null, storePassword, keyEncoded != null ?
                    keyEncoded.clone() : null));
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCert( int storeType, byte [] storeData, String storePassword, byte [] keyEncoded,
                          boolean keyExtractable )
    {
        try
        {
            store.setSelectedCert(new CertificateInfo3(storeType, storeData != null ?
                    storeData.clone() : null, storePassword, keyEncoded != null ?
                    keyEncoded.clone() : null, keyExtractable));
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public String getCertNotBefore()
    {
        // Getters have no try block, so anything thrown by the selected certificate reaches the
        // caller without being wrapped.
        return store.getSelectedCert().getNotBefore();
    }
    public byte [] getCertEncoded()
    {
        return store.getSelectedCert().getEncodedData();
    }
    public void setCertEncoded( byte [] value )
    {
        try
        {
            // The clone keeps the stored encoding independent of the caller's array after this
            // call.
            store.getSelectedCert().setEncodedCert(value != null ? value.clone() : null);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCertEncoded( byte [] value, int offset, int count )
    {
        try
        {
            // Instead of a clone, the certificate receives what StringUtil3.copyRange returns for
            // value, offset and count.
            store.getSelectedCert().setEncodedCert(StringUtil3.copyRange(value, offset, count));
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCertEncoded( String value )
    {
        try
        {
            // String.getBytes() encodes with the platform default charset, not the store charset
            // that setStoreData(String) uses; a null value throws NullPointerException, which the
            // catch does not wrap.
            store.getSelectedCert().setEncodedCert(value.getBytes());
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public String getCertNotAfter()
    {
        return store.getSelectedCert().getNotAfter();
    }
    public String getCertExtendedKeyUsage()
    {
        return store.getSelectedCert().getExtendedKeyUsage();
    }
    public void setCertExtendedKeyUsage( String value )
    {
        try
        {
            store.getSelectedCert().setExtendedKeyUsage(value);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public String getCertMd5Fingerprint()
    {
        return store.getSelectedCert().getMd5Fingerprint();
    }
    public String getCertIssuer()
    {
        return store.getSelectedCert().getIssuer();
    }
    public String getCertAlias()
    {
        return store.getSelectedCert().getAlias();
    }
    public void setCertAlias( String value )
    {
        try
        {
            store.getSelectedCert().setAlias(value);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public String getCertPrivateKey()
    {
        // Returns the string form given by getPrivateKeyString; hasCertPrivateKey below reports
        // presence as a boolean.
        return store.getSelectedCert().getPrivateKeyString();
    }
    public boolean hasCertPrivateKey()
    {
        return store.getSelectedCert().hasPrivateKey();
    }
    public String getCertKeyAlias()
    {
        return store.getSelectedCert().getKeyAlias();
    }
    public String getCertPublicKey()
    {
        return store.getSelectedCert().getPublicKeyString();
    }
    public String getCertSignatureAlgorithm()
    {
        return store.getSelectedCert().getSignatureAlgorithm();
    }
    public void setCertSignatureAlgorithm( String value )
    {
        try
        {
            store.getSelectedCert().setSignatureAlgorithm(value);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public int getCertVersion()
    {
        return store.getSelectedCert().getVersion();
    }
    public String getCertSerialNumber()
    {
        return store.getSelectedCert().getSerialNumberHex();
    }
    public String getCertIssuerDn()
    {
        return store.getSelectedCert().getIssuerDn();
    }
    public byte [] getCertStore()
    {
        // Adds no clone of its own, unlike the setCertStore setters.
        return store.getSelectedCert().getStoreBytes();
    }
    public void setCertStore( byte [] value )
    {
        try
        {
            store.getSelectedCert().setStoreBytes(value != null ? value.clone() : null);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCertStore( byte [] value, int offset, int count )
    {
        try
        {
            store.getSelectedCert().setStoreBytes(StringUtil3.copyRange(value, offset, count));
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCertStore( String value )
    {
        try
        {
            // Like setCertEncoded(String), this uses the platform default charset and fails on
            // null outside the catch.
            store.getSelectedCert().setStoreBytes(value.getBytes());
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public String getCertStorePassword()
    {
        return store.getSelectedCert().getPassword();
    }
    public void setCertStorePassword( String value )
    {
        try
        {
            store.getSelectedCert().setPassword(value);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public int getCertStoreType()
    {
        return store.getSelectedCert().getStoreType();
    }
    public String getCertStoreTypeName()
    {
        try
        {
            // Maps the selected certificate's code to the constant name, for example 5 gives
            // JKSBLOB; any code outside 0 to 17 raises ConfigException, which the catch rethrows
            // wrapped.
            int val = getCertStoreType();
            switch( val )
            {
                case 0: return "USER";
                case 1: return "MACHINE";
                case 2: return "PFXFILE";
                case 3: return "PFXBLOB";
                case 4: return "JKSFILE";
                case 5: return "JKSBLOB";
                case 6: return "PEMKEY_FILE";
                case 7: return "PEMKEY_BLOB";
                case 8: return "PUBLIC_KEY_FILE";
                case 9: return "PUBLIC_KEY_BLOB";
                case 10: return "SSHPUBLIC_KEY_BLOB";
                case 11: return "P7BFILE";
                case 12: return "P7BBLOB";
                case 13: return "SSHPUBLIC_KEY_FILE";
                case 14: return "PPKFILE";
                case 15: return "PPKBLOB";
                case 16: return "XMLFILE";
                case 17: return "XMLBLOB";
                default: throw new ConfigException("The Enum value '" + val + "' is invalid.");
            }
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCertStoreType( int storeType )
    {
        try
        {
            // The code is forwarded without a range check here.
            store.getSelectedCert().setStoreType(storeType);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setCertStoreType( String storeType )
    {
        try
        {
            // Names match regardless of case, so jksfile selects JKSFILE (4) through the int
            // overload. Null or an unknown name raises ConfigException, caught below and wrapped.
            // A failure inside the int overload already arrives wrapped as CodedRuntimeException
            // and passes straight through this catch.
            if( storeType == null )
                throw new ConfigException("The Enum string value can't be null.");
            else if( storeType.equalsIgnoreCase("USER") ) setCertStoreType(USER);
            else if( storeType.equalsIgnoreCase("MACHINE") ) setCertStoreType(MACHINE);
            else if( storeType.equalsIgnoreCase("PFXFILE") ) setCertStoreType(PFXFILE);
            else if( storeType.equalsIgnoreCase("PFXBLOB") ) setCertStoreType(PFXBLOB);
            else if( storeType.equalsIgnoreCase("JKSFILE") ) setCertStoreType(JKSFILE);
            else if( storeType.equalsIgnoreCase("JKSBLOB") ) setCertStoreType(JKSBLOB);
            else if( storeType.equalsIgnoreCase("PEMKEY_FILE") ) setCertStoreType(PEMKEY_FILE);
            else if( storeType.equalsIgnoreCase("PEMKEY_BLOB") ) setCertStoreType(PEMKEY_BLOB);
            else if( storeType.equalsIgnoreCase("PUBLIC_KEY_FILE") ) setCertStoreType(PUBLIC_KEY_FILE);
            else if( storeType.equalsIgnoreCase("PUBLIC_KEY_BLOB") ) setCertStoreType(PUBLIC_KEY_BLOB);
            else if( storeType.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB") ) setCertStoreType(SSHPUBLIC_KEY_BLOB);
            else if( storeType.equalsIgnoreCase("P7BFILE") ) setCertStoreType(P7BFILE);
            else if( storeType.equalsIgnoreCase("P7BBLOB") ) setCertStoreType(P7BBLOB);
            else if( storeType.equalsIgnoreCase("SSHPUBLIC_KEY_FILE") ) setCertStoreType(SSHPUBLIC_KEY_FILE);
            else if( storeType.equalsIgnoreCase("PPKFILE") ) setCertStoreType(PPKFILE);
            else if( storeType.equalsIgnoreCase("PPKBLOB") ) setCertStoreType(PPKBLOB);
            else if( storeType.equalsIgnoreCase("XMLFILE") ) setCertStoreType(XMLFILE);
            else if( storeType.equalsIgnoreCase("XMLBLOB") ) setCertStoreType(XMLBLOB);
            else throw new ConfigException("The Enum string value '" + storeType + "' is invalid.");
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public String getCertFriendlyName()
    {
        return store.getSelectedCert().getFriendlyName();
    }
    public void setCertFriendlyName( String value )
    {
        try
        {
            store.getSelectedCert().setCertAlias(value);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public String getCertSubjectAltNames()
    {
        return store.getSelectedCert().getSubjectAltNames();
    }
    public String getCertPublicKeyBits()
    {
        return store.getSelectedCert().getPublicKeyBits();
    }
    public String getCertPublicKeyAlgorithm()
    {
        return store.getSelectedCert().getPublicKeyAlgorithmOid();
    }
    public String getCertPublicKeyParams()
    {
        return store.getSelectedCert().getPublicKeyParams();
    }
    public String getCertKeyUsageText()
    {
        return store.getSelectedCert().getKeyUsageText();
    }
    public void setCertKeyUsage( String value )
    {
        try
        {
            // The text form goes to setKeyUsage and the int form below to setKeyUsageBits;
            // getCertKeyUsageText and getCertKeyUsage read back the matching forms.
            store.getSelectedCert().setKeyUsage(value);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public int getCertKeyUsage()
    {
        return store.getSelectedCert().getKeyUsageValue();
    }
    public void setCertKeyUsage( int keyUsage )
    {
        try
        {
            store.getSelectedCert().setKeyUsageBits(keyUsage);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public String getCertSubjectKeyId()
    {
        return store.getSelectedCert().getSubjectKeyId();
    }
    public void removeCertExtension( int index )
    {
        // The extension methods index the list from store.getCertificateList() starting at 0;
        // there is no range check or try block, so an error for a bad index reaches the caller
        // unwrapped.
        store.getCertificateList().removeElementAt(index);
    }
    public void clearCertExtensions()
    {
        // Empties that same list, so getCertExtensionCount then returns 0.
        store.getCertificateList().clear();
    }
    public void addCertExtension( String name, byte [] value, boolean critical )
    {
        // Appends at the end, so the new extension's index equals the count before the call; the
        // value bytes are cloned, null kept as null.
        store.getCertificateList().add(new CertExtension(name, value != null ? value.clone() : null, critical));
    }
    public int getCertExtensionCount()
    {
        return store.getCertificateList().size();
    }
    public boolean isCertExtensionCritical( int index )
    {
        // Each element is cast to CertExtension, so an element of any other type fails here with
        // ClassCastException.
        return ((CertExtension)store.getCertificateList().elementAt(index)).isCritical();
    }
    public String getCertExtensionName( int index )
    {
        return ((CertExtension)store.getCertificateList().elementAt(index)).getName();
    }
    public byte [] getCertExtensionValue( int index )
    {
        return ((CertExtension)store.getCertificateList().elementAt(index)).getValue();
    }
    public String getCertExtensionValueString( int index )
    {
        // Read before the try so the error message below can name the charset that failed.
        String charset = store.getCharset();
        try
        {
            byte [] data = ((CertExtension)store.getCertificateList().elementAt(index)).getValue();
            if( charset != "" )
                return new String(data, charset);
            // Used when the store's charset is empty, decoding with the platform default charset.
            return new String(data);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
        catch( UnsupportedEncodingException ex ) { throw new CodedRuntimeException(new ConfigException(
                "Cannot get CertExtensions_Value as String using charset '" + charset + "'. " +
                ex.getMessage())); }
    }
    public byte [] getStoreData()
    {
        return store.getStoreData();
    }
    public void setStoreData( byte [] value )
    {
        try
        {
            // The clone keeps the store's data separate from the caller's array; null is passed
            // through.
            store.setStoreData(value != null ? value.clone() : null);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setStoreData( byte [] value, int offset, int count )
    {
        try
        {
            store.setStoreData(StringUtil3.copyRange(value, offset, count));
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setStoreData( String value )
    {
        try
        {
            // Converts with StringUtil3.toBytes under the store's own charset, unlike
            // setCertEncoded(String).
            store.setStoreData(StringUtil3.toBytes(value, store.getCharset()));
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }

    public String getStorePath()
    {
        return store.getStorePath();
    }
    public void setStorePath( String value )
    {
        try
        {
            store.setStorePath(value);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public int getStoreType()
    {
        return store.getStoreType();
    }
    public String getStoreTypeName()
    {
        try
        {
            // Same mapping as getCertStoreTypeName, applied to the store's type instead of the
            // selected certificate's; for example the constructor's default gives USER.
            int val = getStoreType();
            switch( val )
            {
                case 0: return "USER";
                case 1: return "MACHINE";
                case 2: return "PFXFILE";
                case 3: return "PFXBLOB";
                case 4: return "JKSFILE";
                case 5: return "JKSBLOB";
                case 6: return "PEMKEY_FILE";
                case 7: return "PEMKEY_BLOB";
                case 8: return "PUBLIC_KEY_FILE";
                case 9: return "PUBLIC_KEY_BLOB";
                case 10: return "SSHPUBLIC_KEY_BLOB";
                case 11: return "P7BFILE";
                case 12: return "P7BBLOB";
                case 13: return "SSHPUBLIC_KEY_FILE";
                case 14: return "PPKFILE";
                case 15: return "PPKBLOB";
                case 16: return "XMLFILE";
                case 17: return "XMLBLOB";
                default: throw new ConfigException("The Enum value '" + val + "' is invalid.");
            }
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setStoreType( int value )
    {
        try
        {
            // Forwarded with no range check; the string overload below reaches the store through
            // this method.
            store.setStoreType(value);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void setStoreType( String value )
    {
        try
        {
            // Case-insensitive match onto the int overload, for example Pfxblob sets 3; null or an
            // unknown name raises ConfigException, wrapped by the catch below.
            if( value == null )
                throw new ConfigException("The Enum string value can't be null.");
            else if( value.equalsIgnoreCase("USER") ) setStoreType(USER);
            else if( value.equalsIgnoreCase("MACHINE") ) setStoreType(MACHINE);
            else if( value.equalsIgnoreCase("PFXFILE") ) setStoreType(PFXFILE);
            else if( value.equalsIgnoreCase("PFXBLOB") ) setStoreType(PFXBLOB);
            else if( value.equalsIgnoreCase("JKSFILE") ) setStoreType(JKSFILE);
            else if( value.equalsIgnoreCase("JKSBLOB") ) setStoreType(JKSBLOB);
            else if( value.equalsIgnoreCase("PEMKEY_FILE") ) setStoreType(PEMKEY_FILE);
            else if( value.equalsIgnoreCase("PEMKEY_BLOB") ) setStoreType(PEMKEY_BLOB);
            else if( value.equalsIgnoreCase("PUBLIC_KEY_FILE") ) setStoreType(PUBLIC_KEY_FILE);
            else if( value.equalsIgnoreCase("PUBLIC_KEY_BLOB") ) setStoreType(PUBLIC_KEY_BLOB);
            else if( value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB") ) setStoreType(SSHPUBLIC_KEY_BLOB);
            else if( value.equalsIgnoreCase("P7BFILE") ) setStoreType(P7BFILE);
            else if( value.equalsIgnoreCase("P7BBLOB") ) setStoreType(P7BBLOB);
            else if( value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE") ) setStoreType(SSHPUBLIC_KEY_FILE);
            else if( value.equalsIgnoreCase("PPKFILE") ) setStoreType(PPKFILE);
            else if( value.equalsIgnoreCase("PPKBLOB") ) setStoreType(PPKBLOB);
            else if( value.equalsIgnoreCase("XMLFILE") ) setStoreType(XMLFILE);
            else if( value.equalsIgnoreCase("XMLBLOB") ) setStoreType(XMLBLOB);
            else throw new ConfigException("The Enum string value '" + value + "' is invalid.");
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }

    public String lookupString( String name )
    {
        try
        {
            return store.lookupString(name);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void createCertificate( String password, int keyIndex )
    {
        try
        {
            // The action methods below pass their arguments to the store unchanged. Their results
            // and any events the store fires back through this facade come from the store; a
            // ConfigException is wrapped.
            store.createCertificate(password, keyIndex);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void createKey( String password )
    {
        try
        {
            store.createKey(password);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void deleteCertificate()
    {
        try
        {
            store.deleteCertificate();
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void deleteKey( String password )
    {
        try
        {
            store.deleteKey(password);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void exportCertificate( String password, String destStore )
    {
        try
        {
            store.exportCertificate(password, destStore);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public String generateCsr( String reserved, String subjectDN )
    {
        try
        {
            return store.generateCsr(reserved, subjectDN);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void importCertificate( String sourceStore, String certSubject, String keyPassword )
    {
        try
        {
            store.importCertificate(sourceStore, certSubject, keyPassword);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void importSignedCsr( byte [] certData, String csrNumber )
    {
        try
        {
            // certData is handed on without a clone, unlike the byte-array setters above.
            store.importSignedCsr(certData, csrNumber);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void issueCertificate( String csrNumber, int keySpec )
    {
        try
        {
            store.issueCertificate(csrNumber, keySpec);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public String listCertificateStores()
    {
        try
        {
            return store.listCertificateStores();
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public String listKeys()
    {
        try
        {
            return store.listKeys();
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public String listMachineStores()
    {
        try
        {
            return store.listMachineStores();
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public String listCertificates()
    {
        try
        {
            return store.listCertificates();
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void openCertificate( String subjectDn )
    {
        try
        {
            store.openCertificate(subjectDn);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public String findCertificate( String reserved )
    {
        try
        {
            return store.findCertificate(reserved);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void reset()
    {
        try
        {
            // Maps to the store's resetAction.
            store.resetAction();
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void saveCertificate( String destStore )
    {
        try
        {
            store.saveCertificate(destStore);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public String listCertificateChain()
    {
        try
        {
            return store.listCertificateChain();
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public String readStoreText( byte [] reserved, int apiReserved )
    {
        try
        {
            // The reserved array is passed without a clone.
            return store.readStoreText(reserved, apiReserved);
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }
    public void dispose()
    {
        try
        {
            // The null check keeps dispose from failing with NullPointerException when no store
            // exists.
            if( store != null )
                store.releaseResources();
        }
        catch( ConfigException ex ) { throw new CodedRuntimeException(ex); }
    }

    public void fireCertificate( byte [] certEncoded, String certSubject, String password, String certAlias,
                          int storeType, int keySpec )
    {
        // The fire methods forward their arguments unchanged when a listener is set and do nothing
        // otherwise, so events raised before setListener are lost.
        if( listener != null )
            listener.fireCertificate(certEncoded, certSubject, password, certAlias, storeType, keySpec);
    }
    public void fireCertRequest( byte [] csrEncoded, String subjectDn, String csrPin, String csrNumber,
                          boolean generateCsr )
    {
        if( listener != null )
            listener.fireCertRequest(csrEncoded, subjectDn, csrPin, csrNumber, generateCsr);
    }
    public void fireError( int errorCode, String desc )
    {
        if( listener != null )
            listener.fireError(errorCode, desc);
    }
    public void fireStoreItem( String source, int progress, String message, int column )
    {
        if( listener != null )
            listener.fireStoreItem(source, progress, message, column);
    }
    public void fireLog( String value )
    {
        if( listener != null )
            listener.fireLog(value);
    }
}
