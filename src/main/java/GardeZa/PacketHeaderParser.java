/*
 * Decodes and encodes a BER structure with outer tag 0x30. It holds a version, key id, timestamp,
 * an optional field tagged 0xA0, hash algorithm, public key and an optional trailer tagged 0xA1.
 * decodeContent walks these in order and returns the current position as soon as a field is not
 * done. The lengthKnown flag of each optional field serves as its presence marker: detection sets
 * it from the next tag byte, and encodeTo writes the field only when it is set.
 */
package GardeZa;

class PacketHeaderParser extends GeneralNameValue
{
   IntegerField2 version;
   ChainedEncoder keyId;
   StatementWrapper timestamp;
   AttributeValueSet2 optionalTag;
   StatementWrapper hashAlgorithm;
   PlaceholderNode2 publicKey;
   AttributeValueSet2 trailer;
   
   /**
    * Record that an optional field's tag byte was already inspected, so later decodeContent calls
    * reuse that decision.
    */
   private boolean optionalChecked = false;
   private boolean trailerChecked = false;
   
   public PacketHeaderParser()
   {
      version = new IntegerField2();
      keyId = new ChainedEncoder();
      timestamp = new StatementWrapper();
      optionalTag = new AttributeValueSet2();
      hashAlgorithm = new StatementWrapper();
      publicKey = new PlaceholderNode2();
      trailer = new AttributeValueSet2();
      
      expectedTag = 0x30;
      // Both optional fields count as absent until a tag byte shows otherwise.
      optionalTag.setLengthKnown(false);
      trailer.setLengthKnown(false);
      
      optionalTag.expectedTag = 0xA0;
      trailer.expectedTag = 0xA1;
   }
   
   @Override
   public void encodeTo(BerCodec out) throws ApiException
   {
      BerCodec packetEncoder = new BerCodec();
      version.encodeTo(packetEncoder);
      keyId.encodeTo(packetEncoder);
      timestamp.encodeTo(packetEncoder);
      if (optionalTag.isLengthKnown())
      {
         // The context tag is set again before encoding so the optional field is written with it.
         optionalTag.setExpectedTag(0xA0);
         optionalTag.encodeTo(packetEncoder);
      }
      hashAlgorithm.encodeTo(packetEncoder);
      publicKey.encodeTo(packetEncoder);
      if (trailer.isLengthKnown())
      {
         trailer.setExpectedTag(0xA1);
         trailer.encodeTo(packetEncoder);
      }
      packetEncoder.setIdentifier(expectedTag);
      out.appendPacket(packetEncoder.buildPacket());
   }
   
   @Override
   protected int decodeContent(byte[] source, int position)
   {
      position = version.decodeAt(source, position);
      if (!version.done) return position;
      
      position = keyId.decodeAt(source, position);
      if (!keyId.done) return position;
      
      position = timestamp.decodeAt(source, position);
      if (!timestamp.done) return position;
      
      if (!optionalChecked)
      {
         // Detection needs one byte after the timestamp; with none available, the method returns
         // without deciding.
         if (position >= source.length)
            return position;
         detectOptionalTag(source, position);
      }
      
      if (optionalTag.isLengthKnown())
      {
         position = optionalTag.decodeAt(source, position);
         if (!optionalTag.done) return position;
      }
      
      position = hashAlgorithm.decodeAt(source, position);
      if (!hashAlgorithm.done) return position;
      
      position = publicKey.decodeAt(source, position);
      if (!publicKey.done) return position;

      // The trailer is probed only when bytes remain after the public key; otherwise it stays
      // absent and decoding goes straight to decodeEnd.
      if (position < source.length)
      {
         if (!trailerChecked)
            detectTrailer(source, position);
         
         if (trailer.isLengthKnown())
            position = trailer.decodeAt(source, position);
      }
      
      return decodeEnd(source, position);
   }
   
   protected void detectOptionalTag(byte[] source, int position)
   {
      int id = unsignedByteAt(source, position);
      if (id == 0xA0)
      {
         optionalTag.setLengthKnown(true);
      }
      else
      {
         optionalTag.setLengthKnown(false);
      }
      optionalChecked = true;
   }
   
   protected void detectTrailer(byte[] source, int position)
   {
      int id = unsignedByteAt(source, position);
      // The mask test accepts any tag byte with both the 0x80 and 0x20 bits set, so 0xA0 and 0xA1
      // both mark a trailer.
      if ((id & 0xA0) == 0xA0)
      {
         trailer.setLengthKnown(true);
      }
      else
      {
         trailer.setLengthKnown(false);
      }
      trailerChecked = true;
   }
}
