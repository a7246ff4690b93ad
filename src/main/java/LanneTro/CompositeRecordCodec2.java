package LanneTro;

/**
 * SEQUENCE (tag 48) holding three INTEGERs, encoded and decoded in this order.
 */
class CompositeRecordCodec2 extends AbstractEncoder {
   Asn1Integer firstCodec = new Asn1Integer();
   Asn1Integer secondCodec = new Asn1Integer();
   Asn1Integer thirdCodec = new Asn1Integer();

   public CompositeRecordCodec2() {
      this.tag = 48;
   }

   @Override
   public void encode(DerEncoder target) throws Asn1Exception {
      DerEncoder content = new DerEncoder();
      this.firstCodec.encode(content);
      this.secondCodec.encode(content);
      this.thirdCodec.encode(content);
      content.setTag(this.tag);
      target.append(content.buildEncoded());
   }

   @Override
   protected int decode(byte[] data, int offset) {
      offset = this.firstCodec.decodeFrom(data, offset);
      // If a field fails to decode, decoding stops and returns the offset reached so far;
      // finishDecoding runs only when all three fields decode.
      if (!this.firstCodec.decoded) {
         return offset;
      } else {
         offset = this.secondCodec.decodeFrom(data, offset);
         if (!this.secondCodec.decoded) {
            return offset;
         } else {
            offset = this.thirdCodec.decodeFrom(data, offset);
            return !this.thirdCodec.decoded ? offset : this.finishDecoding(data, offset);
         }
      }
   }
}
