/*
 * Base for public-key algorithms: it holds a key size that is checked against the subclass's
 * parameter list before it is stored. A factory maps the names DSA, RSA and ElGamal to concrete
 * classes, with RSA as the default. It also provides package-level whitespace stripping.
 */
package GardeZa;

abstract public class AsymmetricAlgorithm
{
	protected int keySize;
	protected DsaParamCache[] parameters;
	
	public AsymmetricAlgorithm()
	{
	}
	
	public abstract String getAlgorithmName();
	
	public int getKeySize()
	{
		return keySize;
	}
	
	abstract public String getKeyFormat();

	public void setKeySize(int value) throws ValidationException
	{
		if(!CipherUtil.isValidKeySize(parameters, value))
		{
			CipherUtil.throwInvalidKeySize(parameters);
		}
		keySize = value;
	}
	
	public DsaParamCache[] getParameters()
	{
		return parameters.clone();
	}
	
	public static AsymmetricAlgorithm createDefault() throws Exception
	{
		// The default algorithm is RSA.
		return createByName("RSA");
	}

	public static AsymmetricAlgorithm createByName(String algName) throws Exception
	{
		// Names are matched exactly and case-sensitively, so any other name, "rsa" included,
		// throws; a null name throws NullPointerException.
		if(algName.equals("DSA"))
		{
			return new DsaSignature();
		}
		else if(algName.equals("RSA"))
		{
			return new RsaEngine();
		}
		else if(algName.equals("ElGamal"))
		{
			return new ElGamalCipher3();
		}
		else
		{
			throw new Exception("Cryptographic algorithm " + algName + " is not supported.");
		}
	}
	
	static String stripWhitespace(String s)
	{
		return stripWhitespaceRange(s, 0, s.length());
	}

	static String stripWhitespaceRange(String s, int start, int length)
	{
		// Two passes: the first counts the non-whitespace chars so the array has the exact size,
		// and the second copies them. Example: " a b c " gives "abc".
		int j = 0;
		for(int i = 0; i < length; i++)
		{
			if(!Character.isWhitespace(s.charAt(start + i)))
			{
				j++;
			}
		}
		
		char[] a = new char[j];
		j = 0;
		for(int i = 0; i < length; i++)
		{
			if(!Character.isWhitespace(s.charAt(start + i)))
			{
				a[j++] = s.charAt(start + i); 
			}
		}
		return new String(a);
	}
}
