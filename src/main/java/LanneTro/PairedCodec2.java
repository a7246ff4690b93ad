/*
 * Encodes and decodes a BER SEQUENCE (tag 48) that holds a version integer followed by encrypted
 * content info. writeContent encodes both into a nested codec, tags it and writes the raw result
 * out. decodeContent reads the two in order, returns early at the first incomplete one, and calls
 * finish only after both are complete.
 */
package LanneTro;

class PairedCodec2 extends Asn1Object2 {
   AsnIntegerValue version = new AsnIntegerValue();
   EncryptedContentInfoSequence content = new EncryptedContentInfoSequence();

   public PairedCodec2() {
      this.expectedTag = 48;
   }

   @Override
   public void writeContent(AsnCodec codec) throws EncodingException {
      AsnCodec encoder = new AsnCodec();
      this.version.encode(encoder);
      this.content.encode(encoder);
      encoder.setTag(this.expectedTag);
      codec.writeRaw(encoder.buildOutput());
   }

   @Override
   protected int decodeContent(byte[] buffer, int startPosition) {
      int nPos = this.version.decode(buffer, startPosition);
      if (!this.version.complete) {
         return nPos;
      } else {
         nPos = this.content.decode(buffer, nPos);
         if (!this.content.complete) {
            return nPos;
         } else {
            nPos = this.finish(buffer, nPos);
            return nPos;
         }
      }
   }
}
