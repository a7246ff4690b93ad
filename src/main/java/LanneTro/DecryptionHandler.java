package LanneTro;

import java.util.Vector;

/**
 * Handles XML Encryption. Decrypts EncryptedData elements so the content can
 * be worked with as if it wasn't encrypted.
 */
class DecryptionHandler extends NamespaceXmlParser {

    /**
     * One filter is reused for every EncryptedData block and is re-initialised by reset() on each
     * start tag.
     */
    private DecryptingFilter cipherSink = new DecryptingFilter();
    private BaseXmlEncryptor callbackSink;
    private Vector encryptedKeys;
    private Vector dataElements;
    private TextBuffer keyData;
    private CertificateRecord keyStore;
    private int keyIndex;
    private int dataIndex;
    private TextBuffer3 decryptedBuffer = new TextBuffer3();
    private boolean inEncryptedKey;
    private boolean inEncryptedData;
    private boolean inCipherValue;

    /**
     * Creates a new instance of DecryptionHandler
     */
    public DecryptionHandler() {
        super(null, new Object());
    }

    /**
     * Decrypts an EncyptedData block.
     *
     * @param cb Object to receive the decrypted elements.
     * @param encryptedKeys Element infos looked up by the Id of an EncryptedData element.
     * @param dataRefs Element infos of the EncryptedKey elements, looked up by reference.
     * @param keyData Symmetric key used when no EncryptedKey is found.
     * @param keyStore Certificate used to decrypt the EncryptedKey.
     */
    public void decrypt(BaseXmlEncryptor cb, Vector encryptedKeys, Vector dataRefs, TextBuffer keyData, CertificateRecord keyStore) {
        this.callbackSink = cb;
        this.encryptedKeys = encryptedKeys;
        this.dataElements = dataRefs;
        this.keyData = keyData;
        this.keyStore = keyStore;
        // Both cursors start at -1 so the first fallback lookup picks index 0.
        keyIndex = -1;
        dataIndex = -1;
        inEncryptedKey = false;
        inEncryptedData = false;
        inCipherValue = false;
        decryptedBuffer.clear();

        logInfo("Starting to decrypt EncryptedData content.");

        // Parsing runs synchronously; every emitEvent callback fires before this returns.
        process();

        logInfo("EncryptedData content decrypted.");
        // Clears the buffer before logging it, so the debug output after a run is always empty.
        this.init();
    }

    private void init() {
        decryptedBuffer.clear();
        logDebug("Decrypted XML:");
        logDebug(decryptedBuffer.toText());
    }

    @Override
    protected void emitEvent(int eventType, String qname, String name, String localName, String data) {

        boolean isSuppressed = false;

        // Event type 1 is a start tag, 0 is character data and 2 is an end tag, as used below.
        if (eventType == 1) {

            if (this.matchesNamespace(localName, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#"))
                inEncryptedKey = true;
            if (this.matchesNamespace(localName, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#")) {
                inEncryptedData = true;
                logInfo("Found EncryptedData element start tag, starting to decrypt.");
                // Key and cipher setup must happen on the start tag, before any CipherValue text
                // reaches the filter.
                reset();
            }
            // CipherValue inside an EncryptedKey holds the wrapped key, not the data, so it is not
            // fed to the data filter.
            if (this.matchesNamespace(localName, "CipherValue", "http://www.w3.org/2001/04/xmlenc#") && inEncryptedData && !inEncryptedKey)
                inCipherValue = true;
        }
        if (eventType == 0 && inCipherValue) {
            appendText(qname);
        }

        // If we are working on the encryption block, don't allow this data to
        // be written downstream.
        if (inEncryptedKey || inEncryptedData)
            isSuppressed = true;

        if (eventType == 2) {

            if (this.matchesNamespace(localName, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#"))
                inEncryptedKey = false;
            if (this.matchesNamespace(localName, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#")) {
                inEncryptedData = false;
                // Flushes the filter once the whole block has been read; the decrypted content is
                // emitted from there, not from this element.
                readStartTag();
                logInfo("Found EncryptedData element end tag, decrypt succeeded.");
            }
            // Checks inEncryptedData after it was cleared above, so a CipherValue end tag is only
            // matched while still inside the block.
            if (this.matchesNamespace(localName, "CipherValue", "http://www.w3.org/2001/04/xmlenc#") && inEncryptedData && !inEncryptedKey)
                inCipherValue = false;
        }


        if (!isSuppressed)
            super.emitEvent(eventType, qname, name, localName, data);
    }

    /**
     * Called on the start tag of an EncryptedData element. Sets up the
     * DecryptingFilter with the key and attributes of this element. The
     * subsequent CipherValue text is then passed straight into this filter.
     */
    private void reset() {

        TextBuffer3 buf = new TextBuffer3();
        buf.setText(this.getAttribute("Id"));

        // This is the header for the current EncryptedData entry.
        EncryptedDataXml dataRef = this.makeElementInfo(buf.toText());
        // Find the EncryptedKey referenced by this block
        EncryptedDataXml keyRef = this.findKeyByReference(dataRef.id.getValue());

        TextBuffer3 buf2 = new TextBuffer3();
        String alg = mapAlgorithm(dataRef.algorithm.getValue());

        // Without an EncryptedKey the digest name stays empty and SHA1 is not applied.
        if (keyRef != null)
            this.resolveDigestName(keyRef.digestMethod.getValue(), buf2);

        this.logInfo(format("Algorithm: {0}", alg));
        this.logInfo(format("DigestMethod Algorithm: {0}", buf2.toText()));
        this.callbackSink.setAlgorithm(alg);

        if (keyRef != null)
            this.callbackSink.setDigestMethod(keyRef.keyInfo.keyName.getValue());
        else if (dataRef.keyInfo.keyName.length() > 0)
            this.callbackSink.setDigestMethod(dataRef.keyInfo.keyName.getValue());

        this.callbackSink.setCipherParams(dataRef.id.getValue(), this.parseCipherMode(dataRef.cipherMode.getValue()), dataRef.options.getValue());

        // No referenced EncryptedKey means the caller-supplied symmetric key is used as is.
        if (keyRef == null) {
            // The encryption key has already been resolved, just decrypt the data.
            cipherSink.init(this, this.keyData, alg);
        } else {

            // Decrypt the EncryptedKey's cipher value using the certificate (keyStore).
            TextBuffer input1 = new TextBuffer();
            TextBuffer input = new TextBuffer();
            boolean isOaep = false;
            input.appendString(keyRef.cipherValue.getValue());
            // Transforms the cipher value text before it is used as the encrypted key bytes.
            input.transform();

            // OAEP padding scheme
            if (compareStrings("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", keyRef.algorithm.getValue()) == 0
                    || compareStrings("http://www.w3.org/2009/xmlenc11#rsa-oaep", keyRef.algorithm.getValue()) == 0) {
                this.logInfo("Using OAEP.");
                isOaep = true;
            }

            RsaKeyDecryptor dec = new RsaKeyDecryptor(null, new Object());

            this.logInfo("Starting to decrypt SymmetricKey using input Cert. Algorithm: RSA.");
            dec.setOaep(isOaep);

            if (isOaep) {
                TextBuffer3 buf3 = new TextBuffer3();
                this.resolveAlgorithm(keyRef.mgfDigest.getValue(), buf3);

                // An OAEP key without an MGF digest defaults to MGF1 with SHA-1.
                if (buf3.length() == 0)
                    this.resolveAlgorithm("http://www.w3.org/2009/xmlenc11#mgf1sha1", buf3);
                dec.setMgfDigest(buf3.toText());

                if (keyRef.oaepParams.length() > 0) {

                    TextBuffer3 buf4 = new TextBuffer3();
                    TextBuffer3 buf5 = new TextBuffer3();
                    buf4.appendString(keyRef.oaepParams.getValue());
                    // Whitespace is trimmed first so the Base64 decode sees only encoded
                    // characters.
                    buf4.trimWhitespace();
                    Base64Codec.decode(buf4.toBytes(), buf4.length(), buf5);
                    dec.setOaepParams(buf5.toText());
                }
            }
            dec.setEncryptedKey(input.toBytes());

            // The digest defaults to SHA1 when the EncryptedKey names none.
            if (buf2.length() > 0)
                dec.setDigestAlgorithm(this.toAlgorithm(buf2.toText()));
            else
                dec.setDigestAlgorithm(this.toAlgorithm("SHA1"));

            dec.setCertificate(keyStore);
            dec.decrypt();

            // Place key into a TextBuffer and initialize the symmetric cipher
            // that will decode the data.
            input1.assignBytes(dec.getKey());
            this.logInfo("SymmetricKey decrypted.");
            cipherSink.init(this, input1, alg);
        }
    }

    /**
     * Called on the end tag of an EncryptedData element.
     *
     */
    private void readStartTag() {
        cipherSink.finishParse();
    }


    /**
     * Called on character data inside of an EncryptedData element.
     *
     * @param name the text to decrypt.
     */
    private void appendText(String name) {
        cipherSink.parse(name);
    }


    /**
     * Returns the element info with the given Id, or else the next one in order.
     */
    private EncryptedDataXml makeElementInfo(String id) {

        for (int i = 0; i < encryptedKeys.size(); i++) {
            EncryptedDataXml e = (EncryptedDataXml) encryptedKeys.get(i);
            if (lengthOf(id) > 0 && (compareStrings(id, e.id.getValue()) == 0)) {
                keyIndex = i;
                return e;
            }
        }

        // Ordinal fallback advances keyIndex, so repeated unnamed blocks take successive entries;
        // null once the list is used up.
        if (keyIndex + 1 < encryptedKeys.size()) {
            keyIndex++;
            return (EncryptedDataXml) encryptedKeys.get(keyIndex);
        }

        return null;
    }


    /**
     * Returns the ElementInfo associated with this EncryptedData
     */
    private EncryptedDataXml findKeyByReference(String ref) {

        // With no reference, entries are handed out in order using their own cursor, separate from
        // keyIndex.
        if (lengthOf(ref) == 0) {
            if (this.dataIndex + 1 < dataElements.size()) {
                this.dataIndex++;
                return (EncryptedDataXml) dataElements.get(dataIndex);
            } else
                return null;
        }

        for (int i = 0; i < dataElements.size(); i++) {

            EncryptedDataXml e = (EncryptedDataXml) dataElements.get(i);

            // Returns the first entry whose reference list contains the Id, scanning from the
            // start each time.
            if (e.references.indexOf(ref) != -1)
                return e;
        }

        return null;
    }

    @Override
    protected void finishWriting() {
        super.finishWriting();
        this.callbackSink.finishWriting();
    }

    @Override
    protected void handleText(int level, String msg) {
        // Only nodes of type 3 are captured into the debug buffer; every text still goes to the
        // callback sink.
        if (this.currentNode() != null
                && this.currentNode().getType() == 3)
            this.decryptedBuffer.appendString(msg);
        this.callbackSink.handleText(level, msg);
    }
}
