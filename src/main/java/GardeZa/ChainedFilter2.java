package GardeZa;

/**
 * A SEQUENCE (tag 48) holding an OID, an optional field with tag 1, and a record-type field.
 */
class ChainedFilter2 extends AbstractSequence2
{
   ObjectIdentifier oid;
   AbstractSequence2 flagSequence;
   ControlFrameBase recordType;
   private boolean flagsRead;

   public ChainedFilter2()
   {
      oid = new ObjectIdentifier();
      flagSequence = new AbstractSequence2();
      recordType = new ControlFrameBase();
      flagsRead = false;
      expectedTag = 48;
      flagSequence.setExpectedTag(1);
   }

   @Override
   public void encodeTo(BerBuffer out) throws ErrorUtil
   {
      BerBuffer inner = new BerBuffer();
      oid.encodeTo(inner);

      // The optional field is encoded only when isStrict is set, which matches how decoding
      // detects it.
      if (flagSequence.isStrict())
      {
         flagSequence.encodeTo(inner);
      }

      recordType.encodeTo(inner);
      inner.setTag(expectedTag);
      out.appendChunk(inner.buildEncoded());
   }

   @Override
   protected int decodeContent(byte[] buf, int offset)
   {
      int pos = oid.decodeFrom(buf, offset);

      if (!oid.complete)
      {
         return pos;
      }

      // After the OID, the next byte is checked once to see whether the optional tag-1 field is
      // there. If the buffer ends first, decoding waits for more data.
      if (!flagsRead)
      {
         if (pos >= buf.length)
         {
            return pos;
         }

         readFlag(buf, pos);
      }

      if (flagSequence.isStrict())
      {
         pos = flagSequence.decodeFrom(buf, pos);

         if (!flagSequence.complete)
         {
            return pos;
         }
      }

      int next = recordType.decodeFrom(buf, pos);

      if (!recordType.complete)
      {
         return next;
      }

      // Called only after every field is complete. Any end-of-contents marker is skipped through
      // skipEoc.
      return skipEoc(buf, next);
   }

   private void readFlag(byte[] buf, int offset)
   {
      if (readUnsigned(buf, offset) == 1)
      {
         flagSequence.setStrict(true);
      }
      else
      {
         flagSequence.setStrict(false);
      }

      flagsRead = true;
   }
}
