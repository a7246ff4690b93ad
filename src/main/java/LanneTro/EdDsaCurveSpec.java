package LanneTro;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

/**
 * EdDSA curve specifications.
 */
class EdDsaCurveSpec
	implements Serializable, AlgorithmParameterSpec
{

	private int curve;

	/**
	 * Initializes this cryptographic parameters for the given EdDSA
	 * curve.
	 * 
	 * @param curve
	 *            Curve, 3 or 4
	 */
	public EdDsaCurveSpec(int curve)
	{
		// Only curve values 3 and 4 are accepted; anything else throws DriverException 280.
		if (curve != 3
		&& curve != 4)
		{
			throw new DriverException(280, "Invalid EdDSA curve.");
		}
		this.curve = curve;
	}

	public int getCurve()
	{
		return curve;
	}
	
}
