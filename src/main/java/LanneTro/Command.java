/*
 * Holds an elliptic-curve key as a public point, a private scalar and the curve's parameters, and
 * turns them into key objects. importKey checks that a curve and at least one value are present,
 * derives the curve OID through curveId and then indexToOid, and builds EcPublicKeyImpl and
 * EcPrivateKeyImpl from whichever values are set. The static helpers convert between uncompressed
 * point bytes, curve OIDs, curve names, table indexes and ECParameterSpec objects, with EccEngine
 * supplying the curve tables.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

abstract class Command
    extends AsymmetricKey {

  protected ECPoint publicPoint = null;
  protected BigInteger privateValue = null;
  protected ECParameterSpec curveSpec = null;

  protected Command() {
    keyType = 3;
  }

  /**
   * Any failure while resolving the curve or building the key objects is reported as SshException
   * 280 without the original exception attached. One such failure is a ClassCastException from
   * curveId when the field is not a prime field.
   */
  protected void importKey(String keyData) throws SshException {

    if (curveSpec == null) {
      throw new SshException(280, "EC key data contained no EC parameter.");
    }
    if ( (publicPoint == null) && (privateValue == null)) {
      throw new SshException(280, "EC key data contained no public or private values.");
    }
    try {
      // When the spec matches no curve, curveId returns -1. An index outside 0 to 2 also makes
      // indexToOid yield an empty OID string, and that empty string is still passed to the key
      // constructors.
      String oid = indexToOid(curveId(curveSpec));
      if (publicPoint != null) {
        publicKey = new EcPublicKeyImpl(publicPoint, curveSpec, oid);
      }

      if (privateValue != null) {
        privateKey = new EcPrivateKeyImpl(privateValue, curveSpec, oid);
      }
    }
    catch (Exception e) {
      throw new SshException(280, "Could not validate EC key data.");
    }
  }

  @Override
  public int getKeySize() {

    // Reports the curve's field size when the curve is known, else the bit length of the private
    // scalar or of the public X coordinate; 0 when neither is set.
    if (curveSpec != null && (privateValue != null || publicPoint != null)) {
      return curveSpec.getCurve().getField().getFieldSize();
    }
    if (privateValue != null) {
      return privateValue.bitLength();
    }
    if (publicPoint != null) {
      return publicPoint.getAffineX().bitLength();
    }
    return 0;
  }

  // Uncompressed point encoding: 0x04 || X || Y
  public static byte[] encodePoint(byte[] data_1, byte[] data_2, int size) {

    ByteBuilder builder = new ByteBuilder();

    builder.appendByte( (byte) 4);
    // Both coordinates are fitted to the same width from EccEngine.coordinateSize. decodePoint
    // relies on that width when it splits the bytes; it passes a curve index where size is passed
    // here.
    builder.append(EccEngine.fitToLength(data_1, EccEngine.coordinateSize(size)));
    builder.append(EccEngine.fitToLength(data_2, EccEngine.coordinateSize(size)));
    return builder.toArray();
  }

  /**
   * Returns null for null input. Otherwise the stripped bytes must be 0x04 followed by two
   * coordinates of the curve's width: with a width of 32, exactly 65 bytes. Any other length or
   * prefix throws SshException 280.
   */
  public static ECPoint decodePoint(byte[] keyData, String curveOid) {

    if (keyData == null) {
      return null;
    }
    byte[] pointBytes = CryptoUtils.stripLeadingZero(keyData);
    int length = EccEngine.coordinateSize(EccEngine.namedCurveIndex(curveOid));
    if (length < 0) {
      throw new SshException(280, "Error decoding key: unknown curve information.");
    }
    if ( (pointBytes[0] != 4) ||
        (pointBytes.length != 2 * length + 1)) {
      throw new SshException(280, "Error decoding key: invalid EC public key.");
    }
    // BigInteger(1, ...) reads each slice as an unsigned magnitude, so a coordinate whose top bit
    // is set stays positive.
    return new ECPoint(new BigInteger(1, ByteUtil.slice(pointBytes, 1, length)),
                       new BigInteger(1, ByteUtil.slice(pointBytes, 1 + length, length)));
  }

  /**
   * An OID that EccEngine does not resolve throws SshException 280. Each domain byte array is read
   * as unsigned, and the curve is created without a seed.
   */
  protected static ECParameterSpec getCurveSpec(String curveOid) {

    EcCurveParams params = null;

    params = EccEngine.domainFromIndex(EccEngine.namedCurveIndex(curveOid));
    if (params == null) {
      throw new SshException(280, "Error decoding key: unsupported EC curve.");
    }
    EllipticCurve curve = new EllipticCurve(new ECFieldFp(new BigInteger(1, params.prime)),
        new BigInteger(1, params.coefA),
        new BigInteger(1, params.coefB), null);
    return new ECParameterSpec(curve,
                               new ECPoint(new BigInteger(1, params.baseX),
                                           new BigInteger(1, params.baseY)),
                               new BigInteger(1, params.order), params.cofactor);
  }

  public static String curveNameToOid(String curveName) {

    if (curveName == null) {
      return null;
    }
    String oid = null;

    if (curveName.equalsIgnoreCase("nistp256")) {
      oid = "1.2.840.10045.3.1.7";
    }
    else if (curveName.equalsIgnoreCase("nistp384")) {
      oid = "1.3.132.0.34";
    }
    else if (curveName.equalsIgnoreCase("nistp521")) {
      oid = "1.3.132.0.35";
    }
    return oid;
  }

  public static String oidToCurveName(String oid) {

    if (oid == null) {
      return null;
    }
    String curveName = null;

    if (oid.equalsIgnoreCase("1.2.840.10045.3.1.7")) {
      curveName = "nistp256";
    }
    else if (oid.equalsIgnoreCase("1.3.132.0.34")) {
      curveName = "nistp384";
    }
    else if (oid.equalsIgnoreCase("1.3.132.0.35")) {
      curveName = "nistp521";
    }
    return curveName;
  }

  /**
   * Rebuilds EcCurveParams from the spec and asks EccEngine which table entry matches, so the
   * result is EccEngine's own index. A null spec gives -1.
   */
  public static int curveId(ECParameterSpec spec) {

    if (spec == null) {
      return -1;
    }
    ECFieldFp field = (ECFieldFp) spec.getCurve().getField();
    return EccEngine.indexOfDomain(new EcCurveParams(toUnsignedBytes(field.getP()),
                                                      toUnsignedBytes(spec.getCurve().getA()),
                                                      toUnsignedBytes(spec.getCurve().getB()),
                                                      toUnsignedBytes(spec.getGenerator().getAffineX()),
                                                      toUnsignedBytes(spec.getGenerator().getAffineY()),
                                                      toUnsignedBytes(spec.getOrder()),
                                                      spec.getCurve().getSeed(), ""));
  }

  /**
   * Maps the three OIDs to 0, 1 and 2, case-insensitively, and anything else to -1. indexToOid
   * reverses this and returns an empty string for -1 or any other index.
   */
  public static int curveIndex(String oid) {

    if (oid == null) {
      return -1;
    }
    if (oid.equalsIgnoreCase("1.2.840.10045.3.1.7")) {
      return 0;
    }
    if (oid.equalsIgnoreCase("1.3.132.0.34")) {
      return 1;
    }
    if (oid.equalsIgnoreCase("1.3.132.0.35")) {
      return 2;
    }
    return -1;
  }

  public static String indexToOid(int index) {

    if (index == -1) {
      return "";
    }
    if (index == 0) {
      return "1.2.840.10045.3.1.7";
    }
    if (index == 1) {
      return "1.3.132.0.34";
    }
    if (index == 2) {
      return "1.3.132.0.35";
    }
    return "";
  }

  /**
   * BigInteger.toByteArray gives the two's-complement form, so a value whose top bit is set comes
   * back with an extra leading zero byte.
   */
  protected static byte[] toUnsignedBytes(BigInteger value) {

    if (value == null) {
      return null;
    }
    return value.toByteArray();
  }
}
