/*
 * Wraps a CryptoEngine behind a flat, property-style API. The constructor builds the engine,
 * passing the wrapper itself in twice, and most public methods after that forward to it. Two
 * certificate slots are handled. The primary slot is installed through setCertificate and read
 * through getPrimary, and the secondary slot is installed through importCertificate and read
 * through getSecondary. Both receive a newly built CertificateWrapper, and caller byte arrays are
 * cloned first. Other groups cover a LocationSpec list, engine string and flag properties, byte
 * and text import, lifecycle calls and stream load/save. Outside the constructor, a
 * CodedException2 from the engine is rethrown as the unchecked CmsRuntimeException, and four
 * callback methods relay to an optional StatusListener.
 */
package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements RowSink2, and the instance itself is given to the engine at construction; the on*
 * methods at the end pass their arguments on to the listener.
 */
public class KeyStoreWrapper implements RowSink2
{
    /**
     * Created once in the constructor and never replaced; every delegating method dereferences it
     * without a null check, apart from disposeEngine.
     */
    private CryptoEngine engine = null;
    /**
     * May be null, both from the no-argument constructor and after setListener(null); each
     * callback tests it before use, so with no listener the event is simply dropped.
     */
    private StatusListener listener = null;


    /**
     * The cast selects the StatusListener constructor, so a wrapper without a listener still gets
     * the same default engine setup.
     */
    public KeyStoreWrapper() {
        this((StatusListener) null);
    }


    /**
     * Creates the engine and applies its defaults: not trusted, state "3DES", disabled. A
     * CodedException2 from any of these steps is caught here without being rethrown, unlike in the
     * other methods.
     */
    public KeyStoreWrapper(StatusListener listener) {
        this.listener = listener;
        try {
            // The wrapper passes itself for both constructor arguments, so both references the
            // engine receives point back at this object.
            engine = new CryptoEngine(this, this);
            // The initializing flag is raised only around the three default setters below and
            // lowered again after the try block.
            engine.initializing = true;
            engine.setTrusted(false);
            engine.setState("3DES");
            engine.setEnabled(false);
        }
        catch (CodedException2 e) {}
        // Runs outside the try, so the flag is lowered even when a default setter threw and its
        // exception was caught above.
        engine.initializing = false;
    }


    /**
     * Swaps the listener used by the four callbacks; the engine is not touched, and passing null
     * silences the callbacks.
     */
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }


    /**
     * Hands setCertificate a null wrapper. resetKeySource, by contrast, hands it a default-built
     * one; what each does to the primary slot is decided inside setCertificate.
     */
    public void clearKeySource()
    {
        try {
            engine.setCertificate((CertificateWrapper) null);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }


    public void resetKeySource()
    {
        try {
            engine.setCertificate(new CertificateWrapper());
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }


    /**
     * Each loadKeySource overload builds one new CertificateWrapper from its own arguments and
     * installs it with setCertificate. The overloads differ only in which wrapper constructor they
     * reach, and includingRoot is passed through unchanged where present.
     */
    public void loadKeySource(boolean includingRoot)
    {
        try {
            engine.setCertificate(new CertificateWrapper(includingRoot));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }


    public void loadKeySource(String storeFile)
    {
        try {
            engine.setCertificate(new CertificateWrapper(storeFile));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }


    public void loadKeySource(String storeFile, boolean includingRoot)
    {
        try {
            engine.setCertificate(new CertificateWrapper(storeFile, includingRoot));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }


    /**
     * The array is cloned before the wrapper sees it, so later changes to the caller's array
     * cannot reach what was loaded; null stays null instead of failing on clone.
     */
    public void loadKeySource(byte[] certBytes)
    {
        try {
            engine.setCertificate(new CertificateWrapper(certBytes != null ? (byte[])(certBytes.clone()) : null));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }


    public void loadKeySource(byte[] certBytes, boolean includingRoot)
    {
        try {
            engine.setCertificate(new CertificateWrapper(certBytes != null ? (byte[])(certBytes.clone()) : null, includingRoot));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }


    /**
     * Strings such as the file name, password and alias pass through as they are, since strings
     * are immutable; only byte arrays are cloned in this group.
     */
    public void loadKeySource(int storeType, String storeFile, String storePassword, String storeAlias)
    {
        try {
            engine.setCertificate(new CertificateWrapper(storeType, storeFile, storePassword, storeAlias));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }


    public void loadKeySource(int storeType, String storeFile, String storePassword, String storeAlias, boolean includingRoot)
    {
        try {
            engine.setCertificate(new CertificateWrapper(storeType, storeFile, storePassword, storeAlias, includingRoot));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }


    /**
     * Takes certificate bytes in the place of the alias; only certBytes is cloned, while the file
     * name and password go through unchanged.
     */
    public void loadKeySource(int storeType, String storeFile, String storePassword, byte[] certBytes)
    {
        try {
            engine.setCertificate(new CertificateWrapper(storeType, storeFile, storePassword, certBytes != null ? (byte[])(certBytes.clone()) : null));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }


    public void loadKeySource(int storeType, String storeFile, String storePassword, byte[] certBytes, boolean includingRoot)
    {
        try {
            engine.setCertificate(new CertificateWrapper(storeType, storeFile, storePassword, certBytes != null ? (byte[])(certBytes.clone()) : null, includingRoot));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }


    /**
     * Store contents arrive as bytes in this and the following overloads; storeBytes and, where
     * present, certBytes are cloned independently, each with its own null check.
     */
    public void loadKeySource(int storeType, byte[] storeBytes, String storePassword, String storeAlias)
    {
        try {
            engine.setCertificate(new CertificateWrapper(storeType, storeBytes != null ? (byte[])(storeBytes.clone()) : null, storePassword, storeAlias));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }


    public void loadKeySource(int storeType, byte[] storeBytes, String storePassword, String storeAlias, boolean includingRoot)
    {
        try {
            engine.setCertificate(new CertificateWrapper(storeType, storeBytes != null ? (byte[])(storeBytes.clone()) : null, storePassword, storeAlias, includingRoot));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }


    public void loadKeySource(int storeType, byte[] storeBytes, String storePassword, byte[] certBytes)
    {
        try {
            engine.setCertificate(new CertificateWrapper(storeType, storeBytes != null ? (byte[])(storeBytes.clone()) : null, storePassword, certBytes != null ? (byte[])(certBytes.clone()) : null));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }


    public void loadKeySource(int storeType, byte[] storeBytes, String storePassword, byte[] certBytes, boolean includingRoot)
    {
        try {
            engine.setCertificate(new CertificateWrapper(storeType, storeBytes != null ? (byte[])(storeBytes.clone()) : null, storePassword, certBytes != null ? (byte[])(certBytes.clone()) : null, includingRoot));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }


    /**
     * Primary getters call engine.getPrimary() anew on every call; the wrapper caches nothing, so
     * each read asks the engine again.
     */
    public String getPrimaryStorageName() {
        return engine.getPrimary().getName();
    }
    /**
     * Returns the array from getEncoded as it comes; inputs are cloned by this wrapper, outputs
     * are not.
     */
    public byte[] getPrimaryData() {
        return engine.getPrimary().getEncoded();
    }
    /**
     * Changes the bytes of the current primary object in place, rather than building and
     * installing a new wrapper as loadKeySource does.
     */
    public void setPrimaryData(byte[] certBytes)
    {
        try {
            engine.getPrimary().setCertBytes(certBytes != null ? (byte[])(certBytes.clone()) : null);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    /**
     * Sets only the region of certBytes selected by offset and length, as produced by
     * ByteUtil2.copyRange, so a caller can pass part of a larger buffer without copying it first.
     */
    public void setPrimaryDataRange(byte[] certBytes, int offset, int length)
    {
        try {
            engine.getPrimary().setCertBytes(ByteUtil2.copyRange(certBytes, offset, length));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    /**
     * String.getBytes() with no argument encodes with the platform default charset, not the
     * engine's charset; a null certText throws NullPointerException, which is not wrapped.
     */
    public void setPrimaryText(String certText)
    {
        try {
            engine.getPrimary().setCertBytes(certText.getBytes());
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getPrimaryAlias() {
        return engine.getPrimary().getNotAfter();
    }
    public String getPrimaryPassword() {
        return engine.getPrimary().getExtendedKeyUsage();
    }
    /**
     * Writes the extended key usage property of the primary, the same property getPrimaryPassword
     * reads.
     */
    public void setPrimaryPassword(String storePassword)
    {
        try {
            engine.getPrimary().setExtendedKeyUsage(storePassword);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getPrimaryContainer() {
        return engine.getPrimary().getMd5Fingerprint();
    }
    public String getPrimarySubject() {
        return engine.getPrimary().getFingerprint();
    }
    public String getPrimaryIssuer() {
        return engine.getPrimary().getAlias();
    }
    /**
     * Writes the alias property, which getPrimaryIssuer reads back.
     */
    public void setPrimaryIssuer(String alias)
    {
        try {
            engine.getPrimary().setAlias(alias);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getPrimaryThumbprint() {
        return engine.getPrimary().getEncodedKeyText();
    }
    public boolean isPrimaryFlag() {
        return engine.getPrimary().hasPrivateKey();
    }
    public String getPrimaryFriendlyName() {
        return engine.getPrimary().getStoreTypeName();
    }
    public String getPrimaryCommonName() {
        return engine.getPrimary().getEncodedCertText();
    }
    public String getPrimaryEmail() {
        return engine.getPrimary().getKeyAlgorithm();
    }
    /**
     * Writes the fingerprint property, which getPrimarySubject reads back; getPrimaryEmail reads
     * getKeyAlgorithm instead.
     */
    public void setPrimaryEmail(String fingerprint)
    {
        try {
            engine.getPrimary().setFingerprint(fingerprint);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public int getPrimaryKeyLength() {
        return engine.getPrimary().getKeySize();
    }
    public String getPrimaryProvider() {
        return engine.getPrimary().getSignatureAlgorithm();
    }
    public String getPrimaryVersion() {
        return engine.getPrimary().getSerialNumber();
    }

    /**
     * Key-store bytes are a separate property from the certificate bytes set by setPrimaryData;
     * the Raw setters below mirror the Data setters, including cloning and range copying, but
     * target setKeyStoreBytes.
     */
    public byte[] getPrimaryBytes() {
        return engine.getPrimary().getKeyStoreBytes();
    }
    public void setPrimaryRaw(byte[] certBytes)
    {
        try {
            engine.getPrimary().setKeyStoreBytes(certBytes != null ? (byte[])(certBytes.clone()) : null);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void setPrimaryRawRange(byte[] certBytes, int offset, int length)
    {
        try {
            engine.getPrimary().setKeyStoreBytes(ByteUtil2.copyRange(certBytes, offset, length));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    /**
     * Like setPrimaryText, encodes with the platform default charset, and a null argument throws
     * NullPointerException outside the try's catch.
     */
    public void setPrimaryRawText(String certText)
    {
        try {
            engine.getPrimary().setKeyStoreBytes(certText.getBytes());
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getPrimaryValue() {
        return engine.getPrimary().getValue();
    }
    /**
     * Writes through setPassword, while the matching getter reads getValue.
     */
    public void setPrimaryValue(String value)
    {
        try {
            engine.getPrimary().setPassword(value);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    /**
     * Returns the raw store type code; getPrimaryTypeName turns the same value into its name.
     */
    public int getPrimaryType() {
        return engine.getPrimary().getStoreType();
    }
    /**
     * Maps each code to a fixed name, from 0 for USER to 17 for XMLBLOB; setPrimaryTypeName holds
     * the same table in reverse, so the two tables must be changed together.
     */
    public String getPrimaryTypeName()
    {
        try {
            final int value = getPrimaryType();
            switch (value) {
                case 0:
                    return "USER";
                case 1:
                    return "MACHINE";
                case 2:
                    return "PFXFILE";
                case 3:
                    return "PFXBLOB";
                case 4:
                    return "JKSFILE";
                case 5:
                    return "JKSBLOB";
                case 6:
                    return "PEMKEY_FILE";
                case 7:
                    return "PEMKEY_BLOB";
                case 8:
                    return "PUBLIC_KEY_FILE";
                case 9:
                    return "PUBLIC_KEY_BLOB";
                case 10:
                    return "SSHPUBLIC_KEY_BLOB";
                case 11:
                    return "P7BFILE";
                case 12:
                    return "P7BBLOB";
                case 13:
                    return "SSHPUBLIC_KEY_FILE";
                case 14:
                    return "PPKFILE";
                case 15:
                    return "PPKBLOB";
                case 16:
                    return "XMLFILE";
                case 17:
                    return "XMLBLOB";
            }
            // Reached only for codes outside 0 to 17, for example 18 or -1; the CodedException2 is
            // caught just below and leaves as a CmsRuntimeException carrying this message.
            throw new CodedException2("The Enum value '" + value + "' is invalid.");
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    /**
     * Does no range check of its own, so a code outside 0 to 17 goes straight to setStoreType.
     */
    public void setPrimaryType(int storeType)
    {
        try {
            engine.getPrimary().setStoreType(storeType);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    /**
     * Case-insensitive reverse of getPrimaryTypeName: "pfxfile" and "PfxFile" both select 2. Each
     * match goes through setPrimaryType, which wraps its own errors in CmsRuntimeException; that
     * is not a CodedException2, so the catch here handles only the null and unknown-name cases.
     */
    public void setPrimaryTypeName(String value)
    {
        try {
            // Null is rejected first because calling equalsIgnoreCase on a null value would throw
            // NullPointerException instead of the coded error.
            if (value == null) throw new CodedException2("The Enum string value can't be null.");
            // The chain stops at the first match, and a string matching none of the eighteen names
            // falls through to the final throw.
            if (value.equalsIgnoreCase("USER")) setPrimaryType(0);
            else if (value.equalsIgnoreCase("MACHINE")) setPrimaryType(1);
            else if (value.equalsIgnoreCase("PFXFILE")) setPrimaryType(2);
            else if (value.equalsIgnoreCase("PFXBLOB")) setPrimaryType(3);
            else if (value.equalsIgnoreCase("JKSFILE")) setPrimaryType(4);
            else if (value.equalsIgnoreCase("JKSBLOB")) setPrimaryType(5);
            else if (value.equalsIgnoreCase("PEMKEY_FILE")) setPrimaryType(6);
            else if (value.equalsIgnoreCase("PEMKEY_BLOB")) setPrimaryType(7);
            else if (value.equalsIgnoreCase("PUBLIC_KEY_FILE")) setPrimaryType(8);
            else if (value.equalsIgnoreCase("PUBLIC_KEY_BLOB")) setPrimaryType(9);
            else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) setPrimaryType(10);
            else if (value.equalsIgnoreCase("P7BFILE")) setPrimaryType(11);
            else if (value.equalsIgnoreCase("P7BBLOB")) setPrimaryType(12);
            else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) setPrimaryType(13);
            else if (value.equalsIgnoreCase("PPKFILE")) setPrimaryType(14);
            else if (value.equalsIgnoreCase("PPKBLOB")) setPrimaryType(15);
            else if (value.equalsIgnoreCase("XMLFILE")) setPrimaryType(16);
            else if (value.equalsIgnoreCase("XMLBLOB")) setPrimaryType(17);
            else throw new CodedException2("The Enum string value '" + value + "' is invalid.");
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }

    /**
     * Attribute methods index into the engine's LocationSpec list. Removal, addition, clearing,
     * counting and reads have no try block, so whatever the list throws for a bad index reaches
     * the caller unchanged.
     */
    public void removeAttribute(int index) {
        engine.getAttributes().removeElementAt(index);
    }
    public void clearAttributes() {
        engine.getAttributes().clear();
    }
    /**
     * Appends a default LocationSpec, which the indexed setters can then fill in at index
     * getAttributeCount() - 1.
     */
    public void addAttribute() {
        engine.getAttributes().add(new LocationSpec());
    }
    /**
     * Appends a fully specified entry in one step. Its mode is later read and written through
     * getAttributeType and setAttributeType, and its path through getAttributeFlag and
     * setAttributeFlag.
     */
    public void addAttribute(String name, String value, int mode, String path)
    {
        engine.getAttributes().add(new LocationSpec(name, value, mode, path));
    }
    public int getAttributeCount() {
        return engine.getAttributes().size();
    }
    /**
     * Entries are cast to LocationSpec; both add methods insert only LocationSpec, so the cast
     * holds for entries added through this wrapper.
     */
    public String getAttributeName(int index) {
        return ((LocationSpec) engine.getAttributes().elementAt(index)).getName();
    }
    /**
     * Changes the entry in place without rebuilding the list, so the indexes of the other entries
     * stay the same.
     */
    public void setAttributeName(int index, String name)
    {
        try {
            ((LocationSpec) engine.getAttributes().elementAt(index)).setName(name);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getAttributeValue(int index) {
        return ((LocationSpec) engine.getAttributes().elementAt(index)).getValue();
    }
    public void setAttributeValue(int index, String value)
    {
        try {
            ((LocationSpec) engine.getAttributes().elementAt(index)).setValue(value);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public int getAttributeType(int index) {
        return ((LocationSpec) engine.getAttributes().elementAt(index)).getMode();
    }
    public void setAttributeType(int index, int mode)
    {
        try {
            ((LocationSpec) engine.getAttributes().elementAt(index)).setMode(mode);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getAttributeFlag(int index) {
        return ((LocationSpec) engine.getAttributes().elementAt(index)).getPath();
    }
    public void setAttributeFlag(int index, String path)
    {
        try {
            ((LocationSpec) engine.getAttributes().elementAt(index)).setPath(path);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }

    /**
     * The constructor sets this state to "3DES" during default setup.
     */
    public String getEngineState() {
        return engine.getState();
    }
    public void setEngineState(String value)
    {
        try {
            engine.setState(value);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getEngineMode() {
        return engine.getMode();
    }
    /**
     * Writes through setCharset while getEngineMode reads getMode; importEngineText later reads
     * engine.getCharset() when encoding its text.
     */
    public void setEngineMode(String value)
    {
        try {
            engine.setCharset(value);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getEngineOutput() {
        return engine.getOutput();
    }
    public void setEngineOutput(String value)
    {
        try {
            engine.setOutput(value);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getEngineTag() {
        return engine.getTag();
    }
    public void setEngineTag(String value)
    {
        try {
            engine.setTag(value);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getEngineSignature() {
        return engine.getSignature();
    }
    public void setEngineSignature(String value)
    {
        try {
            engine.setSignature(value);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    /**
     * The constructor calls setEnabled(false) during default setup.
     */
    public boolean isEngineEnabled() {
        return engine.isEnabled();
    }
    public void setEngineEnabled(boolean enabled)
    {
        try {
            engine.setEnabled(enabled);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }

    /**
     * The import methods mirror the load group but install into the secondary slot through
     * importCertificate: this one passes null, while resetImportSource passes a default-built
     * wrapper.
     */
    public void clearImportSource()
    {
        try {
            engine.importCertificate((CertificateWrapper) null);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void resetImportSource()
    {
        try {
            engine.importCertificate(new CertificateWrapper());
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    /**
     * Same overload set and cloning rules as loadKeySource, each overload building one new
     * CertificateWrapper for importCertificate.
     */
    public void importKeySource(boolean includingRoot)
    {
        try {
            engine.importCertificate(new CertificateWrapper(includingRoot));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void importKeySource(String storeFile)
    {
        try {
            engine.importCertificate(new CertificateWrapper(storeFile));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void importKeySource(String storeFile, boolean includingRoot)
    {
        try {
            engine.importCertificate(new CertificateWrapper(storeFile, includingRoot));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void importKeySource(byte[] certBytes)
    {
        try {
            engine.importCertificate(new CertificateWrapper(certBytes != null ? (byte[])(certBytes.clone()) : null));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void importKeySource(byte[] certBytes, boolean includingRoot)
    {
        try {
            engine.importCertificate(new CertificateWrapper(certBytes != null ? (byte[])(certBytes.clone()) : null, includingRoot));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void importKeySource(int storeType, String storeFile, String storePassword, String storeAlias)
    {
        try {
            engine.importCertificate(new CertificateWrapper(storeType, storeFile, storePassword, storeAlias));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void importKeySource(int storeType, String storeFile, String storePassword, String storeAlias, boolean includingRoot)
    {
        try {
            engine.importCertificate(new CertificateWrapper(storeType, storeFile, storePassword, storeAlias, includingRoot));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void importKeySource(int storeType, String storeFile, String storePassword, byte[] certBytes)
    {
        try {
            engine.importCertificate(new CertificateWrapper(storeType, storeFile, storePassword, certBytes != null ? (byte[])(certBytes.clone()) : null));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void importKeySource(int storeType, String storeFile, String storePassword, byte[] certBytes, boolean includingRoot)
    {
        try {
            engine.importCertificate(new CertificateWrapper(storeType, storeFile, storePassword, certBytes != null ? (byte[])(certBytes.clone()) : null, includingRoot));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    /**
     * Store bytes and, in later overloads, certificate bytes are each cloned, so the caller may
     * reuse its buffers once the call returns.
     */
    public void importKeySource(int storeType, byte[] storeBytes, String storePassword, String storeAlias)
    {
        try {
            engine.importCertificate(new CertificateWrapper(storeType, storeBytes != null ? (byte[])(storeBytes.clone()) : null, storePassword, storeAlias));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void importKeySource(int storeType, byte[] storeBytes, String storePassword, String storeAlias, boolean includingRoot)
    {
        try {
            engine.importCertificate(new CertificateWrapper(storeType, storeBytes != null ? (byte[])(storeBytes.clone()) : null, storePassword, storeAlias, includingRoot));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void importKeySource(int storeType, byte[] storeBytes, String storePassword, byte[] certBytes)
    {
        try {
            engine.importCertificate(new CertificateWrapper(storeType, storeBytes != null ? (byte[])(storeBytes.clone()) : null, storePassword, certBytes != null ? (byte[])(certBytes.clone()) : null));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void importKeySource(int storeType, byte[] storeBytes, String storePassword, byte[] certBytes, boolean includingRoot)
    {
        try {
            engine.importCertificate(new CertificateWrapper(storeType, storeBytes != null ? (byte[])(storeBytes.clone()) : null, storePassword, certBytes != null ? (byte[])(certBytes.clone()) : null, includingRoot));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }

    /**
     * The secondary accessors repeat the primary ones against engine.getSecondary(), so a change
     * to one group usually needs the same change in the other.
     */
    public String getSecondaryStorageName() {
        return engine.getSecondary().getName();
    }
    public byte[] getSecondaryData() {
        return engine.getSecondary().getEncoded();
    }
    /**
     * Clones non-null input before it reaches setCertBytes; null is forwarded as null.
     */
    public void setSecondaryData(byte[] certBytes)
    {
        try {
            engine.getSecondary().setCertBytes(certBytes != null ? (byte[])(certBytes.clone()) : null);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void setSecondaryDataRange(byte[] certBytes, int offset, int length)
    {
        try {
            engine.getSecondary().setCertBytes(ByteUtil2.copyRange(certBytes, offset, length));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    /**
     * Encodes with the platform default charset; a null argument throws NullPointerException,
     * which is not wrapped.
     */
    public void setSecondaryText(String certText)
    {
        try {
            engine.getSecondary().setCertBytes(certText.getBytes());
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getSecondaryAlias() {
        return engine.getSecondary().getNotAfter();
    }
    public String getSecondaryPassword() {
        return engine.getSecondary().getExtendedKeyUsage();
    }
    /**
     * Writes the extended key usage property, the same one getSecondaryPassword reads.
     */
    public void setSecondaryPassword(String storePassword)
    {
        try {
            engine.getSecondary().setExtendedKeyUsage(storePassword);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getSecondaryContainer() {
        return engine.getSecondary().getMd5Fingerprint();
    }
    public String getSecondarySubject() {
        return engine.getSecondary().getFingerprint();
    }
    public String getSecondaryIssuer() {
        return engine.getSecondary().getAlias();
    }
    public void setSecondaryIssuer(String alias)
    {
        try {
            engine.getSecondary().setAlias(alias);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getSecondaryThumbprint() {
        return engine.getSecondary().getEncodedKeyText();
    }
    public boolean isSecondaryFlag() {
        return engine.getSecondary().hasPrivateKey();
    }
    public String getSecondaryFriendlyName() {
        return engine.getSecondary().getStoreTypeName();
    }
    public String getSecondaryCommonName() {
        return engine.getSecondary().getEncodedCertText();
    }
    public String getSecondaryEmail() {
        return engine.getSecondary().getKeyAlgorithm();
    }
    /**
     * Writes the fingerprint, which getSecondarySubject reads back; getSecondaryEmail reads
     * getKeyAlgorithm instead.
     */
    public void setSecondaryEmail(String fingerprint)
    {
        try {
            engine.getSecondary().setFingerprint(fingerprint);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public int getSecondaryKeyLength() {
        return engine.getSecondary().getKeySize();
    }
    public String getSecondaryProvider() {
        return engine.getSecondary().getSignatureAlgorithm();
    }
    public String getSecondaryVersion() {
        return engine.getSecondary().getSerialNumber();
    }

    public byte[] getSecondaryBytes() {
        return engine.getSecondary().getKeyStoreBytes();
    }
    /**
     * Mirrors setPrimaryRaw: the clone keeps the caller's array apart from the key-store bytes
     * held by the secondary.
     */
    public void setSecondaryRaw(byte[] certBytes)
    {
        try {
            engine.getSecondary().setKeyStoreBytes(certBytes != null ? (byte[])(certBytes.clone()) : null);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void setSecondaryRawRange(byte[] certBytes, int offset, int length)
    {
        try {
            engine.getSecondary().setKeyStoreBytes(ByteUtil2.copyRange(certBytes, offset, length));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void setSecondaryRawText(String certText)
    {
        try {
            engine.getSecondary().setKeyStoreBytes(certText.getBytes());
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getSecondaryValue() {
        return engine.getSecondary().getValue();
    }
    public void setSecondaryValue(String value)
    {
        try {
            engine.getSecondary().setPassword(value);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public int getSecondaryType() {
        return engine.getSecondary().getStoreType();
    }
    /**
     * Same code-to-name table as getPrimaryTypeName, applied to the secondary's store type.
     */
    public String getSecondaryTypeName()
    {
        try {
            final int value = getSecondaryType();
            switch (value) {
                case 0:
                    return "USER";
                case 1:
                    return "MACHINE";
                case 2:
                    return "PFXFILE";
                case 3:
                    return "PFXBLOB";
                case 4:
                    return "JKSFILE";
                case 5:
                    return "JKSBLOB";
                case 6:
                    return "PEMKEY_FILE";
                case 7:
                    return "PEMKEY_BLOB";
                case 8:
                    return "PUBLIC_KEY_FILE";
                case 9:
                    return "PUBLIC_KEY_BLOB";
                case 10:
                    return "SSHPUBLIC_KEY_BLOB";
                case 11:
                    return "P7BFILE";
                case 12:
                    return "P7BBLOB";
                case 13:
                    return "SSHPUBLIC_KEY_FILE";
                case 14:
                    return "PPKFILE";
                case 15:
                    return "PPKBLOB";
                case 16:
                    return "XMLFILE";
                case 17:
                    return "XMLBLOB";
            }
            // Only codes outside 0 to 17 reach here; the exception is wrapped below like every
            // CodedException2 in this method.
            throw new CodedException2("The Enum value '" + value + "' is invalid.");
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void setSecondaryType(int storeType)
    {
        try {
            engine.getSecondary().setStoreType(storeType);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    /**
     * Same case-insensitive table as setPrimaryTypeName; for example "xmlblob" leads to
     * setSecondaryType(17).
     */
    public void setSecondaryTypeName(String value)
    {
        try {
            if (value == null) throw new CodedException2("The Enum string value can't be null.");
            if (value.equalsIgnoreCase("USER")) setSecondaryType(0);
            else if (value.equalsIgnoreCase("MACHINE")) setSecondaryType(1);
            else if (value.equalsIgnoreCase("PFXFILE")) setSecondaryType(2);
            else if (value.equalsIgnoreCase("PFXBLOB")) setSecondaryType(3);
            else if (value.equalsIgnoreCase("JKSFILE")) setSecondaryType(4);
            else if (value.equalsIgnoreCase("JKSBLOB")) setSecondaryType(5);
            else if (value.equalsIgnoreCase("PEMKEY_FILE")) setSecondaryType(6);
            else if (value.equalsIgnoreCase("PEMKEY_BLOB")) setSecondaryType(7);
            else if (value.equalsIgnoreCase("PUBLIC_KEY_FILE")) setSecondaryType(8);
            else if (value.equalsIgnoreCase("PUBLIC_KEY_BLOB")) setSecondaryType(9);
            else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) setSecondaryType(10);
            else if (value.equalsIgnoreCase("P7BFILE")) setSecondaryType(11);
            else if (value.equalsIgnoreCase("P7BBLOB")) setSecondaryType(12);
            else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) setSecondaryType(13);
            else if (value.equalsIgnoreCase("PPKFILE")) setSecondaryType(14);
            else if (value.equalsIgnoreCase("PPKBLOB")) setSecondaryType(15);
            else if (value.equalsIgnoreCase("XMLFILE")) setSecondaryType(16);
            else if (value.equalsIgnoreCase("XMLBLOB")) setSecondaryType(17);
            else throw new CodedException2("The Enum string value '" + value + "' is invalid.");
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }

    /**
     * The label, format and name getters read the primary anew on each call; of these, only the
     * label has a setter here.
     */
    public String getPrimaryLabel() {
        return engine.getPrimary().getLabel();
    }
    public void setPrimaryLabel(String fileName)
    {
        try {
            engine.getPrimary().setLabel(fileName);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getPrimaryFormat() {
        return engine.getPrimary().getFormat();
    }
    public String getPrimaryNotes() {
        return engine.getPrimary().getCommonName();
    }
    public String getPrimaryUsage() {
        return engine.getPrimary().getOrganization();
    }
    public String getPrimaryRevision() {
        return engine.getPrimary().getCountry();
    }

    /**
     * Key usage is exposed two ways, as text through getPrimaryStatus and as an int through
     * getPrimaryCount; each has its own setter on the certificate object.
     */
    public String getPrimaryStatus() {
        return engine.getPrimary().getKeyUsageNames();
    }
    public void setPrimaryStatus(String status)
    {
        try {
            engine.getPrimary().setKeyUsageNames(status);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public int getPrimaryCount() {
        return engine.getPrimary().getKeyUsageBits();
    }
    public void setPrimaryCount(int count)
    {
        try {
            engine.getPrimary().setKeyUsageBits(count);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getPrimaryCode() {
        return engine.getPrimary().getSignatureHashName();
    }

    /**
     * Secondary copies of the label, format, name and key usage accessors above, delegating to the
     * same methods on engine.getSecondary().
     */
    public String getSecondaryLabel() {
        return engine.getSecondary().getLabel();
    }
    public void setSecondaryLabel(String fileName)
    {
        try {
            engine.getSecondary().setLabel(fileName);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getSecondaryFormat() {
        return engine.getSecondary().getFormat();
    }
    public String getSecondaryNotes() {
        return engine.getSecondary().getCommonName();
    }
    public String getSecondaryUsage() {
        return engine.getSecondary().getOrganization();
    }
    public String getSecondaryRevision() {
        return engine.getSecondary().getCountry();
    }

    public String getSecondaryStatus() {
        return engine.getSecondary().getKeyUsageNames();
    }
    public void setSecondaryStatus(String status)
    {
        try {
            engine.getSecondary().setKeyUsageNames(status);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public int getSecondaryCount() {
        return engine.getSecondary().getKeyUsageBits();
    }
    public void setSecondaryCount(int count)
    {
        try {
            engine.getSecondary().setKeyUsageBits(count);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public String getSecondaryCode() {
        return engine.getSecondary().getSignatureHashName();
    }

    /**
     * Returns the engine's byte output without cloning it, unlike the import methods, which clone
     * their input.
     */
    public byte[] getEngineBytes() {
        return engine.getBytes();
    }
    /**
     * Clones the input so the engine works on its own array; null is forwarded as null.
     */
    public void importEngineBytes(byte[] bytes)
    {
        try {
            engine.importBytes(bytes != null ? (byte[])(bytes.clone()) : null);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }

    /**
     * Imports only the region of the caller's buffer taken by ByteUtil2.copyRange from offset and
     * length.
     */
    public void importEngineBytesRange(byte[] bytes, int offset, int length)
    {
        try {
            engine.importBytes(ByteUtil2.copyRange(bytes, offset, length));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    /**
     * Encodes with engine.getCharset() rather than the platform default used by the Text setters,
     * so the same string may import as different bytes than setPrimaryText would store.
     */
    public void importEngineText(String text)
    {
        try {
            engine.importBytes(ByteUtil2.encodeText(text, engine.getCharset()));
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    /**
     * Returns the engine's transform of the text directly; the wrapper adds only the exception
     * conversion.
     */
    public String transformEngineText(String text)
    {
        try {
            return engine.transform(text);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    /**
     * The lifecycle calls init, finish, close and commit are forwarded one to one; the wrapper
     * tracks no state and enforces no order among them.
     */
    public void initEngine()
    {
        try {
            engine.init();
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void finishEngine()
    {
        try {
            engine.finish();
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void closeEngine()
    {
        try {
            engine.close();
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    public void commitEngine()
    {
        try {
            engine.commit();
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }
    /**
     * Hands the stream to engine.load; the wrapper itself does not close it.
     */
    public void loadFromStream(InputStream engineStream)
    {
        try {
            engine.load(engineStream);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }

    /**
     * Hands the stream to engine.save; closing it is left to whoever opened it, as far as this
     * wrapper goes.
     */
    public void saveToStream(OutputStream engineStream)
    {
        try {
            engine.save(engineStream);
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }


    /**
     * The only method that checks engine for null before use. The field keeps its reference after
     * dispose, so later calls still reach the same engine object.
     */
    public void disposeEngine()
    {
        try {
            if (engine != null) {
                engine.dispose();
            }
        }
        catch (CodedException2 ex) {
            throw new CmsRuntimeException(ex);
        }
    }


    /**
     * Forwards a log message with its name and flags to reportMessage when a listener is set.
     */
    public void onLogMessage(String name, int flags, String value) {
        if (listener != null) listener.reportMessage(name, flags, value);
    }


    /**
     * Relays a numeric code and its text to reportCode.
     */
    public void onMessage(int code, String value) {
        if (listener != null) listener.reportCode(code, value);
    }


    /**
     * Relays progress, passing the flags array itself rather than a copy, so the listener sees the
     * same array the caller holds.
     */
    public void onFlags(long amount, int step, int total, boolean[] flags) {
        if (listener != null) listener.reportProgress(amount, step, total, flags);
    }


    /**
     * Relays the text to reportText; with no listener it is dropped.
     */
    public void onName(String text) {
        if (listener != null) listener.reportText(text);
    }
}
