package LanneTro;

/**
 * ExtendedCertificateInfo ::= SEQUENCE { version CMSVersion, certificate Certificate, attributes
 * UnauthAttributes } (PKCS #6). The attributes are kept as the encoded SET they were read from.
 */
class ExtendedCertificateInfo extends Asn1Object2
{
   DefaultWriter version = new DefaultWriter();
   CertificateData certificate = new CertificateData();
   Asn1Object2 attributes = new Asn1Object2();

   /**
    * 0x30: a constructed SEQUENCE; the attributes are a constructed SET, 0x31.
    */
   public ExtendedCertificateInfo()
   {
      expectedTag = 0x20 | 0x10;
      attributes.setExpectedTag(0x31);
   }

   @Override
   public void writeContent(AsnCodec r) throws EncodingException
   {
      AsnCodec r2 = new AsnCodec();
      version.encode(r2);
      certificate.encode(r2);
      attributes.encode(r2);
      r2.wrap(expectedTag);
      r.append(r2.toByteArray());
   }

   /**
    * Each field is parsed in order. If any field is still incomplete, the method returns at once
    * and parsing picks up from there once more bytes arrive.
    */
   @Override
   protected int decodeContent(byte[] in, int pos)
   {
      pos = version.parse(in, pos);

      if( version.complete == false ) 
      {
         return pos;
      }

      pos = certificate.parse(in, pos);

      if( certificate.complete == false ) 
      {
         return pos;
      }

      pos = attributes.parse(in, pos);

      if( attributes.complete == false ) 
      {
         return pos;
      }

      return finishDecode(in, pos);
   }
}
