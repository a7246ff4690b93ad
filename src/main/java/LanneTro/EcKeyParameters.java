package LanneTro;

import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 * Elliptic Curve (ECC) key parameters: curve, public point and private value.
 */
class EcKeyParameters extends EcKeyData2 {
   /**
    * Key constructor.
    * @param curve Curve name
    * @param public_K Public point
    * @param private_K Private value
    * @param key key text passed to loadKey
    */
   public EcKeyParameters(String curve, ECPoint public_K, BigInteger private_K, String key) {
      // Set the parameters
      this.curveParams = getCurveSpec(curve);

      // Set the public point and private value
      this.publicPoint = public_K;
      // Both key values are assigned before loadKey runs, so loadKey can read them together with
      // the curve parameters.
      this.privateValue = private_K;
      loadKey(key);
   }
}
