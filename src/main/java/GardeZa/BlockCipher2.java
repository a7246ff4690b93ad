package GardeZa;

////////////////////////////////////////////////////////////////////////////////

public abstract class BlockCipher2

{
	protected int keySize;
	protected int blockSize;
	protected int keyBits;
	/**
	 * Null key or IV means "not set"; getEncryptor generates it on first use.
	 */
	protected byte[] key = null;
	protected byte[] iv = null;

	protected CipherKeySpec[] ivSizeRanges;
	protected CipherKeySpec[] keySizeRanges;

	protected int ivLength;
	protected int tagLength;

public void setKeySize(int aSize) throws CryptoException3
{
  if (isValidKeySize(aSize))
    keySize = aSize;
  else
    throw new CryptoException3("Key size is not valid for this algorithm.");
}

public int getBlockSize() 
{	
	return blockSize;
}

public void setKeyBits(int aSize)
{
   keyBits = aSize;
}

public void setKey(byte[] aValue)
{
   setKeyBits(aValue.length * 8);
   // The array is cloned so later changes by the caller do not affect the stored key.
   key = (byte[]) aValue.clone();
}

public byte[] getIv()
{
   return iv;
}

public void setIv(byte[] aValue) throws CryptoException3
{
   // The IV length is checked against keySizeRanges, not ivSizeRanges, and sets keySize. An IV
   // whose bit length is not a valid key size throws before iv changes.
   setKeySize(aValue.length * 8);
   iv = (byte[]) aValue.clone();
}

public void setIvLength(int aLength)
{
  ivLength = aLength;
}

public void setTagLength(int aLength)
{
  tagLength = aLength;
}

///////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////

/**
 * Provides an encryptor, generating the initial vector and the key first if they are not set.
 * @return the Encryptor
 */
public CryptoTransform getEncryptor() throws CryptoException3
{
  // The IV is generated before the key. Existing values are kept, so repeated calls reuse the same
  // IV and key.
  if (iv == null)
  	generateIv();
   
  if (key == null)
  	generateKey();
    
  return createEncryptor(iv, key);
}

/**
 * Provides a decryptor for the current initial vector and key.
 * @return the Decryptor
 */
public CryptoTransform getDecryptor() throws CryptoException3
{
  // Nothing is generated here; with no prior setKey or setIv the subclass receives null.
  return createDecryptor(iv, key);
}

/**
 * Generates a new common secret initial vector.
 */
public abstract void generateIv() throws CryptoException3;

/**
 * Generates a new common secret key.
 */
public abstract void generateKey() throws CryptoException3;

/**
 * Returns a new transform for encryption based on the initial vector and the provided key.
 * @param anIv the initial vector
 * @param aKey the common secret key
 * @return the Encryptor
 */
public abstract CryptoTransform createEncryptor(byte[] anIv, byte[] aKey) throws CryptoException3;

/**
 * Returns a new transform for decryption based on the initial vector and the provided key.
 * @param anIv the initial vector
 * @param aKey the common secret key
 * @return the Decryptor
 */
public abstract CryptoTransform createDecryptor(byte[] anIv, byte[] aKey) throws CryptoException3;

/**
 * True when aSize equals min + n*skip within some range, maximum included. Example: min 128, max
 * 256, skip 64 accepts 128, 192 and 256.
 */
public boolean isValidKeySize(int aSize)
{
  for (int i=0; i<keySizeRanges.length; i++)
  {
    CipherKeySpec ks = keySizeRanges[i];
    
    // the range includes its maximum size
    for (int s=ks.getMinSize(); ; s+=ks.getSkipSize())
    {
      if (s == aSize)
      {
        return true;
      }
      // The loop stops only when s equals the maximum exactly. If (max - min) is not a multiple of
      // skip, or skip is 0, s never equals it.
      if (s == ks.getMaxSize())
      {
     	break;
      }
    }
  }
  
  return false;
}

}

////////////////////////////////////////////////////////////////////////////////
