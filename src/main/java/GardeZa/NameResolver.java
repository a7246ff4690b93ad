/*
 * Declares one callback that turns an actual name and a simple name into a resolved string.
 */
package GardeZa;

public interface NameResolver
{
	String resolve(String actualName, String simpleName);
}
