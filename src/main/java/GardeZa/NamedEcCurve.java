/*
 * Builds an EC key from a named curve, a public point w and a private value s, then imports it
 * under algOid.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.spec.ECPoint;

class NamedEcCurve extends EcKeyBase
{
  public NamedEcCurve(String name, ECPoint w, BigInteger s, String algOid)
  {
    //Create keyspec
    curveSpec = getCurveSpec(name);
    //Set keys
    publicPoint = w;
    privateValue = s;

    importKey(algOid);
  }
}
