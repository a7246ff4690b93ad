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
	protected byte[] nonce = null;

	protected KeySizeRange[] ivSizeRanges;
	protected KeySizeRange[] keySizeRanges;

	protected int ivLength;
	protected int tagLength;
	protected int mode;
	protected int padding;

public void setKeySize(int aSize) throws CryptoException3
{
  if (isValidKeySize(aSize))
    keySize = aSize;
  else
    throw new CryptoException3("Key size is not valid for this algorithm.");
}

public int getKeySize()
{
	return keySize;
}

public int getBlockSize() 
{	
	return blockSize;
}

public void setBlockSize(int aSize) throws CryptoException3
{
  if (!isValidBlockSize(aSize))
    throw new CryptoException3("Block size is not valid for this algorithm.");
  blockSize = aSize;
}

/**
 * Applies a block size already checked by setBlockSize.
 */
public void updateBlockSize(int aSize)
{
  blockSize = aSize;
}

public int getKeyBits()
{
   return keyBits;
}

public byte[] getKey()
{
   return key;
}

public int getMode()
{
   return mode;
}

public void setMode(int aMode)
{
   mode = aMode;
}

public int getPadding()
{
   return padding;
}

public void setPadding(int aPadding)
{
   padding = aPadding;
}

public void setKeyBits(int aSize)
{
   keyBits = aSize;
}

public void setKey(byte[] aValue)
{
   setKeyBits(aValue.length * 8);
   // The array is cloned so later changes by the caller do not affect the stored key.
   key = aValue.clone();
}

public byte[] getIv()
{
   return iv;
}

public void setIv(byte[] aValue) throws CryptoException3
{
   // Records the IV length in bits, as setKey records keyBits; keySizeRanges holds key sizes only.
   setIvLength(aValue.length * 8);
   iv = aValue.clone();
}

public void setNonce(byte[] aValue)
{
   nonce = aValue.clone();
}

public void setIvLength(int aLength)
{
  ivLength = aLength;
}

public void setTagLength(int aLength) throws CryptoException3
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
public BlockTransform2 getEncryptor() throws CryptoException3
{
  // The IV is generated before the key. Existing values are kept, so repeated calls reuse the same
  // IV and key.
  if (iv == null)
  	generateIv();
   
  if (key == null)
  	generateKey();
    
  return createEncryptor(key, iv);
}

public BlockTransform2 encrypt() throws CryptoException3 { return getEncryptor(); }

public BlockTransform2 createEncryptor() throws CryptoException3 { return getEncryptor(); }

/**
 * Provides a decryptor for the current initial vector and key.
 * @return the Decryptor
 */
public BlockTransform2 getDecryptor() throws CryptoException3
{
  // Nothing is generated here; with no prior setKey or setIv the subclass receives null.
  return createDecryptor(key, iv);
}

public BlockTransform2 decrypt() throws CryptoException3 { return getDecryptor(); }

public BlockTransform2 createDecryptor() throws CryptoException3 { return getDecryptor(); }

/**
 * Generates a new common secret initial vector.
 */
public abstract void generateIv() throws CryptoException3;

/**
 * Generates a new common secret key.
 */
public abstract void generateKey() throws CryptoException3;

/**
 * Returns a new transform for encryption based on the provided key and the initial vector.
 * @param aKey the common secret key
 * @param anIv the initial vector
 * @return the Encryptor
 */
public abstract BlockTransform2 createEncryptor(byte[] aKey, byte[] anIv) throws CryptoException3;

/**
 * Returns a new transform for decryption based on the provided key and the initial vector.
 * @param aKey the common secret key
 * @param anIv the initial vector
 * @return the Decryptor
 */
public abstract BlockTransform2 createDecryptor(byte[] aKey, byte[] anIv) throws CryptoException3;

/**
 * True when aSize equals min + n*skip within some range, maximum included. Example: min 128, max
 * 256, skip 64 accepts 128, 192 and 256.
 */
public boolean isValidKeySize(int aSize)
{
  for (int i=0; i<keySizeRanges.length; i++)
  {
    KeySizeRange ks = keySizeRanges[i];
    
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

/**
 * Checks aSize against ivSizeRanges, the legal block (and so IV) sizes. Like isValidKeySize, the
 * walk of a range stops when it reaches the maximum.
 */
private boolean isValidBlockSize(int aSize)
{
  for (int i=0; i<ivSizeRanges.length; i++)
  {
    KeySizeRange ks = ivSizeRanges[i];
    for (int s=ks.getMinSize(); ; s+=ks.getSkipSize())
    {
      if (s == aSize)
      {
        return true;
      }
      if (s >= ks.getMaxSize())
      {
        break;
      }
    }
  }
  return false;
}

}

////////////////////////////////////////////////////////////////////////////////
