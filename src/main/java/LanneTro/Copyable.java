/*
 * Declares a public clone returning Object, with no checked exception in its signature.
 */
package LanneTro;

public interface Copyable
{
	public Object clone();
}
