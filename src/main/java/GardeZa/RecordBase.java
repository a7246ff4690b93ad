package GardeZa;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }, as
 * the BER elements read it. parameters keeps the bytes and tag it was read with, and is left out
 * of the encoding when it is not present (isStrict false).
 */
class RecordBase extends AbstractSequence2
{
   ObjectIdentifier algorithm = new ObjectIdentifier();
   AbstractSequence2 parameters = new AbstractSequence2();
   private boolean parametersChecked = false;

   public RecordBase()
   {
      expectedTag = 48;
      // Parameters may have any tag.
      parameters.setCheckTag(false);
   }

   @Override
   public void encodeTo(BerBuffer out) throws ErrorUtil
   {
      BerBuffer buf = new BerBuffer();
      algorithm.encodeTo(buf);
      if (parameters.isStrict())
         parameters.encodeTo(buf);
      buf.setTag(expectedTag);
      out.appendBytes(buf.buildEncoded());
   }

   @Override
   protected int decodeContent(byte[] data, int pos) throws ErrorUtil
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
         pos = parameters.decodeFrom(data, pos);
         if (!parameters.complete)
            return pos;
         parameters.adoptTag();
      }
      return skipEndOfContents(data, pos);
   }
}
