package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * XML Encryption: encrypt replaces the elements named in the EncryptedData details (the whole
 * document when there are none) with EncryptedData elements, decrypt puts the plain XML back. The
 * symmetric key is the one set, or a random one wrapped with the recipient certificate's RSA key;
 * decrypting unwraps it with the certificate's private key. Input and output are a file, a stream
 * or XML text. Log text, progress, errors and each EncryptedData met while decrypting (id, type,
 * MIME type) go to the owner when it is a RowSink2.
 */
class CryptoEngine
{
    /** Set by the facade while it applies its defaults. */
    public boolean initializing = false;

    private RowSink2 owner = null;
    private CertificateWrapper certificate = null;
    private CertificateWrapper recipientCertificate = null;
    private Vector details = new Vector(); // Vector<LocationSpec>
    private ByteBuffer2 symmetricKey = new ByteBuffer2();
    private ByteBuffer2 oaepDigest = new ByteBuffer2();
    private ByteBuffer2 mgfDigest = new ByteBuffer2();
    private ByteBuffer2 oaepParams = new ByteBuffer2();

    /** The component's channel: log text up to the log level, progress and errors go to the owner. */
    private XmlDocument events = new XmlDocument(null, new Object())
    {
        @Override
        public void notifyText(String text) { if (owner != null) owner.onName(text); }

        @Override
        public void notifyProgress(long position, int progress, int kind, boolean[] flags) { if (owner != null) owner.onFlags(position, progress, kind, flags); }

        @Override
        public void notifyMessage(int code, String text) { if (owner != null) owner.onMessage(code, text); }
    };

    /** The settings, input and output of the XML; the decryptor reports each EncryptedData through setData. */
    private XmlFilterBase xml = new XmlFilterBase(null, new Object())
    {
        @Override
        public void setData(String id, int type, String mimeType)
        {
            super.setData(id, type, mimeType);
            if (owner != null) owner.onLogMessage(id, type, mimeType);
        }
    };

    public CryptoEngine(Object owner, Object lock)
    {
        if (owner instanceof RowSink2)
            this.owner = (RowSink2) owner;
        xml.setSyncObject(lock);
        reset();
    }

    public CertificateWrapper getPrimary() { return certificate; }

    /** The certificate whose private key decrypts the symmetric key. */
    public void setCertificate(CertificateWrapper value) { certificate = value; }

    public CertificateWrapper getSecondary() { return recipientCertificate; }

    /** The certificate whose public key encrypts the symmetric key. */
    public void importCertificate(CertificateWrapper value) { recipientCertificate = value; }

    /** The elements to encrypt, as LocationSpec: id, MIME type, type (0 element, 1 content) and path. */
    public Vector getAttributes() { return details; }

    public String getState() { return xml.getEncryptionAlgorithm(); }

    public void setState(String value) { xml.setAlgorithm(value); }

    public void setTrusted(boolean value) { xml.setUseOaep(value); }

    public String getMode() { return xml.getSourceFile(); }

    public void setCharset(String value) { xml.setSourceFile(value); }

    /** The encoding of the XML, which text given for the key is encoded with too. */
    public String getCharset() { return xml.getEncoding(); }

    public String getOutput() { return xml.getErrorFile(); }

    public void setOutput(String value) { xml.setErrorFile(value); }

    public String getTag() { return xml.getOutputFile(); }

    public void setTag(String value) { xml.setOutputFile(value); }

    public String getSignature() { return xml.getLogFile(); }

    public void setSignature(String value) { xml.setLogFile(value); }

    public boolean isEnabled() { return xml.isOverwrite(); }

    public void setEnabled(boolean value) { xml.setOverwrite(value); }

    /** The symmetric key. */
    public byte[] getBytes() { return symmetricKey.getBytes(); }

    public void importBytes(byte[] value) { symmetricKey.setBytes(value == null ? new byte[0] : value); }

    public void load(InputStream stream) { xml.setInputStream(stream); }

    public void save(OutputStream stream) { xml.setOutputStream(stream); }

    /**
     * A setting: a bare name reads it, name=value sets it and gives "". KeyName, UseOAEP,
     * EncryptedKeyXPath, the RSA-OAEP digest (RSAHashAlgorithm or OAEPRSAHashAlgorithm), its MGF1
     * digest (MGF1HashAlgorithm or OAEPMGF1HashAlgorithm) and OAEPParams; any other goes to the
     * channel (LogLevel) and the parser.
     */
    public String transform(String text)
    {
        KeyValueOption option = new KeyValueOption(text);
        if (option.matches("KeyName")) {
            if (option.isFlag()) return xml.getKeyName();
            xml.setKeyName(option.getValue());
        } else if (option.matches("UseOAEP")) {
            if (option.isFlag()) return "" + xml.isUseOaep();
            xml.setUseOaep(option.getBoolean());
        } else if (option.matches("EncryptedKeyXPath")) {
            if (option.isFlag()) return xml.getEncryptedKeyTarget();
            xml.setEncryptedKeyTarget(option.getValue());
        } else if (option.matches("RSAHashAlgorithm") || option.matches("OAEPRSAHashAlgorithm")) {
            return setting(option, oaepDigest);
        } else if (option.matches("MGF1HashAlgorithm") || option.matches("OAEPMGF1HashAlgorithm")) {
            return setting(option, mgfDigest);
        } else if (option.matches("OAEPParams")) {
            return setting(option, oaepParams);
        } else {
            return events.getConfigProperty(text);
        }
        return "";
    }

    private static String setting(KeyValueOption option, ByteBuffer2 value)
    {
        if (option.isFlag()) return value.getText();
        value.setText(option.getValue());
        return "";
    }

    /**
     * Encrypts the input: the EncryptedData elements are written first, then the EncryptedKey
     * elements that go elsewhere (EncryptedKeyXPath) are put in place on the way to the output.
     */
    public void encrypt()
    {
        xml.logInfo("Starting to encrypt XML.");
        try {
            StringList keys = new StringList();
            StringList targets = new StringList();
            EncryptedDataGenerator generator = new EncryptedDataGenerator();
            events.setProgressMin(5);
            events.setProgressMax(70);
            generator.setConfig(events);
            generator.copySettings(xml);
            generator.setOaepDigestName(oaepDigest.getText());
            generator.setMgfDigestName(mgfDigest.getText());
            generator.setOaepLabel(oaepParams.getText());
            generator.generate(xml, details, symmetricKey, recipientCertificate, keys, targets);

            // The generated document, held as text, is the input of the second pass.
            EncryptedKeyInserter inserter = new EncryptedKeyInserter();
            events.setProgressMin(75);
            events.setProgressMax(95);
            inserter.setConfig(events);
            inserter.setErrorFile(generator.getLogFile());
            inserter.insertEncryptedKeys(xml, keys, targets);
        } finally {
            xml.logInfo("Finished encrypting XML.");
        }
    }

    /**
     * Decrypts the input. It is read twice (to find the EncryptedData and EncryptedKey elements,
     * then to decrypt), so a stream is first read into text.
     */
    public void decrypt()
    {
        xml.logInfo("Starting to decrypt XML.");
        boolean fromStream = xml.inputStream != null;
        try {
            if (fromStream) {
                xml.setErrorFile(readAll(xml.inputStream));
                xml.setInputStream(null);
            }

            StringList dataNodes = new StringList();
            StringList keyNodes = new StringList();
            EncryptionElementFinder finder = new EncryptionElementFinder();
            events.setProgressMin(5);
            events.setProgressMax(20);
            finder.setConfig(events);
            finder.copySettings(xml);
            finder.collectAttributes(dataNodes, keyNodes);
            if (dataNodes.size() == 0)
                throw new CodedException2(609, "Required element \"<EncryptedData>\" is missing.");

            Vector data = new Vector();
            Vector keys = new Vector();
            for (int i = 0; i < dataNodes.size(); i++) {
                EncryptedDataXml element = new EncryptedDataXml();
                element.buildElement(dataNodes.get(i), false);
                data.add(element);
            }
            for (int i = 0; i < keyNodes.size(); i++) {
                EncryptedDataXml element = new EncryptedDataXml();
                element.buildElement(keyNodes.get(i), true);
                keys.add(element);
            }

            // The decryptor looks an EncryptedData up in its first list and the EncryptedKey that
            // refers to it in its second.
            EncryptedDataDecryptor decryptor = new EncryptedDataDecryptor();
            events.setProgressMin(25);
            events.setProgressMax(95);
            decryptor.setConfig(events);
            decryptor.copySettings(xml);
            decryptor.decrypt(xml, data, keys, symmetricKey, certificate);
        } finally {
            if (fromStream)
                xml.setErrorFile("");
            xml.logInfo("Finished decrypting XML.");
        }
    }

    private String readAll(InputStream stream)
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            while ((count = stream.read(chunk)) > 0)
                bytes.write(chunk, 0, count);
            return bytes.toString(xml.getEncoding());
        } catch (IOException e) {
            throw new CodedException2(e, 305, CodedException2.messageOf(e));
        }
    }

    /** Back to the defaults: 3DES, no key, no certificate to decrypt with, no details, no input or output. */
    public void reset()
    {
        xml.reset();
        xml.setChannel(events);
        xml.setAlgorithm("3DES");
        xml.setUseOaep(false);
        xml.setKeyName("");
        xml.setEncryptedKeyTarget("");
        xml.setInputStream(null);
        xml.setOutputStream(null);
        xml.setSourceFile("");
        xml.setErrorFile("");
        xml.setOutputFile("");
        xml.setLogFile("");
        xml.setOverwrite(false);
        certificate = null;
        details.clear();
        symmetricKey.clear();
        oaepDigest.clear();
        mgfDigest.clear();
        oaepParams.clear();
    }

    public void init() { encrypt(); }

    public void finish() { decrypt(); }

    public void close() { reset(); }

    /** Runs the work the parsers hold pending. */
    public void commit() { xml.processPending(); }

    public void dispose() { xml.dispose(); }
}
