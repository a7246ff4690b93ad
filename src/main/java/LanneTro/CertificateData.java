/*
 * Models a certificate as a DER SEQUENCE of three children, the to-be-signed body, the signature
 * algorithm and the signature bits, which are encoded and decoded in that fixed order.
 */
package LanneTro;

class CertificateData extends Asn1Object2
{
   TbsCertificate tbsCertificate = new TbsCertificate();
   AlgorithmParamsReader signatureAlgorithm = new AlgorithmParamsReader();
   BinaryDataNode signature = new BinaryDataNode();

   public CertificateData()
   {
      // 0x20 marks a constructed element and 0x10 is the SEQUENCE number, giving the tag 0x30.
      expectedTag = 0x20 | 0x10;
   }
   
   @Override
   public void writeContent(AsnCodec r) throws EncodingException
   {
      AsnCodec r2 = new AsnCodec();
      tbsCertificate.encode(r2);
      signatureAlgorithm.encode(r2);
      signature.encode(r2);
      r2.wrap(expectedTag);
      r.append(r2.toByteArray());
   }

   @Override
   protected int decodeContent(byte[] in, int pos)
   {
      // Each child is parsed from where the previous one ended; if one is incomplete, the position
      // reached so far is returned and finishDecode is skipped.
      pos = tbsCertificate.parse(in, pos);

      if( tbsCertificate.complete == false ) 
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
