package LanneTro;

import java.util.List;

/**
 * Base class of crypto providers; also holds the default provider.
 */
abstract class SecurityProvider
{
	private static SecurityProvider defaultProvider = new DefaultCryptoProvider();

	/**
	 * Creates  a new instance of this class.
	 *
	 * @param		instance_class
	 * @return
	 * @exception	Exception
	 */
	public static Object newInstance( Class instance_class ) throws Exception
		{ return instance_class.newInstance(); }

	/**
	 * Sets the default provider to a newly created default one.
	 *
	 * @param		use_default_crypto_proc
	 */
	public static void useDefault( boolean use_default_crypto_proc )
		{ setProvider( createDefault( use_default_crypto_proc ) ); }

	/**
	 * Accepts a provider instance or a provider name; any other type, including null, leaves the
	 * default unchanged.
	 */
	public static void setProvider( Object crypto_proc )
	{
		if (crypto_proc instanceof SecurityProvider)
			defaultProvider = (SecurityProvider) crypto_proc;
		else if (crypto_proc instanceof String)
		{
			String crypto_proc_name = (String) crypto_proc;
			// An empty name, or the built-in provider's name compared by sameText, selects the
			// built-in provider.
			if ((crypto_proc_name == null) || (crypto_proc_name.length() == 0) ||
				StringUtil3.sameText( crypto_proc_name, "Sample Vendor Default Crypto Provider" ))
				defaultProvider = new DefaultCryptoProvider();
			else
			{
				try
				{
					defaultProvider = new NamedSecurityProvider( crypto_proc_name );
				}
				catch (Exception xx)
				{
					// Failure to build the named provider is rethrown as a ConfigException with
					// code 202.
					throw new ConfigException( xx, 202,
						"Could not set default crypto provider: " + ConfigException.describe( xx ) );
				}
			}
		}
	}

	/**
	 * Gets the default.
	 *
	 * @return		The default.
	 */
	public static SecurityProvider getDefault() { return defaultProvider; }

	public static SecurityProvider current() { return getDefault(); }

	/**
	 * Creates a default.
	 *
	 * @param		use_default_crypto_proc
	 * @return		The default.
	 */
	public static SecurityProvider createDefault(
		boolean use_default_crypto_proc )
	{
		return new DefaultCryptoProvider();
	}

	/**
	 * Matching goes through isSameAlgorithm rather than equals, so names need not be spelled
	 * identically.
	 */
	private boolean containsMatch( List l, String needle )
	{
		for (int i = 0; i < l.size(); i++)
		{
			if (CryptoUtils.isSameAlgorithm( needle, (String) l.get( i ) ))
				return true;
		}

		return false;
	}

	/**
	 * Query if this object has cipher.
	 *
	 * @param		algorithm_name
	 * @return		true if cipher, false if not.
	 */
	public boolean hasCipher( String algorithm_name )
	{
		// A provider that fails to list its algorithms is reported as not supporting the requested
		// one.
		try
		{
			return containsMatch( getCiphers(), algorithm_name );
		}
		catch (Exception xx)
		{
			return false;
		}
	}

	/**
	 * Query if this object has mac.
	 *
	 * @param		algorithm_name
	 * @return		true if mac, false if not.
	 */
	public boolean hasMac( String algorithm_name )
	{
		try
		{
			return containsMatch( getHashes(), algorithm_name );
		}
		catch (Exception xx)
		{
			return false;
		}
	}

	/**
	 * Query if this object has key algorithm.
	 *
	 * @param		algorithm_name
	 * @return		true if key algorithm, false if not.
	 */
	public boolean hasKeyAlgorithm( String algorithm_name )
	{
		try
		{
			return containsMatch( getSignatures(), algorithm_name );
		}
		catch (Exception xx)
		{
			return false;
		}
	}

	/**
	 * Gets the name.
	 *
	 * @return		The name.
	 */
	public abstract String getName();

	/**
	 * Gets ciphers.
	 *
	 * @return		The ciphers.
	 * @exception	ProcessingException	On error.
	 */
	public abstract List getCiphers() throws ProcessingException;

	/**
	 * Gets hashes.
	 *
	 * @return		The hashes.
	 * @exception	ProcessingException	On error.
	 */
	public abstract List getHashes() throws ProcessingException;

	/**
	 * Gets the signatures.
	 *
	 * @return		The signatures.
	 * @exception	ProcessingException	On error.
	 */
	public abstract List getSignatures() throws ProcessingException;

	/**
	 * Creates a cipher.
	 *
	 * @param		algorithm_name
	 * @return		The new cipher.
	 * @exception	ProcessingException	On error.
	 */
	public abstract ConnectionBase createCipher( String algorithm_name ) throws ProcessingException;

	/**
	 * Creates a hash.
	 *
	 * @param		algorithm_name
	 * @return		The new hash.
	 * @exception	ProcessingException	On error.
	 */
	public abstract HashAlgorithm createHash( String algorithm_name ) throws ProcessingException;

	/**
	 * Creates a mac.
	 *
	 * @param		algorithm_name
	 * @return		The new mac.
	 * @exception	ProcessingException	On error.
	 */
	public abstract HashAlgorithm createMac( String algorithm_name ) throws ProcessingException;

	/**
	 * Creates a signer.
	 *
	 * @param		algorithm_name
	 * @return		The new signer.
	 * @exception	ProcessingException	On error.
	 */
	public abstract AbstractBufferedMessage createSigner( String algorithm_name ) throws ProcessingException;

	/**
	 * Creates a key agreement.
	 *
	 * @param		algorithm_name
	 * @return		The new key agreement.
	 * @exception	ProcessingException	On error.
	 */
	public abstract ByteTransform createKeyAgreement( String algorithm_name ) throws ProcessingException;

	/**
	 * Creates a random.
	 *
	 * @param		algorithm_name
	 * @return		The new random.
	 * @exception	ProcessingException	On error.
	 */
	public abstract BlockCipherSpec3 createRandom( String algorithm_name ) throws ProcessingException;

}
