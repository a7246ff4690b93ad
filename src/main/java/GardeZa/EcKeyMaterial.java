/*
 * Holds EC key material as a curve spec, a public point and a private scalar, and converts between
 * these and the encodings and curve identifiers used elsewhere. Subclasses fill the three fields;
 * decodeKeyData then checks them and wraps them in public and private key objects tagged with the
 * OID of the curve they describe. Three curves are listed, and the OID, short-name and index
 * helpers map them in one fixed order: index 0, 1 and 2 go with nistp256, nistp384 and nistp521
 * and their OIDs.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.spec.EllipticCurve;

abstract class EcKeyMaterial extends BaseFunction {
  protected java.security.spec.ECPoint publicPoint = null;
  protected BigInteger privateValue = null;
  protected java.security.spec.ECParameterSpec curveSpec = null;

  protected EcKeyMaterial() {
    keyType = 3;
  }

  /**
   * Requires curveSpec and at least one of the point and the scalar. The OID comes from matching
   * curveSpec against the registry, not from the argument. Any exception while building either key
   * is rethrown as the same validation error with code 280.
   */
  protected void decodeKeyData(String curveName) throws CodedException2 {
    if (curveSpec == null) {
      throw new CodedException2(280, "EC key data contained no EC parameter.");
    }
    if (publicPoint == null && privateValue == null) {
      throw new CodedException2(280, "EC key data contained no public or private values.");
    }
    try {
      // The curve OID is resolved from the parameters themselves.
      String resolvedCurve = curveIdToOid(curveToId(curveSpec));
      if (publicPoint != null) {
        publicKey = new EcPublicKey(publicPoint, curveSpec, resolvedCurve);
      }
      if (privateValue != null) {
        privateKey = new EccPrivateKey(privateValue, curveSpec, resolvedCurve);
      }
    } catch (Exception e) {
      throw new CodedException2(280, "Could not validate EC key data.");
    }
  }

  @Override
  public int getKeySize() {
    // With a curve spec the size is the field size in bits, for example 256 for a 256-bit prime
    // field. Without one it falls back to the bit length of the private scalar or the public X
    // coordinate, which can come out smaller when leading bits are zero.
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

  /**
   * Builds the uncompressed form: the byte 0x04, then X and Y, each fitted to the curve's
   * coordinate length. With a 32-byte coordinate length the result is 1 + 32 + 32 = 65 bytes.
   */
  public static byte[] encodeUncompressedPoint(byte[] xb, byte[] yb, int curveIndex) {
    ByteBuilder builder = new ByteBuilder();
    builder.appendByte((byte)0x04);
    builder.append(CurveRegistry.fixLength(xb, CurveRegistry.coordinateLength(curveIndex)));
    builder.append(CurveRegistry.fixLength(yb, CurveRegistry.coordinateLength(curveIndex)));
    return builder.toByteArray();
  }

  public static java.security.spec.ECPoint decodePoint(byte[] data, String oid) {
    if (data == null) {
      return null;
    }
    byte[] content = BinaryCodec.stripLeadingZero(data);
    int coordLen = CurveRegistry.coordinateLength(CurveRegistry.curveIndexFromOid(oid));
    if (coordLen < 0) {
      throw new CodedException2(280, "Error decoding key: unknown curve information.");
    }
    // Only the uncompressed form is accepted. For a 48-byte coordinate length that is exactly 97
    // bytes starting with 0x04, with X in bytes 1..48 and Y in bytes 49..96, each read as an
    // unsigned magnitude.
    if (content[0] != (byte)0x04 || content.length != 1 + (2 * coordLen)) {
      throw new CodedException2(280, "Error decoding key: invalid EC public key.");
    }
    return new java.security.spec.ECPoint(
        new BigInteger(1, ByteUtil2.slice(content, 1, coordLen)),
        new BigInteger(1, ByteUtil2.slice(content, 1 + coordLen, coordLen)));
  }

  /**
   * The argument is looked up as an OID, and the curve is built over a prime field with no seed.
   */
  protected static java.security.spec.ECParameterSpec curveSpecFromName(String curveName) {
    java.security.spec.EllipticCurve curve = null;
    java.security.spec.ECParameterSpec result = null;
    CurveParams params = CurveRegistry.curveFor(CurveRegistry.curveIndexFromOid(curveName));
    if (params == null) {
      throw new CodedException2(280, "Error decoding key: unsupported EC curve.");
    }
    curve = new EllipticCurve(new java.security.spec.ECFieldFp(new BigInteger(1, params.prime)),
                              new BigInteger(1, params.coeffA),
                              new BigInteger(1, params.coeffB),
                              null);
    result = new java.security.spec.ECParameterSpec(curve,
                                    new java.security.spec.ECPoint(new BigInteger(1, params.baseX), new BigInteger(1, params.baseY)),
                                    new BigInteger(1, params.order),
                                    params.cofactor);
    return result;
  }

  public static String curveNameToOid(String name) {
    if (name == null) {
      return null;
    }
    String normalized = null;
    if (name.equalsIgnoreCase("nistp256")) {
      normalized = "1.2.840.10045.3.1.7";
    } else if (name.equalsIgnoreCase("nistp384")) {
      normalized = "1.3.132.0.34";
    } else if (name.equalsIgnoreCase("nistp521")) {
      normalized = "1.3.132.0.35";
    }
    return normalized;
  }

  public static String oidToCurveName(String oid) {
    if (oid == null) {
      return null;
    }
    String normalized = null;
    if (oid.equalsIgnoreCase("1.2.840.10045.3.1.7")) {
      normalized = "nistp256";
    } else if (oid.equalsIgnoreCase("1.3.132.0.34")) {
      normalized = "nistp384";
    } else if (oid.equalsIgnoreCase("1.3.132.0.35")) {
      normalized = "nistp521";
    }
    return normalized;
  }

  public static int curveToId(java.security.spec.ECParameterSpec spec) {
    if (spec == null) {
      return -1;
    }
    // Assumes a prime field. The spec's values are packed into a CurveParams with an empty name
    // and matched against the registry, and that result is returned; a null spec gives -1 without
    // a lookup.
    java.security.spec.ECFieldFp field = (java.security.spec.ECFieldFp)spec.getCurve().getField();
    CurveParams params = new CurveParams(
        toUnsignedBytes(field.getP()),
        toUnsignedBytes(spec.getCurve().getA()),
        toUnsignedBytes(spec.getCurve().getB()),
        toUnsignedBytes(spec.getGenerator().getAffineX()),
        toUnsignedBytes(spec.getGenerator().getAffineY()),
        toUnsignedBytes(spec.getOrder()),
        spec.getCurve().getSeed(),
        "");
    return CurveRegistry.curveIndexOf(params);
  }

  public static int oidToCurveId(String oid) {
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

  /**
   * Inverse of oidToCurveId; -1 and any other unlisted id give an empty string.
   */
  public static String curveIdToOid(int id) {
    if (id == -1) {
      return "";
    }
    if (id == 0) {
      return "1.2.840.10045.3.1.7";
    }
    if (id == 1) {
      return "1.3.132.0.34";
    }
    if (id == 2) {
      return "1.3.132.0.35";
    }
    return "";
  }

  /**
   * toByteArray gives two's-complement bytes, so a positive value whose top bit is set gains an
   * extra leading zero byte.
   */
  protected static byte[] toUnsignedBytes(java.math.BigInteger value) {
    return (value == null) ? null : value.toByteArray();
  }
}
