/*
 * Declares one callback that takes a script name and a value and returns a path string.
 */
package LanneTro;

public interface PathResolver
{
	String resolvePath(String scriptName, String value);
}
