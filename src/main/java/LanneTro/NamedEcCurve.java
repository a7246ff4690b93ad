/*
 * Sets EcKeyBase2's curve parameters from a named curve, stores the public point and private
 * value, then calls initKey with the signature string.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.spec.ECPoint;

class NamedEcCurve extends EcKeyBase2 {

  public NamedEcCurve(String c, ECPoint p, BigInteger s, String signature) {
    this.curveParams = lookupCurve(c);
    this.publicPoint = p;
    this.privateValue = s;
    this.initKey(signature);
  }
}
