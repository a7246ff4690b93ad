package GardeZa;

/**
 * PKCS#12 MacData: SEQUENCE { mac DigestInfo, macSalt OCTET STRING, iterations INTEGER DEFAULT 1 }.
 * iterations is written only when present (isStrict); read data without it gives 1. The MacData
 * itself is optional in a PFX (isPresent).
 */
class OptionalSequence extends AbstractSequence2
{
   MacDigest mac = new MacDigest();
   ControlFrameBase macSalt = new ControlFrameBase();
   GroupBase iterations = new GroupBase();
   private int contentStart = -1;
   private boolean iterationsChecked = false;

   public OptionalSequence()
   {
      expectedTag = 48;
   }

   @Override
   public void encodeTo(BerBuffer out) throws ErrorUtil
   {
      BerBuffer buf = new BerBuffer();
      mac.encodeTo(buf);
      macSalt.encodeTo(buf);
      if (iterations.isStrict())
         iterations.encodeTo(buf);
      buf.setTag(expectedTag);
      out.appendBytes(buf.buildEncoded());
   }

   @Override
   protected int decodeContent(byte[] data, int pos) throws ErrorUtil
   {
      if (contentStart < 0)
         contentStart = pos;
      pos = mac.decodeFrom(data, pos);
      if (!mac.complete)
         return pos;
      pos = macSalt.decodeFrom(data, pos);
      if (!macSalt.complete)
         return pos;
      // iterations is absent when the content ends here or the next tag is not an INTEGER (2).
      if (!iterationsChecked)
      {
         if (!indefinite && pos >= contentStart + contentLength)
            iterations.setStrict(false);
         else if (pos >= data.length)
            return pos;
         else if (readByte(data, pos) != 2)
            iterations.setStrict(false);
         if (!iterations.isStrict())
            iterations.number = 1;
         iterationsChecked = true;
      }
      if (iterations.isStrict())
      {
         pos = iterations.decodeFrom(data, pos);
         if (!iterations.complete)
            return pos;
      }
      return skipEndOfContents(data, pos);
   }

   /**
    * DigestInfo ::= SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING }.
    */
   static class MacDigest extends AbstractSequence2
   {
      RecordBase digestAlgorithm = new RecordBase();
      ControlFrameBase digest = new ControlFrameBase();

      public MacDigest()
      {
         expectedTag = 48;
      }

      @Override
      public void encodeTo(BerBuffer out) throws ErrorUtil
      {
         BerBuffer buf = new BerBuffer();
         digestAlgorithm.encodeTo(buf);
         digest.encodeTo(buf);
         buf.setTag(expectedTag);
         out.appendBytes(buf.buildEncoded());
      }

      @Override
      protected int decodeContent(byte[] data, int pos) throws ErrorUtil
      {
         pos = digestAlgorithm.decodeFrom(data, pos);
         if (!digestAlgorithm.complete)
            return pos;
         pos = digest.decodeFrom(data, pos);
         if (!digest.complete)
            return pos;
         return skipEndOfContents(data, pos);
      }
   }
}
