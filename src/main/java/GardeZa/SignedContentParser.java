/*
 * Decodes and encodes a BER structure with outer tag 0x30, made of an object identifier followed
 * by content tagged 0xA0. The identifier chooses the type of the inner field.
 */
package GardeZa;

class SignedContentParser extends GeneralNameValue
{
   ObjectIdentifier2 header;
   TaggedField taggedContent;
   
   public SignedContentParser()
   {
      header = new ObjectIdentifier2();
      taggedContent = new TaggedField(0xA0);
      expectedTag = 0x30;
   }
   
   @Override
   public void encodeTo(BerCodec out) throws ApiException
   {
      // Children are encoded into a separate codec first, so the whole body can be wrapped in one
      // packet with the outer tag.
      BerCodec packetEncoder = new BerCodec(); 
      header.encodeTo(packetEncoder);
      taggedContent.encodeTo(packetEncoder);
      packetEncoder.setIdentifier(expectedTag);
      out.appendPacket(packetEncoder.buildPacket());
   }
   
   @Override
   protected int decodeContent(byte[] source, int position)
   {
      // decode header
      position = header.decodeAt(source, position);
      if (!header.done) return position;
      
      // Only the two listed identifiers are accepted: the first decodes the tagged content as a
      // FixedSizeField and the second as an IntEncoder. Any other identifier raises ApiException
      // 224.
      if (header.oid.equals("1.3.6.1.4.1.311.20.2.3"))
      {
         position = taggedContent.decodeWith(source, position, new FixedSizeField());
         if (!taggedContent.done) return position;
      }
      else if (header.oid.equals("1.3.6.1.4.1.311.25.1"))
      {
         position = taggedContent.decodeWith(source, position, new IntEncoder());
         if (!taggedContent.done) return position;
      }
      else
      {
         // unrecognized content type
         throw new ApiException(224, "Unrecognized Content-Type object identifier " + header.oid);
      }
      
      return decodeEnd(source, position);
   }
}
