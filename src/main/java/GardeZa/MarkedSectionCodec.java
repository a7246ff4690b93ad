/*
 * Encodes and decodes one BER SEQUENCE (tag 0x30) of fields in fixed order: an optional version
 * wrapped in tag 160, then serial number, signature, issuer, validity, subject and public key
 * info, then up to three optional blocks tagged 161, 162 and 163. Encoding builds the contents in
 * a separate BerCodec and appends the finished packet. Decoding stops at the first required field
 * that is not done and returns the position reached. The decoded flags make each optional block's
 * presence test run once, and only when a byte is there to test.
 */
package GardeZa;

class MarkedSectionCodec extends GeneralNameValue {
   TaggedField version = new TaggedField(160);
   PlaceholderBase serialNumber = new PlaceholderBase();
   SignatureAlgorithm signature = new SignatureAlgorithm();
   RdnSequence6 issuer = new RdnSequence6();
   DualStageFilter validity = new DualStageFilter();
   RdnSequence6 subject = new RdnSequence6();
   CertInfo publicKeyInfo = new CertInfo();
   TaggedBlock b8 = new TaggedBlock();
   TaggedBlock b9 = new TaggedBlock();
   TaggedBlock extensions = new TaggedBlock();
   /**
    * Set once the presence test for the matching optional block has run, whether or not the block
    * was found.
    */
   private boolean decoded8 = false;
   private boolean decoded9 = false;
   private boolean decoded10 = false;

   public MarkedSectionCodec() {
      this.expectedTag = 48;
      this.b8.setTagNumber(161);
      this.b9.setTagNumber(162);
      this.extensions.setTagNumber(163);
      // Optional blocks start absent; decoding marks them present when their tag appears, and
      // encodeTo skips any that are not.
      this.b8.setPresent(false);
      this.b9.setPresent(false);
      this.extensions.setPresent(false);
      this.version.algorithm = new IntegerField2();
   }

   public void encodeTo(BerCodec encoder) throws ApiException {
      BerCodec contents = new BerCodec();
      // Decoding clears lengthKnown when no tag 160 leads the data, so a value decoded without a
      // version is encoded without one too.
      if(this.version.lengthKnown) {
         this.version.encodeTo(contents);
      }

      this.serialNumber.encodeTo(contents);
      this.signature.encodeTo(contents);
      this.issuer.encodeTo(contents);
      this.validity.encodeTo(contents);
      this.subject.encodeTo(contents);
      this.publicKeyInfo.encodeTo(contents);
      contents.setIdentifier(this.expectedTag);
      if(this.b8.isPresent()) {
         // The tag number is set again before each write, so the block is written with 161
         // whatever tag it held before.
         this.b8.setTagNumber(161);
         this.b8.encodeTo(contents);
      }

      if(this.b9.isPresent()) {
         this.b9.setTagNumber(162);
         this.b9.encodeTo(contents);
      }

      if(this.extensions.isPresent()) {
         this.extensions.setTagNumber(163);
         this.extensions.encodeTo(contents);
      }

      encoder.appendBytes(contents.buildPacket());
   }

   protected int decodeContent(byte[] data, int position) {
      if(position >= data.length) {
         return position;
      }

      if(unsignedByteAt(data, position) == 160) {
         position = this.version.decodeAt(data, position);
      } else {
         this.version.setLengthKnown(false);
      }

      int length = this.serialNumber.decodeAt(data, position);
      if(!this.serialNumber.done) {
         return length;
      }

      length = this.signature.decodeAt(data, length);
      if(!this.signature.done) {
         return length;
      }

      length = this.issuer.decodeAt(data, length);
      if(!this.issuer.done) {
         return length;
      }

      length = this.validity.decodeAt(data, length);
      if(!this.validity.done) {
         return length;
      }

      length = this.subject.decodeAt(data, length);
      if(!this.subject.done) {
         return length;
      }

      length = this.publicKeyInfo.decodeAt(data, length);
      if(!this.publicKeyInfo.done) {
         return length;
      }

      // At the end of the data this returns before testing, leaving the flag clear so the test
      // runs on a later call.
      if(!this.decoded8) {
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

      if(this.extensions.isPresent()) {
         length = this.extensions.decodeAt(data, length);
      }

      return this.decodeEnd(data, length);
   }

   /**
    * Tests only the byte at position; the flag is set either way.
    */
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
         this.extensions.setPresent(true);
      }

      this.decoded10 = true;
   }
}
