/*
 * Empty abstract base: no state, only a protected no-argument constructor.
 */
package GardeZa;

public abstract class AbstractEngineBase
{

	/**
     * Default constructor
     */
	protected AbstractEngineBase()
	{
	}

}
