/*
 * Encodes and decodes a SEQUENCE (tag 48) of an identifier, a second field and an optional
 * extension. Decoding is staged and resumable: it returns early while a field is incomplete, and
 * before the extension it peeks once at the next tag byte to configure how the extension is
 * checked. The extension is written and read only when it reports itself present.
 */
package GardeZa;

class BerSequence extends GeneralNameValue {
   SignatureAlgorithm identifier = new SignatureAlgorithm();
   ContentInfoParser lengthField = new ContentInfoParser();
   DatabaseConnection extension = new DatabaseConnection();
   private boolean tagChecked = false;

   public BerSequence() {
      this.expectedTag = 48;
   }

   @Override
   public void encodeTo(BerCodec out) throws ApiException {
      BerCodec buffer = new BerCodec();
      this.identifier.encodeTo(buffer);
      this.lengthField.encodeTo(buffer);
      if (this.extension.isPresent()) {
         this.extension.encodeTo(buffer);
      }

      buffer.setIdentifier(this.expectedTag);
      byte[] encoded = buffer.buildPacket();
      out.appendPacket(encoded);
   }

   @Override
   protected int decodeContent(byte[] data, int offset) {
      int pos = this.identifier.decode(data, offset);
      if (!this.identifier.done) {
         return pos;
      } else {
         pos = this.lengthField.decodeFrom(data, pos);
         if (!this.lengthField.complete) {
            return pos;
         } else {
            // The peek runs once per object; if no byte is available yet, the flag stays false so
            // a later resumed call retries it.
            if (!this.tagChecked) {
               if (pos >= data.length) {
                  return pos;
               }

               this.checkSequenceTag(data, pos);
            }

            if (this.extension.isPresent()) {
               pos = this.extension.decodeFrom(data, pos);
            }

            return this.decodeEnd(data, pos);
         }
      }
   }

   private void checkSequenceTag(byte[] data, int pos) {
      // A next byte of 48 means a nested SEQUENCE follows, which switches the extension into type
      // checking.
      if (unsignedByteAt(data, pos) == 48) {
         this.extension.setCheckType(true);
      }

      this.tagChecked = true;
   }
}
