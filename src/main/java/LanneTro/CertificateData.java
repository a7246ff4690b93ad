package LanneTro;

class CertificateData extends Asn1Object2
{
   Version version = new Version();
   AlgorithmParamsReader serialNumber = new AlgorithmParamsReader();
   EcPublicKeyLoader signatureAlgorithm = new EcPublicKeyLoader();

   /**
    * 0x30: a constructed SEQUENCE.
    */
   public CertificateData()
   {
      tag = 0x20 | 0x10;
   }
   
   @Override
   public void encode(AsnCodec r) throws EncodingException
   {
      AsnCodec r2 = new AsnCodec();
      version.encode(r2);
      serialNumber.encode(r2);
      signatureAlgorithm.encode(r2);
      r2.wrap(tag);
      r.append(r2.toByteArray());
   }

   /**
    * Each field is parsed in order. If any field is still incomplete, the method returns at once
    * and parsing picks up from there once more bytes arrive.
    */
   @Override
   protected int decode(byte[] in, int pos)
   {
      pos = version.parse(in, pos);

      if( version.complete == false ) 
      {
         return pos;
      }

      pos = serialNumber.parse(in, pos);

      if( serialNumber.complete == false ) 
      {
         return pos;
      }

      pos = signatureAlgorithm.parse(in, pos);

      if( signatureAlgorithm.complete == false ) 
      {
         return pos;
      }

      return finishDecode(in, pos);
   }
}
