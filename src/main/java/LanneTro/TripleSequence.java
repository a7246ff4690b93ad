package LanneTro;

class TripleSequence extends Asn1Object2 {
   Asn1OptionalElement firstElement = new Asn1OptionalElement();
   Asn1OptionalElement secondElement = new Asn1OptionalElement();
   Asn1OptionalElement thirdElement = new Asn1OptionalElement();

   public TripleSequence() {
      // 48 is the SEQUENCE tag; each of the three elements may be absent.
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
      if (!this.firstElement.present) {
         return ptr;
      } else {
         ptr = this.secondElement.decode(danEncoded, ptr);
         if (!this.secondElement.present) {
            return ptr;
         } else {
            ptr = this.thirdElement.decode(danEncoded, ptr);
            return !this.thirdElement.present ? ptr : this.decodeRemaining(danEncoded, ptr);
         }
      }
   }
}
