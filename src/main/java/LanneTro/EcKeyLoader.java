/*
 * Builds an elliptic-curve key from an algorithm name, a public point and a private value, then
 * derives the usable keys with the password.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.spec.ECPoint;

class EcKeyLoader extends EcKeyBase
{
	public EcKeyLoader(String alg, ECPoint pub, BigInteger priv, String password)
	{
		curveSpec = lookupCurveSpec(alg);
		publicPoint = pub;
		privateValue = priv;

		buildKeys(password);
	}
}
