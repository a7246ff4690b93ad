/*
 * Drives a CurveRegistry engine for elliptic-curve work. It hashes input and then signs or
 * verifies the digest, derives a shared secret from the own key and a recipient public key, and
 * encrypts or decrypts inputData with configurable HMAC, cipher, hash, KDF and IV settings. Keys
 * live in three EccParameters (ecKeys for the own key, signerKeys and recipientKeys), and one of
 * them is loaded into the single engine before an operation, which also sets the engine's curve
 * id. Most settings arrive as named options through handleConfigProperty, whose flag form reads a
 * value back. Input comes from a caller stream, a file path or a byte array, is read in chunks,
 * and its progress goes to an optional ProgressListener7.
 */
package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class EcCryptoProcessor extends SecurityConfig {

    /**
     * Single engine shared by every operation. Its curve id 0, 1 or 2 also stands for a key size
     * of 256, 384 or 521 bits, and the whole engine is replaced when the FIPS option changes.
     */
    private CurveRegistry engine;
    /**
     * Own key pair used for signing, key derivation and decryption. importEcKey or
     * prepareKeyMaterial fills it.
     */
    private EccParameters ecKeys;
    private EccParameters signerKeys;
    private EccParameters recipientKeys;
    /**
     * Holds the signature bytes, or their encoded text when encodedInput is set.
     */
    private ByteBuffer2 signatureBuf;
    /**
     * Digest written by prepareInput; doSign and doVerify read it.
     */
    private ByteBuffer2 inputBuf;
    /**
     * Result of processData.
     */
    private ByteBuffer2 outputBuf;
    /**
     * Index into hashNameFromId; reset sets it to 2.
     */
    private int hashAlgorithm;
    /**
     * Selects the derivation in processData: 13 uses the concat KDF info buffers, 12 uses tlsLabel
     * and secondaryParam, and any other value uses prependSecret and appendSecret.
     */
    private int algorithmId;
    /**
     * When true, digests and signatures travel as encoded text and are converted back to bytes
     * before they reach the engine.
     */
    private boolean encodedInput;

    private ProgressListener7 progressListener = null;
    protected InputStream inputStream = null;
    private ByteBuffer2 inputFile;
    private ByteBuffer2 inputData;
    /**
     * Output of encrypt or decrypt, read through copyResultHex.
     */
    private ByteBuffer2 resultBuf;
    /**
     * Expected byte count for progress. A value of -1 (unknown) or 0 turns off the percentage.
     */
    private long totalLength;
    private long bytesDone;

    private CertificateWrapper privateKeyCert = null;
    private CertificateWrapper signerCert = null;

    /**
     * True only while this object must close inputStream itself; openInputStream decides.
     */
    private boolean ownsInputStream = false;
    private boolean closeStreamAfterProcessing = true;

    private ByteBuffer2 prependSecret = new ByteBuffer2();
    private ByteBuffer2 appendSecret = new ByteBuffer2();
    private ByteBuffer2 hmacKey = new ByteBuffer2();

    private ByteBuffer2 tlsLabel = new ByteBuffer2();
    private ByteBuffer2 secondaryParam = new ByteBuffer2();
    private ByteBuffer2 curveName = new ByteBuffer2();
    /**
     * Last applied bit size. applyCurveName and the key loaders keep it in step with the curve,
     * and applyCurveAndKeySize reapplies it.
     */
    private int keySizeBits;

    private ByteBuffer2 cngKeyBuf = new ByteBuffer2();
    private ByteBuffer2 algorithmInfo = new ByteBuffer2();
    private ByteBuffer2 partyUInfo = new ByteBuffer2();
    private ByteBuffer2 partyVInfo = new ByteBuffer2();
    private ByteBuffer2 suppPubInfo = new ByteBuffer2();
    private ByteBuffer2 suppPrivInfo = new ByteBuffer2();

    private ByteBuffer2 kdfOptionalInfo = new ByteBuffer2();
    private ByteBuffer2 hmacOptionalInfo = new ByteBuffer2();
    private ByteBuffer2 ivInfo = new ByteBuffer2();
    private int eciesHashAlg;
    private int eciesHmacAlg;
    private int eciesSymAlg;
    private int eciesKdfType;
    /**
     * Passed to the engine's setIeeeFormat before signing; true by default.
     */
    private boolean usePlainEcdsaSignature;

    public EcCryptoProcessor(Object progressHost, Object settings) {
        super(settings);
        ecKeys = new EccParameters();
        signerKeys = new EccParameters();
        recipientKeys = new EccParameters();
        signatureBuf = new ByteBuffer2();
        inputBuf = new ByteBuffer2();
        outputBuf = new ByteBuffer2();
        inputFile = new ByteBuffer2();
        inputData = new ByteBuffer2();
        resultBuf = new ByteBuffer2();
        // A progressHost of any other type leaves progress and messages unreported.
        if (progressHost instanceof ProgressListener7) {
            this.progressListener = (ProgressListener7) progressHost;
        }
        this.appendSecret.clear();
        this.prependSecret.clear();
        this.hmacKey.clear();
        this.secondaryParam.clear();
        this.tlsLabel.clear();
        this.curveName.clear();
        this.algorithmInfo.clear();
        this.partyUInfo.clear();
        this.partyVInfo.clear();
        this.suppPubInfo.clear();
        this.suppPrivInfo.clear();
        this.keySizeBits = 0;
        this.usePlainEcdsaSignature = true;
        // reset calls engine.clearKeys, so the engine has to exist before reset runs.
        this.engine = createEngine();
        this.reset();
    }

    public byte[] getSignature() {
        return this.signatureBuf.getBytes();
    }

    public void setSignature(byte[] signature) {
        this.signatureBuf.setBytes(signature);
    }

    public byte[] getOutput() {
        return this.outputBuf.getBytes();
    }

    public void setHashAlgorithm(int hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    /**
     * Clearing inputBuf drops the previous digest, so the next sign or verify hashes this array
     * instead.
     */
    public void setInputData(byte[] inputData) {
        this.inputBuf.clear();
        this.inputData.setBytes(inputData);
    }

    /**
     * dest is cleared first, so repeated calls do not accumulate output.
     */
    public void copyResultHex(final ByteBuffer2 dest) {
        dest.clear();
        CodecUtil2.writeEncodedBytes(this.resultBuf.getBytes(), this.resultBuf.length(), dest);
    }

    /**
     * Ids 0, 1 and 2 select the 256, 384 and 521-bit curves; getKeySize and getCurveName read the
     * id back.
     */
    public void setEngineMode(int engineMode) {
        this.engine.setCurveId(engineMode);
    }

    public int getEngineMode() {
        return this.engine.getCurveId();
    }

    public void setEncodedInput(boolean encodedInput) {
        this.encodedInput = encodedInput;
    }

    public void setAlgorithmId(int algorithmId) {
        this.algorithmId = algorithmId;
    }

    public void setHmacKey(String hmacKey) {
        this.loadStringInto(hmacKey, this.hmacKey);
    }

    /**
     * Returns the stored bytes after writeEncodedBytes, so a value that was kept as raw text does
     * not come back in the form it was entered.
     */
    public String getHmacKey() {
        final ByteBuffer2 tmp = new ByteBuffer2();
        CodecUtil2.writeEncodedBytes(this.hmacKey.getBytes(), this.hmacKey.length(), tmp);
        return tmp.getString();
    }

    /**
     * A key string whose first two characters are alphanumeric is converted with writeHexString
     * and imported as a native blob, after the Curve and KeySize settings are reapplied. Any other
     * string imports nothing, but the engine's current key is still copied out below.
     */
    public void importEcKey(String key) {
        final ByteBuffer2 tmp = new ByteBuffer2();
        tmp.setString(key);
        if (tmp.length() >= 2 && CodecUtil2.isAlphanumeric(tmp.charAt(0)) && CodecUtil2.isAlphanumeric(tmp.charAt(1))) {
            tmp.clear();
            CodecUtil2.writeHexString(key, tmp);
            this.engine.clearKeys();
            this.applyCurveAndKeySize();
            this.engine.importNativeBlob(tmp.getBytes());
        }
        try {
            // ecKeys is replaced only when the exported key carries a private value, so importing
            // a public-only blob keeps the own key. signerKeys and recipientKeys are always
            // overwritten.
            final EccKeyParams cngp = this.engine.exportKey(true);
            if (cngp.privateValue != null && cngp.privateValue.length > 0) {
                this.ecKeys.copyFrom(cngp);
            }
            this.signerKeys.copyFrom(cngp);
            this.recipientKeys.copyFrom(cngp);
        }
        catch (CryptoException ex) {
            throw new CodedException2(ex);
        }
    }

    /**
     * cngKeyBuf is cleared and reused, so the returned string reflects only this call.
     */
    public String exportCngKey(final boolean includePrivate, final boolean ecdh) {
        final ByteBuffer2 tmp = new ByteBuffer2();
        this.cngKeyBuf.clear();
        tmp.setBytes(this.engine.exportBlob(includePrivate, ecdh));
        CodecUtil2.writeEncodedBytes(tmp.getBytes(), tmp.length(), this.cngKeyBuf);
        return this.cngKeyBuf.getString();
    }

    public void setSecondaryParam(String secondary) {
        this.loadStringInto(secondary, this.secondaryParam);
    }

    public int getKeySize() {
        // Maps the engine curve id to bits; any id other than 0, 1 or 2 gives 0.
        if (this.getEngineMode() == 0) {
            return 256;
        }
        if (this.getEngineMode() == 1) {
            return 384;
        }
        if (this.getEngineMode() == 2) {
            return 521;
        }
        return 0;
    }

    /**
     * Sets the curve id from a bit size and accepts 520 as well as 521. Any other size throws 108
     * before anything changes. Clearing curveName makes later applyCurveAndKeySize calls follow
     * keySizeBits alone; this method does not write keySizeBits.
     */
    public void applyKeySize(int size) {
        boolean valid = true;
        if (size == 256) {
            this.setEngineMode(0);
        }
        else if (size == 384) {
            this.setEngineMode(1);
        }
        else if (size == 521 || size == 520) {
            this.setEngineMode(2);
        }
        else {
            valid = false;

        }
        if (!valid) {
            throw new CodedException2(108, "Invalid key Size.");
        }
        this.curveName.clear();
    }

    public void setAlgorithmInfo(byte[] algorithmInfo) {
        this.algorithmInfo.setBytes(algorithmInfo);
    }

    public void setAlgorithmInfoString(String algorithmInfo) {
        this.loadStringInto(algorithmInfo, this.algorithmInfo);
    }

    public void setPartyUInfo(byte[] partyUInfo) {
        this.partyUInfo.setBytes(partyUInfo);
    }

    public void setPartyUInfoString(String partyUInfo) {
        this.loadStringInto(partyUInfo, this.partyUInfo);
    }

    public void setPartyVInfo(byte[] partyVInfo) {
        this.partyVInfo.setBytes(partyVInfo);
    }

    public void setPartyVInfoString(String partyVInfo) {
        this.loadStringInto(partyVInfo, this.partyVInfo);
    }

    public void setSuppPubInfo(byte[] suppPubInfo) {
        this.suppPubInfo.setBytes(suppPubInfo);
    }

    public void setSuppPubInfoString(String suppPubInfo) {
        this.loadStringInto(suppPubInfo, this.suppPubInfo);
    }

    public void setSuppPrivInfo(byte[] suppPrivInfo) {
        this.suppPrivInfo.setBytes(suppPrivInfo);
    }

    public void setSuppPrivInfoString(String suppPrivInfo) {
        this.loadStringInto(suppPrivInfo, this.suppPrivInfo);
    }

    public void setKdfOptionalInfo(String optionalInfo) {
        this.loadStringInto(optionalInfo, this.kdfOptionalInfo);
    }

    public void setHmacOptionalInfo(String optionalInfo) {
        this.loadStringInto(optionalInfo, this.hmacOptionalInfo);
    }

    public void setIvInfo(String ivInfo) {
        this.loadStringInto(ivInfo, this.ivInfo);
    }

    public void setEciesHmacAlg(int eciesHmacAlg) {
        this.eciesHmacAlg = eciesHmacAlg;
    }

    public int getEciesHmacAlg() {
        return this.eciesHmacAlg;
    }

    public void setEciesHashAlg(int eciesHashAlg) {
        this.eciesHashAlg = eciesHashAlg;
    }

    public int getEciesHashAlg() {
        return this.eciesHashAlg;
    }

    public void setEciesSymAlg(int eciesSymAlg) {
        this.eciesSymAlg = eciesSymAlg;
    }

    public int getEciesSymAlg() {
        return this.eciesSymAlg;
    }

    public void setEciesKdfType(int eciesKdfType) {
        this.eciesKdfType = eciesKdfType;
    }

    public int getEciesKdfType() {
        return this.eciesKdfType;
    }

    public EccParameters getEcKeys() {
        return this.ecKeys;
    }

    public void setEcKeys(EccParameters ecKeys) {
        this.ecKeys = ecKeys;
    }

    public void setSignerKeys(EccParameters signerKeys) {
        this.signerKeys = signerKeys;
    }

    public void setRecipientKeys(EccParameters recipientKeys) {
        this.recipientKeys = recipientKeys;
    }

    /**
     * Only false gets past the check: true always throws 702, so setLegacyMode only ever receives
     * false.
     */
    public void setUseInternalSecurityApi(boolean val) {
        if (val) {
            throw new CodedException2(702, "The 'UsePlatformSecurityAPI' functionality is unavailable in current platform.");
        }
        this.engine.setLegacyMode(val);
    }

    /**
     * Each option is read back when itm.isFlag() is true and is set from its value otherwise; a
     * set returns an empty string. Branches are tested in order and the first name match wins. For
     * set-only options such as TLSSeed, AlgorithmID or PartyUInfo, the flag form falls through to
     * the superclass. Encrypt and Decrypt run only in flag form.
     */
    @Override
    protected String handleConfigProperty(final KeyValueOption itm) throws CodedException2 {
        if (itm.matches("CloseInputStreamAfterProcessing")) {
            if (itm.isFlag()) {
                return this.closeStreamAfterProcessing + "";
            }
            this.closeStreamAfterProcessing = itm.getBoolean();
        }
        else if (itm.matches("Curve")) {
            if (itm.isFlag()) {
                return this.getCurveName() + "";
            }
            // The name is stored before it is checked. applyCurveName then sets the curve id and
            // keySizeBits, or throws 120 for an unknown curve.
            this.curveName.setString(itm.getRawValue());
            this.applyCurveName(this.curveName.getString());
        }
        else if (itm.matches("KeySize")) {
            if (itm.isFlag()) {
                return this.getKeySize() + "";
            }
            // keySizeBits is assigned before applyKeySize checks the size.
            this.keySizeBits = itm.getInt();
            this.applyKeySize(this.keySizeBits);
        }
        else if (itm.matches("PrependSecret")) {
            if (itm.isFlag()) {
                return this.prependSecret.getString() + "";
            }
            this.prependSecret.setString(itm.getRawValue());
        }
        else if (itm.matches("AppendSecret")) {
            if (itm.isFlag()) {
                return this.appendSecret.getString() + "";
            }
            this.appendSecret.setString(itm.getRawValue());
        }
        else if (itm.matches("TLSLabel")) {
            if (itm.isFlag()) {
                return this.tlsLabel.getString() + "";
            }
            this.tlsLabel.setString(itm.getRawValue());
        }
        else if (itm.matches("HMACKey")) {
            if (itm.isFlag()) {
                return this.getHmacKey() + "";
            }
            this.setHmacKey(itm.getValue());
        }
        else if (itm.matches("TLSSeed") && !itm.isFlag()) {
            this.setSecondaryParam(itm.getValue());
        }
        else if (itm.matches("HMACKey") && !itm.isFlag()) {
            this.setHmacKey(itm.getValue());
        }
        else if (itm.matches("CNGECDSAKey")) {
            // Both CNG key options import the same way through importEcKey. Reading them back
            // exports only the public part, and the ecdh flag is what tells the two apart.
            if (itm.isFlag()) {
                return this.exportCngKey(false, false) + "";
            }
            this.importEcKey(itm.getValue());
        }
        else if (itm.matches("CNGECDHKey")) {
            if (itm.isFlag()) {
                return this.exportCngKey(false, true) + "";
            }
            this.importEcKey(itm.getValue());
        }
        else if (itm.matches("UseFIPSCompliantAPI")) {
            if (itm.isFlag()) {
                return super.handleConfigProperty(itm);
            }
            // The engine is rebuilt only when the value actually changes. Nothing here copies the
            // curve id, keys or BCCompatible setting over to the new engine.
            if (this.fipsCompliant != itm.getBoolean()) {
                super.handleConfigProperty(itm);
                this.engine = createEngine();
            }
        }
        else if (itm.matches("AlgorithmID") && !itm.isFlag()) {
            this.setAlgorithmInfoString(itm.getValue());
        }
        else if (itm.matches("PartyUInfo") && !itm.isFlag()) {
            this.setPartyUInfoString(itm.getValue());
        }
        else if (itm.matches("PartyVInfo") && !itm.isFlag()) {
            this.setPartyVInfoString(itm.getValue());
        }
        else if (itm.matches("SuppPubInfo") && !itm.isFlag()) {
            this.setSuppPubInfoString(itm.getValue());
        }
        else if (itm.matches("SuppPrivInfo") && !itm.isFlag()) {
            this.setSuppPrivInfoString(itm.getValue());
        }
        else if (itm.matches("UseInternalSecurityAPI")) {
            if (itm.isFlag()) {
                return this.forceSecurityApi + "";
            }
            // The boolean is inverted. A true option reaches setUseInternalSecurityApi as false
            // and passes. A false option becomes true and throws 702 before the superclass sees
            // it.
            this.setUseInternalSecurityApi(!itm.getBoolean());
            super.handleConfigProperty(itm);
        }
        else if (itm.matches("usePlainECDSASignature")) {
            if (itm.isFlag()) {
                return this.usePlainEcdsaSignature + "";
            }
            this.usePlainEcdsaSignature = itm.getBoolean();
        }
        else if (itm.isFlag() && itm.matches("Encrypt")) {
            // The flag form runs the operation and returns an empty string; the result is fetched
            // through getHexOutputMessage.
            this.encrypt();
        }
        else if (itm.isFlag() && itm.matches("Decrypt")) {
            this.decrypt();
        }
        else if (itm.isFlag() && itm.matches("getHexOutputMessage")) {
            final ByteBuffer2 tmp = new ByteBuffer2();
            this.copyResultHex(tmp);
            return tmp.getString();
        }
        else if (!itm.isFlag() && itm.matches("KDFOptionalInfo")) {
            this.setKdfOptionalInfo(itm.getValue());
        }
        else if (!itm.isFlag() && itm.matches("HMACOptionalInfo")) {
            this.setHmacOptionalInfo(itm.getValue());
        }
        else if (!itm.isFlag() && itm.matches("IV")) {
            this.setIvInfo(itm.getValue());
        }
        else if (!itm.isFlag() && itm.matches("BCCompatible")) {
            this.engine.setPrefixedInput(itm.getBoolean());
        }
        else if (itm.matches("ECIESHMACAlg")) {
            if (itm.isFlag()) {
                return this.getEciesHmacAlg() + "";
            }
            this.setEciesHmacAlg(itm.getInt());
        }
        else if (itm.matches("ECIESHashAlg")) {
            if (itm.isFlag()) {
                return this.getEciesHashAlg() + "";
            }
            this.setEciesHashAlg(itm.getInt());
        }
        else if (itm.matches("ECIESSymAlg")) {
            if (itm.isFlag()) {
                return this.getEciesSymAlg() + "";
            }
            this.setEciesSymAlg(itm.getInt());
        }
        else if (itm.matches("ECIESKDFType")) {
            if (itm.isFlag()) {
                return this.getEciesKdfType() + "";
            }
            this.setEciesKdfType(itm.getInt());
        }
        else {
            return super.handleConfigProperty(itm);
        }
        return "";
    }

    /**
     * Clears the engine keys and selects the curve from Curve or KeySize. Whatever key the engine
     * then exports, private part included, is copied into ecKeys; signerKeys and recipientKeys are
     * left alone.
     */
    public void prepareKeyMaterial() {
        this.engine.clearKeys();
        this.applyCurveAndKeySize();
        try {
            final EccKeyParams cngp = this.engine.exportKey(true);
            this.ecKeys.copyFrom(cngp);
        }
        catch (CryptoException ex) {
            throw new CodedException2(ex);
        }
    }

    /**
     * The digest is computed from the input first, and doSign signs that digest with the own key.
     */
    public void sign() {
        this.prepareInput();
        this.doSign();
    }

    /**
     * Verification uses signerKeys, or signerCert when they are empty; ecKeys is not used.
     */
    public boolean verify() {
        this.prepareInput();
        return this.doVerify();
    }

    /**
     * Encryption and decryption skip hashing and work on the inputData bytes alone, so a file or
     * stream set as input is not read.
     */
    public void encrypt() {
        this.doEncrypt();
    }

    public void decrypt() {
        this.doDecrypt();
    }

    /**
     * Combines the own key, loaded by loadEncryptKey, with the public key from recipientKeys and
     * stores the derived bytes in outputBuf. Throws 101 in FIPS mode and 102 when recipientKeys is
     * empty.
     */
    public void processData() throws CodedException2 {
        this.checkFipsAllowed(false);
        EccKeyParams pubKey = new EccKeyParams();
        this.loadEncryptKey();
        if (this.recipientKeys.isEmptyParameters()) {
            throw new CodedException2(102, "No recipientKey specified.");
        }
        pubKey.publicX = this.recipientKeys.getCurveB();
        pubKey.publicY = this.recipientKeys.getCurvePrime();
        pubKey.curveId = this.recipientKeys.getPointFormat();
        byte[] digest = null;
        try {
            // Example: algorithmId 12 passes tlsLabel and secondaryParam (the TLSSeed option),
            // while the default of 1 from reset passes prependSecret and appendSecret. hmacKey
            // goes along in every case except 13.
            if (this.algorithmId == 13) {
                digest = this.engine.deriveConcatKey(pubKey, this.algorithmInfo.getBytes(), this.partyUInfo.getBytes(), this.partyVInfo.getBytes(), this.suppPubInfo.getBytes(), this.suppPrivInfo.getBytes());
            }
            else {
                digest = this.engine.deriveKey(pubKey, this.algorithmId, (this.algorithmId == 12) ? this.tlsLabel.getBytes() : this.prependSecret.getBytes(), (this.algorithmId == 12) ? this.secondaryParam.getBytes() : this.appendSecret.getBytes(), this.hmacKey.getBytes());
            }
        }
        catch (CryptoException ex) {
            throw new CodedException2(ex);
        }
        this.outputBuf.setBytes(digest);
    }

    /**
     * Any failure becomes error 121, including a ClassCastException when ecKeyPairFrom returns
     * something other than EccKeyParams.
     */
    public static EccKeyParams extractKeyFromCert(final CertificateWrapper cert) {
        try {
            return (EccKeyParams) KeyUtil.ecKeyPairFrom(cert);
        }
        catch (Exception ex) {
            throw new CodedException2(121, "The specified certificate is not suitable for this operation.");
        }
    }

    /**
     * Restores per-operation defaults: keys, buffers and the stream are dropped, algorithmId
     * becomes 1, hashAlgorithm becomes 2 (SHA256), and the ECIES ints become 0. Curve, KeySize,
     * the secrets, the HMAC key, the KDF and IV info buffers, the certificates and
     * usePlainEcdsaSignature are kept.
     */
    protected void reset() throws CodedException2 {
        this.engine.clearKeys();
        this.ecKeys.clearParameters();
        this.signerKeys.clearParameters();
        this.recipientKeys.clearParameters();
        this.inputBuf.clear();
        this.signatureBuf.clear();
        this.outputBuf.clear();
        this.inputData.clear();
        this.inputFile.clear();
        // Closes the stream only when ownsInputStream is set; a stream that is not owned is simply
        // dropped.
        this.closeInputStream();
        this.inputStream = null;
        this.algorithmId = 1;
        this.hashAlgorithm = 2;
        this.totalLength = 0L;
        this.bytesDone = 0L;
        this.encodedInput = false;
        this.eciesHashAlg = 0;
        this.eciesHmacAlg = 0;
        this.eciesSymAlg = 0;
        this.eciesKdfType = 0;
    }

    /**
     * Loads the own key into the engine. The certificate is used only when ecKeys is empty;
     * otherwise ecKeys wins. The curve id is taken from the key before import, and keySizeBits is
     * then updated to match: a key with point format 1 gives mode 1 and 384 bits.
     */
    private void loadEncryptKey() {
        final boolean hasCert = this.privateKeyCert != null;
        // Without a certificate, an ecKeys that reports isCompatible() is rejected with 102.
        if (!hasCert && this.ecKeys.isCompatible()) {
            throw new CodedException2(102, "No Key specified.");
        }
        EccKeyParams cngp = new EccKeyParams();
        if (hasCert && this.ecKeys.isEmptyParameters()) {
            cngp = extractKeyFromCert(this.privateKeyCert);
            this.setEngineMode(cngp.curveId);
        }
        else {
            this.ecKeys.copyTo(cngp);
            this.setEngineMode(this.ecKeys.getPointFormat());
        }
        try {
            this.engine.importKey(cngp);
        }
        catch (CryptoException ex) {
            throw new CodedException2(ex);
        }
        this.keySizeBits = this.getKeySize();
    }

    /**
     * Recipient mode requires recipientKeys and never looks at a certificate. Signer mode prefers
     * signerKeys and falls back to signerCert only when they are empty. Either mode throws 102
     * when its key is missing.
     */
    private void loadRecipientOrSignerKey(final boolean isRecipient) {
        final boolean isSignerCert = this.signerCert != null;
        if (isRecipient && this.recipientKeys.isEmptyParameters()) {
            throw new CodedException2(102, "No RecipientKey specified.");
        }
        if (!isRecipient && !isSignerCert && this.signerKeys.isEmptyParameters()) {
            throw new CodedException2(102, "No SignerKey specified.");
        }
        EccKeyParams cngp = new EccKeyParams();
        if (isRecipient) {
            this.recipientKeys.copyTo(cngp);
            this.setEngineMode(this.recipientKeys.getPointFormat());
        }
        else if (isSignerCert && this.signerKeys.isEmptyParameters()) {
            cngp = extractKeyFromCert(this.signerCert);
            this.setEngineMode(cngp.curveId);
        }
        else {
            this.signerKeys.copyTo(cngp);
            this.setEngineMode(this.signerKeys.getPointFormat());
        }
        try {
            this.engine.importKey(cngp);
        }
        catch (CryptoException ex) {
            throw new CodedException2(ex);
        }
        this.keySizeBits = this.getKeySize();
    }

    /**
     * With no file, array or stream, inputBuf must already be non-empty, or 113 is thrown.
     * Otherwise the source is hashed into inputBuf. With encodedInput the digest is then replaced
     * by its encoded text, which doSign and doVerify convert back.
     */
    private void prepareInput() {
        if (this.inputFile.length() <= 0 && this.inputData.length() <= 0 && this.inputStream == null) {
            if (this.inputBuf.length() <= 0) {
                throw new CodedException2(113, "Input data or HashValue must be specified.");
            }
        }
        else {
            this.hashInput(this.inputBuf);
            if (this.encodedInput) {
                final ByteBuffer2 tmp = new ByteBuffer2();
                CodecUtil2.writeEncodedBytes(this.inputBuf.getBytes(), this.inputBuf.length(), tmp);
                this.inputBuf.copyBytes(tmp.getBytes(), tmp.length());
            }
        }
    }

    /**
     * Sources are taken in this order: a caller stream, then the file path, then inputData. A
     * stream opened here is always owned and closed afterwards; a caller stream is owned only when
     * CloseInputStreamAfterProcessing is true.
     */
    private void openInputStream() {
        this.bytesDone = 0L;
        this.totalLength = 0L;
        this.ownsInputStream = false;
        boolean openFile = false;
        if (this.inputStream == null) {
            this.ownsInputStream = true;
            if (this.inputFile.length() > 0) {
                openFile = true;
                try {
                    this.inputStream = new FileInputStream(this.inputFile.getString());
                }
                catch (FileNotFoundException ex) {
                    throw new CodedException2(305, "An I/O exception has occurred: " + CodedException2.messageOf(ex));
                }
            }
            else {
                this.inputStream = new ByteArrayInputStream(this.inputData.getBytes());
            }
        }
        else {
            this.ownsInputStream = this.closeStreamAfterProcessing;
        }
        try {
            if (openFile) {
                this.totalLength = CodecUtil2.fileLength(this.inputFile.getString());
            }
            else {
                // available() may undercount a stream; addBytesProcessed caps the percentage at
                // 100 when the count is exceeded.
                this.totalLength = this.inputStream.available();
            }
        }
        catch (IOException e) {
            // -1 makes addBytesProcessed report a percent of -1.
            this.totalLength = -1L;
        }
    }

    /**
     * A stream that is not owned stays in inputStream, so the caller keeps control of it.
     */
    private void closeInputStream() {
        try {
            if (this.ownsInputStream && this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
        }
        catch (IOException e) {
            throw new CodedException2(304, "Error writing data.");
        }
    }

    /**
     * Reads in chunks of 262144 bytes, feeds each chunk to the digest and counts it for progress.
     * The final processCipherBlock call, with an empty array and the finish flag, writes the
     * digest into dest.
     */
    private void hashInput(final ByteBuffer2 dest) {
        final String hashAlg = this.hashNameFromId(this.hashAlgorithm);
        final byte[] buf = new byte[262144];
        this.openInputStream();
        try {
            final HashAlgorithm md = BinaryCodec.getCipher(hashAlg);
            int len;
            do {
                len = this.inputStream.read(buf);
                if (len > 0) {
                    CodecUtil2.processCipherBlock(md, buf, len, false, dest);
                }
                // addBytesProcessed ignores the closing -1 returned by read.
                this.addBytesProcessed(len);
            } while (len > 0);
            CodecUtil2.processCipherBlock(md, this.emptyBytes, 0, true, dest);
        }
        catch (IOException ex) {
            throw new CodedException2(104, "An I/O exception has occurred: " + CodedException2.messageOf(ex));
        }
        catch (CryptoException ex2) {
            throw new CodedException2(106, CodedException2.messageOf(ex2));
        }
        finally {
            // Runs on both success and error, closing an owned stream.
            this.closeInputStream();
        }
    }

    /**
     * Signs with the own key, not with signerKeys. With encodedInput, inputBuf holds text that
     * writeHexString turns into the digest bytes, and the signature is stored encoded to match the
     * input form.
     */
    private void doSign() {
        final ByteBuffer2 hash = new ByteBuffer2();
        this.signatureBuf.clear();
        this.loadEncryptKey();
        this.engine.setIeeeFormat(this.usePlainEcdsaSignature);
        if (this.encodedInput) {
            CodecUtil2.writeHexString(this.inputBuf.getString(), hash);
        }
        else {
            hash.copyBytes(this.inputBuf.getBytes(), this.inputBuf.length());
        }
        try {
            if (this.encodedInput) {
                final ByteBuffer2 tmp = new ByteBuffer2();
                tmp.setBytes(this.engine.signDigest(hash.getBytes()));
                CodecUtil2.writeEncodedBytes(tmp.getBytes(), tmp.length(), this.signatureBuf);
            }
            else {
                this.signatureBuf.setBytes(this.engine.signDigest(hash.getBytes()));
            }
        }
        catch (CryptoException ex) {
            throw new CodedException2(ex);
        }
    }

    /**
     * The key is loaded before the signature check, so a missing signer key reports 102 before a
     * missing signature reports 124. With encodedInput, both the digest and the signature are
     * converted from text first.
     */
    private boolean doVerify() {
        final ByteBuffer2 hash = new ByteBuffer2();
        final ByteBuffer2 sig = new ByteBuffer2();
        this.loadRecipientOrSignerKey(false);
        if (this.signatureBuf.length() <= 0) {
            throw new CodedException2(124, "HashSignature must be specified.");
        }
        if (this.encodedInput) {
            CodecUtil2.writeHexString(this.inputBuf.getString(), hash);
            CodecUtil2.writeHexString(this.signatureBuf.getString(), sig);
        }
        else {
            hash.copyBytes(this.inputBuf.getBytes(), this.inputBuf.length());
            sig.copyBytes(this.signatureBuf.getBytes(), this.signatureBuf.length());
        }
        try {
            return this.engine.verifyDigest(hash.getBytes(), sig.getBytes());
        }
        catch (CryptoException ex) {
            throw new CodedException2(ex);
        }
    }

    /**
     * Encrypts with recipientKeys only, with no certificate fallback and no setEngineMode call, so
     * the engine keeps its current curve id. The ECIES settings are pushed to the engine before
     * encryptData runs.
     */
    private void doEncrypt() {
        this.checkFipsAllowed(false);
        EccKeyParams key;
        if (!this.recipientKeys.isEmptyParameters()) {
            key = new EccKeyParams();
            this.recipientKeys.copyTo(key);
        }
        else {
            throw new CodedException2(102, "No recipientKey specified.");
        }
        try {
            this.engine.importKey(key);
            this.engine.setHmacAlg(this.eciesHmacAlg);
            this.engine.setCipherAlg(this.eciesSymAlg);
            this.engine.setHashAlg(this.eciesHashAlg);
            this.engine.setCounterLocation(this.eciesKdfType);
            this.engine.setSalt(this.kdfOptionalInfo.getBytes());
            this.engine.setMacInfo(this.hmacOptionalInfo.getBytes());
            this.engine.setIv(this.ivInfo.getBytes());
            final byte[] res = this.engine.encryptData(this.inputData.getBytes());
            this.resultBuf.setBytes(res);
        }
        catch (CryptoException3 ex) {
            throw new CodedException2(ex);
        }
    }

    /**
     * Decrypts with the own key from loadEncryptKey and pushes the same set of engine settings as
     * doEncrypt.
     */
    private void doDecrypt() {
        this.checkFipsAllowed(false);
        this.loadEncryptKey();
        try {
            this.engine.setHmacAlg(this.eciesHmacAlg);
            this.engine.setCipherAlg(this.eciesSymAlg);
            this.engine.setHashAlg(this.eciesHashAlg);
            this.engine.setCounterLocation(this.eciesKdfType);
            this.engine.setSalt(this.kdfOptionalInfo.getBytes());
            this.engine.setMacInfo(this.hmacOptionalInfo.getBytes());
            this.engine.setIv(this.ivInfo.getBytes());
            final byte[] res = this.engine.decryptData(this.inputData.getBytes());
            this.resultBuf.setBytes(res);
        }
        catch (CryptoException3 ex) {
            throw new CodedException2(ex);
        }
    }

    /**
     * Ids outside 0–9 give an empty name, which is passed unchanged to BinaryCodec.getCipher.
     */
    private String hashNameFromId(int id) {
        switch (id) {
            case 0:
                return "SHA1";
            case 1:
                return "SHA224";
            case 2:
                return "SHA256";
            case 3:
                return "SHA384";
            case 4:
                return "SHA512";
            case 5:
                return "MD2";
            case 6:
                return "MD4";
            case 7:
                return "MD5";
            case 8:
                return "MD5SHA1";
            case 9:
                return "RIPEMD160";
            default:
                return "";
        }
    }

    /**
     * A curve name is applied first and keySizeBits second, so the size decides when both are set.
     * Example: Curve secp384r1 sets mode 1 and 384 bits, then applyKeySize(384) keeps mode 1 and
     * clears curveName.
     */
    private void applyCurveAndKeySize() {
        if (this.curveName.length() > 0) {
            this.applyCurveName(this.curveName.getString());
        }
        if (this.keySizeBits > 0) {
            this.applyKeySize(this.keySizeBits);
        }
    }

    /**
     * Null or empty names are ignored; any name other than the three listed throws 120.
     */
    private void applyCurveName(final String curveName) {
        if (curveName == null || this.lengthOf(curveName) <= 0) {
            return;
        }
        final ByteBuffer2 tmp = new ByteBuffer2();
        tmp.setString(curveName);
        if (tmp.equalsText("secp256r1")) {
            this.setEngineMode(0);
            this.keySizeBits = 256;
        }
        else if (tmp.equalsText("secp384r1")) {
            this.setEngineMode(1);
            this.keySizeBits = 384;
        }
        else {
            if (!tmp.equalsText("secp521r1")) {
                throw new CodedException2(120, "Invalid curve.");
            }
            this.setEngineMode(2);
            this.keySizeBits = 521;
        }
    }

    /**
     * Derived from the engine curve id, so it reflects keys loaded after the Curve option was set.
     */
    private String getCurveName() {
        final int mode = this.getEngineMode();
        if (mode == 0) {
            return "secp256r1";
        }
        if (mode == 1) {
            return "secp384r1";
        }
        if (mode == 2) {
            return "secp521r1";
        }
        return "";
    }

    /**
     * A value whose first two characters are alphanumeric is replaced by its writeHexString
     * conversion. Shorter values, or values starting with any other character, are kept as text.
     * Example: "ab" is converted, "-a" is kept.
     */
    private void loadStringInto(final String value, final ByteBuffer2 dest) {
        dest.setString(value);
        if (dest.length() >= 2 && CodecUtil2.isAlphanumeric(dest.charAt(0)) && CodecUtil2.isAlphanumeric(dest.charAt(1))) {
            dest.clear();
            CodecUtil2.writeHexString(value, dest);
        }
    }

    /**
     * Every caller passes false, so these operations throw 101 whenever fipsCompliant is set.
     */
    private void checkFipsAllowed(final boolean allowFips) {
        if (!allowFips && this.fipsCompliant) {
            throw new CodedException2(101, "This operation is not supported in FIPS compliance mode.");
        }
    }

    /**
     * Casts the object that CodecUtil2.parseKey returns for "ecdsa" to CurveRegistry.
     */
    private static CurveRegistry createEngine() {
        return (CurveRegistry) CodecUtil2.parseKey("ecdsa");
    }

    /**
     * Counts of zero or less, such as the -1 returned at end of stream, are ignored. Example: 250
     * of 1000 bytes gives 25 percent, and a totalLength of 0 or -1 gives -1. The 100L factor keeps
     * the product in long arithmetic.
     */
    public void addBytesProcessed(final long bytes) {
        if (bytes <= 0L) {
            return;
        }
        this.bytesDone += bytes;
        int percent = -1;
        if (this.totalLength > 0L) {
            percent = (int) (100L * this.bytesDone / this.totalLength);
            if (percent > 100) {
                percent = 100;
            }
        }
        this.reportProgress(this.bytesDone, percent);
    }

    /**
     * Forwards coded messages to the listener; without a listener they are dropped.
     */
    @Override
    public void reportCode(int code, String text) {
        if (this.progressListener != null) {
            this.progressListener.onMessage(code, text);
        }
    }

    public void reportProgress(long pos, int percent) {
        if (this.progressListener != null) {
            this.progressListener.onProgress(pos, percent);
        }
    }
}
