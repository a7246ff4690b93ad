/*
 * Presents an elliptic-curve public point, its parameter spec and a curve OID name as an
 * ECPublicKey. getEncoded rebuilds the bytes on every call: it maps the OID name to a curve id,
 * encodes the affine X and Y coordinates with that id, then wraps the result with the OID in an
 * EcPublicKeyInfo4 and encodes that.
 */
package LanneTro;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

class EcPublicKeyImpl implements ECPublicKey {

  private String curveName;
  private ECParameterSpec params;
  private ECPoint point;

  public EcPublicKeyImpl(ECPoint w, ECParameterSpec params, String oidName) {
    this.point = w;
    this.params = params;
    this.curveName = oidName;
  }

  public ECPoint getW() {
    return this.point;
  }

  public String getAlgorithm() {
    return "ECC";
  }

  public String getFormat() {
    return "";
  }

  public byte[] getEncoded() {
    int curveId = EcKeyData2.curveIdForOid(curveName);
    // BigInteger.toByteArray gives minimal two's-complement bytes, so a coordinate whose top bit
    // is set gains a leading zero byte and coordinate lengths can differ.
    byte[] nativeData =
        EcKeyData2.encodeCoordinates(point.getAffineX().toByteArray(), point.getAffineY().toByteArray(), curveId);

    EcPublicKeyInfo4 ret = new EcPublicKeyInfo4();
    ret.curveOid = curveName;
    ret.publicKey = nativeData;

    return ret.getEncoded();
  }

  public ECParameterSpec getParams() {
    return this.params;
  }
}
