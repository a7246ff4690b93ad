/*
 * Implements the JCA ECPublicKey for a point on a named curve and keeps the point, parameters and
 * curve name as given. getEncoded turns the affine coordinates into point bytes and wraps them
 * with the curve name in an EcPublicKeyInfo2 structure.
 */
package GardeZa;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

class ECPublicKeyImpl2 implements ECPublicKey {
  //~ Instance fields --------------------------------------------------------------------------------------------------

  private ECPoint         point;
  private ECParameterSpec params;
  private String          curveName;

  //~ Constructors -----------------------------------------------------------------------------------------------------

  /** Creates a new instance of ECPublicKeyImpl2 */
  public ECPublicKeyImpl2(ECPoint point, ECParameterSpec params, String curveName) {
    this.point = point;
    this.params = params;
    this.curveName = curveName;
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  public ECPoint getW() {
    return point;
  }

  public String getAlgorithm() {
    return "ECC";
  }

  public String getFormat() {
    return "";
  }

  public byte[] getEncoded() {
    // toByteArray gives minimal two's-complement bytes, which can carry a leading zero byte or be
    // shorter than the field. encodePoint receives them together with the value looked up from the
    // curve name.
    byte[] x = point.getAffineX().toByteArray();
    byte[] y = point.getAffineY().toByteArray();
    int fieldSize = CurveRegistry.curveIndexFromOid(curveName);
    byte[] keyData = AbstractEcKey.encodePoint(x, y,
        fieldSize);

    EcPublicKeyInfo2 pub = new EcPublicKeyInfo2();
    pub.curveOid = curveName;
    pub.publicKeyBytes = keyData;

    byte[] buf = pub.getContent();

    return buf;
  }

  public ECParameterSpec getParams() {
    return this.params;
  }
}
