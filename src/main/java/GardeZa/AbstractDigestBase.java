/*
 * Abstract subclass of AbstractBuffer that adds no members of its own.
 */
package GardeZa;

public abstract class AbstractDigestBase extends AbstractBuffer
{
}
