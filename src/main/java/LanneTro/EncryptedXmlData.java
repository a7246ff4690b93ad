package LanneTro;

class EncryptedXmlData extends AlgorithmUriMapper implements Cloneable
{
    public TextBuilder encryptedId = new TextBuilder();
    public TextBuilder digestMethod = new TextBuilder();
    public TextBuilder encryptionAlgorithm = new TextBuilder();
    public TextBuilder dataType = new TextBuilder();
    public Digester keyInfo = new Digester();
    public TextBuilder cipherValue = new TextBuilder();
    public TextBuilder mimeType = new TextBuilder();
    public TextBuilder mgfMethod = new TextBuilder();
    public TextBuilder oaepParams = new TextBuilder();
    public StringList referenceList = new StringList();
    public TextBuilder keyName = new TextBuilder();
    public boolean encryptingKey;

    public EncryptedXmlData()
    {
        reset();
    }

    @Override
    public void reset()
    {
        encryptedId.clear();
        encryptionAlgorithm.clear();
        digestMethod.clear();
        mgfMethod.clear();
        oaepParams.clear();
        dataType.clear();
        cipherValue.clear();
        keyName.clear();
        keyInfo.reset();
        referenceList.clear();
        encryptingKey = false;
    }

    public void writeEncryptedData(String documentText, boolean flag)
    {
        encryptingKey = flag;
        TextBuilder text = new TextBuilder();
        if (flag)
            text.setText("/EncryptedKey{0}");
        else
            text.setText("/EncryptedData{0}");
        XmlNode3 xmldocument = new XmlNode3(null, new Object());
        xmldocument.setBuildDom(true);
        xmldocument.parse(documentText);
        copyPropertyIfPresent(xmldocument, fillPlaceholder(text.toString(), ""), "Id", encryptedId);
        copyPropertyIfPresent(xmldocument, fillPlaceholder(text.toString(), ""), "Type", dataType);
        if (!flag)
            copyPropertyIfPresent(xmldocument, fillPlaceholder(text.toString(), ""), "MimeType", mimeType);
        copyPropertyIfPresent(xmldocument, fillPlaceholder(text.toString(), "/EncryptionMethod"), "Algorithm", encryptionAlgorithm);
        if (flag)
        {
            copyPropertyIfPresent(xmldocument, fillPlaceholder(text.toString(), "/EncryptionMethod/DigestMethod"), "Algorithm", digestMethod);
            copyPropertyIfPresent(xmldocument, fillPlaceholder(text.toString(), "/EncryptionMethod/MGF"), "Algorithm", mgfMethod);
            copyTypeIfPresent(xmldocument, fillPlaceholder(text.toString(), "/EncryptionMethod/OAEPparams"), oaepParams);
        }
        keyInfo.writeKeyInfo(null, xmldocument, documentText, fillPlaceholder(text.toString(), ""), null, false);
        copyTypeIfPresent(xmldocument, fillPlaceholder(text.toString(), "/CipherData/CipherValue"), cipherValue);
        if (flag && xmldocument.hasElement("/EncryptedKey/ReferenceList/DataReference"))
        {
            xmldocument.selectElement("/EncryptedKey/ReferenceList");
            int i = xmldocument.getNodeCount();
            for (int j = 0; j < i; j++)
            {
                TextBuilder text1 = new TextBuilder();
                copyPropertyIfPresent(xmldocument, fillPlaceholderWithInt("/EncryptedKey/ReferenceList/[{0}]", j + 1), "URI", text1);
                if (text1.length() > 0)
                {
                    if (text1.charAt(0) == '#')
                        text1.deleteCharAt(0);
                    referenceList.addItem(text1.toString());
                }
            }
        }
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        EncryptedXmlData copy = new EncryptedXmlData();
        copy.encryptedId.setText(encryptedId.toString());
        copy.encryptionAlgorithm.setText(encryptionAlgorithm.toString());
        copy.digestMethod.setText(digestMethod.toString());
        copy.mgfMethod.setText(mgfMethod.toString());
        copy.oaepParams.setText(oaepParams.toString());
        copy.dataType.setText(dataType.toString());
        copy.cipherValue.setText(cipherValue.toString());
        copy.mimeType.setText(mimeType.toString());
        for (int i = 0; i < referenceList.size(); i++)
            copy.referenceList.addItem(referenceList.getItem(i));
        copy.keyName.setText(keyName.toString());
        copy.encryptingKey = encryptingKey;
        copy.keyInfo.encryptedId.setText(keyInfo.encryptedId.toString());
        copy.keyInfo.digestMethod.setText(keyInfo.digestMethod.toString());
        copy.keyInfo.encryptionAlgorithm.setText(keyInfo.encryptionAlgorithm.toString());
        copy.keyInfo.dataType.setText(keyInfo.dataType.toString());
        copy.keyInfo.keyInfoText.setText(keyInfo.keyInfoText.toString());
        copy.keyInfo.cipherValue.setText(keyInfo.cipherValue.toString());
        copy.keyInfo.mimeType.setText(keyInfo.mimeType.toString());
        copy.keyInfo.mgfMethod.setText(keyInfo.mgfMethod.toString());
        copy.keyInfo.oaepParams.setText(keyInfo.oaepParams.toString());
        copy.keyInfo.valid = keyInfo.valid;
        return copy;
    }
}
