/*
 * Encodes and decodes a SEQUENCE (tag 48) holding a content-type OID followed by a field under
 * context tag 160. Encoding writes both fields into a scratch buffer, then wraps it with the
 * sequence tag and appends the result to the caller's buffer. Decoding can resume: each step
 * returns the position reached and stops early while a field reports itself incomplete.
 */
package GardeZa;

class BerContentInfo extends AsnDecoder {
   DefaultFormatter contentTypeOid = new DefaultFormatter();
   TaggedCodec contentField = new TaggedCodec(160);

   public BerContentInfo() {
      this.expectedTag = 48;
   }

   @Override
   public void encodeTo(DerBuffer out) throws ProtocolException {
      DerBuffer buffer = new DerBuffer();
      this.contentTypeOid.encodeTo(buffer);
      this.contentField.encodeTo(buffer);
      // The tag is set only after both fields are in the buffer, so the built encoding wraps all
      // of them.
      buffer.setEncodeTag(this.expectedTag);
      ByteBuffer2 encoded = buffer.buildEncoding();
      out.appendEncoded(encoded);
   }

   @Override
   protected int decodeContent(byte[] data, int offset) {
      int pos = this.contentTypeOid.decodeFrom(data, offset);
      if (!this.contentTypeOid.complete) {
         return pos;
      } else {
         Object content = null;
         // Only this OID's content is decoded; any other OID throws.
         if (this.contentTypeOid.oid.equals("1.2.840.113549.1.9.22.1")) {
            pos = this.contentField.decodeWith(data, pos, new ExtendedTx());
            if (!this.contentField.complete) {
               return pos;
            }
         } else {
            throw new ProtocolException(224, "Unrecognized Content-Type object identifier " + this.contentTypeOid.oid);
         }

         return this.skipEndOfContents(data, pos);
      }
   }
}
