/*
 * Holds the nonce, tag, tag length and associated data for an authenticated cipher, and sends
 * every encryptor or decryptor request to the two abstract detached methods that a subclass
 * supplies. getEncryptor and getDecryptor use the stored key, nonce and data, while
 * createEncryptor and createDecryptor take the key and nonce as arguments. Decryption always uses
 * the stored tag. Static helpers map algorithm names to ids and ids to instances. A subclass must
 * fill keySizes before any tag length is set, because the length check walks that array.
 */
package GardeZa;

/**
 * Abstract class for AES-GCM and ChaCha20-Poly1305 authenticated encryption algorithms.
 */
public abstract class AeadCipher extends BlockCipher2 {       
    public static final int ALGORITHM_BASE_ID = 2001;
    /**
     * Ids run consecutively from zero, so INVALID_ID is 2, one past the last supported id.
     */
    public static final int AES_GCM_ID = 0;
    public static final int CHACHA20_ID = AES_GCM_ID + 1;
    public static final int INVALID_ID = CHACHA20_ID + 1;

    public static final String AES_GCM_NAME = "AES-GCM";
    public static final String CHACHA20_NAME = "CHACHA20-POLY1305";
    public static final String INVALID_NAME = "Invalid";

    /**
     * Starts empty; both decryption paths pass whatever array is stored here at the time of the
     * call.
     */
    protected byte[] tag = new byte[0];
    private byte[] iv = new byte[0];    
    private int tagLength;    
    protected DsaParamCache[] keySizes = null;
    protected byte[] aad = new byte[0];
    
    public void setNonce(byte[] value) {
        this.iv = value.clone();
    }

    public byte[] getNonce() {
        return this.iv;
    }
    
    /**
     * The array is kept as given and its length in bits is checked, so a 16-byte tag sets a length
     * of 128; an invalid length throws after the tag is already stored.
     */
    public void setTag(byte[] value) throws ValidationException {
        this.tag = value;
        this.setTagLength(value.length * 8);
    }

    public byte[] getTag() {
        return this.tag;
    }

    public int getTagLength() {
        return this.tagLength;
    }
    
    /**
     * On an invalid length the stored length keeps its old value.
     */
    public void setTagLength(int tagLength) throws ValidationException {
        if(isValidTagLength(tagLength) ) {
            this.tagLength = tagLength;
        }
        else {
             throw new ValidationException("Tag length is not valid.");
        }
    }
    
    public void setAad(byte[] aad) {
        this.aad = aad.clone();
    }
            
    public abstract ByteArrayAccessor encryptDetached(
            byte[] key
            , byte[] nonce
            , byte[] aad) throws ValidationException;

    public abstract ByteArrayAccessor decryptDetached(
            byte[] key
            , byte[] nonce
            , byte[] aad
            , byte[] tag) throws ValidationException;
    
    @Override
    public BlockTransform2 getEncryptor() throws CryptoException3 
    {
        // Encryption generates a key lazily when none is set yet; decryption does not.
        if (key == null) 
        {
            generateKey();
        }    
        // The nonce is used as stored, which is an empty array until setNonce is called.
        return encryptWithIv(key, iv, aad);
    }

    @Override
    public BlockTransform2 getDecryptor() throws ValidationException 
    {        
        return decryptWithIv(key, iv, aad);
    }

    @Override
    public BlockTransform2 createEncryptor(byte[] key, byte[] nonce) throws ValidationException 
    {
        // Uses the nonce given here rather than the stored one, but still the stored associated
        // data.
        return encryptDetached(key, nonce, this.aad);
    }

    @Override
    public BlockTransform2 createDecryptor(byte[] key, byte[] nonce) throws ValidationException 
    {        
        // Decryption goes through decryptDetached using the stored tag, so setTag must be
        // called before decrypting.
        return decryptDetached(key, nonce, this.aad, this.tag);
    }
    
    public ByteArrayAccessor encryptWithIv(
        byte[] key
        , byte[] nonce
        , byte[] aad) throws ValidationException 
    {
        return encryptDetached(key, nonce, aad);
    }

    public ByteArrayAccessor decryptWithIv(
        byte[] key
        , byte[] nonce
        , byte[] aad) throws ValidationException {
        
        return decryptDetached(key, nonce, aad, this.tag);
    }
    
    public static AeadCipher createDefault() throws ValidationException {
        return createByName(AES_GCM_NAME);
    }

    public static AeadCipher createByName(String algorithmName) throws ValidationException {
        return createById(getAlgorithmId(algorithmName));
    }

    /**
     * Any other id, INVALID_ID included, throws rather than returning null.
     */
    public static AeadCipher createById(int algorithmId) throws ValidationException {
        if (algorithmId == AES_GCM_ID) {
            return new AesGcmCipher5();
        }
        else if (algorithmId == CHACHA20_ID) {     
            return new AesGcmUtil();
        }
        else {
            throw new ValidationException("Cryptographic algorithmId " + algorithmId + " is not supported.");
        }
    }
    
    /**
     * Each range is walked from its minimum to its maximum in steps, stopping at the first match;
     * with a range of 96 to 128 in steps of 8, 104 passes and 100 fails. A step must be positive
     * for the inner loop to end.
     */
    private boolean isValidTagLength(int tagLength) {        
        boolean valid = false;
        DsaParamCache keySize;        
        
        for (int i = 0; (i < keySizes.length) && !valid; i++){
            keySize = keySizes[i];
            
            for (int length = keySize.getMinimum(); (length <= keySize.getMaximum()) && !valid; length += keySize.getStep()){
                valid = (length == tagLength);
            }
        }        
        return valid;
    }
                  
    public static int getAlgorithmId(String algorithmName) throws ValidationException {
        // Upper-casing first lets names in any case match, such as aes-gcm.
        algorithmName = algorithmName.toUpperCase();
         
        if (AES_GCM_NAME.equals(algorithmName)) {
            return AES_GCM_ID;
        }
        else if (CHACHA20_NAME.equals(algorithmName)) {
            return CHACHA20_ID;
        }
        else {
            throw new ValidationException("Cryptographic algorithm " + algorithmName + " is not supported.");
        }
    }
    
    /**
     * Unlike getAlgorithmId, an unknown id does not throw but yields the Invalid name.
     */
    public static String getAlgorithmName(int algorithmId) {
        String algorithmName;
        
        if (algorithmId == AES_GCM_ID) {
            algorithmName = AES_GCM_NAME;
        }
        else if (algorithmId == CHACHA20_ID) {
            algorithmName = CHACHA20_NAME;
        }        
        else {
            algorithmName = INVALID_NAME;
        }
        return algorithmName;
    }
}
