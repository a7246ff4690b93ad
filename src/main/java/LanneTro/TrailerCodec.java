package LanneTro;

/**
 * EncryptedContentInfo ::= SEQUENCE { contentType ContentType, contentEncryptionAlgorithm
 * ContentEncryptionAlgorithmIdentifier, encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL },
 * the trailer of an EnvelopedData (CompositeFilter). Given a writer, the encrypted content is
 * passed on to it as it arrives instead of being kept here.
 */
class TrailerCodec extends Asn1Object2 {
   ObjectIdentifierType contentType = new ObjectIdentifierType();
   AlgorithmParamsReader algorithm = new AlgorithmParamsReader();
   EmptyParams encryptedContent;

   public TrailerCodec() {
      expectedTag = 0x30;
      encryptedContent = new EmptyParams();
      // [0] IMPLICIT OCTET STRING
      encryptedContent.setExpectedTag(0x80);
   }

   public TrailerCodec(ByteWriter e) {
      expectedTag = 0x30;
      encryptedContent = new EmptyParams(e);
      encryptedContent.setExpectedTag(0x80);
   }

   @Override
   public void writeContent(AsnCodec buf) throws EncodingException {
      AsnCodec temp = new AsnCodec();
      contentType.encodeTo(temp);
      algorithm.encodeTo(temp);
      if (encryptedContent.isPresent())
         encryptedContent.encodeTo(temp);
      temp.setTag(expectedTag);
      buf.writeEncoded(temp.buildOutput());
   }

   @Override
   protected int decodeContent(byte[] src, int offset) {
      offset = contentType.decodeFrom(src, offset);
      if (!contentType.complete)
         return offset;

      offset = algorithm.decodeFrom(src, offset);
      if (!algorithm.complete)
         return offset;

      if (!encryptedContent.complete && encryptedContent.isPresent()) {
         // The encrypted content is optional: it is absent when the sequence ends after the
         // algorithm, at its end of contents (indefinite) or at its length (definite).
         if (indefinite) {
            if (offset + 1 >= src.length)
               return offset;
            if (src[offset] == 0 && src[offset + 1] == 0)
               encryptedContent.setPresent(false);
         } else if (contentType.headerLength + contentType.bodyLength
               + algorithm.headerLength + algorithm.bodyLength >= bodyLength) {
            encryptedContent.setPresent(false);
         }
      }

      if (encryptedContent.isPresent()) {
         offset = encryptedContent.decodeFrom(src, offset);
         if (!encryptedContent.complete)
            return offset;
      }

      return decodeRemainder(src, offset);
   }
}
