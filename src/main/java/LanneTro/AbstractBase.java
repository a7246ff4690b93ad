/*
 * Empty abstract base type whose only constructor is protected and does nothing.
 */
package LanneTro;

public abstract class AbstractBase
{
	protected AbstractBase()
	{
	}
}
