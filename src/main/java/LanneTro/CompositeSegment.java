package LanneTro;

/**
 * Writes header, body and footer in that order inside one element tagged 48, and parses them back
 * in the same order.
 */
class CompositeSegment extends AbstractEncoder {
   LongEncoder headerSegment;
   BodyEncoder bodySegment;
   FooterEncoder footerSegment;

   public CompositeSegment() {
      this.headerSegment = new LongEncoder();
      this.bodySegment = new BodyEncoder();
      this.tag = 48;
      this.footerSegment = new FooterEncoder();
   }

   public CompositeSegment(ByteSink3 sink) {
      this.headerSegment = new LongEncoder();
      this.bodySegment = new BodyEncoder();
      this.tag = 48;
      this.footerSegment = new FooterEncoder(sink);
   }

   @Override
   public void writeTo(DerEncoder buffer) throws SshException {
      DerEncoder out = new DerEncoder();
      this.headerSegment.writeTo(out);
      this.bodySegment.writeTo(out);
      this.footerSegment.writeTo(out);
      out.setTag(this.tag);
      buffer.writeEncoded(out.buildEncoded());
   }

   @Override
   protected int parseFrom(byte[] bytes, int offset) {
      int next = this.headerSegment.parse(bytes, offset);
      if (!this.headerSegment.parsed) {
         return next;
      } else {
         int bodyNext = this.bodySegment.parse(bytes, next);
         if (!this.bodySegment.parsed) {
            return bodyNext;
         } else {
            int footerNext = this.footerSegment.parse(bytes, bodyNext);
            if (!this.footerSegment.parsed) {
               return footerNext;
            } else {
               return this.parseRemainder(bytes, footerNext);
            }
         }
      }
   }
}
