package GardeZa;

/**
 * Finds a class, or a resource, by its name.
 */
interface ClassResolver {

	public Class loadClass(String name) throws ApiException2;

	public Object getResource(String name) throws ApiException2;
}
