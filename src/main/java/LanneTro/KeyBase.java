/*
 * Abstract subtype of ConnectionBase that adds no members of its own.
 */
package LanneTro;

public abstract class KeyBase extends ConnectionBase
{
	
}
