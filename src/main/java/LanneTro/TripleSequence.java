/*
 * ASN.1 SEQUENCE of three Asn1Object2 elements, encoded and decoded in fixed order. writeContent
 * encodes all three into a scratch codec, tags it and writes the result to danBuff. decodeContent
 * decodes them one after another from ptr, returning at the first element that is not complete.
 */
package LanneTro;

class TripleSequence extends Asn1Object2 {
   Asn1Object2 firstElement = new Asn1Object2();
   Asn1Object2 secondElement = new Asn1Object2();
   Asn1Object2 thirdElement = new Asn1Object2();

   public TripleSequence() {
      // 48 is the SEQUENCE tag; an element not yet complete stops decoding until more data comes.
      this.expectedTag = 48;
   }

   @Override
   public void writeContent(AsnCodec danBuff) throws PgpException {
      AsnCodec derCodingBuff = new AsnCodec();
      this.firstElement.encode(derCodingBuff);
      this.secondElement.encode(derCodingBuff);
      this.thirdElement.encode(derCodingBuff);
      derCodingBuff.setTag(this.expectedTag);
      danBuff.writeRaw(derCodingBuff.buildOutput());
   }

   @Override
   protected int decodeContent(byte[] danEncoded, int ptr) {
      ptr = this.firstElement.decode(danEncoded, ptr);
      if (!this.firstElement.complete) {
         return ptr;
      } else {
         ptr = this.secondElement.decode(danEncoded, ptr);
         if (!this.secondElement.complete) {
            return ptr;
         } else {
            ptr = this.thirdElement.decode(danEncoded, ptr);
            // Once all three elements are complete, decodeRemaining handles the bytes that follow
            // them.
            return !this.thirdElement.complete ? ptr : this.decodeRemaining(danEncoded, ptr);
         }
      }
   }
}
