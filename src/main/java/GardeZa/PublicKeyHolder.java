/*
 * Holds an elliptic-curve public point, its domain parameters and a curve name behind the standard
 * ECPublicKey interface. The point and parameters are returned exactly as given; only getEncoded
 * does work, combining the curve name with the encoded coordinates.
 */
package GardeZa;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * A class holding a EC public key.
 *
 *
 */

class PublicKeyHolder implements ECPublicKey {
  /// Data members

  private ECPoint point;
  private ECParameterSpec params;
  private String curveName;

  public PublicKeyHolder(ECPoint point, ECParameterSpec params,
                           String curveName) {
    this.point = point;
    this.params = params;
    this.curveName = curveName;
  }

  public ECPoint getW() {
    return point;
  }

  public String getAlgorithm() {
    return "ECC";
  }

  public String getFormat() {
    return "";
  }

  /**
   * Encodes the curve name together with the encoded point.
   *
   * @return byte[]
   */
  public byte[] getEncoded() {
    int curveIndex = EcKeyBase2.getCurveIndex(curveName);
    // BigInteger.toByteArray gives big-endian two's complement, so a coordinate whose top bit is
    // set gains a leading zero byte and lengths may differ.
    byte[] encodedKey = EcKeyBase2.encodePoint(point.getAffineX().toByteArray(),
                                                 point.getAffineY().toByteArray(), curveIndex);
    EcAlgorithmIdentifier pubKey = new EcAlgorithmIdentifier();
    pubKey.curveOid = curveName;
    pubKey.publicKeyBits = encodedKey;
    return pubKey.getEncoded();
  }

  public ECParameterSpec getParams() {
    return params;
  }
}
