package LanneTro;

import java.lang.reflect.Method;
import java.util.List;

/**
 * A crypto provider given by the name of its class: the class is loaded and instantiated, and
 * every call is handed on by reflection to its public methods getAsymmetricAlgorithms,
 * getKeyedHashAlgorithms, getSymmetricAlgorithms and the matching getXxx(String) factories.
 */
class NamedSecurityProvider extends SecurityProvider
{
	private String className = "";
	private Object provider = null;

	/**
	 * Looks the method up by the runtime classes of the arguments, so a parameter declared as a
	 * supertype or a primitive does not match. Every failure is reported as a missing method.
	 */
	private static Object invokeMethod( Object target, String methodName, Object[] args )
		throws ProcessingException
	{
		try
		{
			Class[] types = new Class[0];
			if (args != null)
			{
				types = new Class[args.length];
				for (int i = 0; i < args.length; i++)
					types[i] = args[i].getClass();
			}
			Method method = target.getClass().getMethod( methodName, types );
			return method.invoke( target, args );
		}
		catch (Exception e)
		{
			throw new ProcessingException( "Could not call method \"" + methodName + "\": method does not exist." );
		}
	}

	private static Object createInstance( Object target, String methodName, String algorithm_name, String kind )
		throws ProcessingException
	{
		try
		{
			return invokeMethod( target, methodName, new Object[] { algorithm_name } );
		}
		catch (Exception e)
		{
			throw new ProcessingException( "Could not create instance of " + kind + " \"" + algorithm_name + "\": "
				+ ConfigException.describe( e ) );
		}
	}

	/**
	 * Loads the class by name and instantiates it; the class name is the provider's name.
	 */
	public NamedSecurityProvider( String class_name ) throws Exception
	{
		Class clazz = Class.forName( class_name );
		provider = newInstance( clazz );
		className = class_name;
	}

	@Override
	public String getName() { return className; }

	@Override
	public List getCiphers() throws ProcessingException
		{ return (List) invokeMethod( provider, "getAsymmetricAlgorithms", null ); }

	@Override
	public List getHashes() throws ProcessingException
		{ return (List) invokeMethod( provider, "getKeyedHashAlgorithms", null ); }

	@Override
	public List getSignatures() throws ProcessingException
		{ return (List) invokeMethod( provider, "getSymmetricAlgorithms", null ); }

	@Override
	public ConnectionBase createCipher( String algorithm_name ) throws ProcessingException
		{ return (ConnectionBase) createInstance( provider, "getAsymmetricAlgorithm", algorithm_name, "asymmetric algorithm" ); }

	@Override
	public HashAlgorithm createHash( String algorithm_name ) throws ProcessingException
		{ return (HashAlgorithm) createInstance( provider, "getHashAlgorithm", algorithm_name, "hash algorithm" ); }

	/**
	 * The TLS hash of that name, asked of the provider's getTLSHashAlgorithm, or the plain
	 * hash when that fails.
	 */
	@Override
	public HashAlgorithm createMac( String algorithm_name ) throws ProcessingException
	{
		try
		{
			return (HashAlgorithm) createInstance( provider, "getTLSHashAlgorithm", algorithm_name, "tls hash algorithm" );
		}
		catch (ProcessingException e)
		{
			return createHash( algorithm_name );
		}
	}

	@Override
	public AbstractBufferedMessage createSigner( String algorithm_name ) throws ProcessingException
		{ return (AbstractBufferedMessage) createInstance( provider, "getKeyedHashAlgorithm", algorithm_name, "keyed hash algorithm" ); }

	@Override
	public ByteTransform createKeyAgreement( String algorithm_name ) throws ProcessingException
		{ return (ByteTransform) createInstance( provider, "getRandomNumberGenerator", algorithm_name, "random number generator" ); }

	@Override
	public BlockCipherSpec3 createRandom( String algorithm_name ) throws ProcessingException
		{ return (BlockCipherSpec3) createInstance( provider, "getSymmetricAlgorithm", algorithm_name, "symmetric algorithm" ); }
}
