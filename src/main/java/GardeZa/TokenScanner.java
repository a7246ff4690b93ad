/*
 * Encodes and decodes a tagged structure made of three required parts followed by one optional
 * part carrying tag 160. Encoding writes the parts in order into a temporary codec and wraps the
 * result under expectedTag. Decoding runs the stage decoders in turn, each starting where the
 * previous one stopped, and checks for the optional part once.
 */
package GardeZa;

class TokenScanner extends GeneralNameValue {
   IntegerField2 stage1 = new IntegerField2();
   RdnSequence6 stage2 = new RdnSequence6();
   CertInfo stage3 = new CertInfo();
   AttributeValueSet2 stage4 = new AttributeValueSet2();
   private boolean escapeSeen = false;

   public TokenScanner() {
      // The outer tag is 48; the optional part starts as absent and expects tag 160.
      this.expectedTag = 48;
      this.stage4.setLengthKnown(false);
      this.stage4.expectedTag = 160;
   }

   @Override
   public void encodeTo(BerCodec encoder) throws ApiException {
      BerCodec tmpCodec = new BerCodec();
      this.stage1.encodeTo(tmpCodec);
      this.stage2.encodeTo(tmpCodec);
      this.stage3.encodeTo(tmpCodec);
      if (this.stage4.isLengthKnown()) {
         // The tag is set to 160 again before encoding, so the optional part is only ever written
         // under that tag.
         this.stage4.setTag(160);
         this.stage4.encodeTo(tmpCodec);
      }

      tmpCodec.setIdentifier(this.expectedTag);
      encoder.appendPacket(tmpCodec.buildPacket());
   }

   @Override
   protected int decodeContent(byte[] buffer, int pos) {
      // Where this structure's content ends, from the length already read.
      int end = pos + this.length;
      int pos2 = this.stage1.decode(buffer, pos);
      // When a stage is not done, decoding stops there and returns the position reached.
      if (!this.stage1.done) {
         return pos2;
      } else {
         int pos3 = this.stage2.decode(buffer, pos2);
         if (!this.stage2.done) {
            return pos3;
         } else {
            int pos4 = this.stage3.decode(buffer, pos3);
            if (!this.stage3.done) {
               return pos4;
            } else {
               // Reaching the end right after the third part means the optional part is absent.
               if (pos4 == end) {
                  pos4 = this.decodeEnd(buffer, pos4);
               } else {
                  // escapeSeen limits the tag check to a single time; at the end of the buffer the
                  // method returns without marking, so the check stays pending.
                  if (!this.escapeSeen) {
                     if (pos4 >= buffer.length) {
                        return pos4;
                     }

                     this.markEscape(buffer, pos4);
                  }

                  if (this.stage4.isLengthKnown()) {
                     pos4 = this.stage4.decode(buffer, pos4);
                  }

                  pos4 = this.decodeEnd(buffer, pos4);
               }

               return pos4;
            }
         }
      }
   }

   // The optional trailing element is recognised by its context tag 160.
   private void markEscape(byte[] buffer, int pos) {
      if (this.unsignedByteAt(buffer, pos) == 160) {
         this.stage4.setLengthKnown(true);
      }

      this.escapeSeen = true;
   }
}
