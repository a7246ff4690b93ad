package GardeZa;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * ElGamal over a prime modulus. A block is 00 02, nonzero random padding, 00, then the message.
 */
public class ElGamalCipher3 extends AbstractCipherCodec
{
	private BigInteger modulus = null;
	private BigInteger generator = null;
	private BigInteger publicValue = null;
	private BigInteger privateKey = null;
	private boolean validateGroups = false;
	public ElGamalCipher3()
	{
		this(false);
	}
	
	/** 
	 * Construct a new ElGamal engine.
	 * @param validateGroups Whether or not to validate the modulus size against the supported key sizes. 
	 */
	public ElGamalCipher3(boolean validateGroups)
	{
		this.validateGroups = validateGroups;
		parameters = new DsaParamCache[] {new DsaParamCache(512, 4096, 64)};
		// This is the modulus bit length used by generateKeys. setKey replaces it with the given
		// modulus length.
		keySize = 1024;
	}
	/** ElGamal here only encrypts: it has no key-exchange algorithm name, as in ElGamalCipher. */
	@Override
	public String getAlgorithmName()
	{
		return null;
	}
	@Override
	public String getKeyFormat()
	{
		return "http://www.w3.org/2000/09/xmldsig#elgamal";
	}
	@Override
	public byte[] combineBlocks(byte[][] data) throws CryptoException
	{
		return decryptBlock(data);
	}
	@Override
	public byte[][] splitBlocks(byte[] data) throws CryptoException
	{
		return encryptBlock(data);
	}
	@Override
	public KeyParameters createKey(boolean privateParameters) throws CryptoException
	{
		// Keys generated here use secureFavor true, so the subgroup length is nLen - 1. This also
		// happens after getOrGenerateParameters is called with secureFavor set.
		if (generator == null)
		{
			//Generate Keys
			generateKeys(true);
		}

		KeyParameters key = new KeyParameters();
		key.modulus = BinaryCodec.toTrimmedBytes(modulus);
		key.generator = BinaryCodec.toTrimmedBytes(generator);
		key.publicValue = BinaryCodec.toTrimmedBytes(publicValue);
		if (privateParameters)
		{
			key.privateValue = BinaryCodec.toTrimmedBytes(privateKey);
		}
		return key;
	}
	/** 
	 * Returns the key parameters, generating them first if none are set and secure favor is not requested.
	 * @param privateParameters Whether or not the block should include the private key.
	 * @param secureFavor Whether or not to skip generating keys with the shorter subgroup length. 
	 * @return A KeyParameters instance.
	 * @throws CryptoException The operation failed.
	 */
	public KeyParameters getOrGenerateParameters(boolean privateParameters, boolean secureFavor) throws CryptoException
	{
		if (generator == null && !secureFavor)
		{
			//Generate Keys
			generateKeys(false);
		}

		return createKey(privateParameters);
	}
	@Override
	public void setKey(KeyParameters key) throws CryptoException
	{
		BigInteger modulus = null;
		//Check for valid values
		if (key.modulus == null || (modulus = new BigInteger(1, key.modulus)).intValue() == 0 || key.generator == null || key.publicValue == null)
		{
			throw new CryptoException("Specified ElGamal parameters are invalid.");
		}
		
		//Check key size
		if (validateGroups && !BinaryCodec.isValidKeySize(parameters, modulus.bitLength()))
			BinaryCodec.throwInvalidKeySize(parameters);
		
		// keySize follows the supplied modulus, so later random values match its size.
		keySize = modulus.bitLength();
		  
		//Set values
		this.modulus = modulus;
		this.generator = new BigInteger(1, key.generator);
		
		//Set public value
		if (key.publicValue != null)
			this.publicValue = new BigInteger(1, key.publicValue);
		
		//Set private value
		if (key.privateValue != null)
			this.privateKey = new BigInteger(1, key.privateValue);
	}

	private byte[] decryptBlock(byte[][] rgb) throws CryptoException
	{
		if (rgb == null)
		{
			throw new NullArgumentException("rgb");
		}
		if (rgb.length != 2)
		{
			throw new CryptoException("Invlid ElGamal data.");
		}

		if (generator == null)
		{
			throw new CryptoException("ElGamal parameters not set.");		
		}
		
		if (privateKey == null)
		{
			throw new CryptoException("Cannot decrypt without a private key.");
		}
		
	    // This is the modulus byte length, for example 128 for a 1024-bit modulus.
	    int outPutLen = (modulus.bitLength() + 7) / 8;
	    BigInteger temp = new BigInteger(1, rgb[0]);
	    BigInteger temp2 = new BigInteger(1, rgb[1]);
	    // Since c1^(p-1) = 1 mod p, raising c1 to p-1-x gives c1^(-x) without a modular inverse;
	    // times c2 this recovers the block.
	    BigInteger exp = modulus.subtract(BigInteger.ONE).subtract(privateKey);
	    byte[] msg = temp.modPow(exp, this.modulus).multiply(temp2).mod(this.modulus).toByteArray();
		
	    // toByteArray drops the block's leading 00, so a good block starts with 02 and is one byte
	    // shorter than outPutLen.
	    if (msg.length > outPutLen)
	    	throw new CryptoException("Invalid cipher text length.");
	    
	    //The leading byte of a correctly decrypted block is at most 2
	    if (msg[0] > 2)
	    	throw new CryptoException("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.");
	    
	    //Find delimiter at which data begins...each padded byte must be at least hex 1 because 0 is the delimiter
	    int iStart = 1;
	    // The scan starts at index 1 because msg[0] is the 02 marker.
	    while (iStart < msg.length && msg[iStart] != (byte)0)
	    {
	    	iStart++;
	    }
	    
	    //There has to be at least 8 padded bytes so requiring the delimiter at least at index 9 (0 indexed) is valid
	    if (iStart < 9)
	    	throw new CryptoException("Inadequate amount of padding in encrypted message.");
	    
	    //if no delimiter was found, this is invalid
	    if (iStart == msg.length)
	    	throw new CryptoException("No delimiter between padding and encrypted data found.");
	    
	    // An empty message (delimiter as the last byte) yields a zero-length array.
	    byte[] xformedBytes = new byte[msg.length - iStart - 1];
	    System.arraycopy(msg, iStart + 1, xformedBytes, 0, xformedBytes.length);
	    
	    return xformedBytes;
    }
	  
	/** 
	 * Encrypts the specified message using the parameters created by getOrGenerateParameters or set by setKey.
	 * @param rgb The message to encrypt.
	 * @return A two dimensional byte array representing the encrypted message.
	 * @throws CryptoException The operation failed.
	 */
	public byte[][] encryptBlock(byte[] rgb) throws CryptoException 
	{
		if (rgb == null)
		{
			throw new NullArgumentException("rgb");
		}

		if (generator == null)
		{
			throw new CryptoException("ElGamal parameters not set.");		
		}

	    int inputBlockSize = (modulus.bitLength() + 7) / 8;
	    // The 11 reserved bytes are 00, 02, at least eight padding bytes and the 00 delimiter. A
	    // 1024-bit modulus allows at most 117 message bytes.
	    if (rgb.length > inputBlockSize - 11)
	    {
	    	throw new CryptoException("Message too long.");
	    }
	    
	    // Build padded message block
	    byte[] msgRnd = new byte[inputBlockSize];
	    // msgRnd[0] stays 0, which keeps the block value below the modulus.
	    msgRnd[1] = (byte)2;
	    
	    //Set random padding
	    BinaryCodec.fillRandomRange(msgRnd, 2, inputBlockSize - rgb.length - 3);
	    
	    //Ensure none of the padding bytes are zero because it will mess with decoding
	    for (int i = 2; i < inputBlockSize - rgb.length - 1; i++)
	    {
		    // The loop stops one short, so the delimiter byte stays 0.
		    if (msgRnd[i] == (byte)0)
		    	msgRnd[i] = (byte)1;
	    }
	    
	    //Copy message to end of block
	    System.arraycopy(rgb, 0, msgRnd, inputBlockSize - rgb.length, rgb.length);
	    
	    // Example: a 128-byte block with a 100-byte message has 25 padding bytes at indices 2–26,
	    // the delimiter at 27 and the message at 28–127.
	    BigInteger msg = new BigInteger(1, msgRnd);
    
	    //Generate new random value
	    BigInteger k = new BigInteger(1, BinaryCodec.randomBytes(keySize - 1));
	    //Draw once more if the random value is greater than p - 1
	    if (k.compareTo(modulus.subtract(BigInteger.ONE)) > 0)
	    {
	    	k = new BigInteger(1, BinaryCodec.randomBytes(keySize - 1));
	    }

	    byte[][] cipherText = new byte[2][];
	    // The ciphertext is (g^k, m·y^k) mod p. A leading sign byte may appear, but decryptBlock
	    // reads both parts unsigned.
	    cipherText[0] = generator.modPow(k, modulus).toByteArray();
	    cipherText[1] = msg.multiply(publicValue.modPow(k, modulus)).mod(modulus).toByteArray();
	    
	    return cipherText;
	}
	public void clearKeys()
	{
		//Clear all keys
		modulus = null;
		generator = null;
		publicValue = null;
		privateKey = null;
	}
	
	/**
	 * This builds p = 2·q·k + 1 with q prime. With secureFavor, k is 1, so p = 2q + 1.
	 */
	private void generateKeys(boolean secureFavor) throws CryptoException
	{ 
		Random rnd = new SecureRandom();
		int nLen = keySize;
		
		//Bit length of the subgroup prime
        int rgLen = nLen - 1;
		if (!secureFavor)
			//Use the shorter length for this key size
			rgLen = getCertainty(nLen);
		
		//Subgroup prime used to test the generator
      	BigInteger nSubGroup;
		
		//Prime modulus 2kq + 1 of nLen bits, so that the subgroup prime divides modulus - 1
      	BigInteger modulus;
      	do
      	{
      		nSubGroup = new BigInteger(rgLen, 100, rnd);
      		// k has its top bit set. For 1024 bits and q of 165 bits, k has 859 bits and p has
      		// 1024 or 1025 bits, hence the length check below.
      		BigInteger k = new BigInteger(nLen - rgLen, rnd).setBit(nLen - rgLen - 1);
      		modulus = nSubGroup.multiply(k).shiftLeft(1).add(BigInteger.ONE);
      	} while (modulus.bitLength() != nLen || !modulus.isProbablePrime(100));
		
		//Pick a random generator of half the modulus length
		BigInteger generator = null;
		BigInteger testValue1 = null;
		BigInteger testValue2 = null;
		do
		{
			generator = new BigInteger(nLen / 2, rnd);
			//Test this generator
			testValue1 = generator.modPow(BigInteger.valueOf(2), modulus);
			// Redraw when intValue of g^2 or g^q mod p is 1, screening out small or subgroup
			// orders.
			testValue2 = generator.modPow(nSubGroup, modulus);
			
		}
		while (testValue1.intValue() == 1 || testValue2.intValue() == 1);

		//Generate private key less than modulus - 1
		BigInteger privateKey = null;
		do
		{
			// Drawn at nLen bits and redrawn until below p - 1.
			privateKey = new BigInteger(nLen, rnd);
		}
		while (privateKey.compareTo(modulus.subtract(BigInteger.ONE)) >= 0);

		BigInteger pubValue = generator.modPow(privateKey, modulus);
		
		//Set these values
		this.generator = generator;
		this.modulus = modulus;
		this.publicValue = pubValue;
		this.privateKey = privateKey;
	}
	
	/**
	 * Returns the subgroup bit length used by generateKeys, for example 165 for 1024. Above 5120
	 * bits it is keySize/8 + 200, so 6144 gives 968.
	 */
	private int getCertainty(int keySize)
	{
		//Subgroup bit length for the given key size
		if (keySize <= 512)
			return 119;
		else if (keySize <= 768)
			return 145;
		else if (keySize <= 1024)
			return 165;
		else if (keySize <= 1280)
			return 183;
		else if (keySize <= 1536)
			return 198;
		else if (keySize <= 1792)
			return 212;
		else if (keySize <= 2048)
			return 225;
		else if (keySize <= 2304)
			return 237;
		else if (keySize <= 2560)
			return 249;
		else if (keySize <= 2816)
			return 249;
		else if (keySize <= 3072)
			return 259;
		else if (keySize <= 3328)
			return 269;
		else if (keySize <= 3584)
			return 279;
		else if (keySize <= 3840)
			return 288;
		else if (keySize <= 4096)
			return 296;
		else if (keySize <= 4352)
			return 305;
		else if (keySize <= 4608)
			return 313;
		else if (keySize <= 4864)
			return 320;
		else if (keySize <= 5120)
			return 328;
		else if (keySize <= 2560)
			return 335;
		else
			return (keySize / 8) + 200;
	}
}
