/*
 * Encrypts and decrypts XML, driving helper writers and parsers with this object as their handler
 * and context. Encryption reads input into encryptionInput, writes encrypted data (progress 5–70)
 * and then encrypted keys in append mode (75–95), and emits that buffer as output. Decryption
 * parses EncryptedData and EncryptedKey nodes into entries (5–55), then decrypts them with the
 * private key (60–95). Key-transport settings live in text buffers that reset restores and
 * getConfigProperty exposes. Log and progress callbacks are forwarded to the owner when it is an
 * XmlProgressListener.
 */
package LanneTro;

import java.util.Vector;

public class XmlEncryptor2 extends TripleDesParams implements XmlProgressListener {
    /**
     * Raw node texts that parsing collects during decryption, one entry per EncryptedData or
     * EncryptedKey element.
     */
    private StringList encryptedDataNodes = new StringList();
    private StringList encryptedKeyNodes = new StringList();
    private TextBuffer xmlData = new TextBuffer();
    private ByteBufferWriter keyName = new ByteBufferWriter();
    private ByteBufferWriter encryptedKeyXPath = new ByteBufferWriter();
    /**
     * Reference lists passed to the data writer and then to the key writer during encryption.
     */
    private StringList dataReferences = new StringList();
    private StringList keyReferences = new StringList();
    private ByteBufferWriter encryptionInput = new ByteBufferWriter();
    private ByteBufferWriter algorithm = new ByteBufferWriter();
    private ByteBufferWriter oaepRsaHash = new ByteBufferWriter();
    private ByteBufferWriter mgf1Hash = new ByteBufferWriter();
    private ByteBufferWriter oaepParams = new ByteBufferWriter();
    /**
     * Backs setFlag, isSupported and the UseOAEP setting. reset leaves it unchanged.
     */
    private boolean useOaep;
    private boolean ready;
    private CertificateRecord privateKey;
    private CertificateRecord publicKey;
    private Vector pendingNodes = new Vector();
    private Vector keyNames = new Vector();
    /**
     * Entries built from the parsed data and key nodes. They are rebuilt on each decryption and
     * handed to the decryption handler.
     */
    private Vector dataRefs = new Vector();
    private Vector keyRefs = new Vector();
    /**
     * The owner as a listener, or null. When null, every forwarded callback below is dropped.
     */
    private XmlProgressListener listener = null;

    public XmlEncryptor2(Object owner, Object config) {
        super(owner, config);
        if (owner instanceof XmlProgressListener) {
            this.listener = (XmlProgressListener) owner;
        }

        // Construction succeeds even if reset throws, because that exception is swallowed.
        try {
            this.useOaep = false;
            this.ready = false;
            this.reset();
        } catch (PgpException ignored) {
        }

    }

    @Override
    public void logEvent(int level, String message) {
        if (this.listener != null) {
            this.listener.logEvent(level, message);
        }

    }

    @Override
    public void onStatus(String operation, int code, String description) {
        if (this.listener != null) {
            this.listener.onStatus(operation, code, description);
        }

    }

    @Override
    public void onMessage(String message) {
        if (this.listener != null) {
            this.listener.onMessage(message);
        }

    }

    /**
     * The cancel array is passed as is, so anything the owner writes into it is visible to the
     * caller.
     */
    @Override
    public void reportProgress(long total, int current, int percent, boolean[] cancel) {
        if (this.listener != null) {
            this.listener.reportProgress(total, current, percent, cancel);
        }

    }

    public CertificateRecord getPublicKey() {
        return this.publicKey;
    }

    public void setPublicKey(CertificateRecord certificate) {
        this.publicKey = certificate;
    }

    public CertificateRecord getPrivateKey() {
        return this.privateKey;
    }

    public void setPrivateKey(CertificateRecord certificate) {
        this.privateKey = certificate;
    }

    public byte[] getXmlBytes() {
        return this.xmlData.toBytes();
    }

    public Vector getKeyNameList() {
        return this.keyNames;
    }

    public void setXmlBytes(byte[] data) {
        this.xmlData.assignBytes(data);
    }

    @Override
    public String getAlgorithmName() {
        return this.algorithm.getText();
    }

    @Override
    public void setAlgorithmName(String name) {
        this.algorithm.setText(name);
    }

    @Override
    public void setFlag(boolean value) {
        // The interface's generic flag and support query map onto the OAEP switch.
        this.useOaep = value;
    }

    @Override
    public boolean isSupported() {
        return this.useOaep;
    }

    @Override
    public void setKeyName(String name) {
        this.keyName.setText(name);
    }

    @Override
    public String getKeyName() {
        return this.keyName.getText();
    }

    @Override
    public void setEncryptedKeyXPath(String xpath) {
        this.encryptedKeyXPath.setText(xpath);
    }

    @Override
    public String getEncryptedKeyXPath() {
        return this.encryptedKeyXPath.getText();
    }

    public void setOaepRsaHash(String algorithm) {
        this.oaepRsaHash.setText(algorithm);
    }

    public String getOaepRsaHash() {
        return this.oaepRsaHash.getText();
    }

    public String getMgf1Hash() {
        return this.mgf1Hash.getText();
    }

    public void setMgf1Hash(String algorithm) {
        this.mgf1Hash.setText(algorithm);
    }

    public String getOaepParams() {
        return this.oaepParams.getText();
    }

    public void setOaepParams(String params) {
        this.oaepParams.setText(params);
    }

    public void encrypt() throws PgpException {
        this.logMessage("Starting to encrypt XML.");
        // initialize runs before the try block, so if it throws, the finally block does not run
        // and no output is assigned.
        this.initialize();

        try {
            this.readInput(this.encryptionInput);
            this.updateProgress(0, 100, 0, 0);
            this.writeEncryptedData();
            this.writeEncryptedKey();
            this.updateProgress(0, 100, 100, 0);
        } finally {
            this.logMessage("Finished encrypting XML.");
            // Runs even on failure: whatever has accumulated becomes the output, and the buffer is
            // cleared for the next call.
            this.setOutput(this.encryptionInput.getText());
            this.encryptionInput.clear();
        }

    }

    public void decrypt() throws PgpException {
        this.logMessage("Starting to decrypt XML.");
        this.initialize();

        try {
            // The input is re-read into text only when a source is set or the input flag is on.
            // Otherwise the existing input text is used.
            if (this.inputSource != null || this.inputFlag) {
                ByteBufferWriter input = new ByteBufferWriter();
                this.readInput(input);
                this.setInputText(input.getText());
            }

            this.updateProgress(0, 100, 0, 0);
            this.parseEncryptedData();
            this.parseEncryptedKey();
            this.updateProgress(0, 100, 100, 0);
        } finally {
            this.logMessage("Finished decrypting XML.");
            // Re-applies the current output and clears the input text, even after a failure.
            this.setOutput(this.getOutput());
            this.setInputText("");
        }

    }

    @Override
    public void reset() throws PgpException {
        // The superclass resets first. Each field that is still null is then created, which covers
        // reset running before this class's field initializers, as happens when a superclass
        // constructor calls an overridden method.
        super.reset();
        if (this.dataRefs == null) {
            this.dataRefs = new Vector();
        }

        if (this.encryptedKeyNodes == null) {
            this.encryptedKeyNodes = new StringList();
        }

        if (this.pendingNodes == null) {
            this.pendingNodes = new Vector();
        }

        if (this.keyNames == null) {
            this.keyNames = new Vector();
        }

        if (this.keyRefs == null) {
            this.keyRefs = new Vector();
        }

        if (this.encryptedDataNodes == null) {
            this.encryptedDataNodes = new StringList();
        }

        if (this.xmlData == null) {
            this.xmlData = new TextBuffer();
        }

        if (this.keyName == null) {
            this.keyName = new ByteBufferWriter();
        }

        if (this.keyReferences == null) {
            this.keyReferences = new StringList();
        }

        if (this.dataReferences == null) {
            this.dataReferences = new StringList();
        }

        if (this.encryptedKeyXPath == null) {
            this.encryptedKeyXPath = new ByteBufferWriter();
        }

        if (this.encryptionInput == null) {
            this.encryptionInput = new ByteBufferWriter();
        }

        if (this.algorithm == null) {
            this.algorithm = new ByteBufferWriter();
        }

        if (this.oaepRsaHash == null) {
            this.oaepRsaHash = new ByteBufferWriter();
        }

        if (this.mgf1Hash == null) {
            this.mgf1Hash = new ByteBufferWriter();
        }

        if (this.oaepParams == null) {
            this.oaepParams = new ByteBufferWriter();
        }

        // Defaults are the 3DES algorithm, SHA1 for both OAEP hashes, no private key, and every
        // list and buffer emptied. The public key and the OAEP flag keep their values.
        this.privateKey = null;
        this.algorithm.setText("3DES");
        this.encryptedKeyNodes.clear();
        this.encryptedDataNodes.clear();
        this.keyReferences.clear();
        this.dataReferences.clear();
        this.oaepRsaHash.setText("SHA1");
        this.mgf1Hash.setText("SHA1");
        this.oaepParams.clear();
        this.pendingNodes.clear();
        this.keyNames.clear();
        this.dataRefs.clear();
        this.keyRefs.clear();
        this.xmlData.clear();
        this.keyName.clear();
        this.encryptedKeyXPath.clear();
        this.encryptionInput.clear();
        this.setMode(2);
    }

    private void parseEncryptedData() {
        ParseContext parser = new ParseContext();
        this.setMinProgress(5);
        this.setMaxProgress(20);
        parser.setInput(this.getInput());
        parser.setHandler((XmlWriter) this);
        parser.parse(this.encryptedDataNodes, this.encryptedKeyNodes);
        // Decryption needs at least one EncryptedData element, otherwise it fails with error 609.
        if (this.encryptedDataNodes.size() == 0) {
            throw new PgpException(609, "Required element \"<EncryptedData>\" is missing.");
        } else {
            this.dataRefs.clear();
            this.keyRefs.clear();
            this.setMinProgress(25);
            this.setMaxProgress(40);

            int i;
            for (i = 0; i < this.encryptedDataNodes.size(); ++i) {
                EncryptedDataXml created = new EncryptedDataXml();
                this.dataRefs.add(created);
                EncryptedDataXml entry = (EncryptedDataXml) this.dataRefs.get(this.dataRefs.size() - 1);
                // Spreads 15 progress steps over the data nodes, matching the 25–40 window. With 4
                // nodes the steps are 0–3, 3–7, 7–11 and 11–15.
                int start = 15 * i / this.encryptedDataNodes.size();
                int end = 15 * (i + 1) / this.encryptedDataNodes.size();
                this.advanceProgress(start, 0);
                entry.initialize(this.encryptedDataNodes.get(i), false);
                this.advanceProgress(end, 0);
            }

            this.setMinProgress(45);
            this.setMaxProgress(55);

            // With no key nodes this loop is skipped, so the division by size never runs with
            // zero.
            for (i = 0; i < this.encryptedKeyNodes.size(); ++i) {
                EncryptedDataXml created = new EncryptedDataXml();
                this.keyRefs.add(created);
                EncryptedDataXml entry = (EncryptedDataXml) this.keyRefs.get(this.keyRefs.size() - 1);
                int start = 10 * i / this.encryptedKeyNodes.size();
                int end = 10 * (i + 1) / this.encryptedKeyNodes.size();
                this.advanceProgress(start, 0);
                // Key nodes are initialized with true, where the data nodes above got false.
                entry.initialize(this.encryptedKeyNodes.get(i), true);
                this.advanceProgress(end, 0);
            }

        }
    }

    private void writeEncryptedData() {
        XmlEncryptor encryptor = new XmlEncryptor();
        this.setStartProgress(5);
        this.setEndProgress(70);
        encryptor.setInput(this.getInput());
        encryptor.setHandler((XmlWriter) this);
        // The text that encrypt read into encryptionInput is passed as the encryption type,
        // together with the MGF1, OAEP hash and OAEP params settings.
        encryptor.setEncryptionType(this.encryptionInput.getText());
        encryptor.setMgfDigest(this.mgf1Hash.getText());
        encryptor.setOaepDigest(this.oaepRsaHash.getText());
        encryptor.setOaepParams(this.oaepParams.getText());
        encryptor.startEncryption(this, this.keyNames, this.xmlData, this.publicKey, this.keyReferences, this.dataReferences);
    }

    private void writeEncryptedKey() {
        KeyEncryptionWriter writer = new KeyEncryptionWriter();
        this.setStartProgress(75);
        this.setEndProgress(95);
        // Runs in append mode after the data step, reusing the reference lists that the data
        // writer received.
        this.setAppendMode(true);
        writer.setInput(this.getInput());
        writer.setEncryptionType(this.encryptionInput.getText());
        writer.encryptKeys(this, this.keyReferences, this.dataReferences);
    }

    private void parseEncryptedKey() {
        DecryptionHandler handler = new DecryptionHandler();
        this.setMinProgress(60);
        this.setMaxProgress(95);
        this.setAppendMode(true);
        handler.setInput(this.getInput());
        handler.setHandler((XmlWriter) this);
        // Decrypts with the caller-set private key. reset clears that key, so it must be set after
        // any reset.
        handler.decrypt(this, this.dataRefs, this.keyRefs, this.xmlData, this.privateKey);
    }

    @Override
    protected String getConfigProperty(ConfigEntry4 node) throws PgpException {
        // Each known key returns its current value when the node carries no value. Otherwise it
        // stores the new value and returns the empty string.
        if (node.matchesKey("KeyName")) {
            if (node.isValueless()) {
                return this.getKeyName();
            }

            this.setKeyName(node.getValue());
        } else if (node.matchesKey("UseOAEP")) {
            if (node.isValueless()) {
                return this.isSupported() + "";
            }

            this.setFlag(node.asBoolean());
        } else if (node.matchesKey("EncryptedKeyXPath")) {
            if (node.isValueless()) {
                return this.encryptedKeyXPath.getText();
            }

            this.encryptedKeyXPath.setText(node.getValue());
        } else if (!node.matchesKey("RSAHashAlgorithm") && !node.matchesKey("OAEPRSAHashAlgorithm")) {
            if (!node.matchesKey("MGF1HashAlgorithm") && !node.matchesKey("OAEPMGF1HashAlgorithm")) {
                if (node.matchesKey("OAEPParams")) {
                    if (node.isValueless()) {
                        return this.getOaepParams() + "";
                    }

                    this.setOaepParams(node.getValueText());
                } else {
                    return super.getConfigProperty(node);
                }
            } else {
                if (node.isValueless()) {
                    return this.getMgf1Hash() + "";
                }

                this.setMgf1Hash(node.getValueText());
            }
        } else {
            if (node.isValueless()) {
                return this.getOaepRsaHash() + "";
            }

            this.setOaepRsaHash(node.getValueText());
        }

        return "";
    }
}
