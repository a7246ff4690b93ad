package GardeZa;

/**
 * Decodes and encodes a tagged sequence with seven fixed members in order. The first member is
 * optional and is followed by three optional trailing blocks with tags 161, 162 and 163.
 */
class MarkedSectionCodec extends GeneralNameValue {
   ElementBase b1 = new ElementBase(160);
   PlaceholderBase b2 = new PlaceholderBase();
   SignatureAlgorithm b3 = new SignatureAlgorithm();
   ElementBlock b4 = new ElementBlock();
   DualStageFilter b5 = new DualStageFilter();
   ElementBlock b6 = new ElementBlock();
   CertInfo b7 = new CertInfo();
   TaggedBlock b8 = new TaggedBlock();
   TaggedBlock b9 = new TaggedBlock();
   TaggedBlock b10 = new TaggedBlock();
   private boolean decoded8 = false;
   private boolean decoded9 = false;
   private boolean decoded10 = false;

   public MarkedSectionCodec() {
      this.expectedTag = 48;
      this.b8.setTagNumber(161);
      this.b9.setTagNumber(162);
      this.b10.setTagNumber(163);
      this.b8.setPresent(false);
      this.b9.setPresent(false);
      this.b10.setPresent(false);
      // The first block is only written when its length is known. Decoding clears that flag when
      // the leading byte is not 160.
      this.b1.algorithm = new ExtensionsBlock();
   }

   public void encodeTo(BerCodec encoder) throws ApiException {
      BerCodec contents = new BerCodec();
      if(this.b1.lengthKnown) {
         this.b1.encodeTo(contents);
      }

      this.b2.encodeTo(contents);
      this.b3.encodeTo(contents);
      this.b4.encodeTo(contents);
      this.b5.encodeTo(contents);
      this.b6.encodeTo(contents);
      this.b7.encodeTo(contents);
      // Set after the fixed members so the outer packet carries tag 48. The optional blocks are
      // appended to the same contents.
      contents.setIdentifier(this.expectedTag);
      if(this.b8.isPresent()) {
         // The tag is set again before encoding in case it was changed after construction.
         this.b8.setTagNumber(161);
         this.b8.encodeTo(contents);
      }

      if(this.b9.isPresent()) {
         this.b9.setTagNumber(162);
         this.b9.encodeTo(contents);
      }

      if(this.b10.isPresent()) {
         this.b10.setTagNumber(163);
         this.b10.encodeTo(contents);
      }

      encoder.appendBytes(contents.buildPacket());
   }

   protected int decodeContent(byte[] data, int position) {
      if(position >= data.length) {
         return position;
      }

      // The first member is present only when the next byte is 160. Otherwise it is marked absent
      // and decoding continues at the same position.
      if(unsignedByteAt(data, position) == 160) {
         position = this.b1.decodeAt(data, position);
      } else {
         this.b1.setLengthKnown(false);
      }

      int length = this.b2.decodeAt(data, position);
      // Each member that is not done stops decoding at its reached position, so a later call can
      // resume with more data.
      if(!this.b2.done) {
         return length;
      }

      length = this.b3.decodeAt(data, length);
      if(!this.b3.done) {
         return length;
      }

      length = this.b4.decodeAt(data, length);
      if(!this.b4.done) {
         return length;
      }

      length = this.b5.decodeAt(data, length);
      if(!this.b5.done) {
         return length;
      }

      length = this.b6.decodeAt(data, length);
      if(!this.b6.done) {
         return length;
      }

      length = this.b7.decodeAt(data, length);
      if(!this.b7.done) {
         return length;
      }

      // The decodedN flags make each presence check run once. A resumed decode does not re-test
      // the byte at a position it has already moved past.
      if(!this.decoded8) {
         // Running out of data before an optional tag leaves its flag unset, so the check is
         // retried when more bytes arrive.
         if(length >= data.length) {
            return length;
         }
         this.markBlock161(data, length);
      }

      if(this.b8.isPresent()) {
         length = this.b8.decodeAt(data, length);
      }

      if(!this.decoded9) {
         if(length >= data.length) {
            return length;
         }
         this.markBlock162(data, length);
      }

      if(this.b9.isPresent()) {
         length = this.b9.decodeAt(data, length);
      }

      if(!this.decoded10) {
         if(length >= data.length) {
            return length;
         }
         this.markBlock163(data, length);
      }

      if(this.b10.isPresent()) {
         length = this.b10.decodeAt(data, length);
      }

      return this.decodeEnd(data, length);
   }

   private void markBlock161(byte[] data, int position) {
      if(unsignedByteAt(data, position) == 161) {
         this.b8.setPresent(true);
      }

      this.decoded8 = true;
   }

   private void markBlock162(byte[] data, int position) {
      if(unsignedByteAt(data, position) == 162) {
         this.b9.setPresent(true);
      }

      this.decoded9 = true;
   }

   private void markBlock163(byte[] data, int position) {
      if(unsignedByteAt(data, position) == 163) {
         this.b10.setPresent(true);
      }

      this.decoded10 = true;
   }
}
