package GardeZa;

import java.lang.reflect.Method;
import java.util.List;

/*
 * Provider Adapter
 * wraps a provider object loaded by class name
 * and forwards the calls to it via reflection
 */
class ProviderAdapter extends CryptoProvider2
{
	/*
	 * variables
	 */
	private String providerName = "";
	private Object provider = null;


	/*
	 * return string with first char modified to upper case
	 */
	private static String capitalize( String value )
	{
		// check first char
		char firstChar = value.charAt( 0 );
		if( Character.isUpperCase( firstChar ) == false )
		{
			// capitalize the first char
			value = Character.toUpperCase( firstChar ) + value.substring( 1 );
		}
		// return capitalized value
		return value;
	}


	/*
	 * invoke method
	 */
	private static Object invokeMethod( Object object, String name, Object[] args )
	throws CryptoException6
	{
		try
		{
			// initialize arg types
			Class[] argTypes = new Class[0];

			// check arg param
			if( args != null )
			{
				// get arg types
				argTypes = new Class[ args.length ];
				for( int i = 0; i < args.length; i++ )
				{
					// Argument types are taken from the runtime classes. A null argument therefore
					// throws here, and a method whose parameters are declared as a supertype or
					// primitive will not be found.
					argTypes[i] = args[i].getClass();
				}
			}

			// invoke method
			Class objectClass = object.getClass();
			Method method = objectClass.getMethod( name, argTypes );
			Object value = method.invoke( object, args );

			return value;
		}
		catch( Exception e )
		{
			// Every failure, including exceptions thrown inside the target method, is reported as
			// a missing method.
			throw new CryptoException6( "Could not call method \"" + name + "\": method does not exist." );
		}
	}


	/*
	 * create instance
	 */
	private static Object createInstance( Object object, String method, String name, String type )
	throws CryptoException6
	{
		try
		{
			// call method
			Object value = invokeMethod( object, method, new Object[] { (Object) name } );
			return value;
		}
		catch( Exception e )
		{
			// Failures are rewrapped with the requested name and kind, so a single-String factory
			// method named by the method argument must exist on the provider.
			throw new CryptoException6( "Could not create instance of " + type + " \"" + name + "\": " + ErrorUtil.getMessage( e ) );
		}
	}


	/*
	 * create handler
	 */
	public ProviderAdapter( String providerName )
	throws Exception
	{
		// get Java Class object for the specified class name
		Class providerClass = Class.forName( providerName );
		// The provider is duck-typed. Methods are resolved by name at each call, so a provider
		// missing any of them only fails when that method is used.
		this.provider = newInstance( providerClass );
		this.providerName = providerName;
	}


	/*
	 * return name of the underlying crypto provider
	 */
	@Override
	public String getName()
	{
		// return name
		return this.providerName;
	}


	/*
	 * return name of the underlying crypto provider
	 */
	@Override
	public String getProviderName()
	{
		return getName();
	}


	/*
	 * factories of CryptoProvider2, handed on to the provider's methods
	 */
	@Override
	public BinaryValue4 createKeyedHashAlgorithm( String algorithm ) { return getKeyedHashAlgorithm( algorithm ); }
	@Override
	public HashAlgorithm createHashAlgorithm( String algorithm ) { return getHashAlgorithm( algorithm ); }
	@Override
	public HashAlgorithm createHashAlgorithmAlias( String algorithm ) { return getTlsHashAlgorithm( algorithm ); }
	@Override
	public AsymmetricAlgorithm createAsymmetricAlgorithm( String algorithm ) { return getAsymmetricAlgorithm( algorithm ); }
	@Override
	public RandomGenerator createRandomGenerator( String algorithm ) { return getRandomNumberGenerator( algorithm ); }
	@Override
	public BlockCipher2 createSymmetricAlgorithm( String algorithm ) { return getSymmetricAlgorithm( algorithm ); }


	/*
	 * return list of supported asymmetric algorithms
	 */
	public List getAsymmetricAlgorithms()
	throws CryptoException6
	{
		// invoke method
		return (List) invokeMethod( this.provider, "getAsymmetricAlgorithms", null );
	}


	/*
	 * return list of supported hash algorithms
	 */
	public List getHashAlgorithms()
	throws CryptoException6
	{
		// invoke method
		return (List) invokeMethod( this.provider, "getHashAlgorithms", null );
	}
	

	/*
	 * return list of supported tls hash algorithms
	 */
	public List getTlsHashAlgorithms()
	throws CryptoException6
	{
		// Providers without getTLSHashAlgorithms fall back to the plain hash list.
		try
		{
			// return list of supported tls hash algorithms
			return (List) invokeMethod( this.provider, "getTLSHashAlgorithms", null );
		}
		catch( CryptoException6 cpe )
		{
			// otherwise return hash algorithms
			return getHashAlgorithms();
		}
	}
		

	/*
	 * return list of supported keyed hash algorithms
	 */
	public List getKeyedHashAlgorithms()
	throws CryptoException6
	{
		// invoke method
		return (List) invokeMethod( this.provider, "getKeyedHashAlgorithms", null );
	}
	

	/*
	 * return list of supported random number generators
	 */
	public List getRandomNumberGenerators()
	throws CryptoException6
	{
		// invoke method
		return (List) invokeMethod( this.provider, "getRandomNumberGenerators", null );
	}
	

	/*
	 * return list of supported symmetric algorithms
	 */
	public List getSymmetricAlgorithms()
	throws CryptoException6
	{
		// invoke method
		return (List) invokeMethod( this.provider, "getSymmetricAlgorithms", null );
	}
	

	/*
	 * return specified supported asymmetric algorithm
	 */
	public AsymmetricAlgorithm getAsymmetricAlgorithm(String name)
	throws CryptoException6
	{
		// invoke method
		return (AsymmetricAlgorithm) createInstance( this.provider, "getAsymmetricAlgorithm", name, "symmetric algorithm" );
	}
	

	/*
	 * return specified supported hash algorithm
	 */
	public HashAlgorithm getHashAlgorithm( String name )
	throws CryptoException6
	{
		// invoke method
		return (HashAlgorithm) createInstance( this.provider, "getHashAlgorithm", name, "hash algorithm" );
	}
	

	/*
	 * return specified supported tls hash algorithm
	 */
	public HashAlgorithm getTlsHashAlgorithm( String name )
	throws CryptoException6
	{
		try
		{
			// return specified supported tls hash algorithm
			return (HashAlgorithm) createInstance( this.provider, "getTLSHashAlgorithm", name, "tls hash algorithm" );
		}
		catch( CryptoException6 cpe )
		{
			// otherwise return specified supported hash algorithm
			return getHashAlgorithm(name);
		}
	}
	

	/*
	 * return specified supported keyed hash algorithm
	 */
	public BinaryValue4 getKeyedHashAlgorithm( String name )
	throws CryptoException6
	{
		// return keyed hash algorithm
		return (BinaryValue4) createInstance( this.provider, "getKeyedHashAlgorithm", name, "keyed hash algorithm" );
	}

	
	/*
	 * return specified supported random number generator
	 */
	public RandomGenerator getRandomNumberGenerator( String name )
	throws CryptoException6
	{
		// return random number generator
		return (RandomGenerator) createInstance( this.provider, "getRandomNumberGenerator", name, "random number generator" );
	}
	

	/*
	 * return specified supported symmetric algorithm
	 */
	public BlockCipher2 getSymmetricAlgorithm( String name )
	throws CryptoException6
	{
		// return symmetric algorithm
		return (BlockCipher2) createInstance( this.provider, "getSymmetricAlgorithm", name, "symmetric algorithm" );
	}
}
