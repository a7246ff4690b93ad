package GardeZa;

/**
 * Base of the engines; keeps the parameters an engine is built with, which may be null.
 */
public abstract class DerEncoder
{
	protected EngineParameters params;

	protected DerEncoder(EngineParameters params)
	{
		this.params = params;
	}
}
