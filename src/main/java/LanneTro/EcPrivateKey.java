package LanneTro;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * EC private key.
 */

class EcPrivateKey extends EccKeyData
{
  /**
   * Create new instance of this class. Allow subclasses to skip performing
   * normal construction.
   */
  protected EcPrivateKey()
  {
  }

  /**
   * Construct private key from encoded data.
   *
   * @param encoding Key material.
   * @param algorithm Algorithm of key.
  */
  public EcPrivateKey(byte[] encoding, String algorithm)
  {
     decodeKey(encoding, algorithm, null);
  }

  /**
   * Reads explicit curve parameters in order: version, prime field, coefficients with optional
   * seed, base point, order and optional cofactor.
   */
  protected static ECParameterSpec decodeParameterSpec(byte[] buffer)
  {
     ECFieldFp             field = null;
     EllipticCurve         curve;
     ECPoint               G;
     BigInteger            order, cofactor;
     BigInteger            a, b;
     byte[]                seed = null;
     FieldWriter           reader;
     FieldWriter           seq;
     FieldWriter           seq2;
     BigInteger            p;
     
     
     reader = new FieldWriter(buffer);
     // Version.
     reader.readInteger();
     // Curve parameters.
     seq = new FieldWriter(reader.readValue());
     // Assume prime field
     seq.readOid();
     // Values are read as unsigned so a leading high bit does not make them negative.
     p = new BigInteger(1, seq.readValue());
     // Ok, base field imported.
     field = new ECFieldFp(p);

     // Get curve coefficients.
     seq2 = new FieldWriter(reader.readValue());
     a = new BigInteger(1, seq2.readValue());
     b = new BigInteger(1, seq2.readValue());
     if (!seq2.isAtEnd())
	 seed = seq2.readBitString(); // Seed.

     // Build curve using imported parameters.
     curve = new EllipticCurve(field, a, b, seed);

     // Base point on curve.
     byte[] pt = reader.readValue();
     // Format: '0x04'+X+Y.
     int len = (pt.length-1)/2;
     byte []xdata = new byte[len], ydata = new byte[len];
     EccEngine.decodePoint(pt, xdata, ydata);
     G = new ECPoint(new BigInteger(1, xdata), new BigInteger(1, ydata));

     // Order of the base point.
     order = new BigInteger(1, reader.readValue());

     // If there is fourth element it should be a value of 'cofactor'.
     cofactor = BigInteger.ONE;
     if (!reader.isAtEnd())
	 cofactor = BigInteger.valueOf(reader.readInteger());

     // The cofactor is narrowed to int as the parameter spec requires.
     return new ECParameterSpec(curve, G, order, cofactor.intValue());
  }

  // Decoding part of the constructor.
  protected void decodeKey(byte[] encoding, String algorithm, String oid)
  {
     // A failure reading the outer structure or private value is reported as a wrong password.
     FieldWriter reader = new FieldWriter(encoding);
     try
     {
	 reader.truncateToElement();
         reader.readInteger();
     }
     catch (Exception ex)
     {
       throw new ServiceException(280, "Error decoding key: password was incorrect.");
     }

     try
     {
	 privateValue = new BigInteger(1, reader.readValue());
     }
     catch (Exception ex)
     {
       throw new ServiceException(280, "Error decoding key: password was incorrect.");
     }
   
     byte[] extra = null;
     if (!reader.isAtEnd())
          extra = reader.readValue();
     // A constructed context tag number 0 carries the curve parameters: explicit parameters when
     // the first byte has bit 0x10 set, otherwise a named curve OID.
     if (extra!=null && (reader.getLastTag()&0x20)==0x20 && (reader.getLastTag()&0xf)==0)
     {
	 FieldWriter fe = new FieldWriter(extra);
	 if ((fe.peekByte()&0x10)==0x10)
	 {
	     curveSpec = decodeParameterSpec(fe.readValue());
	     oid = EccEngine.namedCurveOid(EccKeyData.getCurveIndex(curveSpec));
	 }
	 else
         {
	    oid = fe.readOidString();
	    curveSpec = getNamedCurveSpec(oid);
	 }
	 if (!reader.isAtEnd())
	     extra = reader.readValue();
      }
      // A constructed context tag number 1 carries the public point, decoded with the OID found
      // above.
      if (extra!=null && (reader.getLastTag()&0x20)==0x20 && (reader.getLastTag()&0xf)==1)
      {
	  FieldWriter fe = new FieldWriter(extra);
	  publicPoint = decodePoint(fe.readBitString(), oid);
      }
      // Generate public key.
      generateKeys(algorithm);
  }
}
