package LanneTro;

/**
 * Resolves function names to the methods that implement them; imports are registered through
 * setProperty.
 */
interface PropertyStore {
	/**
	 * Register a name (an import of a library under an alias or provider).
	 */
	void setProperty(String name, String alias, String provider) throws FunctionException;

	/**
	 * Find the method for a name; returns null when the name is not known.
	 *
	 * @param name Function name, possibly prefixed.
	 * @param mode Kind of lookup (number of arguments or type of extension).
	 */
	MethodFinder getProperty(String name, int mode) throws FunctionException;

	// The names callers use for getProperty.

	default MethodFinder findEntry(String name, int mode) throws FunctionException { return getProperty(name, mode); }

	default MethodFinder find(String name, int mode) throws FunctionException { return getProperty(name, mode); }

	default MethodFinder findClass(String name, int mode) throws FunctionException { return getProperty(name, mode); }

	default MethodFinder lookup(String name, int mode) throws FunctionException { return getProperty(name, mode); }
}
