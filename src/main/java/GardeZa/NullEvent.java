package GardeZa;

/**
 * Finds a class of the script engine by its full name.
 */
class NullEvent {

	public static Class findClass(String name) throws ApiException2 {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new ApiException2("ClassLookup", "Class not found: " + name + ".", e);
		}
	}
}
