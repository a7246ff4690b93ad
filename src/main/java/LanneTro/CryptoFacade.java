/*
 * Exposes one SmimeMessage through a flat set of getters, setters and actions, so callers can set
 * up and run signing, encryption, decryption and verification without handling the message or its
 * certificate records. The constructor creates the message, passes this object for both of its
 * arguments and applies defaults. After that, most methods read or write a field of the message,
 * of its signing certificate, of its signer certificate, or of an indexed entry in its header,
 * recipient or signer-chain lists. Outside the constructor, each caught PgpException is rethrown
 * inside a WrappedRuntimeException. PartHandler callbacks are passed on to an optional ValueSink3
 * listener.
 */
package LanneTro;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Implements PartHandler so the message it owns can report progress, errors, recipients and
 * signers back through the adapter methods at the bottom. Those adapters pass the reports to the
 * listener. Callers only deal with the unchecked WrappedRuntimeException, except for the
 * NullPointerException and ClassCastException cases noted on individual methods.
 */
public  class CryptoFacade implements PartHandler {

    /**
     * The single message that the accessors and actions delegate to. It is assigned only in the
     * constructor and never replaced, so every setting made through this class accumulates on the
     * same object until reset or release act on it.
     */
    private SmimeMessage crypt = null;
    /**
     * Receiver for forwarded events. It may stay null; the notify methods then drop each event
     * without error. setListener can swap it at any time, including while an operation is
     * reporting.
     */
    private ValueSink3 listener = null;

	/**
	 * Builds a facade with no listener, so events are discarded until setListener supplies one.
	 */
	public CryptoFacade() { this(null); }

    /**
     * The listener is stored before the message is created. Any callback the message makes during
     * construction or default setup therefore already finds its destination.
     */
    public CryptoFacade(ValueSink3 listener) {
        this.listener = listener;
        try {
            // This object fills both constructor arguments, so calls the message makes on either
            // of them arrive in this facade's PartHandler methods.
            crypt = new SmimeMessage(this, this);
            // defaults are applied while the flag is raised
            crypt.closedFlag = true;
            // onStateChange(false) runs while the flag is raised and before any default is
            // applied, so the setters below all see the same state.
            crypt.onStateChange(false);
            // Defaults are: certificates included, encryption algorithm "3DES", signing time
            // included, and attached rather than detached signatures. The digest "SHA256" is set
            // last. These values can be read back through isKeyEnabled, getKeyComment,
            // isKeyActive, isKeyValid and getDigestAlgorithm.
            crypt.setIncludeCerts(true);
            crypt.setEncryptionAlgorithm("3DES");
            crypt.setIncludeSigningTime(true);
            crypt.setDetachedSignature(false);
            // The input path, input bytes, message header and output path are set to empty values.
            // The input bytes get a zero-length array rather than null.
            crypt.setInputFilePath("");
            crypt.setInputBytes(new byte[0]);
            crypt.addMessageHeader("");
            crypt.setOutputFilePath("");
            crypt.setDigestAlgorithm("SHA256");
        }
        catch (PgpException e) { }
        // This runs after the try block, so the flag is lowered whether or not a default setter
        // threw. A PgpException from setup is not rethrown, and construction carries on here.
        // Later setter calls all run with the flag down.
        crypt.closedFlag = false;
    }

	/**
	 * Replaces the listener. Passing null makes the notify methods ignore events from then on.
	 */
	public void setListener(ValueSink3 listener) { this.listener = listener; }

    /**
     * Passes a null record to setSigningCert. If getSigningCert then returns null, each Key getter
     * and setter throws a NullPointerException from the dereference. That exception is not a
     * PgpException, so it leaves unwrapped.
     */
    public void clearCertificate() {
        try { crypt.setSigningCert((CertificateRecord)null); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Installs a record built by CertificateRecord's no-argument constructor as the signing
     * certificate.
     */
    public void loadEmptyCertificate() {
        try { crypt.setSigningCert(new CertificateRecord()); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Each loadCertificate overload builds a new CertificateRecord from its arguments, with the
     * record constructor chosen by parameter types, and installs it with setSigningCert. A
     * PgpException from either step comes out as a WrappedRuntimeException.
     */
    public void loadCertificate(boolean certExists) {
        try { crypt.setSigningCert(new CertificateRecord(certExists)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * String certificate data is passed to the record as given. Only byte-array arguments are
     * copied in these overloads.
     */
    public void loadCertificate(String certData) {
        try { crypt.setSigningCert(new CertificateRecord(certData)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void loadCertificate(String certData, boolean certExists) {
        try { crypt.setSigningCert(new CertificateRecord(certData, certExists)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * The array is cloned before the record sees it, so later changes to the caller's array do not
     * reach the stored copy. A null argument is passed on as null rather than failing in clone.
     */
    public void loadCertificate(byte[] certData) {
        try { crypt.setSigningCert(new CertificateRecord(((certData != null) ? certData.clone() : null))); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void loadCertificate(byte[] certData, boolean certExists) {
        try { crypt.setSigningCert(new CertificateRecord(((certData != null) ? certData.clone() : null), certExists)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Store form with store type, store location string, subject DN and alias. The certStoreType
     * value uses the numbering that getKeyModeName decodes, for example 4 for JKSFILE and 6 for
     * PEMKEY_FILE.
     */
    public void loadCertificate(int certStoreType, String certStore, String certSubjectDn, String certAlias) {
        try { crypt.setSigningCert(new CertificateRecord(certStoreType, certStore, certSubjectDn, certAlias)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * certExists is forwarded to the record unchanged, as it is in every overload that takes it.
     */
    public void loadCertificate(int certStoreType, String certStore, String certSubjectDn, String certAlias, boolean certExists) {
        try { crypt.setSigningCert(new CertificateRecord(certStoreType, certStore, certSubjectDn, certAlias, certExists)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * The store is a string, followed by a password and byte data in that order. Only the byte
     * array is cloned; the strings go through as given.
     */
    public void loadCertificate(int certStoreType, String certStore, String password, byte[] certData) {
        try { crypt.setSigningCert(new CertificateRecord(certStoreType, certStore, password, ((certData != null) ? certData.clone() : null))); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void loadCertificate(int certStoreType, String certStore, String password, byte[] certData, boolean certExists) {
        try { crypt.setSigningCert(new CertificateRecord(certStoreType, certStore, password, ((certData != null) ? certData.clone() : null), certExists)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * The store is supplied as bytes. The store array is cloned, while the password and alias
     * strings are not.
     */
    public void loadCertificate(int certStoreType, byte[] certStore, String certStorePassword, String certAlias) {
        try { crypt.setSigningCert(new CertificateRecord(certStoreType, ((certStore != null) ? certStore.clone() : null), certStorePassword, certAlias)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void loadCertificate(int certStoreType, byte[] certStore, String certStorePassword, String certAlias, boolean certExists) {
        try { crypt.setSigningCert(new CertificateRecord(certStoreType, ((certStore != null) ? certStore.clone() : null), certStorePassword, certAlias, certExists)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * The store bytes and private-key bytes are cloned independently, and either may be null
     * without affecting the other.
     */
    public void loadCertificate(int certStoreType, byte[] certStore, String certStorePassword, byte[] certPrivateKey) {
        try { crypt.setSigningCert(new CertificateRecord(certStoreType, ((certStore != null) ? certStore.clone() : null), certStorePassword, ((certPrivateKey != null) ? certPrivateKey.clone() : null))); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void loadCertificate(int certStoreType, byte[] certStore, String certStorePassword, byte[] certPrivateKey, boolean certExists) {
        try { crypt.setSigningCert(new CertificateRecord(certStoreType, ((certStore != null) ? certStore.clone() : null), certStorePassword, ((certPrivateKey != null) ? certPrivateKey.clone() : null), certExists)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the signing certificate's issuer DN. Like the other signing-certificate getters, it
     * calls getSigningCert() and dereferences the result with no null check.
     */
    public String getKeyLocation() { return crypt.getSigningCert().getIssuerDn(); }

    /**
     * Returns the encoded certificate bytes exactly as getEncoded gives them. setKeyData and its
     * two variants write the certificate data.
     */
    public byte[] getKeyData() { return crypt.getSigningCert().getEncoded(); }

    /**
     * Replaces the signing certificate's data with a clone of value. A null value reaches
     * setCertData as null.
     */
    public void setKeyData(byte[] value) {
        try { crypt.getSigningCert().setCertData(((value != null) ? value.clone() : null)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Passes value, offset and length to ByteUtils.copyRange and stores what it returns as
     * certificate data. This method does no bounds checking of its own.
     */
    public void setKeyDataRange(byte[] value, int offset, int length) {
        try { crypt.getSigningCert().setCertData(ByteUtils.copyRange(value, offset, length)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Encodes with String.getBytes(), which uses the platform default charset, unlike
     * setKeyExtraText, which uses the message's encoding. A null value throws NullPointerException
     * before setCertData runs, and that exception is not wrapped.
     */
    public void setKeyDataText(String value) {
        try { crypt.getSigningCert().setCertData(value.getBytes()); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the signing certificate's serial number.
     */
    public String getKeyPassword() { return crypt.getSigningCert().getSerialNumber(); }

    /**
     * Returns the extended key usage string. setKeyPath writes the same field.
     */
    public String getKeyPath() { return crypt.getSigningCert().getExtendedKeyUsage(); }

    public void setKeyPath(String value) {
        try { crypt.getSigningCert().setExtendedKeyUsage(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the signing certificate's MD5 fingerprint.
     */
    public String getKeyName() { return crypt.getSigningCert().getMd5Fingerprint(); }

    /**
     * Returns the signature algorithm. setKeyAlias does not write this field; it writes the
     * record's password.
     */
    public String getKeyAlias() { return crypt.getSigningCert().getSignatureAlgorithm(); }

    /**
     * Returns the record's password, the field that setKeyAlias writes.
     */
    public String getKeyHash() { return crypt.getSigningCert().getPassword(); }

    /**
     * Writes the record's password, so the matching getter is getKeyHash and not getKeyAlias.
     */
    public void setKeyAlias(String value) {
        try { crypt.getSigningCert().setPassword(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the encoded private key as text. isKeyFlag reports separately whether the record
     * holds a private key at all.
     */
    public String getKeyProvider() { return crypt.getSigningCert().getPrivateKeyEncoded(); }

    public boolean isKeyFlag() { return crypt.getSigningCert().hasPrivateKey(); }

    /**
     * Returns the record's key alias. This is separate from getAlias, read by getKeyIssuer, and
     * from getCertAlias, read by getKeyOwner.
     */
    public String getKeyType() { return crypt.getSigningCert().getKeyAlias(); }

    /**
     * Returns the encoded public key as text.
     */
    public String getKeyFormat() { return crypt.getSigningCert().getPublicKeyEncoded(); }

    /**
     * Returns the key algorithm, which setKeyVersion writes.
     */
    public String getKeyVersion() { return crypt.getSigningCert().getKeyAlgorithm(); }

    public void setKeyVersion(String value) {
        try { crypt.getSigningCert().setKeyAlgorithm(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the key size as an int.
     */
    public int getKeyCount() { return crypt.getSigningCert().getKeySize(); }

    /**
     * getKeyLabel returns the key format, and getKeySerial below returns the key encoding.
     */
    public String getKeyLabel() { return crypt.getSigningCert().getKeyFormat(); }

    public String getKeySerial() { return crypt.getSigningCert().getKeyEncoding(); }

    /**
     * Returns the record's store data bytes. The three setters after this one replace those bytes
     * from a clone of an array, from a range copy, or from a string encoded with the default
     * charset.
     */
    public byte[] getKeyBytes() { return crypt.getSigningCert().getStoreData(); }

    public void setKeyBytes(byte[] value) {
        try { crypt.getSigningCert().setStoreData(((value != null) ? value.clone() : null)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Same range handling as setKeyDataRange, applied to store data instead of certificate data.
     */
    public void setKeyBytesRange(byte[] value, int offset, int length) {
        try { crypt.getSigningCert().setStoreData(ByteUtils.copyRange(value, offset, length)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * A null value fails with an unwrapped NullPointerException from getBytes.
     */
    public void setKeyBytesText(String value) {
        try { crypt.getSigningCert().setStoreData(value.getBytes()); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the record's alias, which setKeyIssuer writes.
     */
    public String getKeyIssuer() { return crypt.getSigningCert().getAlias(); }

    public void setKeyIssuer(String value) {
        try { crypt.getSigningCert().setAlias(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the raw store-type number. getKeyModeName turns it into a name.
     */
    public int getKeyMode() { return crypt.getSigningCert().getStoreType(); }

    /**
     * Maps store types 0 through 17 to names with a switch; for example, 2 gives "PFXFILE" and 13
     * gives "SSHPUBLIC_KEY_FILE". Any other number throws a PgpException inside the try. The catch
     * below wraps it at once, so callers receive a WrappedRuntimeException whose message contains
     * the number.
     */
    public String getKeyModeName() {
        try {
            int value = getKeyMode();
            switch (value) {
                case 0: { return "USER"; }
                case 1: { return "MACHINE"; }
                case 2: { return "PFXFILE"; }
                case 3: { return "PFXBLOB"; }
                case 4: { return "JKSFILE"; }
                case 5: { return "JKSBLOB"; }
                case 6: { return "PEMKEY_FILE"; }
                case 7: { return "PEMKEY_BLOB"; }
                case 8: { return "PUBLIC_KEY_FILE"; }
                case 9: { return "PUBLIC_KEY_BLOB"; }
                case 10: { return "SSHPUBLIC_KEY_BLOB"; }
                case 11: { return "P7BFILE"; }
                case 12: { return "P7BBLOB"; }
                case 13: { return "SSHPUBLIC_KEY_FILE"; }
                case 14: { return "PPKFILE"; }
                case 15: { return "PPKBLOB"; }
                case 16: { return "XMLFILE"; }
                case 17: { return "XMLBLOB"; }
                default: { throw new PgpException("The Enum value '" + value + "' is invalid."); }
            }
        }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Passes the number to setStoreType without range-checking it here. A value outside 0 to 17 is
     * caught by this class only later, when getKeyModeName fails on it.
     */
    public void setKeyMode(int value) {
        try { crypt.getSigningCert().setStoreType(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Reverses getKeyModeName with case-insensitive matching, so "jksblob" and "JKSBLOB" both call
     * setKeyMode(5). A null or unknown name raises a PgpException, which is wrapped. A failure
     * inside setKeyMode is already a WrappedRuntimeException; this method's PgpException catch
     * does not intercept it, so it passes through unchanged.
     */
    public void setKeyModeName(String value) {
        try {
            if (value == null) { throw new PgpException("The Enum string value can't be null."); }
            else if (value.equalsIgnoreCase("USER")) { setKeyMode(0); }
            else if (value.equalsIgnoreCase("MACHINE")) { setKeyMode(1); }
            else if (value.equalsIgnoreCase("PFXFILE")) { setKeyMode(2); }
            else if (value.equalsIgnoreCase("PFXBLOB")) { setKeyMode(3); }
            else if (value.equalsIgnoreCase("JKSFILE")) { setKeyMode(4); }
            else if (value.equalsIgnoreCase("JKSBLOB")) { setKeyMode(5); }
            else if (value.equalsIgnoreCase("PEMKEY_FILE")) { setKeyMode(6); }
            else if (value.equalsIgnoreCase("PEMKEY_BLOB")) { setKeyMode(7); }
            else if (value.equalsIgnoreCase("PUBLIC_KEY_FILE")) { setKeyMode(8); }
            else if (value.equalsIgnoreCase("PUBLIC_KEY_BLOB")) { setKeyMode(9); }
            else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) { setKeyMode(10); }
            else if (value.equalsIgnoreCase("P7BFILE")) { setKeyMode(11); }
            else if (value.equalsIgnoreCase("P7BBLOB")) { setKeyMode(12); }
            else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) { setKeyMode(13); }
            else if (value.equalsIgnoreCase("PPKFILE")) { setKeyMode(14); }
            else if (value.equalsIgnoreCase("PPKBLOB")) { setKeyMode(15); }
            else if (value.equalsIgnoreCase("XMLFILE")) { setKeyMode(16); }
            else if (value.equalsIgnoreCase("XMLBLOB")) { setKeyMode(17); }
            else { throw new PgpException("The Enum string value '" + value + "' is invalid."); }
        }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the record's certificate alias, which setKeyOwner writes.
     */
    public String getKeyOwner() { return crypt.getSigningCert().getCertAlias(); }

    public void setKeyOwner(String value) {
        try { crypt.getSigningCert().setCertAlias(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * getKeyScope returns the subject alternative names. The next three getters return the SHA-1,
     * SHA-256 and SHA-512 digests, in that order.
     */
    public String getKeyScope() { return crypt.getSigningCert().getSubjectAltNames(); }

    public String getKeyUsage() { return crypt.getSigningCert().getSha1Digest(); }

    public String getKeyPolicy() { return crypt.getSigningCert().getSha256Digest(); }

    public String getKeyStatus() { return crypt.getSigningCert().getSha512Digest(); }

    /**
     * Returns key usage as a string, which setKeyState writes. getKeyLength and setKeyLength
     * handle the separate int bit value.
     */
    public String getKeyState() { return crypt.getSigningCert().getKeyUsageString(); }

    public void setKeyState(String value) {
        try { crypt.getSigningCert().setKeyUsageString(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public int getKeyLength() { return crypt.getSigningCert().getKeyUsageBits(); }

    public void setKeyLength(int value) {
        try { crypt.getSigningCert().setKeyUsageBits(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the signing certificate's version string.
     */
    public String getKeyHeader() { return crypt.getSigningCert().getVersion(); }

    /**
     * Reads the message's encryption algorithm. It is "3DES" unless setKeyComment has changed it
     * since construction.
     */
    public String getKeyComment() { return crypt.getEncryptionAlgorithm(); }

    public void setKeyComment(String value) {
        try { crypt.setEncryptionAlgorithm(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns whether certificates are included; true by default. setKeyEnabled changes it.
     */
    public boolean isKeyEnabled() { return crypt.isIncludeCerts(); }

    public void setKeyEnabled(boolean value) {
        try { crypt.setIncludeCerts(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns whether signing time is included; true by default.
     */
    public boolean isKeyActive() { return crypt.isIncludeSigningTime(); }

    public void setKeyActive(boolean value) {
        try { crypt.setIncludeSigningTime(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns whether signatures are detached; false by default.
     */
    public boolean isKeyValid() { return crypt.isDetachedSignature(); }

    public void setKeyValid(boolean value) {
        try { crypt.setDetachedSignature(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the message's input file path, which the constructor sets to an empty string.
     */
    public String getKeyDescription() { return crypt.getInputFilePath(); }

    public void setKeyDescription(String value) {
        try { crypt.setInputFilePath(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the message's input bytes. The constructor sets them to a zero-length array.
     */
    public byte[] getKeyExtra() { return crypt.getInputBytes(); }

    /**
     * Stores a clone of value as input, so the caller may reuse its array afterwards.
     */
    public void setKeyExtra(byte[] value) {
        try { crypt.setInputBytes(((value != null) ? value.clone() : null)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void setKeyExtraRange(byte[] value, int offset, int length) {
        try { crypt.setInputBytes(ByteUtils.copyRange(value, offset, length)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Encodes the text with ByteUtils.encode using the message's own encoding. This is the same
     * setting that the recipient and chain String getters use to decode.
     */
    public void setKeyExtraText(String value) {
        try { crypt.setInputBytes(ByteUtils.encode(value, crypt.getEncoding())); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Index operations on the message-header list use the caller's index directly, with no bounds
     * check in this class.
     */
    public void removeAttributeAt(int index) { crypt.getMessageHeaders().removeElementAt(index); }

    public void clearAttributes() { crypt.getMessageHeaders().clear(); }

    /**
     * Appends an entry built by QualifiedName2's no-argument constructor. With two headers
     * present, the new entry sits at index 2 (getAttributeCount() - 1), where setAttributeName and
     * setAttributeValue can fill it.
     */
    public void addAttribute() { crypt.getMessageHeaders().add(new QualifiedName2()); }

    public void addAttribute(String name, String text) { crypt.getMessageHeaders().add(new QualifiedName2(name, text)); }

    public int getAttributeCount() { return crypt.getMessageHeaders().size(); }

    /**
     * Casts the element to QualifiedName2. An element of any other type would fail here with
     * ClassCastException.
     */
    public String getAttributeName(int index) { return ((QualifiedName2)crypt.getMessageHeaders().elementAt(index)).getName(); }

    public void setAttributeName(int index, String value) {
        try { ((QualifiedName2)crypt.getMessageHeaders().elementAt(index)).setName(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public String getAttributeValue(int index) { return ((QualifiedName2)crypt.getMessageHeaders().elementAt(index)).getText(); }

    public void setAttributeValue(int index, String value) {
        try { ((QualifiedName2)crypt.getMessageHeaders().elementAt(index)).setText(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the message headers as one text from getMessageHeadersText. setSubjectDn passes its
     * value to addMessageHeader, the same call the constructor used for its default.
     */
    public String getSubjectDn() { return crypt.getMessageHeadersText(); }

    public void setSubjectDn(String value) {
        try { crypt.addMessageHeader(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the message's headers string, which setIssuerDn replaces through setHeaders.
     */
    public String getIssuerDn() { return crypt.getHeaders(); }

    public void setIssuerDn(String value) {
        try { crypt.setHeaders(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * isCertFlag reports the enveloped content type, and isCertValid the signed content type. Both
     * are read-only.
     */
    public boolean isCertFlag() { return crypt.isEnvelopedContentType(); }

    public boolean isCertValid() { return crypt.isSignedContentType(); }

    /**
     * Returns the output file path. setSerialNumberText writes it.
     */
    public String getSerialNumberText() { return crypt.getOutputFilePath(); }

    public void setSerialNumberText(String value) {
        try { crypt.setOutputFilePath(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the output bytes the message holds. No setter for them exists here.
     */
    public byte[] getSerialNumberBytesValue() { return crypt.getOutputBytes(); }

    /**
     * Outer headers can be counted, read and edited by index, but this class has no methods to add
     * or remove them.
     */
    public int getOuterHeaderCount() { return crypt.getOuterHeaders().size(); }

    public String getOuterHeaderName(int index) { return ((QualifiedName2)crypt.getOuterHeaders().elementAt(index)).getName(); }

    public void setOuterHeaderName(int index, String value) {
        try { ((QualifiedName2)crypt.getOuterHeaders().elementAt(index)).setName(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public String getOuterHeaderValue(int index) { return ((QualifiedName2)crypt.getOuterHeaders().elementAt(index)).getText(); }

    public void setOuterHeaderValue(int index, String value) {
        try { ((QualifiedName2)crypt.getOuterHeaders().elementAt(index)).setText(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the outer headers as a single text, as the message builds it.
     */
    public String getOuterHeadersText() { return crypt.getOuterHeadersText(); }

    /**
     * Removes, clears and adds act directly on the message's recipient list. The add overloads
     * accept the same argument forms as loadCertificate and clone byte arrays the same way, but
     * they have no try/catch.
     */
    public void removeRecipientCertAt(int index) { crypt.getRecipientCerts().removeElementAt(index); }

    public void clearRecipientCerts() { crypt.getRecipientCerts().clear(); }

    /**
     * Appends a record from the no-argument constructor, to be filled through the index setters
     * below at index getRecipientCertCount() - 1.
     */
    public void addEmptyRecipientCert() { crypt.getRecipientCerts().add(new CertificateRecord()); }

    public void addRecipientCert(boolean certExists) { crypt.getRecipientCerts().add(new CertificateRecord(certExists)); }

    public void addRecipientCert(String certData) { crypt.getRecipientCerts().add(new CertificateRecord(certData)); }

    public void addRecipientCert(String certData, boolean certExists) { crypt.getRecipientCerts().add(new CertificateRecord(certData, certExists)); }

    /**
     * The certificate bytes are cloned before they are stored, and null stays null.
     */
    public void addRecipientCert(byte[] certData) { crypt.getRecipientCerts().add(new CertificateRecord(((certData != null) ? certData.clone() : null))); }

    public void addRecipientCert(byte[] certData, boolean certExists) { crypt.getRecipientCerts().add(new CertificateRecord(((certData != null) ? certData.clone() : null), certExists)); }

    public void addRecipientCert(int certStoreType, String certStore, String certSubjectDn, String certAlias) { crypt.getRecipientCerts().add(new CertificateRecord(certStoreType, certStore, certSubjectDn, certAlias)); }

    public void addRecipientCert(int certStoreType, String certStore, String certSubjectDn, String certAlias, boolean certExists) { crypt.getRecipientCerts().add(new CertificateRecord(certStoreType, certStore, certSubjectDn, certAlias, certExists)); }

    public void addRecipientCert(int certStoreType, String certStore, String certStorePassword, byte[] certPrivateKey) { crypt.getRecipientCerts().add(new CertificateRecord(certStoreType, certStore, certStorePassword, ((certPrivateKey != null) ? certPrivateKey.clone() : null))); }

    public void addRecipientCert(int certStoreType, String certStore, String certStorePassword, byte[] certPrivateKey, boolean certExists) { crypt.getRecipientCerts().add(new CertificateRecord(certStoreType, certStore, certStorePassword, ((certPrivateKey != null) ? certPrivateKey.clone() : null), certExists)); }

    public void addRecipientCert(int certStoreType, byte[] certBytes, String certStorePassword, String certAlias) { crypt.getRecipientCerts().add(new CertificateRecord(certStoreType, ((certBytes != null) ? certBytes.clone() : null), certStorePassword, certAlias)); }

    public void addRecipientCert(int certStoreType, byte[] certBytes, String certStorePassword, String certAlias, boolean certExists) { crypt.getRecipientCerts().add(new CertificateRecord(certStoreType, ((certBytes != null) ? certBytes.clone() : null), certStorePassword, certAlias, certExists)); }

    public void addRecipientCert(int certStoreType, byte[] certBytes, String certStorePassword, byte[] certPrivateKey) { crypt.getRecipientCerts().add(new CertificateRecord(certStoreType, ((certBytes != null) ? certBytes.clone() : null), certStorePassword, ((certPrivateKey != null) ? certPrivateKey.clone() : null))); }

    public void addRecipientCert(int certStoreType, byte[] certBytes, String certStorePassword, byte[] certPrivateKey, boolean certExists) { crypt.getRecipientCerts().add(new CertificateRecord(certStoreType, ((certBytes != null) ? certBytes.clone() : null), certStorePassword, ((certPrivateKey != null) ? certPrivateKey.clone() : null), certExists)); }

    /**
     * Returns the number of recipient records, so valid indexes run from 0 to this value minus
     * one.
     */
    public int getRecipientCertCount() { return crypt.getRecipientCerts().size(); }

    /**
     * Fetches and casts the recipient at the given index on every call. Like every per-recipient
     * accessor below, it sees changes made to the list in between calls.
     */
    public String getRecipientCertIssuerText(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getIssuerDn(); }

    /**
     * Returns the recipient's encoded bytes as raw bytes. getRecipientCertEncoded returns the same
     * bytes decoded to text.
     */
    public byte[] getRecipientCertEncodedBytes(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getEncoded(); }

    /**
     * Reads the charset before the try so both catch blocks can use it. The encoded bytes are then
     * decoded with the message's encoding, or with the platform default in the other branch. An
     * UnsupportedEncodingException becomes a PgpException naming the charset, which is then
     * wrapped like any other failure.
     */
    public String getRecipientCertEncoded(int index) {
        String charset = crypt.getEncoding();
        try {
            byte[] value = ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getEncoded();
            return ((charset != "") ? new String(value, charset) : new String(value));
        }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
        catch (UnsupportedEncodingException e) { throw new WrappedRuntimeException(new PgpException("Cannot get RecipientCerts_Encoded as String using charset '" + charset + "'. " + e.getMessage())); }
    }

    /**
     * Replaces the recipient's certificate data with a clone of value.
     */
    public void setRecipientCertBytes(int index, byte[] value) {
        try { ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).setCertData(((value != null) ? value.clone() : null)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Range form. ByteUtils.copyRange produces the bytes stored as certificate data.
     */
    public void setRecipientCertBytesRange(int index, byte[] value, int offset, int length) {
        try { ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).setCertData(ByteUtils.copyRange(value, offset, length)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Encodes with the platform default charset. A null value throws an unwrapped
     * NullPointerException.
     */
    public void setRecipientCertText(int index, String value) {
        try { ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).setCertData(value.getBytes()); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the serial number of the recipient at the given index.
     */
    public String getRecipientCertSerialNumber(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getSerialNumber(); }

    /**
     * Returns the extended key usage. The setter after it writes the same field.
     */
    public String getRecipientCertExtendedKeyUsage(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getExtendedKeyUsage(); }

    public void setRecipientCertExtendedKeyUsage(int index, String value) {
        try { ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).setExtendedKeyUsage(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public String getRecipientCertMd5Fingerprint(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getMd5Fingerprint(); }

    public String getRecipientCertSignatureAlgorithm(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getSignatureAlgorithm(); }

    /**
     * Returns the password stored on the recipient's record.
     */
    public String getRecipientCertPassword(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getPassword(); }

    public void setRecipientCertPassword(int index, String value) {
        try { ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).setPassword(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public String getRecipientCertPrivateKeyEncoded(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getPrivateKeyEncoded(); }

    /**
     * Reports whether the recipient's record holds a private key.
     */
    public boolean hasRecipientCertPrivateKey(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).hasPrivateKey(); }

    public String getRecipientCertKeyAlias(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getKeyAlias(); }

    public String getRecipientCertPublicKeyEncoded(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getPublicKeyEncoded(); }

    public String getRecipientCertKeyAlgorithm(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getKeyAlgorithm(); }

    public void setRecipientCertKeyAlgorithm(int index, String value) {
        try { ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).setKeyAlgorithm(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the key size as an int.
     */
    public int getRecipientCertKeySize(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getKeySize(); }

    public String getRecipientCertKeyFormat(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getKeyFormat(); }

    public String getRecipientCertKeyEncoding(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getKeyEncoding(); }

    /**
     * Returns the recipient's store bytes as raw bytes. getRecipientCertStore decodes them to
     * text.
     */
    public byte[] getRecipientCertStoreBytes(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getStoreData(); }

    /**
     * Decodes the same way as getRecipientCertEncoded, but from the store data. Its error text
     * names RecipientCerts_Store instead.
     */
    public String getRecipientCertStore(int index) {
        String charset = crypt.getEncoding();
        try {
            byte[] value = ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getStoreData();
            return ((charset != "") ? new String(value, charset) : new String(value));
        }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
        catch (UnsupportedEncodingException e) { throw new WrappedRuntimeException(new PgpException("Cannot get RecipientCerts_Store as String using charset '" + charset + "'. " + e.getMessage())); }
    }

    /**
     * Replaces the store data with a clone of value.
     */
    public void setRecipientCertStoreBytes(int index, byte[] value) {
        try { ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).setStoreData(((value != null) ? value.clone() : null)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void setRecipientCertStoreRange(int index, byte[] value, int offset, int length) {
        try { ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).setStoreData(ByteUtils.copyRange(value, offset, length)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Encodes with the platform default charset, not the message encoding used when reading back
     * through getRecipientCertStore.
     */
    public void setRecipientCertStoreText(int index, String value) {
        try { ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).setStoreData(value.getBytes()); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public String getRecipientCertAlias(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getAlias(); }

    public void setRecipientCertAlias(int index, String value) {
        try { ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).setAlias(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the raw store-type number. This class has no name conversion for recipients, so the
     * caller must use the 0 to 17 numbering directly.
     */
    public int getRecipientCertStoreType(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getStoreType(); }

    public void setRecipientCertStoreType(int index, int value) {
        try { ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).setStoreType(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the record's certificate alias, which is separate from the alias above.
     */
    public String getRecipientCertCertAlias(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getCertAlias(); }

    public void setRecipientCertCertAlias(int index, String value) {
        try { ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).setCertAlias(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns subject alternative names. The next three getters return the SHA-1, SHA-256 and
     * SHA-512 digests.
     */
    public String getRecipientCertSubjectAltNames(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getSubjectAltNames(); }

    public String getRecipientCertSha1Digest(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getSha1Digest(); }

    public String getRecipientCertSha256Digest(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getSha256Digest(); }

    public String getRecipientCertSha512Digest(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getSha512Digest(); }

    /**
     * Returns key usage as text. The bit form follows as a separate int getter and setter.
     */
    public String getRecipientCertKeyUsageString(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getKeyUsageString(); }

    public void setRecipientCertKeyUsageString(int index, String value) {
        try { ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).setKeyUsageString(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public int getRecipientCertKeyUsageBits(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getKeyUsageBits(); }

    public void setRecipientCertKeyUsageBits(int index, int value) {
        try { ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).setKeyUsageBits(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the recipient certificate's version.
     */
    public String getRecipientCertKeyHeader(int index) { return ((CertificateRecord)crypt.getRecipientCerts().elementAt(index)).getVersion(); }

    /**
     * The SignerKey accessors mirror the Key accessors above but target the message's signer
     * certificate, through getSignerCert and setSignerCert. That is a different record from the
     * one loadCertificate installs.
     */
    public void clearSignerCertificate() {
        try { crypt.setSignerCert((CertificateRecord)null); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Installs a record built by the no-argument constructor as the signer certificate.
     */
    public void loadEmptySignerCertificate() {
        try { crypt.setSignerCert(new CertificateRecord()); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Each loadSignerCertificate overload builds a CertificateRecord from its arguments, cloning
     * any byte arrays, and installs it with setSignerCert. Failures come out wrapped.
     */
    public void loadSignerCertificate(boolean certExists) {
        try { crypt.setSignerCert(new CertificateRecord(certExists)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void loadSignerCertificate(String certData) {
        try { crypt.setSignerCert(new CertificateRecord(certData)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void loadSignerCertificate(String certData, boolean certExists) {
        try { crypt.setSignerCert(new CertificateRecord(certData, certExists)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void loadSignerCertificate(byte[] certData) {
        try { crypt.setSignerCert(new CertificateRecord(((certData != null) ? certData.clone() : null))); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void loadSignerCertificate(byte[] certData, boolean certExists) {
        try { crypt.setSignerCert(new CertificateRecord(((certData != null) ? certData.clone() : null), certExists)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Store form with store type, store location, subject DN and alias. The store type uses the 0
     * to 17 numbering.
     */
    public void loadSignerCertificate(int certStoreType, String certStore, String certSubjectDn, String certAlias) {
        try { crypt.setSignerCert(new CertificateRecord(certStoreType, certStore, certSubjectDn, certAlias)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void loadSignerCertificate(int certStoreType, String certStore, String certSubjectDn, String certAlias, boolean certExists) {
        try { crypt.setSignerCert(new CertificateRecord(certStoreType, certStore, certSubjectDn, certAlias, certExists)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void loadSignerCertificate(int certStoreType, String certStore, String certStorePassword, byte[] certPrivateKey) {
        try { crypt.setSignerCert(new CertificateRecord(certStoreType, certStore, certStorePassword, ((certPrivateKey != null) ? certPrivateKey.clone() : null))); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void loadSignerCertificate(int certStoreType, String certStore, String certStorePassword, byte[] certPrivateKey, boolean certExists) {
        try { crypt.setSignerCert(new CertificateRecord(certStoreType, certStore, certStorePassword, ((certPrivateKey != null) ? certPrivateKey.clone() : null), certExists)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * The store bytes are cloned, while the password and alias strings are passed as given.
     */
    public void loadSignerCertificate(int certStoreType, byte[] certBytes, String certStorePassword, String certAlias) {
        try { crypt.setSignerCert(new CertificateRecord(certStoreType, ((certBytes != null) ? certBytes.clone() : null), certStorePassword, certAlias)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void loadSignerCertificate(int certStoreType, byte[] certBytes, String certStorePassword, String certAlias, boolean certExists) {
        try { crypt.setSignerCert(new CertificateRecord(certStoreType, ((certBytes != null) ? certBytes.clone() : null), certStorePassword, certAlias, certExists)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * The store bytes and private-key bytes are each cloned, and either may be null.
     */
    public void loadSignerCertificate(int certStoreType, byte[] certBytes, String certStorePassword, byte[] certPrivateKey) {
        try { crypt.setSignerCert(new CertificateRecord(certStoreType, ((certBytes != null) ? certBytes.clone() : null), certStorePassword, ((certPrivateKey != null) ? certPrivateKey.clone() : null))); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void loadSignerCertificate(int certStoreType, byte[] certBytes, String certStorePassword, byte[] certPrivateKey, boolean certExists) {
        try { crypt.setSignerCert(new CertificateRecord(certStoreType, ((certBytes != null) ? certBytes.clone() : null), certStorePassword, ((certPrivateKey != null) ? certPrivateKey.clone() : null), certExists)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * getSignerKeyData returns the signer certificate's issuer DN, while getSignerKeyDataBytes
     * returns its encoding. Both dereference getSignerCert() with no null check.
     */
    public String getSignerKeyData() { return crypt.getSignerCert().getIssuerDn(); }

    public byte[] getSignerKeyDataBytes() { return crypt.getSignerCert().getEncoded(); }

    /**
     * Replaces the signer certificate's data with a clone of value.
     */
    public void setSignerKeyData(byte[] value) {
        try { crypt.getSignerCert().setCertData(((value != null) ? value.clone() : null)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void setSignerKeyDataRange(byte[] value, int offset, int length) {
        try { crypt.getSignerCert().setCertData(ByteUtils.copyRange(value, offset, length)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Encodes with the platform default charset. A null value gives an unwrapped
     * NullPointerException.
     */
    public void setSignerKeyDataText(String value) {
        try { crypt.getSignerCert().setCertData(value.getBytes()); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the signer certificate's serial number.
     */
    public String getSignerKeyPassword() { return crypt.getSignerCert().getSerialNumber(); }

    public String getSignerKeyPath() { return crypt.getSignerCert().getExtendedKeyUsage(); }

    public void setSignerKeyPath(String value) {
        try { crypt.getSignerCert().setExtendedKeyUsage(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public String getSignerKeyName() { return crypt.getSignerCert().getMd5Fingerprint(); }

    public String getSignerKeyAlias() { return crypt.getSignerCert().getSignatureAlgorithm(); }

    /**
     * Returns the signer record's password, which setSignerKeyAlias writes.
     */
    public String getSignerKeyHash() { return crypt.getSignerCert().getPassword(); }

    public void setSignerKeyAlias(String value) {
        try { crypt.getSignerCert().setPassword(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public String getSignerKeyProvider() { return crypt.getSignerCert().getPrivateKeyEncoded(); }

    /**
     * Reports whether the signer record holds a private key.
     */
    public boolean isSignerKeyFlag() { return crypt.getSignerCert().hasPrivateKey(); }

    public String getSignerKeyType() { return crypt.getSignerCert().getKeyAlias(); }

    public String getSignerKeyFormat() { return crypt.getSignerCert().getPublicKeyEncoded(); }

    public String getSignerKeyVersion() { return crypt.getSignerCert().getKeyAlgorithm(); }

    public void setSignerKeyVersion(String value) {
        try { crypt.getSignerCert().setKeyAlgorithm(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public int getSignerKeyCount() { return crypt.getSignerCert().getKeySize(); }

    public String getSignerKeyLabel() { return crypt.getSignerCert().getKeyFormat(); }

    public String getSignerKeySerial() { return crypt.getSignerCert().getKeyEncoding(); }

    /**
     * Returns the signer's store bytes. The three setters after this one replace them.
     */
    public byte[] getSignerKeyBytes() { return crypt.getSignerCert().getStoreData(); }

    public void setSignerKeyBytes(byte[] value) {
        try { crypt.getSignerCert().setStoreData(((value != null) ? value.clone() : null)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void setSignerKeyBytesRange(byte[] value, int offset, int length) {
        try { crypt.getSignerCert().setStoreData(ByteUtils.copyRange(value, offset, length)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void setSignerKeyBytesText(String value) {
        try { crypt.getSignerCert().setStoreData(value.getBytes()); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public String getSignerKeyIssuer() { return crypt.getSignerCert().getAlias(); }

    public void setSignerKeyIssuer(String value) {
        try { crypt.getSignerCert().setAlias(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the signer certificate's raw store type.
     */
    public int getSignerKeyModeValue() { return crypt.getSignerCert().getStoreType(); }

    /**
     * Uses the same 0 to 17 table as getKeyModeName, applied to the signer certificate; for
     * example, 9 gives "PUBLIC_KEY_BLOB". Any other value ends in a WrappedRuntimeException.
     */
    public String getSignerKeyModeName() {
        try {
            int value = getSignerKeyModeValue();
            switch (value) {
                case 0: { return "USER"; }
                case 1: { return "MACHINE"; }
                case 2: { return "PFXFILE"; }
                case 3: { return "PFXBLOB"; }
                case 4: { return "JKSFILE"; }
                case 5: { return "JKSBLOB"; }
                case 6: { return "PEMKEY_FILE"; }
                case 7: { return "PEMKEY_BLOB"; }
                case 8: { return "PUBLIC_KEY_FILE"; }
                case 9: { return "PUBLIC_KEY_BLOB"; }
                case 10: { return "SSHPUBLIC_KEY_BLOB"; }
                case 11: { return "P7BFILE"; }
                case 12: { return "P7BBLOB"; }
                case 13: { return "SSHPUBLIC_KEY_FILE"; }
                case 14: { return "PPKFILE"; }
                case 15: { return "PPKBLOB"; }
                case 16: { return "XMLFILE"; }
                case 17: { return "XMLBLOB"; }
                default: { throw new PgpException("The Enum value '" + value + "' is invalid."); }
            }
        }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Writes the signer certificate's store type without a range check in this class.
     */
    public void setSignerKeyMode(int value) {
        try { crypt.getSignerCert().setStoreType(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Case-insensitive reverse of getSignerKeyModeName; "ppkfile" calls setSignerKeyMode(14). A
     * null or unknown name is wrapped here. A wrapped failure from setSignerKeyMode passes through
     * this catch untouched.
     */
    public void setSignerKeyModeName(String value) {
        try {
            if (value == null) { throw new PgpException("The Enum string value can't be null."); }
            else if (value.equalsIgnoreCase("USER")) { setSignerKeyMode(0); }
            else if (value.equalsIgnoreCase("MACHINE")) { setSignerKeyMode(1); }
            else if (value.equalsIgnoreCase("PFXFILE")) { setSignerKeyMode(2); }
            else if (value.equalsIgnoreCase("PFXBLOB")) { setSignerKeyMode(3); }
            else if (value.equalsIgnoreCase("JKSFILE")) { setSignerKeyMode(4); }
            else if (value.equalsIgnoreCase("JKSBLOB")) { setSignerKeyMode(5); }
            else if (value.equalsIgnoreCase("PEMKEY_FILE")) { setSignerKeyMode(6); }
            else if (value.equalsIgnoreCase("PEMKEY_BLOB")) { setSignerKeyMode(7); }
            else if (value.equalsIgnoreCase("PUBLIC_KEY_FILE")) { setSignerKeyMode(8); }
            else if (value.equalsIgnoreCase("PUBLIC_KEY_BLOB")) { setSignerKeyMode(9); }
            else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) { setSignerKeyMode(10); }
            else if (value.equalsIgnoreCase("P7BFILE")) { setSignerKeyMode(11); }
            else if (value.equalsIgnoreCase("P7BBLOB")) { setSignerKeyMode(12); }
            else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) { setSignerKeyMode(13); }
            else if (value.equalsIgnoreCase("PPKFILE")) { setSignerKeyMode(14); }
            else if (value.equalsIgnoreCase("PPKBLOB")) { setSignerKeyMode(15); }
            else if (value.equalsIgnoreCase("XMLFILE")) { setSignerKeyMode(16); }
            else if (value.equalsIgnoreCase("XMLBLOB")) { setSignerKeyMode(17); }
            else { throw new PgpException("The Enum string value '" + value + "' is invalid."); }
        }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public String getSignerKeyOwner() { return crypt.getSignerCert().getCertAlias(); }

    public void setSignerKeyOwner(String value) {
        try { crypt.getSignerCert().setCertAlias(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns subject alternative names. The next three getters return the signer's SHA-1, SHA-256
     * and SHA-512 digests.
     */
    public String getSignerKeyScope() { return crypt.getSignerCert().getSubjectAltNames(); }

    public String getSignerKeyUsage() { return crypt.getSignerCert().getSha1Digest(); }

    public String getSignerKeyPolicy() { return crypt.getSignerCert().getSha256Digest(); }

    public String getSignerKeyStatus() { return crypt.getSignerCert().getSha512Digest(); }

    /**
     * Returns the signer's key usage as text. getSignerKeyLength and setSignerKeyLength handle the
     * int bit form.
     */
    public String getSignerKeyState() { return crypt.getSignerCert().getKeyUsageString(); }

    public void setSignerKeyState(String value) {
        try { crypt.getSignerCert().setKeyUsageString(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public int getSignerKeyLength() { return crypt.getSignerCert().getKeyUsageBits(); }

    public void setSignerKeyLength(int value) {
        try { crypt.getSignerCert().setKeyUsageBits(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public String getSignerKeyHeader() { return crypt.getSignerCert().getVersion(); }

    /**
     * The signer chain can be counted, read and edited entry by entry, but this class cannot add
     * entries to it, remove them or clear it.
     */
    public int getSignerCertChainCount() { return crypt.getSignerCertChain().size(); }

    public String getSignerCertChainIssuerText(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getIssuerDn(); }

    public byte[] getSignerCertChainEncodedBytes(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getEncoded(); }

    /**
     * Decodes the chain entry's encoding with the message's charset, as getRecipientCertEncoded
     * does. Its error text names SignerCertChain_Encoded.
     */
    public String getSignerCertChainEncoded(int index) {
        String charset = crypt.getEncoding();
        try {
            byte[] value = ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getEncoded();
            return ((charset != "") ? new String(value, charset) : new String(value));
        }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
        catch (UnsupportedEncodingException e) { throw new WrappedRuntimeException(new PgpException("Cannot get SignerCertChain_Encoded as String using charset '" + charset + "'. " + e.getMessage())); }
    }

    /**
     * Replaces the chain entry's certificate data with a clone of value.
     */
    public void setSignerCertChainBytes(int index, byte[] value) {
        try { ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).setCertData(((value != null) ? value.clone() : null)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void setSignerCertChainBytesRange(int index, byte[] value, int offset, int length) {
        try { ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).setCertData(ByteUtils.copyRange(value, offset, length)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Encodes with the platform default charset. A null value is not guarded against.
     */
    public void setSignerCertChainText(int index, String value) {
        try { ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).setCertData(value.getBytes()); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public String getSignerCertChainSerialNumber(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getSerialNumber(); }

    public String getSignerCertChainExtendedKeyUsage(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getExtendedKeyUsage(); }

    public void setSignerCertChainExtendedKeyUsage(int index, String value) {
        try { ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).setExtendedKeyUsage(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public String getSignerCertChainMd5Fingerprint(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getMd5Fingerprint(); }

    public String getSignerCertChainSignatureAlgorithm(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getSignatureAlgorithm(); }

    public String getSignerCertChainPassword(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getPassword(); }

    public void setSignerCertChainPassword(int index, String value) {
        try { ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).setPassword(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public String getSignerCertChainPrivateKeyEncoded(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getPrivateKeyEncoded(); }

    /**
     * Reports whether the chain entry's record holds a private key.
     */
    public boolean hasSignerCertChainPrivateKey(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).hasPrivateKey(); }

    public String getSignerCertChainKeyAlias(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getKeyAlias(); }

    public String getSignerCertChainPublicKeyEncoded(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getPublicKeyEncoded(); }

    public String getSignerCertChainKeyAlgorithm(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getKeyAlgorithm(); }

    public void setSignerCertChainKeyAlgorithm(int index, String value) {
        try { ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).setKeyAlgorithm(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public int getSignerCertChainKeySize(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getKeySize(); }

    public String getSignerCertChainKeyFormat(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getKeyFormat(); }

    public String getSignerCertChainKeyEncoding(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getKeyEncoding(); }

    public byte[] getSignerCertChainStoreBytes(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getStoreData(); }

    /**
     * Decodes the chain entry's store data with the message's charset. The charset is fetched
     * before the try so the error message can include it.
     */
    public String getSignerCertChainStore(int index) {
        String charset = crypt.getEncoding();
        try {
            byte[] value = ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getStoreData();
            return ((charset != "") ? new String(value, charset) : new String(value));
        }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
        catch (UnsupportedEncodingException e) { throw new WrappedRuntimeException(new PgpException("Cannot get SignerCertChain_Store as String using charset '" + charset + "'. " + e.getMessage())); }
    }

    /**
     * Replaces the chain entry's store data with a clone of value.
     */
    public void setSignerCertChainStoreBytes(int index, byte[] value) {
        try { ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).setStoreData(((value != null) ? value.clone() : null)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void setSignerCertChainStoreRange(int index, byte[] value, int offset, int length) {
        try { ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).setStoreData(ByteUtils.copyRange(value, offset, length)); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void setSignerCertChainStoreText(int index, String value) {
        try { ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).setStoreData(value.getBytes()); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public String getSignerCertChainAlias(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getAlias(); }

    public void setSignerCertChainAlias(int index, String value) {
        try { ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).setAlias(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Returns the chain entry's raw store type, using the same 0 to 17 numbering.
     */
    public int getSignerCertChainStoreType(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getStoreType(); }

    public void setSignerCertChainStoreType(int index, int value) {
        try { ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).setStoreType(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public String getSignerCertChainCertAlias(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getCertAlias(); }

    public void setSignerCertChainCertAlias(int index, String value) {
        try { ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).setCertAlias(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public String getSignerCertChainSubjectAltNames(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getSubjectAltNames(); }

    public String getSignerCertChainSha1Digest(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getSha1Digest(); }

    public String getSignerCertChainSha256Digest(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getSha256Digest(); }

    public String getSignerCertChainSha512Digest(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getSha512Digest(); }

    /**
     * Returns the chain entry's key usage as text. The int bit form follows.
     */
    public String getSignerCertChainKeyUsageString(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getKeyUsageString(); }

    public void setSignerCertChainKeyUsageString(int index, String value) {
        try { ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).setKeyUsageString(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public int getSignerCertChainKeyUsageBits(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getKeyUsageBits(); }

    public void setSignerCertChainKeyUsageBits(int index, int value) {
        try { ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).setKeyUsageBits(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public String getSignerCertChainKeyHeader(int index) { return ((CertificateRecord)crypt.getSignerCertChain().elementAt(index)).getVersion(); }

    /**
     * Returns the message's digest algorithm, "SHA256" unless setDigestAlgorithm has changed it.
     */
    public String getDigestAlgorithm() { return crypt.getDigestAlgorithm(); }

    public void setDigestAlgorithm(String value) {
        try { crypt.setDigestAlgorithm(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Passes value straight to the message's addRecipientCert without the clone the other byte
     * setters make, so the caller's own array is handed over.
     */
    public void inputData(byte[] value) {
        try { crypt.addRecipientCert(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Looks up a message property by name through getProperty and returns its text. A lookup
     * failure is wrapped.
     */
    public String config(String value) {
        try { return crypt.getProperty(value); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Runs the message's encrypt with whatever certificates, input and output are configured at
     * that moment.
     */
    public void encrypt() {
        try { crypt.encrypt(); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Runs decrypt on the current input. Progress and recipient reports reach the listener through
     * the PartHandler adapters.
     */
    public void decrypt() {
        try { crypt.decrypt(); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Calls the message's reset. This facade keeps its listener and its message object across the
     * call.
     */
    public void reset() {
        try { crypt.reset(); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * finish delegates to the message's writeHeaders.
     */
    public void finish() {
        try { crypt.writeHeaders(); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * close delegates to decryptAndVerify and does not close the message; release does that.
     */
    public void close() {
        try { crypt.decryptAndVerify(); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Sets the stream the message reads input from. Any failure is wrapped.
     */
    public void setInputStream(InputStream stream) {
        try { crypt.setInputStream(stream); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Sets the stream the message writes output to.
     */
    public void setOutputStream(OutputStream stream) {
        try { crypt.setOutputStream(stream); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * sign and signClear call separate message methods. Which one runs depends only on which
     * facade method the caller picks.
     */
    public void sign() {
        try { crypt.sign(); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    public void signClear() {
        try { crypt.signClear(); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Runs the message's verify. Signer reports arrive through signerFound and the other adapters.
     */
    public void verify() {
        try { crypt.verify(); }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Closes the underlying message. The null check means a facade whose message field is null
     * does nothing here instead of throwing.
     */
    public void release() {
        try {
            if (crypt != null) { crypt.close(); }
        }
        catch (PgpException e) { throw new WrappedRuntimeException(e); }
    }

    /**
     * Passes a numbered progress line to listener.writeLine, or does nothing when no listener is
     * set.
     */
    public void notifyProgress(int progress, String value) {
		if (listener != null) { listener.writeLine(progress, value); }
	}

	/**
	 * Passes three strings to listener.putEntry in the order received.
	 */
	public void notifyEvent(String serialNumber, String responseCode, String responseText) {
		if (listener != null) { listener.putEntry(serialNumber, responseCode, responseText); }
	}

	/**
	 * Passes a two-string event to listener.putValue, or drops it when the listener is null.
	 */
	public void notifyEvent(String id, String value) {
		if (listener != null) { listener.putValue(id, value); }
	}

	// PartHandler's calls, each the (int, String), (String, String, String) or (String, String)
	// event above under the name the message and its decryptors and verifier use.
	public void logEvent(int level, String text) { notifyProgress(level, text); }
	/**
	 * The error code and description take the same writeLine path as a log line, so the listener
	 * receives both through the same call.
	 */
	public void onError(int code, String description) { notifyProgress(code, description); }
	/**
	 * Level, message and data become putEntry's three arguments in that order.
	 */
	public void logMessage(String level, String message, String data) { notifyEvent(level, message, data); }
	/**
	 * Issuer, serial number and algorithm OID map to putEntry's parameters by position.
	 */
	public void onRecipient(String issuer, String serialNumber, String algorithmOid) { notifyEvent(issuer, serialNumber, algorithmOid); }
	/**
	 * The message and line become putValue's id and value.
	 */
	public void logMessage(String message, String line) { notifyEvent(message, line); }
	/**
	 * Issuer and serial number reach putValue by position, the same route as the two-string
	 * logMessage.
	 */
	public void signerFound(String issuer, String serialNumber) { notifyEvent(issuer, serialNumber); }

}
