/*
 * Factory and base for random generators. createDefault asks for "RNG", and create matches the
 * name through CipherUtil.isSameAlgorithm to SecureRandomGenerator or Rc4Cipher2. Any other name
 * throws ValidationException.
 */
package GardeZa;

/**
 * Common interface of the supported random number generators.
 */
public abstract class RandomGenerator
	{
	public static RandomGenerator createDefault()
			throws ValidationException 
		{ return(create("RNG")); }

	/**
	 * Create the specified generator.
	 */	
	public static RandomGenerator create(String type)
			throws ValidationException
		{
		if(CipherUtil.isSameAlgorithm(type, "RNG"))
			{ return(new SecureRandomGenerator()); }

		if(CipherUtil.isSameAlgorithm(type, "RC4"))
			{ return(new Rc4Cipher2()); }

		throw new ValidationException("Random number generator "+ 
				type +" is not supported.");
		}

	public abstract void nextBytes(byte[] data);
	public abstract void fillBytes(byte[] data);
	}
