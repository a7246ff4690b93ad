package GardeZa;

/**
 * Common base type of the elliptic curve key engines (EcCurveTable, CurveRegistry): an
 * asymmetric algorithm. As for TableMetadataBase, an elliptic curve key has no algorithm name
 * or XML signature key format of its own, so both are empty.
 */
public abstract class AbstractSignerBase extends AsymmetricAlgorithm
{
	@Override
	public String getAlgorithmName()
	{
		return "";
	}

	@Override
	public String getKeyFormat()
	{
		return "";
	}
}
