/*
 * Base for AEAD ciphers. It holds a nonce, associated data, a tag length and the accepted
 * tag-length ranges, and builds AeadTransform objects through two abstract factories that
 * subclasses implement. Encryptors come from createCipher with key, iv and associated data.
 * Decryptors come from createCipherWithAad, which also receives the nonce field. The fields are
 * read when getEncryptor or getDecryptor is called, so set them first. Static lookups turn an
 * algorithm name into an id and an id into a new concrete instance.
 */
package LanneTro;

public abstract class AeadCipher2 extends AbstractStage
{
    public AeadCipher2()
    {
        nonce = new byte[0];
        associatedData = new byte[0];
        validTagLengths = null;
    }

    public void setAssociatedData(byte value[])
    {
        // Copied, so later edits to the caller's array do not change the data bound into ciphers
        // built afterwards.
        associatedData = value.clone();
    }

    public void setNonce(byte value[])
        throws CryptoException3
    {
        // Kept by reference, unlike associated data and iv; only decryptors built through
        // createCipherWithAad receive the nonce.
        nonce = value;
    }

    public int getTagLength()
    {
        return tagLength;
    }

    public void setTagLength(int value)
        throws CryptoException2
    {
        // The value is accepted only when it appears in one of the stepped ranges in
        // validTagLengths.
        if(!isValidTagLength(value))
            throw new CryptoException2("Tag length is not valid.");
        tagLength = value;
    }

    @Override
    public void setIv(byte value[])
    {
        iv = value.clone();
    }

    public boolean setTag(byte theTagValue[])
    {
        // The subclass check works in bits, so a 16-byte tag is tested as 128; the default check
        // accepts any length. On success the copy goes into the iv field, which getEncryptor and
        // getDecryptor pass on.
        if(isTagLengthSupported(theTagValue.length * 8))
        {
            iv = theTagValue.clone();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Generates a new key; the AEAD form of initKey.
     */
    public abstract void generateKey()
        throws CryptoException3;

    /**
     * Generates a new nonce; the AEAD form of initIv.
     */
    public abstract void generateNonce()
        throws CryptoException3;

    public void initKey() throws CryptoException3 { generateKey(); }

    public void initIv() throws CryptoException3 { generateNonce(); }

    public abstract AeadTransform createCipher(byte key[], byte iv[], byte aad[])
        throws CryptoException3;

    public abstract AeadTransform createCipherWithAad(byte key[], byte iv[], byte aad[], byte nonce[])
        throws CryptoException3;

    @Override
    public AeadTransform getEncryptor()
        throws CryptoException2
    {
        // Only encryption creates a key on demand; getDecryptor uses whatever key is already set.
        if(key == null)
            generateKey();
        return newEncryptor(key, iv, associatedData);
    }

    @Override
    public AeadTransform getDecryptor()
        throws CryptoException2
    {
        return newDecryptor(key, iv, associatedData);
    }

    @Override
    public AeadTransform newEncryptor(byte key[], byte iv[])
        throws CryptoException3
    {
        return createCipher(key, iv, associatedData);
    }

    @Override
    public AeadTransform newDecryptor(byte key[], byte iv[])
        throws CryptoException3
    {
        // The nonce is added here, so changing it through setNonce affects decryptors built
        // afterwards.
        return createCipherWithAad(key, iv, associatedData, nonce);
    }

    public AeadTransform newEncryptor(byte key[], byte tag[], byte aad[])
        throws CryptoException2
    {
        return createCipher(key, tag, aad);
    }

    public AeadTransform newDecryptor(byte key[], byte tag[], byte aad[])
        throws CryptoException2
    {
        return createCipherWithAad(key, tag, aad, nonce);
    }

    public static AeadCipher2 getDefault()
        throws CryptoException2
    {
        return getInstance("AES-GCM");
    }

    public static AeadCipher2 getInstance(String algorithm)
        throws CryptoException2
    {
        // Two-step lookup from name to id, then id to a fresh instance: "chacha20-poly1305" yields
        // id 1 and an AeadCipher3.
        int algorithmId = idOf(algorithm);
        return fromId(algorithmId);
    }

    public static AeadCipher2 fromId(int algorithmId)
        throws CryptoException2
    {
        switch(algorithmId)
        {
        default:
            throw new CryptoException2((new StringBuilder()).append("Cryptographic algorithmId ").append(algorithmId).append(" is not supported.").toString());

        case 0:
            return new GaloisCounterMode();

        case 1:
            return new AeadCipher3();
        }
    }

    private boolean isValidTagLength(int value)
    {
        // Each Entry is a stepped range. With min 96, max 128 and skip 8, the lengths 96, 104,
        // 112, 120 and 128 pass, and 100 fails.
        for(int i = 0; i < validTagLengths.length; i++)
        {
            Entry r = validTagLengths[i];
            for(int length = r.getMinSize(); length <= r.getMaxSize(); length += r.getSkipSize())
                if(length == value)
                    return true;

        }

        return false;
    }

    protected boolean isTagLengthSupported(int length)
    {
        return true;
    }

    public static int idOf(String algorithmName)
        throws CryptoException2
    {
        // Upper-casing first makes the match ignore case, so "aes-gcm" gives 0; any other name
        // throws.
        String upper = algorithmName.toUpperCase();
        if("AES-GCM".equals(upper))
            return 0;
        if("CHACHA20-POLY1305".equals(upper))
            return 1;
        throw new CryptoException2((new StringBuilder()).append("Cryptographic algorithm ").append(upper).append(" is not supported.").toString());
    }

    protected byte nonce[];
    /**
     * Stepped ranges of accepted tag lengths, read by setTagLength; left null here for subclasses
     * to fill.
     */
    protected Entry validTagLengths[];
    private int tagLength;
    private byte associatedData[];
}
