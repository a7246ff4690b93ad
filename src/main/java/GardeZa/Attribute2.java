package GardeZa;

import java.util.Vector;

/**
 * An attribute of PKCS#9: a SEQUENCE (tag 48) of its OID and the SET (tag 49) of its values, each
 * value of any type and kept with the tag read.
 */
class Attribute2 extends AsnDecoder
{
   ObjectIdentifier3 oid = new ObjectIdentifier3();
   Vector<AsnDecoder> values = new Vector<AsnDecoder>();
   private AsnDecoder valueSet = new AsnDecoder();

   public Attribute2()
   {
      expectedTag = 48;
      valueSet.setTagNumber(49);
   }

   @Override
   public void encodeTo(DerBuffer out) throws ProtocolException
   {
      DerBuffer inner = new DerBuffer();
      oid.encodeTo(inner);
      DerBuffer set = new DerBuffer();
      for (int i = 0; i < values.size(); i++)
      {
         values.get(i).encodeTo(set);
      }
      set.setEncodeTag(49);
      inner.appendData(set.buildEncoding());
      inner.setEncodeTag(expectedTag);
      out.appendData(inner.buildEncoding());
   }

   @Override
   protected int decodeContent(byte[] data, int pos)
   {
      pos = oid.decodeFrom(data, pos);
      if (!oid.complete)
      {
         return pos;
      }
      pos = valueSet.decodeFrom(data, pos);
      if (!valueSet.complete)
      {
         return pos;
      }

      // The SET is read whole, so its values are taken out of its content in one pass.
      byte[] content = valueSet.content;
      int at = 0;
      while (at < content.length)
      {
         AsnDecoder value = new AsnDecoder();
         value.setCheckTag(false);
         at = value.decodeFrom(content, at);
         if (!value.complete)
         {
            throw new ProtocolException(446, "Error decoding.");
         }
         value.adoptTag();
         values.add(value);
      }
      return skipEndOfContents(data, pos);
   }
}
