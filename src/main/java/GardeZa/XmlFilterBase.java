package GardeZa;

/**
 * An XML filter that carries the XML Encryption settings of its owner: the key name, whether the
 * symmetric key is wrapped with RSA-OAEP, where an EncryptedKey is placed and the symmetric
 * algorithm. While decrypting, the algorithm, key name and EncryptedData attributes found in the
 * document are handed back here.
 */
class XmlFilterBase extends NamespaceStack
{
    private ByteBuffer2 keyName = new ByteBuffer2();
    private ByteBuffer2 encryptedKeyTarget = new ByteBuffer2();
    // 3DES unless set otherwise.
    private ByteBuffer2 encryptionAlgorithm = new ByteBuffer2();
    private boolean useOaep = false;
    private ByteBuffer2 dataId = new ByteBuffer2();
    private int dataType = 0;
    private ByteBuffer2 dataMimeType = new ByteBuffer2();

    public XmlFilterBase(Object owner, Object lock)
    {
        super(owner, lock);
        encryptionAlgorithm.setText("3DES");
    }

    public String getKeyName()
    {
        return keyName.getText();
    }

    public void setKeyName(String value)
    {
        keyName.setText(value);
    }

    public boolean isUseOaep()
    {
        return useOaep;
    }

    public void setUseOaep(boolean value)
    {
        useOaep = value;
    }

    /** XPath of the element that receives the EncryptedKey; empty puts it inside the EncryptedData. */
    public String getEncryptedKeyTarget()
    {
        return encryptedKeyTarget.getText();
    }

    public void setEncryptedKeyTarget(String value)
    {
        encryptedKeyTarget.setText(value);
    }

    public String getEncryptionAlgorithm()
    {
        return encryptionAlgorithm.getText();
    }

    public void setAlgorithm(String value)
    {
        encryptionAlgorithm.setText(value);
    }

    /** Id, Type (0 element, 1 content) and MimeType of the EncryptedData being decrypted. */
    public void setData(String id, int type, String mimeType)
    {
        dataId.setText(id);
        dataType = type;
        dataMimeType.setText(mimeType);
    }

    /**
     * Writes the XML Encryption URI of a symmetric algorithm name: DES, AES128, AES192, AES256,
     * AES128GCM, AES192GCM or AES256GCM; any other name, 3DES included, is Triple DES.
     */
    protected void writeEncryptionMethod(String name, ByteBuffer2 out)
    {
        String n = normalizeName(name);
        if (n.equals("DES"))
            out.setText("http://www.w3.org/2001/04/xmlenc#des-cbc");
        else if (n.equals("AES128"))
            out.setText("http://www.w3.org/2001/04/xmlenc#aes128-cbc");
        else if (n.equals("AES192"))
            out.setText("http://www.w3.org/2001/04/xmlenc#aes192-cbc");
        else if (n.equals("AES256"))
            out.setText("http://www.w3.org/2001/04/xmlenc#aes256-cbc");
        else if (n.equals("AES128GCM"))
            out.setText("http://www.w3.org/2009/xmlenc11#aes128-gcm");
        else if (n.equals("AES192GCM"))
            out.setText("http://www.w3.org/2009/xmlenc11#aes192-gcm");
        else if (n.equals("AES256GCM"))
            out.setText("http://www.w3.org/2009/xmlenc11#aes256-gcm");
        else
            out.setText("http://www.w3.org/2001/04/xmlenc#tripledes-cbc");
    }

    /** Writes the DigestMethod URI of SHA1, SHA224, SHA256, SHA384 or SHA512; other names write nothing. */
    protected void writeDigestMethod(String name, ByteBuffer2 out)
    {
        String n = normalizeName(name);
        if (n.equals("SHA1"))
            out.setText("http://www.w3.org/2000/09/xmldsig#sha1");
        else if (n.equals("SHA224"))
            out.setText("http://www.w3.org/2001/04/xmldsig-more#sha224");
        else if (n.equals("SHA256"))
            out.setText("http://www.w3.org/2001/04/xmlenc#sha256");
        else if (n.equals("SHA384"))
            out.setText("http://www.w3.org/2001/04/xmldsig-more#sha384");
        else if (n.equals("SHA512"))
            out.setText("http://www.w3.org/2001/04/xmlenc#sha512");
    }

    /** Writes the MGF URI of MGF1 with SHA1, SHA224, SHA256, SHA384 or SHA512; other names write nothing. */
    protected void writeMgfMethod(String name, ByteBuffer2 out)
    {
        String n = normalizeName(name);
        if (n.equals("SHA1") || n.equals("SHA224") || n.equals("SHA256") || n.equals("SHA384") || n.equals("SHA512"))
            out.setText("http://www.w3.org/2009/xmlenc11#mgf1" + n.toLowerCase());
    }

    /** Writes the Type URI of an EncryptedData: 0 encrypts the element, 1 only its content. */
    protected void writeEncryptedType(int type, ByteBuffer2 out)
    {
        if (type == 0)
            out.setText("http://www.w3.org/2001/04/xmlenc#Element");
        else if (type == 1)
            out.setText("http://www.w3.org/2001/04/xmlenc#Content");
    }

    /**
     * The hash code of a digest name for the RSA cipher: SHA1 0, SHA224 1, SHA256 2, SHA384 3,
     * SHA512 4, MD5 7; an unknown name gives SHA1.
     */
    protected int resolveHashAlgorithm(String name)
    {
        String n = normalizeName(name);
        if (n.equals("SHA224"))
            return 1;
        if (n.equals("SHA256"))
            return 2;
        if (n.equals("SHA384"))
            return 3;
        if (n.equals("SHA512"))
            return 4;
        if (n.equals("MD5"))
            return 7;
        return 0;
    }

    /** Upper case without dashes, so "sha-256" and "SHA256", or "AES128-GCM" and "AES128GCM", are one name. */
    private static String normalizeName(String name)
    {
        return (name == null) ? "" : name.toUpperCase().replace("-", "");
    }
}
