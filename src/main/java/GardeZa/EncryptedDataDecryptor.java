/*
 * Filters a stream of XML events to decrypt XML Encryption content. decrypt stores the element
 * lists, key buffer and certificate, resets cursors and flags, and calls runPending, which feeds
 * events to handleEvent. Events inside EncryptedKey or EncryptedData are withheld from the base
 * class. An EncryptedData start tag triggers startDecryption, which configures the filter and
 * hands a key to the sink. CipherValue text then goes to the sink, and the end tag finishes it.
 * Output reaches the filter through writeEvent.
 */
package GardeZa;

import java.util.Vector;

class EncryptedDataDecryptor extends NamespaceStack
{


    private XmlFilterBase filter;

    /**
     * Lists of EncryptedDataXml entries, searched by findEncryptedKey and findEncryptedData.
     */
    private Vector keyElements;
    private Vector dataElements;

    private ByteBuffer2 keyBuffer;

    private CertificateWrapper certificate;

    /**
     * Cursors into dataElements and keyElements. -1 means no entry has been taken yet, and the
     * next fallback lookup returns the entry at cursor + 1.
     */
    private int dataIndex;
    private int keyIndex;

    private boolean inEncryptedKey;
    private boolean inEncryptedData;

    private boolean inCipherValue;

    private DecryptionSink sink = new DecryptionSink();

    /**
     * Holds text gathered by writeEvent for the detail log; it is emptied at the start of decrypt
     * and after each log.
     */
    private ByteBuffer2 decryptedXml = new ByteBuffer2();

    public EncryptedDataDecryptor()
    {

        super(null,new Object());

    }

    public void decrypt(XmlFilterBase filter,Vector keyElements,Vector dataElements,ByteBuffer2 keyBuffer,CertificateWrapper certificate)

    {


        this.filter = filter;

        this.keyElements = keyElements;

        this.dataElements = dataElements;

        this.keyBuffer = keyBuffer;

        this.certificate = certificate;

        // Cursors and flags are reset so that one instance can run decrypt again.
        this.keyIndex = -1;

        this.dataIndex = -1;

        this.inEncryptedKey = false;

        this.inEncryptedData = false;

        this.inCipherValue = false;

        this.decryptedXml.clear();


        logInfo("Starting to decrypt EncryptedData content.");

        runPending();

        logInfo("EncryptedData content decrypted.");

        logDecryptedXml();

    }

    private void logDecryptedXml()

    {


        logDetail("Decrypted XML:");

        logDetail(decryptedXml.getText());

        decryptedXml.clear();

    }

    @Override
    protected void handleEvent(int type,String text,String prefix,String local,String ns)

    {


        boolean delay = false;


        // Here type 1 marks a start tag, 2 an end tag and 0 text content.
        if (type == 1)

        {


            if (this.matchesNamespace(local, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#"))

            {


                inEncryptedKey = true;

            }


            if (this.matchesNamespace(local, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#"))

            {


                inEncryptedData = true;

                logInfo("Found EncryptedData element start tag, starting to decrypt.");


                startDecryption();

            }


            // Only a CipherValue inside EncryptedData and outside EncryptedKey counts, so the
            // key's own cipher value never reaches the sink.
            if (this.matchesNamespace(local, "CipherValue", "http://www.w3.org/2001/04/xmlenc#") && inEncryptedData && !inEncryptedKey)

            {


                inCipherValue = true;

            }

        }



        if (type == 0 && inCipherValue)

        {


            handleCipherText(text);

        }


        // events inside encrypted elements are not passed on
        if (!inEncryptedKey && !inEncryptedData)

            delay = false;
        else

            delay = true;


        // Flags are set for start tags before the delay decision and cleared for end tags after
        // it. As a result, the start and end tags of the encrypted elements are withheld as well.
        if (type == 2)

        {


            if (this.matchesNamespace(local, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#"))

            {


                inEncryptedKey = false;

            }


            if (this.matchesNamespace(local, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#"))

            {


                inEncryptedData = false;


                finishDecryption();

                logInfo("Found EncryptedData element end tag, decrypt succeeded.");

            }


            if (this.matchesNamespace(local, "CipherValue", "http://www.w3.org/2001/04/xmlenc#") && inEncryptedData && !inEncryptedKey)

            {


                inCipherValue = false;

            }

        }
        if (!delay)

            super.handleEvent(type, text, prefix, local, ns);

    }

    /**
     * The element's Id attribute picks the key-list entry, and that entry's id then selects the
     * data entry whose dataReferences contains it. With no such data entry, the caller's keyBuffer
     * goes to the sink. Otherwise the entry's cipher value is base64-decoded and RSA-decrypted
     * with the certificate, and that result goes to the sink.
     */
    private void startDecryption()

    {


        ByteBuffer2 idRef = new ByteBuffer2();

        idRef.setText(this.translate("Id"));


        EncryptedDataXml encDataInfo = this.findEncryptedKey(idRef.getText());


        EncryptedDataXml encKeyInfo = this.findEncryptedData(encDataInfo.id.getText());


        String encryptionAlgorithm = normalizeAlgorithm(encDataInfo.encryptionAlgorithm.getText());


        ByteBuffer2 encKeyAlgorithm = new ByteBuffer2();

        // encKeyAlgorithm stays empty when no data entry matched.
        if (encKeyInfo != null)

            copyAlgorithmInto(encKeyInfo.digestAlgorithm.getText(), encKeyAlgorithm);

        logInfo(formatMessage("Algorithm: {0}", encryptionAlgorithm));

        logInfo(formatMessage("DigestMethod Algorithm: {0}", encKeyAlgorithm.getText()));


        this.filter.setAlgorithm(encryptionAlgorithm);


        // The key name comes from the matched data entry when there is one; otherwise it comes
        // from the key-list entry, and only if that name is non-empty.
        if (encKeyInfo != null)

            this.filter.setKeyName(encKeyInfo.keyInfo.keyValueName.getText());
        else if (encDataInfo.keyInfo.keyValueName.length() > 0)

            this.filter.setKeyName(encDataInfo.keyInfo.keyValueName.getText());


        this.filter.setData(encDataInfo.id.getText(), decodeValue(encDataInfo.type.getText()), encDataInfo.mimeType.getText());


        if (encKeyInfo == null)

        {


            sink.deliver(this, keyBuffer, encryptionAlgorithm);

        }
        else

        {


            ByteBuffer2 encryptionKey = new ByteBuffer2();

            ByteBuffer2 instructionKey = new ByteBuffer2();


            instructionKey.setText(encKeyInfo.cipherValue.getText());

            instructionKey.decodeBase64();


            String keyAlgorithm = encKeyInfo.encryptionAlgorithm.getText();


            boolean oaep = false;

            // Either of the two OAEP algorithm URIs selects OAEP; any other value leaves oaep
            // false.
            if (compareAlgorithm("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", keyAlgorithm) == 0 || compareAlgorithm("http://www.w3.org/2009/xmlenc11#rsa-oaep", keyAlgorithm) == 0)

            {

                logInfo("Using OAEP.");

                oaep = true;

            }


            KeyEncryptionCipher kec = new KeyEncryptionCipher(null,new Object());


            logInfo("Starting to decrypt SymmetricKey using input Cert. Algorithm: RSA.");

            kec.setOaep(oaep);


            if (oaep)

            {


                ByteBuffer2 mgfAlgo = new ByteBuffer2();

                copyMgfInto(encKeyInfo.mgfAlgorithm.getText(), mgfAlgo);


                // With no MGF algorithm given, MGF1 with SHA-1 is used.
                if (mgfAlgo.length() == 0)

                    copyMgfInto("http://www.w3.org/2009/xmlenc11#mgf1sha1", mgfAlgo);


                kec.setMgfDigest(mgfAlgo.getText());


                // OAEP parameters, when present, are encoded by CodecUtil2 into labelBuff and
                // passed on as the label text.
                if (encKeyInfo.oaepParams.length() > 0)

                {


                    ByteBuffer2 labelBin = new ByteBuffer2();


                    ByteBuffer2 labelBuff = new ByteBuffer2();


                    labelBin.append(encKeyInfo.oaepParams.getText());

                    labelBin.rewind();


                    CodecUtil2.writeEncodedBytes(labelBin.toByteArray(), labelBin.length(), labelBuff);


                    kec.setLabel(labelBuff.getText());

                }

            }


            kec.setInput(instructionKey.getData());


            // SHA1 is the digest when no digest algorithm was found.
            if (encKeyAlgorithm.length() > 0)

                kec.setDigest(digestFor(encKeyAlgorithm.getText()));
            else

                kec.setDigest(digestFor("SHA1"));


            kec.setCertificate(certificate);


            kec.process();


            encryptionKey.setBytes(kec.getResult());

            logInfo("SymmetricKey decrypted.");

            sink.deliver(this, encryptionKey, encryptionAlgorithm);
        }

    }

    private void finishDecryption()

    {


        sink.finish();

    }

    private void handleCipherText(String text)

    {


        sink.appendText(text);

    }

    /**
     * Returns the entry whose id equals ref and moves keyIndex to it, so later fallbacks continue
     * after it. With an empty or unmatched ref it returns the entry after keyIndex. For example,
     * with three entries and keyIndex -1 it returns entry 0 and sets keyIndex to 0, then returns
     * entry 1, and returns null once all entries are taken.
     */
    private EncryptedDataXml findEncryptedKey(String ref)

    {

        for (int i = 0; i < keyElements.size(); i++)

        {


            EncryptedDataXml keyData = (EncryptedDataXml)keyElements.get(i);


            if (lengthOf(ref) > 0 && compareAlgorithm(ref, keyData.id.getText()) == 0)

            {


                keyIndex = i;

                return keyData;

            }

        }



        if (keyIndex + 1 < keyElements.size())

        {

            keyIndex = keyIndex + 1;

            return (EncryptedDataXml)keyElements.get(keyIndex);

        }
        else

            return null;

    }

    /**
     * With an empty ref it takes the next entry after dataIndex. Otherwise it returns the first
     * entry whose dataReferences contains ref, without moving dataIndex, or null if none does.
     */
    private EncryptedDataXml findEncryptedData(String ref)

    {


        if (lengthOf(ref) == 0)

        {


            if (dataIndex + 1 < dataElements.size())

            {

                dataIndex = dataIndex + 1;

                return (EncryptedDataXml)dataElements.get(dataIndex);

            }
            else

                return null;

        }


        for (int i = 0; i < dataElements.size(); i++)

        {


            EncryptedDataXml temp = (EncryptedDataXml)dataElements.get(i);


            if (temp.dataReferences.indexOf(ref)!= -1)

                return temp;

        }


        return null;

    }

    @Override
    protected void finishParsing()

    {


        // The base class finishes first, then the filter.
        super.finishParsing();

        filter.finishParsing();

    }

    @Override
    protected void writeEvent(int modifiers,String text)

    {


        // Text is collected for the decrypted-XML log only at logger level 3; all text is still
        // forwarded to the filter.
        if (getLogger() != null && getLogger().getLevel() == 3)

        {


            decryptedXml.append(text);

        }


        filter.writeEvent(modifiers, text);

    }





}
