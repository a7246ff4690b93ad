package LanneTro;

class PairedCodec2 extends Asn1Object2 {
   CertificateVersion version = new CertificateVersion();
   Asn1Content content = new Asn1Content();

   public PairedCodec2() {
      this.tag = 48;
   }

   @Override
   public void encode(AsnCodec codec) throws EncodingException {
      AsnCodec encoder = new AsnCodec();
      this.version.encode(encoder);
      this.content.encode(encoder);
      encoder.setTag(this.tag);
      codec.writeRaw(encoder.buildOutput());
   }

   @Override
   protected int decodeBody(byte[] buffer, int startPosition) {
      int nPos = this.version.decode(buffer, startPosition);
      if (!this.version.decoded) {
         return nPos;
      } else {
         nPos = this.content.decode(buffer, nPos);
         if (!this.content.decoded) {
            return nPos;
         } else {
            nPos = this.finish(buffer, nPos);
            return nPos;
         }
      }
   }
}
