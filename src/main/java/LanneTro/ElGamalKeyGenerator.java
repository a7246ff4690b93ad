package LanneTro;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Generates ElGamal key parameters and key pairs.
 *
 */
public class ElGamalKeyGenerator extends AbstractOperation {

    private BigInteger prime = null;
    private BigInteger subgroupGenerator = null;
    private BigInteger publicKey = null;
    private BigInteger privateKey = null;    
    
    private boolean preset = false;
    
    public ElGamalKeyGenerator() {
    	this(false);
	}

    /**
     * Constructs an ElGamal key generator with a default key size of 1024 bits.
     * 
     * @param preset stored preset flag.
     */
    public ElGamalKeyGenerator(boolean preset) {
        this.preset = preset;
        // Key sizes run from 512 to 4096 bits in steps of 64.
        this.legalKeySizes = new Entry[] { new Entry(512, 4096, 64) };
        keySizeValue = 1024;
    }
    
    /**
     * Gets the key, generating new parameters first if none exist yet.
     * @param includePrivate Whether to include the private key in the result.
     * 
     * @return The key values.
     * 
     */
    public ElGamalKey2 generateKeyPair(boolean includePrivate) throws CryptoException3 {
    	// Parameters are generated once per instance and reused by later calls.
    	if (subgroupGenerator == null)
    		generateParameters(true);
    	
    	ElGamalKey2 result = new ElGamalKey2();
    	result.p = ArrayUtils.toUnsignedBytes(prime);
    	result.g = ArrayUtils.toUnsignedBytes(subgroupGenerator);
    	result.y = ArrayUtils.toUnsignedBytes(publicKey);
    	
    	if (includePrivate)
    		result.x = ArrayUtils.toUnsignedBytes(privateKey);    	
    	return result;
    }
    
    public ElGamalKey2 exportKeyPair(boolean includePrivate) throws CryptoException3 { return generateKeyPair(includePrivate); }

    private void generateParameters(boolean includePrivate) throws CryptoException3 {
        Random rand = new SecureRandom();

        // when the flag is off, the subgroup size is taken from the table for the key size
        int subgroupSize = keySizeValue - 1;
        if (!includePrivate) {
        	subgroupSize = getSubgroupSize(keySizeValue);
        }
    	
    	// 100 is the certainty passed to BigInteger; p is chosen as 2kq + 1 of keySizeValue bits so
    	// that q divides p - 1 (k is 1 when q has keySizeValue - 1 bits).
    	BigInteger q;
    	do {
    		q = new BigInteger(subgroupSize, 100, rand);
    		BigInteger k = new BigInteger(keySizeValue - subgroupSize, rand).setBit(keySizeValue - subgroupSize - 1);
    		prime = q.multiply(k).shiftLeft(1).add(BigInteger.ONE);
    	} while (prime.bitLength() != keySizeValue || !prime.isProbablePrime(100));

		BigInteger tempPrime;
		BigInteger tempPrime2;
		do {
			subgroupGenerator = new BigInteger(keySizeValue / 2, rand);

			tempPrime = subgroupGenerator.modPow(BigInteger.valueOf(2), prime);
			tempPrime2 = subgroupGenerator.modPow(q, prime);
		} while (tempPrime.intValue() == 1 || tempPrime2.intValue() == 1);

		do {
			privateKey = new BigInteger(keySizeValue, rand);
		} while (privateKey.compareTo(prime.subtract(BigInteger.ONE)) >= 0);

		publicKey = subgroupGenerator.modPow(privateKey, prime);
	}

	/**
	 * Picks a subgroup size in bits by key size. For example, 1024 gives 165 and 6000 gives 6000/8
	 * + 200 = 950.
	 */
	private int getSubgroupSize(int keySize) {
		int subgroupSize = 0;
		
		if (keySize <= 512)
			subgroupSize = 119;
		else if (keySize <= 768)
			subgroupSize = 145;
		else if (keySize <= 1024)
			subgroupSize = 165;
		else if (keySize <= 1280)
			subgroupSize = 183;
		else if (keySize <= 1536)
			subgroupSize = 198;
		else if (keySize <= 1792)
			subgroupSize = 212;
		else if (keySize <= 2048)
			subgroupSize = 225;
		else if (keySize <= 2304)
			subgroupSize = 237;
		else if (keySize <= 2560)
			subgroupSize = 249;
		else if (keySize <= 2816)
			subgroupSize = 249;
		else if (keySize <= 3072)
			subgroupSize = 259;
		else if (keySize <= 3328)
			subgroupSize = 269;
		else if (keySize <= 3584)
			subgroupSize = 279;
		else if (keySize <= 3840)
			subgroupSize = 288;
		else if (keySize <= 4096)
			subgroupSize = 296;
		else if (keySize <= 4352)
			subgroupSize = 305;
		else if (keySize <= 4608)
			subgroupSize = 313;
		else if (keySize <= 4864)
			subgroupSize = 320;
		else if (keySize <= 5120)
			subgroupSize = 328;
		else if (keySize <= 2560)
			subgroupSize = 335;
		else
			subgroupSize = (keySize / 8) + 200;		
		return subgroupSize;
	}
}
