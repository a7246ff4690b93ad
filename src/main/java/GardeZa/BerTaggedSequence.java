/*
 * Encodes and decodes a SEQUENCE (tag 48) of an identifier, an integer field and a tagged contents
 * block, resuming whenever a part is incomplete. The constructor chosen decides the contents tag:
 * 128 is the primitive context-specific [0] tag and 160 the constructed one, the latter used when
 * an external sink is supplied.
 */
package GardeZa;

class BerTaggedSequence extends GeneralNameValue {
   EmptyExtension identifier = new EmptyExtension();
   IntegerField2 lengthField = new IntegerField2();
   ChunkTransformer contents;

   public BerTaggedSequence() {
      this.expectedTag = 48;
      this.contents = new ChunkTransformer();
      this.contents.setTagNumber(128);
   }

   public BerTaggedSequence(ByteSink3 ext) {
      this.expectedTag = 48;
      this.contents = new ChunkTransformer(ext);
      this.contents.setTagNumber(160);
   }

   @Override
   public void encodeTo(BerCodec out) throws ApiException {
      BerCodec buffer = new BerCodec();
      this.identifier.encodeTo(buffer);
      this.lengthField.encodeTo(buffer);
      // The contents are appended as already-encoded bytes rather than re-encoded through a codec.
      buffer.appendBytes(this.contents.getBytes());
      buffer.setIdentifier(this.expectedTag);
      ByteSlice encoded = buffer.buildPacket();
      out.appendPacket(encoded);
   }

   @Override
   protected int decodeContent(byte[] data, int offset) {
      int pos = this.identifier.decodeAt(data, offset);
      if (!this.identifier.done) {
         return pos;
      } else {
         pos = this.lengthField.decodeAt(data, pos);
         if (!this.lengthField.done) {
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
