package GardeZa;

/**
 * AlgorithmIdentifier of X.509: SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }.
 * parameters is left out of the encoding when it is not present (isStrict false).
 */
class AlgorithmIdentifier extends AsnDecoder
{
   ObjectIdentifier3 algorithm = new ObjectIdentifier3();
   AsnDecoder parameters = new AsnDecoder();
   private boolean parametersChecked = false;

   public AlgorithmIdentifier()
   {
      expectedTag = 48;
      // Parameters may have any tag.
      parameters.setCheckTag(false);
   }

   @Override
   public void encodeTo(DerBuffer out) throws ProtocolException
   {
      DerBuffer buf = new DerBuffer();
      algorithm.encodeTo(buf);
      if (parameters.isStrict())
         parameters.encodeTo(buf);
      buf.setEncodeTag(expectedTag);
      out.appendData(buf.buildEncoding());
   }

   @Override
   protected int decodeContent(byte[] data, int pos)
   {
      pos = algorithm.decodeFrom(data, pos);
      if (!algorithm.complete)
         return pos;
      // In indefinite form two more bytes are needed: the parameters or the end-of-contents marker.
      if (indefinite && pos + 1 >= data.length)
         return pos;
      if (!parametersChecked)
      {
         if (indefinite)
         {
            if (readByte(data, pos) == 0 && readByte(data, pos + 1) == 0)
               parameters.setStrict(false);
         }
         else if (algorithm.headerLength + algorithm.contentLength >= contentLength)
         {
            parameters.setStrict(false);
         }
         parametersChecked = true;
      }
      if (parameters.isStrict())
      {
         // The parameters of known algorithms are read into their own type.
         if (algorithm.oid.equals("1.2.840.113549.1.1.10") && !(parameters instanceof PssParameters2))
            parameters = new PssParameters2();
         else if (algorithm.oid.equals("1.2.840.10045.2.1"))
            parameters = new ObjectIdentifier3();
         pos = parameters.decodeFrom(data, pos);
         if (!parameters.complete)
            return pos;
         parameters.adoptTag();
      }
      return skipEndOfContents(data, pos);
   }
}
