/*
 * Holds the fields of an XML Encryption EncryptedData or EncryptedKey element, parses them from
 * XML text, and writes them back out. buildElement sets encryptedKey, builds a DOM from the text,
 * and copies attributes and child values under /EncryptedData or /EncryptedKey into the buffers.
 * It hands key info to keyInfo. writeTo emits the opening tag with method details, then the
 * cipherValue text, then the closing tags with any data references. encryptedKey chooses the
 * element name and which details are read and written, and clone copies the text field by field
 * into a fresh instance.
 */
package GardeZa;

class EncryptedDataXml extends AbstractSignature  implements Cloneable
{

    // Fields
    public ByteBuffer2 id = new ByteBuffer2();
    public ByteBuffer2 digestAlgorithm = new ByteBuffer2();
    public ByteBuffer2 encryptionAlgorithm = new ByteBuffer2();
    public ByteBuffer2 type = new ByteBuffer2();
    public KeyInfoBuilder keyInfo = new KeyInfoBuilder();
    public ByteBuffer2 cipherValue = new ByteBuffer2();
    public ByteBuffer2 mimeType = new ByteBuffer2();
    public ByteBuffer2 mgfAlgorithm = new ByteBuffer2();
    public ByteBuffer2 oaepParams = new ByteBuffer2();
    public StringList dataReferences= new StringList ();
    public ByteBuffer2 extraData = new ByteBuffer2();

    /**
     * Selects EncryptedKey rather than EncryptedData for both parsing and writing. buildElement
     * sets it from its argument.
     */
    public boolean encryptedKey;

    // Methods
    public EncryptedDataXml()
    {
        reset();
    }

    @Override
    public void reset()
    {
        id.clear();
        encryptionAlgorithm.clear();
        digestAlgorithm.clear();
        type.clear();
        cipherValue.clear();
        extraData.clear();
        keyInfo.reset();
        mgfAlgorithm.clear();
        oaepParams.clear();
        dataReferences.clear();
        // After reset the object writes as EncryptedData until buildElement or a caller sets this
        // flag.
        encryptedKey = false;
    }

    public void buildElement(String data, boolean isKey)
    {
        ByteBuffer2 path = new ByteBuffer2();

        encryptedKey = isKey;

        // The {0} slot takes a suffix below: "" for the element itself, or a child path. For
        // example, "/EncryptedKey{0}" with "/CipherData/CipherValue" gives
        // /EncryptedKey/CipherData/CipherValue.
        if (isKey)
            path.setText("/EncryptedKey{0}");
        else
            path.setText("/EncryptedData{0}");

        XmlParser xml = new XmlParser(null, new Object());
        xml.setBuildDom(true);
        xml.parse(data);

        setXmlValue(xml, format(path.getText(), ""), "Id", id);
        setXmlValue(xml, format(path.getText(), ""), "Type", type);
        // MimeType is read only for EncryptedData. Digest, MGF and OAEPparams are read only for
        // EncryptedKey.
        if (!isKey)
            setXmlValue(xml, format(path.getText(), ""), "MimeType", mimeType);

        setXmlValue(xml, format(path.getText(), "/EncryptionMethod"), "Algorithm", encryptionAlgorithm);
        if (isKey)
        {
            setXmlValue(xml, format(path.getText(), "/EncryptionMethod/DigestMethod"), "Algorithm", digestAlgorithm);
            setXmlValue(xml, format(path.getText(), "/EncryptionMethod/MGF"), "Algorithm", mgfAlgorithm);
            // Uses the overload without an attribute name, as the CipherValue read below does.
            setXmlValue(xml, format(path.getText(), "/EncryptionMethod/OAEPparams"), oaepParams);
        }

        keyInfo.parseKeyInfo(null, xml, data, format(path.getText(), ""), null, false);
        setXmlValue(xml, format(path.getText(), "/CipherData/CipherValue"), cipherValue);

        // References are gathered only for EncryptedKey. Each child of ReferenceList is read by
        // 1-based index, and a leading '#' is dropped, so URI="#part1" is stored as part1. A child
        // with an empty URI value is skipped.
        if (isKey && xml.hasXPath("/EncryptedKey/ReferenceList/DataReference"))
        {
            xml.selectNode("/EncryptedKey/ReferenceList");
            int count = xml.getChildCount();
            for(int i=0; i < count; i++)
            {
                ByteBuffer2 def = new ByteBuffer2();
                setXmlValue(xml, formatIndexed("/EncryptedKey/ReferenceList/[{0}]", i+1), "URI", def);

                if (def.length() > 0)
                {
                    if (def.charAt(0) == '#')
                        def.deleteChars(1);

                    dataReferences.add(def.getText());
                }
            }
        }
    }

    /**
     * Writes everything up to and including the opening CipherValue tag. The caller must then
     * write the cipher text and call writeClosingTag, as writeTo does.
     */
    public void writeOpeningTag(ByteBuffer2 dest)
    {
        ByteBuffer2 tagName = new ByteBuffer2();
        if (encryptedKey)
            tagName.setText("EncryptedKey");
        else
            tagName.setText("EncryptedData");


        ByteBuffer2 id1 = new ByteBuffer2();
        // The Id text carries its own trailing space so that xmlns stays separated from it. For
        // example, Id "x" gives <EncryptedData Id="x" xmlns='...'. With no Id, the "<{0} {1}"
        // pattern still leaves one space before xmlns.
        if (id.length() > 0)
            id1.setText(format("Id=\"{0}\" ", id.getText()));


        ByteBuffer2 type2 = new ByteBuffer2();
        if (type.length() > 0)
            type2.setText(format("Type=\"{0}\"", type.getText()));


        dest.append(formatWith("<{0} {1}", tagName.getText(), id1.getText()));
        if (type2.length() == 0)
            dest.append(format("xmlns='{0}'", "http://www.w3.org/2001/04/xmlenc#"));
        else
            dest.append(formatWith("xmlns='{0}' {1}", "http://www.w3.org/2001/04/xmlenc#", type2.getText()));

        // MimeType is written only for EncryptedData, matching what buildElement reads.
        if (!encryptedKey && mimeType.length() > 0)
            dest.append(format(" MimeType=\"{0}\"", mimeType.getText()));

        dest.append(" >");
        // With no algorithm, the EncryptionMethod element is omitted. For EncryptedData it is a
        // self-closing element that carries only the algorithm.
        if (encryptionAlgorithm.length() > 0)
        {
            if (encryptedKey)
            {
                ByteBuffer2 alg = new ByteBuffer2();
                alg.setText(encryptionAlgorithm.getText());
                // alg is a separate buffer, so encryptionAlgorithm itself never changes here. An
                // rsa-oaep-mgf1p method is written as the xmlenc11 rsa-oaep URI when the digest is
                // SHA-384 or SHA-512, or when an MGF other than mgf1sha1 is set. For example,
                // mgf1p with digest sha512 is written as xmlenc11#rsa-oaep.
                if (matchesUri(alg.getText(),  "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"))
                {
                    if (matchesUri(digestAlgorithm.getText(),  "http://www.w3.org/2001/04/xmldsig-more#sha384")
                        || matchesUri(digestAlgorithm.getText(),  "http://www.w3.org/2001/04/xmlenc#sha512"))
                        alg.setText("http://www.w3.org/2009/xmlenc11#rsa-oaep");

                    if (mgfAlgorithm.length() > 0)
                        if (!matchesUri(mgfAlgorithm.getText(),  "http://www.w3.org/2009/xmlenc11#mgf1sha1"))
                            alg.setText("http://www.w3.org/2009/xmlenc11#rsa-oaep");
                }

                dest.append(format("<EncryptionMethod Algorithm=\"{0}\">", alg.getText()));
                // An empty digest or a SHA-1 digest is left out. Any other digest gets a
                // DigestMethod in the xmldsig namespace.
                if (digestAlgorithm.length() > 0)
                    if (!matchesUri(digestAlgorithm.getText(),  "http://www.w3.org/2000/09/xmldsig#sha1"))
                        dest.append(formatWith("<ds:DigestMethod xmlns:ds=\"{0}\" Algorithm=\"{1}\"/>",  "http://www.w3.org/2000/09/xmldsig#", digestAlgorithm.getText()));

                // An MGF element is written only when the MGF is set to something other than
                // mgf1sha1.
                if (mgfAlgorithm.length() > 0)
                    if (!matchesUri(mgfAlgorithm.getText(),  "http://www.w3.org/2009/xmlenc11#mgf1sha1"))
                    {
                        ByteBuffer2 mgfAlgorithmSection = new ByteBuffer2();
                        mgfAlgorithmSection.setText(formatWith("<xenc11:MGF xmlns:xenc11=\"{0}\" Algorithm=\"{1}\"/>",  "http://www.w3.org/2009/xmlenc11#", mgfAlgorithm.getText()));
                        dest.append(mgfAlgorithmSection.getText());
                    }

                if (oaepParams.length() > 0)
                    dest.append(format("<OAEPparams>{0}</OAEPparams>", oaepParams.getText()));

                dest.append("</EncryptionMethod>");
            }
            else
                dest.append(format("<EncryptionMethod Algorithm='{0}'/>", encryptionAlgorithm.getText()));
        }

        ByteBuffer2 keyInfoAppend = new ByteBuffer2();
        // Key info is built into its own buffer and then appended whole, placing it between
        // EncryptionMethod and CipherData.
        keyInfo.buildKeyInfo(keyInfoAppend, true);
        dest.append(keyInfoAppend.getText());
        dest.append("<CipherData><CipherValue>");
    }

    public void writeClosingTag(ByteBuffer2 dest)
    {
        ByteBuffer2 tagName = new ByteBuffer2();
        if (encryptedKey)
            tagName.setText("EncryptedKey");
        else
            tagName.setText("EncryptedData");


        // Closes the tags left open by writeOpeningTag first, so any ReferenceList comes after
        // CipherData.
        dest.append("</CipherValue></CipherData>");
        if (encryptedKey && dataReferences.size() > 0)
        {
            dest.append("<ReferenceList>");
            for(int i=0; i < dataReferences.size(); i++)
            {
                // Stored references lack the '#', so it is put back here: part1 is written as
                // URI="#part1".
                dest.append(format("<DataReference URI=\"#{0}\" />", dataReferences.get(i)));
            }
            dest.append("</ReferenceList>");
        }
        dest.append(format("</{0}>", tagName.getText()));
    }

    public void writeTo(ByteBuffer2 dest)
    {
        writeOpeningTag(dest);
        dest.append(cipherValue.getText());
        writeClosingTag(dest);
    }

    @Override
    public  Object clone() throws CloneNotSupportedException
    {
        // Builds the copy field by field, so nothing is shared with this object.
        EncryptedDataXml copy = new EncryptedDataXml();

        copy.id.setText(this.id.getText());
        copy.encryptionAlgorithm.setText(this.encryptionAlgorithm.getText());
        copy.digestAlgorithm.setText(this.digestAlgorithm.getText());
        copy.mgfAlgorithm.setText(this.mgfAlgorithm.getText());
        copy.oaepParams.setText(this.oaepParams.getText());
        copy.type.setText(this.type.getText());
        copy.cipherValue.setText(this.cipherValue.getText());
        copy.mimeType.setText(this.mimeType.getText());
        // Each reference is added to the copy's own list, so later additions to either list do not
        // show in the other.
        for ( int i = 0; i < this.dataReferences.size(); i++ )
        {
            copy.dataReferences.add(this.dataReferences.get(i));
        }

        copy.extraData.setText(this.extraData.getText());
        copy.encryptedKey = this.encryptedKey;

        // keyInfo is copied through its individual text buffers and its keyLoaded flag rather than
        // by cloning the KeyInfoBuilder.
        copy.keyInfo.keyName.setText(this.keyInfo.keyName.getText());
        copy.keyInfo.keyValueName.setText(this.keyInfo.keyValueName.getText());
        copy.keyInfo.keyValue.setText(this.keyInfo.keyValue.getText());
        copy.keyInfo.x509Data.setText(this.keyInfo.x509Data.getText());
        copy.keyInfo.retrievalType.setText(this.keyInfo.retrievalType.getText());
        copy.keyInfo.retrievalUri.setText(this.keyInfo.retrievalUri.getText());
        copy.keyInfo.transforms.setText(this.keyInfo.transforms.getText());
        copy.keyInfo.cachedKeyInfo.setText(this.keyInfo.cachedKeyInfo.getText());
        copy.keyInfo.extraKeyInfo.setText(this.keyInfo.extraKeyInfo.getText());
        copy.keyInfo.keyLoaded = this.keyInfo.keyLoaded;

        return copy;
    }
}
