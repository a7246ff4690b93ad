package GardeZa;

/**
 * The ClassLookup is a singleton that implements the
 * <code>ClassResolver</code> interface by returning the class with the
 * specified name.
 */
class ClassLookup implements ClassResolver {

	/** The single instance of this ClassLookup */
	private static ClassResolver instance = null;

	/**
	 * Returns the singleton instance of this <code>ClassLookup</code>.
	 */
	public static ClassResolver getInstance() {
		// Lazy creation without a lock; two threads calling at once could each create an instance.
		if (instance == null) {
			instance = new ClassLookup();
		}
		return instance;
	}

	/**
	 * Returns the class with the specified name.
	 */
	@Override
	public Class loadClass(String name) throws ApiException2 {
		// synchronize the singleton instance
		synchronized (instance) {
			// check the builtins
			if(GlobalDefaults.operationClasses.containsKey(name)) {
				// Built-in operation classes take precedence over classes found by name.
				return GlobalDefaults.operationClasses.get(name);
			}
			// A script calls a built-in operation by its library and its own name run together,
			// as "csvproviderTestConnection" for RSSBUS.CSVPROVIDEROPS.TESTCONNECTION.
			String key = name.toUpperCase();
			for (java.util.Map.Entry<String, Class> op : GlobalDefaults.operationClasses.entrySet()) {
				if (op.getKey().replace("OPS.", "").equals(key)) {
					return op.getValue();
				}
			}
			// otherwise resolve the class by name
			return NullEvent.findClass(name);
		}
	}

	/**
	 * Returns a requested resource; always null.
	 */
	@Override
	public Object getResource(String name) throws ApiException2 {
		return null;
	}

}
