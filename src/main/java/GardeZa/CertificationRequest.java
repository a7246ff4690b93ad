package GardeZa;

/**
 * CertificationRequest ::= SEQUENCE { certificationRequestInfo, signatureAlgorithm
 * AlgorithmIdentifier, signature BIT STRING } (PKCS #10), read and written in that order.
 */
class CertificationRequest extends AsnDecoder
{
   ChainedScanner info = new ChainedScanner();
   AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier();
   ByteArrayItem signature = new ByteArrayItem();

   public CertificationRequest()
   {
      expectedTag = 48;
   }

   @Override
   public void encodeTo(DerBuffer out) throws ProtocolException
   {
      DerBuffer inner = new DerBuffer();
      info.encodeTo(inner);
      signatureAlgorithm.encodeTo(inner);
      signature.encodeTo(inner);
      inner.setEncodeTag(expectedTag);
      out.appendData(inner.buildEncoding());
   }

   @Override
   protected int decodeContent(byte[] data, int pos)
   {
      // Each part must be complete before the next is read; otherwise decoding resumes there.
      pos = info.decodeFrom(data, pos);
      if (!info.complete)
      {
         return pos;
      }
      pos = signatureAlgorithm.decodeFrom(data, pos);
      if (!signatureAlgorithm.complete)
      {
         return pos;
      }
      pos = signature.decodeFrom(data, pos);
      if (!signature.complete)
      {
         return pos;
      }
      return skipEndOfContents(data, pos);
   }
}
