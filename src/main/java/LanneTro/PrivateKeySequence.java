/*
 * Encodes and decodes an ASN.1 SEQUENCE (tag 48) of two fields, in order.
 */
package LanneTro;

class PrivateKeySequence extends Asn1Object {
   Adler32 firstPart;
   IntegerField secondPart;

   public PrivateKeySequence() {
      this.firstPart = new Adler32();
      this.secondPart = new IntegerField();
      this.tag = 48;
   }

   @Override
   public void encodeTo(FieldWriter output) throws ServiceException {
      // Both fields are encoded into a separate writer first, so the sequence tag can be applied
      // to their combined content.
      FieldWriter content = new FieldWriter();
      this.firstPart.encode(content);
      this.secondPart.encode(content);
      content.setTagByte(this.tag);
      output.append(content.buildEncoding());
   }

   @Override
   protected int readContent(byte[] sourceData, int offset) {
      // Decoding stops at the first field that is not finished and returns its offset; when both
      // fields are done, any end-of-contents marker after them is skipped.
      int containerStart = this.firstPart.decode(sourceData, offset);
      if (!this.firstPart.decoded) {
         return containerStart;
      } else {
         int containerEnd = this.secondPart.decode(sourceData, containerStart);
         return !this.secondPart.complete ? containerEnd : this.skipEndOfContents(sourceData, containerEnd);
      }
   }
}
