/*
 * Serializable parameter spec that holds an EdDSA curve code; the constructor accepts only 3 or 4
 * and throws BerException for any other value.
 */
package GardeZa;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

class EdDSAParameterSpec2 implements Serializable, AlgorithmParameterSpec
{
	private int curve;


	public EdDSAParameterSpec2(int curve)
	{
		if ((curve != 3) && (curve != 4))
		{
			throw new BerException(280, "Invalid EdDSA curve.");
		}

		this.curve = curve;
	}


	public int getCurve()
	{
		return this.curve;
	}
}
