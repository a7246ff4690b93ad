package GardeZa;

/**
 * An extension of a certificate: a SEQUENCE (tag 48) of its OID, an optional critical flag with
 * tag 1, and its value as an OCTET STRING. The flag is encoded and decoded only when it is
 * present (isStrict set).
 */
class AttributeEntry extends AsnDecoder
{
   ObjectIdentifier3 oid = new ObjectIdentifier3();
   AsnDecoder critical = new AsnDecoder();
   TaggedBytes value = new TaggedBytes();
   private boolean flagRead = false;

   public AttributeEntry()
   {
      expectedTag = 48;
      critical.setTagNumber(1);
   }

   @Override
   public void encodeTo(DerBuffer out) throws ProtocolException
   {
      DerBuffer inner = new DerBuffer();
      oid.encodeTo(inner);
      if (critical.isStrict())
      {
         critical.encodeTo(inner);
      }
      value.encodeTo(inner);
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

      // The byte after the OID tells once whether the optional critical flag is there; when the
      // buffer ends first, decoding waits for more data.
      if (!flagRead)
      {
         if (pos >= data.length)
         {
            return pos;
         }
         critical.setStrict(readByte(data, pos) == 1);
         flagRead = true;
      }

      if (critical.isStrict())
      {
         pos = critical.decodeFrom(data, pos);
         if (!critical.complete)
         {
            return pos;
         }
      }

      pos = value.decodeFrom(data, pos);
      if (!value.complete)
      {
         return pos;
      }
      return skipEndOfContents(data, pos);
   }
}
