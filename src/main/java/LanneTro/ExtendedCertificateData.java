package LanneTro;

/**
 * ExtendedCertificate ::= SEQUENCE { extendedCertificateInfo ExtendedCertificateInfo,
 * signatureAlgorithm SignatureAlgorithmIdentifier, signature Signature } (PKCS #6), the choice
 * tagged [0] (0xA0, implicit) of ExtendedCertificateOrCertificate.
 */
class ExtendedCertificateData extends Asn1Object2
{
   ExtendedCertificateInfo info = new ExtendedCertificateInfo();
   AlgorithmParamsReader signatureAlgorithm = new AlgorithmParamsReader();
   BinaryDataNode signature = new BinaryDataNode();

   /**
    * 0xA0: context tag [0], constructed, in place of the SEQUENCE tag.
    */
   public ExtendedCertificateData()
   {
      expectedTag = 0xA0;
   }

   @Override
   public void writeContent(AsnCodec r) throws EncodingException
   {
      AsnCodec r2 = new AsnCodec();
      info.encode(r2);
      signatureAlgorithm.encode(r2);
      signature.encode(r2);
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
      pos = info.parse(in, pos);

      if( info.complete == false ) 
      {
         return pos;
      }

      pos = signatureAlgorithm.parse(in, pos);

      if( signatureAlgorithm.complete == false ) 
      {
         return pos;
      }

      pos = signature.parse(in, pos);

      if( signature.complete == false ) 
      {
         return pos;
      }

      return finishDecode(in, pos);
   }
}
