/*
 * Decodes a DER-encoded elliptic-curve private key and fills the inherited key state from it: the
 * private scalar, the curve spec and name, and the public point. parseSecretKey reads the outer
 * structure in order: a version integer, the private value, then an optional context tag [0]
 * holding the curve and an optional tag [1] holding the public point. When tag [0] holds explicit
 * curve parameters rather than a curve OID, parseEcParameters builds an ECParameterSpec from them.
 * After parsing, importKey finishes the load.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

class EcSecretKeyDecoder extends EcKeyCodec
{

   protected EcSecretKeyDecoder() { }

   public EcSecretKeyDecoder(byte[] keyBytes, String keyName)
   {
      parseSecretKey(keyBytes, keyName, null);
   }

   /**
    * Reads explicit parameters in this order: version, a field sequence (OID, then prime p), a
    * curve sequence (a, b, optional seed bit string), the base point octet string, the order and
    * an optional cofactor. Only a prime field is supported, because the field is always built as
    * ECFieldFp.
    */
   protected static ECParameterSpec parseEcParameters(byte[] bytes)
   {
      ECParameterSpec params = null;

      DerEncoder buf = new DerEncoder(bytes);
      buf.readInteger();

      DerEncoder buf2 = new DerEncoder(buf.readContent());
      buf2.readOid();

      BigInteger p = new BigInteger(1, buf2.readContent());
      ECFieldFp fieldFpP = new ECFieldFp(p);

      DerEncoder buf3 = new DerEncoder(buf.readContent());
      BigInteger a = new BigInteger(1, buf3.readContent());
      BigInteger b = new BigInteger(1, buf3.readContent());

      byte[] seed = null;
      if (!buf3.isAtEnd())
         seed = buf3.readBitString();
      EllipticCurve curve = new EllipticCurve(fieldFpP, a, b, seed);

      // uncompressed point: leading format byte followed by x and y of equal length
      byte[] wbuf = buf.readContent();
      // For a 65-byte point, (65 - 1) / 2 gives 32 bytes each for x and y after the format byte.
      byte[] xb = new byte[(wbuf.length - 1) / 2];
      byte[] yb = new byte[(wbuf.length - 1) / 2];
      EcCryptoKey.decodePoint(wbuf, xb, yb);
      ECPoint point = new ECPoint(new BigInteger(1, xb), new BigInteger(1, yb));

      BigInteger order = new BigInteger(1, buf.readContent());
      // The cofactor defaults to 1 when the trailing integer is absent.
      int cofactor = 1;
      if (!buf.isAtEnd())
         cofactor = buf.readInteger();
      params = new ECParameterSpec(curve, point, order, cofactor);
      return params;
   }

   /**
    * curveName from the caller is kept only when no [0] element supplies one; the constructor
    * passes null. That name is what decodePoint receives for the [1] public point.
    */
   protected void parseSecretKey(byte[] keyBytes, String keyName, String curveName)
   {
      byte[] content = keyBytes;
      DerEncoder buf = new DerEncoder(content);

      // A failure to read the header or the private value is reported as a wrong password, because
      // badly decrypted bytes do not parse as DER.
      try
      {
         buf.truncateToContent();
         buf.readInteger();
      }
      catch (Exception ex)
      {
         throw new SshException(280, "Error decoding key: password was incorrect.");
      }

      try
      {
         privateValue = new BigInteger(1, buf.readContent());
      }
      catch (Exception ex)
      {
         throw new SshException(280, "Error decoding key: password was incorrect.");
      }

      byte[] wbuf = null;
      if (!buf.isAtEnd())
         wbuf = buf.readContent();

      // context-specific [0]: curve parameters
      if (wbuf != null && (buf.getIdentifier() & 0x20) == 0x20 && (buf.getIdentifier() & 0x0F) == 0)
      {
         DerEncoder buf2 = new DerEncoder(wbuf);
         // Bit 0x10 is set in a SEQUENCE tag (0x30), which marks explicit parameters. An OID tag
         // (0x06) lacks it, so that branch reads a named curve instead.
         if ((buf2.peekByte() & 0x10) == 0x10)
         {
            curveSpec = parseEcParameters(buf2.readContent());
            curveName = ByteArrays.toOidString(curveId(curveSpec));
         }
         else
         {
            curveName = buf2.readOidString();
            curveSpec = getCurveSpec(curveName);
         }
         // The next element is read here so the [1] check below sees it. Without this, the [0]
         // bytes would be tested again.
         if (!buf.isAtEnd())
            wbuf = buf.readContent();
      }
      // context-specific [1]: public point
      if (wbuf != null && (buf.getIdentifier() & 0x20) == 0x20 && (buf.getIdentifier() & 0x0F) == 1)
      {
         DerEncoder buf2 = new DerEncoder(wbuf);
         wbuf = buf2.readBitString();
         publicPoint = decodePoint(wbuf, curveName);
      }
      importKey(keyName);
   }
}
