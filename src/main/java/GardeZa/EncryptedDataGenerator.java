/*
 * Filters an XML stream and replaces the elements named by LocationSpec paths with XML Encryption
 * EncryptedData output. generate stores the inputs, joins every spec path into one comma-separated
 * filter list and runs the parse, which calls handleEvent once per event. The first enabled event
 * 1 of a matched element calls buildEncryptedData, which picks or wraps the symmetric key, writes
 * the EncryptedData opening tag and initializes dataEncryptor. Later content goes through
 * encryptText until enabled event-2 names complete the spec's path; then the closing tag is
 * written and the spec is flagged done. finishParsing then throws if any spec was never encrypted.
 */
package GardeZa;

import java.security.SecureRandom;
import java.util.Vector;

class EncryptedDataGenerator extends XmlFilterBase
{
    private XmlFilterBase source;
    private Vector elements; // Vector<LocationSpec>
    private ByteBuffer2 symmetricKey;
    private CertificateWrapper recipientCert;
    private StringList keyLabels;
    private StringList keyRefs;
    /**
     * Indexed like elements; buildEncryptedData does not use it, only handleEvent sets it and
     * finishParsing checks it.
     */
    private StringList encryptedFlags = new StringList();
    /**
     * Index into elements of the spec being encrypted, or -1 when outside one or when the match
     * resolved to no spec.
     */
    private int currentIndex;
    private boolean inEncryptedElement;
    /**
     * Taken from the matched spec: 0 encrypts every event including the element's own tags, while
     * 1 leaves the element's enabled start and end events unencrypted around the EncryptedData
     * tags.
     */
    private int encryptionType;
    /**
     * Comma-joined names of enabled event-2 events seen since the last completed match;
     * matchesElementNames compares it to the spec path.
     */
    private ByteBuffer2 matchedNames = new ByteBuffer2();
    private CipherEncryptor dataEncryptor = new CipherEncryptor();
    private EncryptedDataXml encryptedData = new EncryptedDataXml();
    /**
     * Collects written text only at logger level 3, for the verbose dump in logEncryptedData.
     */
    private ByteBuffer2 outputXml = new ByteBuffer2();
    private ByteBuffer2 oaepDigestName = new ByteBuffer2();
    private ByteBuffer2 mgfDigestName = new ByteBuffer2();
    private ByteBuffer2 oaepLabel = new ByteBuffer2();
    private static final SecureRandom keyRandom = new SecureRandom();

    public EncryptedDataGenerator()
    {
        super(null, new Object());
    }

    public void generate(XmlFilterBase xmlSource, Vector elementList, ByteBuffer2 key, CertificateWrapper cert, StringList labels, StringList refs)
    {
        logInfo("Starting to generate EncryptedData content.");
        logInfo(formatMessage("Output file path: {0}.", getOutputFile()));
        source = xmlSource;
        elements = elementList;
        symmetricKey = key;
        keyRefs = refs;
        recipientCert = cert;
        keyLabels = labels;
        // Reset so a reused generator starts outside any element; a leftover inEncryptedElement
        // would route the first events into the old cipher.
        currentIndex = -1;
        inEncryptedElement = false;
        encryptionType = -1;
        int i, size;

        size = elements.size();
        encryptedFlags.clear();
        // The caller's lists are cleared here and refilled by buildEncryptedData whenever an
        // EncryptedKey goes to a separate target.
        refs.clear();
        labels.clear();
        // One flag per element spec, reset to 0 here and set to 1 when that spec is encrypted.
        // finishParsing throws for any flag still 0.
        encryptedFlags.truncate(size);
        matchedNames.clear();
        outputXml.clear();

        for (i = 0; i < encryptedFlags.size(); i++)
        {
            encryptedFlags.setInt(i, 0);
        }

        ByteBuffer2 pathBuffer = new ByteBuffer2();

        for (i = 0; i < elements.size(); i++)
        {
            LocationSpec spec = (LocationSpec) elements.get(i);

            // Joins all spec paths, so specs "a" and "b,c" give the filter "a,b,c"; an empty spec
            // list gives "/" instead.
            if (pathBuffer.length() > 0)
            {
                pathBuffer.append(",");
            }

            pathBuffer.append(spec.getPath());
        }

        if (elements.size() == 0)
        {
            pathBuffer.append("/");
        }

        setFilters(pathBuffer.getText());
        setMode(2);
        // Progress is reported as 0 before runPending and 100 after it, with no steps in between.
        reportProgress(0, 0);
        runPending();
        reportProgress(100, 0);
        logInfo("EncryptedData content generated.");
        logEncryptedData();
    }

    private void logEncryptedData()
    {
        logVerbose("EncryptedData XML:");
        logVerbose(outputXml.getText());
        // Cleared after logging so captured text does not carry into the next generate call.
        outputXml.clear();
    }

    /**
     * Returns the first spec whose comma-split path holds a part equal to name under compareText,
     * so with specs "a" and "b,c" the name "c" gives 1 and "x" gives -1.
     */
    private int findElementIndex(String name)
    {
        for (int i = 0; i < elements.size(); i++)
        {
            LocationSpec spec = (LocationSpec) elements.get(i);
            StringList list = new StringList();
            split(spec.getPath(), ",", list);

            for (int i1 = 0; i1 < list.size(); i1++)
            {
                if (compareText(list.get(i1), name) == 0)
                {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    protected void handleEvent(int event, String localName, String uri, String qName, String value)
    {
        // Counts the UTF byte length of localName toward processed bytes, whether or not the event
        // is written.
        addProcessedBytes((long) ByteUtil2.toBytes(localName).length, 0);
        int elementIndex;
        AttributeTable attributeTable = top();
        boolean enabled = attributeTable == null ? false : attributeTable.isEnabled();

        elementIndex = -1;
        int mode = 0;
        String elementName = null;

        if (enabled)
        {
            elementName = getText();
            elementIndex = findElementIndex(elementName);
        }

        if (elementIndex != -1)
        {
            mode = ((LocationSpec) elements.get(elementIndex)).getEncryptionType();
        }

        boolean handled = false;

        // An enabled event 1 outside an element starts one; inside, it must resolve to the same
        // spec, so a different or unmatched index throws 610.
        if (event == 1 && enabled)
        {
            if (!inEncryptedElement)
            {
                inEncryptedElement = true;
                currentIndex = elementIndex;
                encryptionType = mode;

                if (encryptionType == 1)
                {
                    // For type 1 the element's own event 1 is written before buildEncryptedData
                    // emits the opening tag, and handled stops it being written twice.
                    super.handleEvent(event, localName, uri, qName, value);
                    handled = true;
                }

                logInfo(formatMessage("Current XML element matches encrypted data, XML element: {0}.", elementName));
                buildEncryptedData();
            }
            else if (currentIndex != elementIndex)
            {
                throw new CodedException2(610, "Invalid encrypted data.");
            }
        }

        boolean suppress = false;

        if (inEncryptedElement)
        {
            if (encryptionType == 0)
            {
                suppress = true;
            }
            else if (encryptionType == 1)
            {
                // Type 1 encrypts everything but the enabled event 1 and 2 events, which pass
                // through unencrypted.
                suppress = !(enabled && (event == 1 || event == 2));
            }

            if (suppress)
            {
                encryptText(localName);
            }
        }

        if (event == 2 && enabled)
        {
            // Names pile up across end events until matchesElementNames succeeds; they are cleared
            // only on a match.
            if (matchedNames.length() > 0)
            {
                matchedNames.append(",");
            }

            matchedNames.append(elementName);

            if (matchesElementNames())
            {
                matchedNames.clear();

                // currentIndex is -1 when the match resolved to no spec, for example under the "/"
                // filter, so no flag is set.
                if (currentIndex != -1)
                {
                    encryptedFlags.setInt(currentIndex, 1);
                }

                finishEncryptedElement();
                logInfo(formatMessage("XML element \"{0}\" encrypted data generated.", elementName));
                currentIndex = -1;
                inEncryptedElement = false;
            }
        }

        if (!suppress && !handled)
        {
            super.handleEvent(event, localName, uri, qName, value);
        }
    }

    /**
     * Key sizes in bits: AES128 uses 128, DES uses 64, 3DES and AES192 use 192, and any other name
     * uses 256. For example, AES192 gives 192 / 8 = 24 random bytes.
     */
    private void generateSymmetricKey(String name, ByteBuffer2 key)
    {
        int keySize, byteCount;

        if (sameText(name, "AES128"))
        {
            keySize = 128;
        }
        else if (sameText(name, "DES"))
        {
            keySize = 64;
        }
        else if (sameText(name, "3DES") || sameText(name, "AES192"))
        {
            keySize = 192;
        }
        else
        {
            keySize = 256;
        }

        byteCount = keySize / 8;

        // Fill the key with random bytes of the algorithm's key length
        byte[] keyBytes = new byte[byteCount];
        keyRandom.nextBytes(keyBytes);
        key.clear();
        key.assign(keyBytes, keyBytes.length);
    }

    /**
     * Chooses the key: a non-empty symmetricKey wins; otherwise a random key is made when
     * recipientCert is set. With a certificate the key is RSA-encrypted and put in an EncryptedKey
     * element, and without either 612 is thrown. Must run before encryptText, since it initializes
     * dataEncryptor.
     */
    private void buildEncryptedData()
    {
        LocationSpec spec = null;
        String encryptAlgorithm;

        source.setLogFile("");

        if (currentIndex != -1)
        {
            spec = (LocationSpec) elements.get(currentIndex);
        }

        encryptAlgorithm = source.getEncryptionAlgorithm();

        ByteBuffer2 keyBuffer = new ByteBuffer2();
        encryptedData.reset();

        // Without a matched spec the Id is set empty and the MIME type stays as reset left it.
        if (currentIndex == -1)
        {
            encryptedData.id.setText("");
        }
        else
        {
            encryptedData.id.setText(spec.getId());
            encryptedData.mimeType.setText(spec.getMimeType());
        }

        ByteBuffer2 keyForEncryption = null;
        
        ByteBuffer2 generatedKey = new ByteBuffer2();

        if ( symmetricKey.length()> 0)
        {
            keyForEncryption = symmetricKey;
        }
        else if ( recipientCert != null)
        {
            logInfo("SymmetricKey is empty, generating SymmetricKey using random bytes.");
            generateSymmetricKey(encryptAlgorithm, generatedKey);
            keyForEncryption = generatedKey;
        }

        if ( recipientCert != null)
        {
            logInfo("Starting to encrypt SymmetricKey using RecipientCert.");
            logInfo(formatMessage("Algorithm: RSA. Using OAEP: {0}", source.isUseOaep() ?  "True" : "False"));
            ByteBuffer2 cipherBuffer = new ByteBuffer2();
            KeyEncryptionCipher keyCipher = new KeyEncryptionCipher(null, new Object());
            keyCipher.setCertificate( recipientCert);
            keyCipher.setUseOaep(source.isUseOaep());
            keyCipher.setInputBytes(keyForEncryption.getBytes());

            // An empty name falls back to SHA1 for both the MGF and the OAEP digest.
            if ( mgfDigestName.length() > 0)
            {
            	keyCipher.setMgfHashAlgorithm( mgfDigestName.getText());
            }
            else
            {
            	keyCipher.setMgfHashAlgorithm("SHA1");
            }

            if ( oaepDigestName.length() > 0)
            {
            	keyCipher.setHashAlgorithm(resolveHashAlgorithm( oaepDigestName.getText()));
            }
            else
            {
            	keyCipher.setHashAlgorithm(resolveHashAlgorithm("SHA1"));
            }

            if ( oaepLabel.length() > 0)
            {
            	keyCipher.setOaepLabel( oaepLabel.getText());
            }

            keyCipher.encrypt();
            
            ByteBuffer2 keyBuf = new ByteBuffer2();
            keyBuf.setBytes( keyCipher.getOutputBytes());
            // The wrapped key is Base64-encoded, with false passed to encodeBase64, to form the
            // CipherValue text.
            cipherBuffer.setText(ByteUtil2.bytesToString(ByteUtil2.encodeBase64( keyBuf.getBytes(), false)));
            logInfo("SymmetricKey encrypted.");
            logVerbose(formatMessage("Cipher value: {0}", cipherBuffer.getText()));
            EncryptedDataXml keyInfoElement = new EncryptedDataXml();
            keyInfoElement.encryptedKey = true;
            
            if ( lengthOf( source.getKeyName()) > 0)
            {
                keyInfoElement.keyInfo.keyValueName.setText( source.getKeyName());
            }

            // A DataReference to the EncryptedData Id is added only when a spec matched and its Id
            // is non-empty.
            if ( currentIndex != -1 && lengthOf( spec.getId()) > 0)
            {
            	keyInfoElement.dataReferences.add(spec.getId());
            }

            // These are the XML Encryption URIs for RSA-OAEP with MGF1 and for RSA PKCS#1 v1.5.
            keyInfoElement.encryptionAlgorithm.setText( source.isUseOaep() ? "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"
                    : "http://www.w3.org/2001/04/xmlenc#rsa-1_5");

            // The DigestMethod and MGF entries are written only when names were set, though the
            // cipher uses SHA1 when they are empty.
            if ( oaepDigestName.length() > 0)
            {
                ByteBuffer2 digestBuf = new ByteBuffer2();
                writeDigestMethod( oaepDigestName.getText(), digestBuf);
                keyInfoElement.digestAlgorithm.setText(digestBuf.getText());
            }

            if ( mgfDigestName.length() > 0)
            {
                ByteBuffer2 mgfBuf = new ByteBuffer2();
                writeMgfMethod( mgfDigestName.getText(), mgfBuf);
                keyInfoElement.mgfAlgorithm.setText(mgfBuf.getText());
            }

            if ( oaepLabel.length() > 0)
            {
                ByteBuffer2 labelBuf = new ByteBuffer2();
                // The label is written as a hex string and copied in as the OAEPparams bytes.
                CodecUtil2.writeHexString( oaepLabel.getText(), labelBuf);
                keyInfoElement.oaepParams.clear();
                keyInfoElement.oaepParams.appendBytes(labelBuf.getBytes(), labelBuf.length());
            }

            keyInfoElement.cipherValue.setText(cipherBuffer.getText());
            keyInfoElement.writeTo(keyBuffer);
            logInfo("EncryptedKey element generated.");
            logVerbose(formatMessage("EncryptedKey element: {0}", keyBuffer.getText()));

            // With no EncryptedKey target the element sits inline in this EncryptedData's KeyInfo;
            // otherwise it goes to keyLabels with the target in keyRefs at the same index.
            if ( lengthOf( source.getEncryptedKeyTarget()) == 0)
            {
                encryptedData.keyInfo.extraKeyInfo.setText(keyBuffer.getText());
            }
            else
            {
            	keyLabels.add(keyBuffer.getText());
            	keyRefs.add( source.getEncryptedKeyTarget());
            }
        }
        else if ( symmetricKey.length() == 0)
        {
            throw new CodedException2(612, "SymmetricKey or RecipientCert must be set.");
        }
        else
        {
            keyForEncryption = symmetricKey;

            if ( lengthOf( source.getKeyName()) > 0)
            {
                encryptedData.keyInfo.keyValueName.setText( source.getKeyName());
            }
        }

        // The Type attribute comes from encryptionType, so type 0 and type 1 give different
        // EncryptedData types.
        writeEncryptionMethod(encryptAlgorithm, encryptedData.encryptionAlgorithm);
        writeEncryptedType(encryptionType, encryptedData.type);
        encryptedData.encryptedKey = false;
        ByteBuffer2 openTag = new ByteBuffer2();
        encryptedData.writeOpeningTag(openTag);
        writeEvent(0, openTag.getText());
        // Called after the opening tag is written, so the cipher output follows it in the stream.
        dataEncryptor.initialize(this, keyForEncryption, encryptAlgorithm);
    }

    private void encryptText(String name)
    {
        dataEncryptor.encryptText(name);
    }

    private void finishEncryptedElement()
    {
        ByteBuffer2 closeTag = new ByteBuffer2();
        // Ends the cipher before the closing tag so its remaining output comes before it.
        dataEncryptor.finish();
        encryptedData.writeClosingTag(closeTag);
        writeEvent(0, closeTag.getText());
    }

    /**
     * True for "/" or no spec. Otherwise both lists must be the same size and every spec name must
     * occur among the matched names. With path "a,b", "b,a" gives true, but "a,a" leaves b's flag
     * 0 and gives false.
     */
    private boolean matchesElementNames()
    {
        if (matchedNames.equalsText("/") || currentIndex == -1)
        {
            return true;
        }
        else
        {
            StringList matchedList, expectedList, matchFlags;
            LocationSpec spec;
            int i, index;

            matchedList = new StringList();
            expectedList = new StringList();
            matchFlags = new StringList();
            spec = (LocationSpec) elements.get(currentIndex);
            split(matchedNames.getText(), ",", matchedList);
            split(spec.getPath(), ",", expectedList);

            if (expectedList.size() != matchedList.size())
            {
                return false;
            }

            matchFlags.truncate(expectedList.size());

            for (i = 0; i < matchFlags.size(); i++)
            {
                matchFlags.setInt(i, 0);
            }

            for (i = 0; i < matchedList.size(); i++)
            {
                index = expectedList.indexOf(matchedList.get(i));

                if (index != -1)
                {
                    matchFlags.setInt(index, 1);
                }
            }

            for (i = 0; i < matchFlags.size(); i++)
            {
                if (matchFlags.getInt(i) == 0)
                {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    protected void finishParsing()
    {
        // Any flag still 0 means that spec's element was never completed; with spec path "a,b" the
        // message names "a,b".
        for (int i = 0; i < encryptedFlags.size(); i++)
        {
            if (encryptedFlags.getInt(i) == 0)
            {
                LocationSpec spec = (LocationSpec) elements.get(i);
                throw new CodedException2(610, formatMessage("Failed to encrypt data: Cannot find XMLElement: \"{0}\".", spec.getPath()));
            }
        }

        super.finishParsing();
    }

    @Override
    protected void writeEvent(int event, String text)
    {
        if (getLogger() != null && getLogger().getLevel() == 3)
        {
            outputXml.append(text);
        }

        super.writeEvent(event, text);
    }

    /**
     * These values are read on each buildEncryptedData call; left empty, the cipher uses SHA1 and
     * no label is set.
     */
    public void setOaepDigestName(String value)
    {
        oaepDigestName.setText(value);
    }

    public void setMgfDigestName(String value)
    {
        mgfDigestName.setText(value);
    }

    public void setOaepLabel(String value)
    { 
        oaepLabel.setText(value);
    }
}
