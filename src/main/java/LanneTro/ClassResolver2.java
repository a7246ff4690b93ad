package LanneTro;

/**
 * Resolve names from a class resolver or, failing that, from a delegate resolver.
 */
class ClassResolver2 implements PropertyStore {
	private NameResolver delegate;
	/**
	 * This field stays null when the one-argument constructor is used, and lookups then always go
	 * to the delegate.
	 */
	private ClassResolver classLoader;

	/**
	 * Construct a new instance of ClassResolver2.
	 *
	 * @param aDelegate Delegate object used to resolve names.
	 */
	public ClassResolver2(NameResolver aDelegate) {
		delegate = aDelegate;
	}

	/**
	 * Construct a new instance of ClassResolver2.
	 *
	 * @param aDelegate    Delegate object used to resolve names.
	 * @param aClassLoader Resolver used to look up classes by name.
	 */
	public ClassResolver2(NameResolver aDelegate, ClassResolver aClassLoader) {
		delegate    = aDelegate;
		classLoader = aClassLoader;
	}

	//note: setting properties is not supported; this does nothing.
	/** {@inheritDoc} */
	@Override
	public void setProperty(String prop, String key, String value) throws FunctionException {
	}

	/**
	 * Search for a class with the given name using the class resolver, then fall back to the delegate.
	 *
	 * @param name Name of the class being searched for
	 * @param mode Mode passed to the delegate resolver
	 * @return a MethodFinder holding the class if found, otherwise the result of the delegate.
	 * @throws FunctionException Thrown by the delegate resolver.
	 */
	@Override
	public MethodFinder getProperty(String name, int mode) throws FunctionException {
		Class c = null;

		if (classLoader != null) {
			// Only the class lookup uses the normalized name; the delegate below receives the name
			// exactly as it was passed in.
			c = classLoader.findClass(StringUtil.normalizeName(name));
			if(c != null) {
				// Only targetClass is filled in on a hit, and the mode argument plays no part in a
				// class-resolver hit.
				MethodFinder ret = new MethodFinder();
				ret.targetClass  = c;
				return ret;
			}
		}

		// Reached when there is no class resolver or when it returns null.
		return delegate.resolveWithIndex(name, mode);
	}
}
