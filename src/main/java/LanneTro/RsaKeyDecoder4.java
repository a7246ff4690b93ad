/*
 * Reads an RSA public key from ASN.1 bytes into modulus and public exponent, then builds the key
 * objects through initKeys. The wrapping layers are optional and are peeled in a fixed order: an
 * algorithm identifier, then a bit string, then the integer pair. Any other shape is rejected with
 * PgpException 280.
 */
package LanneTro;

import java.math.BigInteger;

class RsaKeyDecoder4 extends RsaKeyBase{


	 public  RsaKeyDecoder4(byte[] b, String provider)
     {
     super();

     AsnCodec r = new AsnCodec(b);

     byte[] x = null;

     try
          {
          r.trimToElement();
          x = r.readContent();
          }
     catch (java.lang.Exception e)
          {
          throw new PgpException(280, "Error decoding key: password was incorrect.");
          }

     // With tag bit 0x10 set, the first content is parsed as an algorithm identifier (an OID, then
     // NULL), and the next content is read from the outer reader.
     if ((r.getTag() & 0x10) == 0x10)
          {
          AsnCodec inner = new AsnCodec(x);

          inner.readOidString();
          inner.readNull();

          x = r.readContent();
          }

     if ((r.getTag() & 3) == 3)
          {
          // The first byte of bit-string content counts unused bits; it is dropped and the
          // remaining bytes are parsed as a new element.
          byte unusedBits = x[0];

          r = new AsnCodec(ByteUtils.subArray(x, 1, x.length - 1));
          r.trimToElement();
          x = r.readContent();
          }

     // The integer content is read unsigned, so a leading high bit does not make the modulus
     // negative; the exponent is the next element.
     if ((r.getTag() & 2) == 2)
          {
          try
               {
               this.modulus = new BigInteger(1, x);
               this.publicExponent = new BigInteger(1, r.readContent());
               }
          catch (java.lang.Exception e)
               {
               throw new PgpException(280, "Error decoding key: password was incorrect.");
               }
          }
     else
          {
          throw new PgpException(280, "Unknown ASN.1 format for RSA key.");
          }

     this.initKeys(provider);
     }
}
