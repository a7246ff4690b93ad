package LanneTro;

/**
 * Loads classes by name for the class resolver.
 */
class ClassLoaderUtil {
	public static Class loadClass(String name) throws FunctionException {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new FunctionException("ClassResolver", "Class not found: " + name + ".", e);
		}
	}
}
