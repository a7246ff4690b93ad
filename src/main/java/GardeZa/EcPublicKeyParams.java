/*
 * Builds an EC public key: it looks up the curve from the algorithm name and stores the public
 * point, the group order and the key type.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 *	EC public key.
 */

class EcPublicKeyParams extends AbstractEcKey 
{
	public EcPublicKeyParams(String algorithm, ECPoint w, BigInteger order, String keyType) 
		{
			super();
			this.curve = lookupCurve(algorithm);
			this.point = w;
			this.order = order;
			setKeyType(keyType);
		}
}
