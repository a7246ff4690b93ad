/*
 * Builds an elliptic-curve private key from DER-encoded key data. parseKey reads a version integer
 * and the private scalar, then optional context-tagged fields. Tag [0] holds the curve, either as
 * explicit parameters decoded by parseCurveParams into an ECParameterSpec or as a named-curve OID
 * looked up by name. Tag [1] holds the public point as a bit string. A failure while reading the
 * version or the scalar is reported as a wrong password, and initKey runs last, after these fields
 * are set.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

class EcPrivateKey2 extends EcKeyBase2
{

  protected EcPrivateKey2()
  {
  }

  public EcPrivateKey2(byte[] encKeyData, String pw)
  {
    parseKey(encKeyData, pw, null);
  }

  /**
   * Reads the explicit parameters in sequence order: version, field (OID, then prime p), curve (a,
   * b and possibly a seed), generator point, order, and a cofactor that defaults to 1.
   */
  protected static ECParameterSpec parseCurveParams(byte[] curveBytes)
  {
    DerWriter3 outer = new DerWriter3(curveBytes);
    outer.readInteger();
    DerWriter3 fieldParms = new DerWriter3(outer.readContent());
    fieldParms.readOidValues();
    BigInteger p = new BigInteger(1, fieldParms.readContent());
    ECFieldFp efp = new ECFieldFp(p);
    DerWriter3 curveParmSeq = new DerWriter3(outer.readContent());
    BigInteger a = new BigInteger(1, curveParmSeq.readContent());
    BigInteger b = new BigInteger(1, curveParmSeq.readContent());
    byte[] seed = null;
    if (!curveParmSeq.hasMore())
    {
      seed = curveParmSeq.readBitString();
    }
    EllipticCurve curve = new EllipticCurve(efp, a, b, seed);

    byte[] genBytes = outer.readContent();
    // The generator is one prefix byte followed by two equal-length coordinates, so a 65-byte
    // encoding gives (65 - 1) / 2 = 32-byte x and y arrays.
    int x0len = (genBytes.length - 1) / 2;
    byte[] genX = new byte[x0len];
    byte[] genY = new byte[x0len];
    EcCryptoKey.decodePoint(genBytes, genX, genY);
    ECPoint g = new ECPoint(new BigInteger(1, genX), new BigInteger(1, genY));

    BigInteger order = new BigInteger(1, outer.readContent());

    int coFactor = 1;
    if (!outer.hasMore())
    {
      coFactor = outer.readInteger();
    }
    return new ECParameterSpec(curve, g, order, coFactor);
  }

  /**
   * Extracts a key from the specified decrypted data.
   * The data should be the full content of the sequence.
   * @param data The data for the key, in ASN format.
   * @param curveName The name of the curve used for the private key
   */
  protected void parseKey(byte[] data, String pw, String curveName)
  {
    DerWriter3 outer = new DerWriter3(data);
    try
    {
      outer.truncateToLength();
      outer.readInteger();
    }
    catch (Exception e)
    { // Wrong password, apparently.
      throw new ConfigException(280, "Error decoding key: password was incorrect.");
    }
    try
    {
      privateValue = new BigInteger(1, outer.readContent());
    }
    catch (Exception e)
    { // For most cases, this occurs when the password is wrong
      throw new ConfigException(280, "Error decoding key: password was incorrect.");
    }

    byte[] bytes=null;
    if (!outer.hasMore()) bytes = outer.readContent();
    // Bit 0x20 marks a constructed value and the low four bits give the context tag number, so
    // 0xA0 matches here and 0xA1 matches the public-key check below.
    if (bytes != null && (outer.getTag() & 0x20) == 0x20 && (outer.getTag() & 0xF) == 0)
    {
      DerWriter3 val = new DerWriter3(bytes);
      // A first byte with bit 0x10 set, such as 0x30 for a sequence, means explicit parameters; an
      // OID tag of 0x06 does not have that bit.
      if ( (val.peekByte() & 0x10) == 0x10)
      {
        curveParams = parseCurveParams(val.readContent());
        curveName = EcCryptoKey.curveIdToOid(curveId(curveParams));
      }
      else
      {
        curveName = val.readOid();
        curveParams = lookupCurve(curveName);
      }
      if (!outer.hasMore()) bytes = outer.readContent();
    }

    if (bytes!=null && (outer.getTag() & 0x20) == 0x20 && (outer.getTag() & 0xF) == 1)
    { // Public key.
      DerWriter3 val = new DerWriter3(bytes);
      bytes = val.readBitString();
      publicPoint = decodePoint(bytes, curveName);
    }
    initKey(pw);
  }

}
