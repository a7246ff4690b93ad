/*
 * Holds an EdDSA curve number as an AlgorithmParameterSpec, accepting only 3 or 4 and throwing
 * ConfigException with code 280 for any other value.
 */
package LanneTro;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Ed Curve parameter specification.
 */
class EdCurveParameterSpec implements Serializable, AlgorithmParameterSpec
{
	private int curve;

	public EdCurveParameterSpec(int curve)
	{
		if ((curve == 3) || (curve == 4))
			this.curve = curve;
		else
			throw new ConfigException(280, "Invalid EdDSA curve.");
	}

	public int getCurve()
	{
		return curve;
	}

	/**
	 * This accessor and the three below it all return the same stored curve number.
	 */
	public int getValue() { return getCurve(); }

	public int getCurveType() { return getCurve(); }

	public int getCurveId() { return getCurve(); }

	public int getId() { return getCurve(); }
}
