/*
 * Holds an elliptic-curve key: it looks up the curve parameters by name, stores the public point
 * and private value, then passes crl to loadKeyData.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.spec.ECPoint;

class EcKeyHolder extends EcKeyBase2 {
    public EcKeyHolder(String curve, ECPoint publicPoint,
                       BigInteger privateValue, String crl) {
        curveParams = getCurveSpec(curve);
        this.publicPoint = publicPoint;
        this.privateValue = privateValue;
        this.loadKeyData(crl);
    }
}
