/*
 * Encodes and decodes one tagged structure made of three child codecs in a fixed order: an integer
 * header, a body and a trailer. Writing encodes each child into a scratch codec, tags it and
 * appends it; reading decodes them in the same order.
 */
package LanneTro;

class CompositeFilter extends Asn1Object2 {

   AsnIntegerValue headerCodec = new AsnIntegerValue();
   BodyCodec bodyCodec = new BodyCodec();
   TrailerCodec trailerCodec;
   
   public CompositeFilter() {
      expectedTag = 0x30;
      trailerCodec = new TrailerCodec();
   }

   public CompositeFilter(ByteWriter e) {
      expectedTag = 0x30;
      trailerCodec = new TrailerCodec(e);
   }

   @Override
   public void writeContent(AsnCodec buf) throws EncodingException {
      AsnCodec temp = new AsnCodec();

      headerCodec.encodeTo(temp);
      bodyCodec.encodeTo(temp);
      trailerCodec.encodeTo(temp);

      //set the tag and add to the stream
      temp.setTag(expectedTag);
      buf.writeEncoded(temp.buildOutput());

   }

   @Override
   protected int decodeContent(byte[] src, int offset) {
      offset = headerCodec.decodeFrom(src, offset);

      // An incomplete child ends decoding here and returns the offset it reached, so later
      // children are not read.
      if(headerCodec.complete == false)
         return offset;

      offset = bodyCodec.decodeFrom(src, offset);

      if(bodyCodec.complete == false)
         return offset;

      offset = trailerCodec.decodeFrom(src, offset);

      if(trailerCodec.complete == false)
         return offset;

      return decodeRemainder(src, offset);
   }

}
