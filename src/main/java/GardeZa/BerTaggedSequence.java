package GardeZa;

/**
 * SEQUENCE of identifier, length field and tagged contents; the context tag is 128 by default, or
 * 160 (constructed) when an extension is given.
 */
class BerTaggedSequence extends GeneralNameValue {
   EmptyExtension identifier = new EmptyExtension();
   BerField lengthField = new BerField();
   ChunkTransformer contents;

   public BerTaggedSequence() {
      this.expectedTag = 48;
      this.contents = new ChunkTransformer();
      this.contents.setTagNumber(128);
   }

   public BerTaggedSequence(ContextTag ext) {
      this.expectedTag = 48;
      this.contents = new ChunkTransformer(ext);
      this.contents.setTagNumber(160);
   }

   @Override
   public void encodeTo(BerCodec out) throws ApiException {
      BerCodec buffer = new BerCodec();
      this.identifier.encodeTo(buffer);
      this.lengthField.encodeTo(buffer);
      this.contents.encodeTo(buffer);
      buffer.setIdentifier(this.expectedTag);
      byte[] encoded = buffer.buildPacket();
      out.appendPacket(encoded);
   }

   @Override
   protected int decodeContent(byte[] data, int offset) {
      // Each field must complete before the next is read; otherwise the position is returned for a
      // later resume.
      int pos = this.identifier.decodeFrom(data, offset);
      if (!this.identifier.complete) {
         return pos;
      } else {
         pos = this.lengthField.decodeFrom(data, pos);
         if (!this.lengthField.complete) {
            return pos;
         } else {
            pos = this.contents.decodeFrom(data, pos);
            if (!this.contents.complete) {
               return pos;
            } else {
               return this.decodeEnd(data, pos);
            }
         }
      }
   }
}
