/*
 * Adds no behaviour; both constructors pass their parameters, or null, straight to DerEncoder.
 */
package GardeZa;

public class ElGamalEngine extends DerEncoder
{
	public ElGamalEngine()
	{
		this(null);
	}
	public ElGamalEngine(EngineParameters params)
	{
		super(params);
	}
	
}
