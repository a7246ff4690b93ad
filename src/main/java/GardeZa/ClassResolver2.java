package GardeZa;

/**
 * The extension classes a request can load (see ExtensionLoader): a name is looked up first with
 * the class resolver the provider was given, then in the provider's libraries.
 */
class ClassResolver2 implements ResultStore {
	private PathResolver delegate;
	/**
	 * Stays null when the provider has no class resolver; lookups then always go to the delegate.
	 */
	private ClassResolver classLoader;

	public ClassResolver2(PathResolver aDelegate, ClassResolver aClassLoader) {
		delegate = aDelegate;
		classLoader = aClassLoader;
	}

	/** Registering names is not supported; this does nothing. */
	@Override
	public void put(String id1, String id2, String value) throws ApiException2 {
	}

	/**
	 * The class of the name as the class resolver finds it, else what the libraries give for it;
	 * null when neither knows the name.
	 */
	@Override
	public ReflectiveMethodCache get(String name, int mode) throws ApiException2 {
		if (classLoader != null) {
			Class c = null;
			try {
				c = classLoader.loadClass(StringUtil.normalizeName(name));
			} catch (ApiException2 notFound) {
				// the libraries are tried next
			}
			if (c != null) {
				ReflectiveMethodCache ret = new ReflectiveMethodCache();
				ret.targetClass = c;
				return ret;
			}
		}
		return delegate == null ? null : delegate.resolveIndexed(name, mode);
	}
}
