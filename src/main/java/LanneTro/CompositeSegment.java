/*
 * Encodes and decodes a three-part structure under tag 48: a LongEncoder part, then a
 * SignatureAlgorithmParser part, then a BytesEncoder part. Both constructors set the same tag and
 * the same first two parts, and differ only in whether the last part gets a ByteSink3.
 */
package LanneTro;

class CompositeSegment extends AbstractEncoder {
   LongEncoder headerSegment;
   SignatureAlgorithmParser bodySegment;
   BytesEncoder footerSegment;

   public CompositeSegment() {
      this.headerSegment = new LongEncoder();
      this.bodySegment = new SignatureAlgorithmParser();
      this.expectedTag = 48;
      this.footerSegment = new BytesEncoder();
   }

   public CompositeSegment(ByteSink3 sink) {
      this.headerSegment = new LongEncoder();
      this.bodySegment = new SignatureAlgorithmParser();
      this.expectedTag = 48;
      this.footerSegment = new BytesEncoder(sink);
   }

   @Override
   public void encodeTo(DerEncoder buffer) throws SshException {
      // The parts are first written into a separate encoder so they can be wrapped as one element
      // with this tag before going into the caller's buffer. The order header, body, footer must
      // match the order decodeContent reads them in.
      DerEncoder out = new DerEncoder();
      this.headerSegment.writeTo(out);
      this.bodySegment.writeTo(out);
      this.footerSegment.writeTo(out);
      out.setTag(this.expectedTag);
      buffer.writeEncoded(out.buildEncoded());
   }

   @Override
   protected int decodeContent(byte[] bytes, int offset) {
      // Each part starts where the previous one stopped. If a part is not complete, its stop
      // position is returned at once and the later parts are not parsed; only after all three are
      // complete does skipEndOfContents run.
      int next = this.headerSegment.parse(bytes, offset);
      if (!this.headerSegment.complete) {
         return next;
      } else {
         int bodyNext = this.bodySegment.parse(bytes, next);
         if (!this.bodySegment.complete) {
            return bodyNext;
         } else {
            int footerNext = this.footerSegment.parse(bytes, bodyNext);
            if (!this.footerSegment.complete) {
               return footerNext;
            } else {
               return this.skipEndOfContents(bytes, footerNext);
            }
         }
      }
   }
}
