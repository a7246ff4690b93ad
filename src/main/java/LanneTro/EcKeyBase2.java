/*
 * Holds elliptic-curve key material (a public point, a private scalar and the curve parameters)
 * and turns it into public and private key objects. It also has static helpers that convert
 * between the uncompressed point encoding and ECPoint. Further helpers build parameter specs from
 * an OID and map among three curve names, their OIDs and the indices 0 to 2. initKey must be
 * called after the fields are filled in.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

abstract class EcKeyBase2 extends AsymmetricKey {
  protected ECPoint publicPoint = null;
  protected BigInteger privateValue = null;
  protected ECParameterSpec curveParams = null;

  protected EcKeyBase2() {
    this.keyType = 3;
  }

  /**
   * Needs the curve parameters and at least one of the two values. It builds a key object only for
   * each value that is present. Any failure while deriving the OID or building the keys is
   * reported as ConfigException 280, and the original exception is not kept.
   */
  protected void initKey(String openssl_ischngbug) throws ConfigException {
    if (this.curveParams == null)
      throw new ConfigException(280, "EC key data contained no EC parameter.");
    if ((this.publicPoint == null) && (this.privateValue == null))
      throw new ConfigException(280, "EC key data contained no public or private values.");
    try
    {
      // curveIndexToOid returns an empty string for any id other than 0, 1 or 2, so a curve that
      // does not match gives an empty OID here rather than an error.
      String oid = curveIndexToOid(curveId(this.curveParams));
      if (this.publicPoint != null) {
        this.publicKey = new EcPublicKeyImpl2(this.publicPoint, this.curveParams, oid);
      }

      if (this.privateValue != null)
        this.privateKey = new EcPrivateKeyImpl(this.privateValue, this.curveParams, oid);
    }
    catch (Exception ex) {
      throw new ConfigException(280, "Could not validate EC key data.");
    }
  }

  @Override
  public int getKeySize()
  {
    // Size is the curve's field size when the curve is known, otherwise the bit length of the
    // private scalar or of the public X coordinate.
    if (this.curveParams != null && (this.privateValue != null || this.publicPoint != null))
      return this.curveParams.getCurve().getField().getFieldSize();
    // This branch and the next are reached only when curveParams is null.
    if (this.privateValue != null)
      return this.privateValue.bitLength();
    if (this.publicPoint != null) {
      return this.publicPoint.getAffineX().bitLength();
    }
    return 0;
  }

  /**
   * Builds the uncompressed form: a 0x04 byte followed by X and Y, each padded to the length that
   * curveSizeBits reports for the curve.
   */
  public static byte[] encodePoint(byte[] x, byte[] y, int curveIdx)
  {
    ByteArrayBuffer2 enc = new ByteArrayBuffer2();
    enc.append((byte) 4);
    enc.appendBytes(EcCryptoKey.padToLength(x, EcCryptoKey.curveSizeBits(curveIdx)));
    enc.appendBytes(EcCryptoKey.padToLength(y, EcCryptoKey.curveSizeBits(curveIdx)));
    return enc.toByteArray();
  }

  public static ECPoint decodePoint(byte[] dec, String oid)
  {
    if (dec == null) return null;
    byte[] pt = CryptoUtils.stripLeadingZero(dec);
    int curveSize = EcCryptoKey.curveSizeBits(EcCryptoKey.curveOidToId(oid));
    if (curveSize < 0) {
      throw new ConfigException(280, "Error decoding key: unknown curve information.");
    }
    // For a size of 32, the point must be 65 bytes long. X is read from offset 1 and Y from offset
    // 33, both as unsigned values.
    if ((pt[0] != 4) || (pt.length != 2 * curveSize + 1)) {
      throw new ConfigException(280, "Error decoding key: invalid EC public key.");
    }
    BigInteger x = new BigInteger(1, StringUtil3.subArray(pt, 1, curveSize));
    BigInteger y = new BigInteger(1, StringUtil3.subArray(pt, curveSize + 1, curveSize));
    return new ECPoint(x, y);
  }

  /**
   * Each byte array from the curve table is read as an unsigned big integer. The prime-field curve
   * is built with no seed, and an unknown OID throws instead of returning null.
   */
  protected static ECParameterSpec lookupCurve(String oid)
  {
    ECParameterSpec spec = null;

    EcCurveParams params = EcCryptoKey.curveForId(EcCryptoKey.curveOidToId(oid));
    if (params == null) {
      throw new ConfigException(280, "Error decoding key: unsupported EC curve.");
    }
    EllipticCurve curve = new EllipticCurve(
        new ECFieldFp(new BigInteger(1, params.prime)), 
        new BigInteger(1, params.coefA), 
        new BigInteger(1, params.coefB), null);
    spec = new ECParameterSpec(curve, 
        new ECPoint(new BigInteger(1, params.baseX), 
        new BigInteger(1, params.baseY)), 
        new BigInteger(1, params.order), 
        params.cofactor);

    return spec;
  }

  /**
   * The match is case-insensitive. Only the three listed names are mapped, and null or any other
   * name gives null. oidToCurveName is the reverse mapping.
   */
  public static String curveNameToOid(String curveName) {
    String oid=null;
    if(curveName == null) return oid;
    if(curveName.equalsIgnoreCase("nistp256")) {
      oid = "1.2.840.10045.3.1.7";
    } else if (curveName.equalsIgnoreCase("nistp384")) {
      oid = "1.3.132.0.34";
    } else if (curveName.equalsIgnoreCase("nistp521")) {
      oid = "1.3.132.0.35";
    }
    return oid;
  }

  public static String oidToCurveName(String oid) {
    String curveName = null;
    if(oid == null) return curveName;
    if(oid.equalsIgnoreCase("1.2.840.10045.3.1.7")) {
      curveName = "nistp256";
    } else if (oid.equalsIgnoreCase("1.3.132.0.34")) {
      curveName = "nistp384";
    } else if (oid.equalsIgnoreCase("1.3.132.0.35")) {
      curveName =  "nistp521";
    }
    return curveName;
  }

  /**
   * Rebuilds the byte-array form of the spec and looks it up with EcCryptoKey.curveIdOf. The cast
   * fails for any field that is not a prime field. The seed is included and the name is left
   * empty.
   */
  public static int curveId(ECParameterSpec spec)
  {
    if (spec == null) {
      return -1;
    }

    ECFieldFp fp = (ECFieldFp) spec.getCurve().getField();
    EcCurveParams params = new EcCurveParams(toBytes(fp.getP()), 
        toBytes(spec.getCurve().getA()), 
        toBytes(spec.getCurve().getB()), 
        toBytes(spec.getGenerator().getAffineX()), 
        toBytes(spec.getGenerator().getAffineY()), 
        toBytes(spec.getOrder()), 
        spec.getCurve().getSeed(), 
        "");

    return EcCryptoKey.curveIdOf(params);
  }

  /**
   * Indices follow the same order as the names: 0, 1 and 2. curveIndexToOid is the reverse mapping
   * and returns an empty string instead of -1.
   */
  public static int curveIndex(String oid)
  {
    if(oid == null) return -1;
    if(oid.equalsIgnoreCase("1.2.840.10045.3.1.7")) {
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

  public static String curveIndexToOid(int index) {
    if(index == -1) return "";
    if (index == 0)
      return "1.2.840.10045.3.1.7";
    if (index == 1)
      return "1.3.132.0.34";
    if (index == 2) {
      return "1.3.132.0.35";
    }
    return "";
  }

  /**
   * toByteArray gives two's-complement bytes, so a positive value whose top bit is set gains a
   * leading zero byte.
   */
  protected static byte[] toBytes(BigInteger bi)
  {
    if (bi == null) {
      return null;
    }
    return bi.toByteArray();
  }
}
