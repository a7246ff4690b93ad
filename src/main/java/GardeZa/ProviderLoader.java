package GardeZa;

import java.lang.reflect.Method;

// Provider that loads its algorithms reflectively from a named class.
class ProviderLoader extends CryptoProvider {
	private String className = "";
	private Object provider = null;

	private static Object invokeMethod(Object obj, String method, Object[] args)
			throws ConfigException {
		try {
			Class[] types = new Class[] {};
			// build the argument type array
			if (args != null) {
				types = new Class[args.length];

				for (int i = 0; i < args.length; i++) {
					types[i] = args[i].getClass();
				}
			}

			// look up the method by name and call it
			Method m = obj.getClass().getMethod(method, types);
			return (Object) m.invoke(obj, args);
		} catch (Exception e) {
			throw new ConfigException(
					"Could not call method \"" + method + "\": method does not exist.");
		}
	}

	private static Object createInstance(Object provider, String method,
			String alg, String desc) throws ConfigException {
		try {
			Object[] args = { alg };
			return invokeMethod(provider, method, args);
		} catch (Exception ex) {
			throw new ConfigException("Could not create instance of " + desc + " \""
					+ alg + "\": " + ApiException.describe(ex));
		}
	}

	public ProviderLoader(String className) throws Exception {
		// load the provider
		Class clazz = Class.forName(className);
		provider = createProvider(clazz);
		this.className = className;
	}

	// Gets the provider name.
	@Override
	public String getName() {
		return className;
	}

	// Gets an asymmetric encryption algorithm.
	@Override
	public AbstractBuffer getAsymmetricAlgorithm(String algorithm)
			throws ConfigException {
		return (AbstractBuffer) createInstance(provider, "getAsymmetricAlgorithm",
				algorithm, "symmetric algorithm");
	}

	// Gets a hashing algorithm.
	@Override
	public HashAlgorithm getHashAlgorithm(String algorithm) throws ConfigException {
		return (HashAlgorithm) createInstance(provider, "getHashAlgorithm", algorithm,
				"hash algorithm");
	}

	// Gets a hashing algorithm.
	@Override
	public HashAlgorithm getTlsHashAlgorithm(String algorithm) throws ConfigException {
		try {
			// try to get an TLS hash algorithm
			return (HashAlgorithm) createInstance(provider, "getHashAlgorithm", algorithm,
					"tls hash algorithm");
		} catch (ConfigException ex) {
			// fall back to a standard hash
			return getHashAlgorithm(algorithm);
		}
	}

	// Gets a keyed hashing algorithm (HMAC).
	@Override
	public KeyedCipher getKeyedHashAlgorithm(String algorithm)
			throws ConfigException {
		return (KeyedCipher) createInstance(provider, "getKeyedHashAlgorithm",
				algorithm, "keyed hash algorithm");
	}

	// Gets a random number generator.
	@Override
	public ByteProcessor getRandomNumberGenerator(String algorithm)
			throws ConfigException {
		return (ByteProcessor) createInstance(provider, "getRandomNumberGenerator",
				algorithm, "random number generator");
	}

	// Gets a symmetric encryption algorithm.
	@Override
	public BlockCipher4 getSymmetricAlgorithm(String algorithm)
			throws ConfigException {
		return (BlockCipher4) createInstance(provider, "getSymmetricAlgorithm",
				algorithm, "symmetric algorithm");
	}
}
