/*
 * Encodes and decodes a record of three EcSupport fields, always in the order first, second,
 * third. Encoding writes all three into a fresh DerEncoder, tags it with expectedTag and appends
 * the built bytes to the target. Decoding stops at the first field that is not complete and
 * returns its offset; finishDecoding runs only after all three are complete.
 */
package LanneTro;

class CompositeRecordCodec2 extends AbstractEncoder {
   EcSupport firstCodec = new EcSupport();
   EcSupport secondCodec = new EcSupport();
   EcSupport thirdCodec = new EcSupport();

   public CompositeRecordCodec2() {
      this.expectedTag = 48;
   }

   @Override
   public void encodeTo(DerEncoder target) throws Asn1Exception {
      DerEncoder content = new DerEncoder();
      this.firstCodec.encode(content);
      this.secondCodec.encode(content);
      this.thirdCodec.encode(content);
      content.setTag(this.expectedTag);
      target.append(content.buildEncoded());
   }

   @Override
   protected int decodeContent(byte[] data, int offset) {
      offset = this.firstCodec.decodeFrom(data, offset);
      if (!this.firstCodec.complete) {
         return offset;
      } else {
         offset = this.secondCodec.decodeFrom(data, offset);
         if (!this.secondCodec.complete) {
            return offset;
         } else {
            offset = this.thirdCodec.decodeFrom(data, offset);
            return !this.thirdCodec.complete ? offset : this.finishDecoding(data, offset);
         }
      }
   }
}
