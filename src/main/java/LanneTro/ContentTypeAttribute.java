/*
 * Encodes and decodes a structure under outer tag 48 that holds an object identifier followed by a
 * value whose type depends on that identifier.
 */
package LanneTro;

class ContentTypeAttribute extends Asn1Type {
   OidDecoder oidDecoder = new OidDecoder();
   ChainedCodec2 valueCodec = new ChainedCodec2(160);

   public ContentTypeAttribute() {
      this.tag = 48;
   }

   @Override
   public void encode(BerCodec target) throws DriverException {
      // The children are encoded into a separate codec first, so the combined bytes can be wrapped
      // with the outer tag before they are written raw into the target.
      BerCodec codec = new BerCodec();
      this.oidDecoder.encode(codec);
      this.valueCodec.encode(codec);
      codec.setTag(this.tag);
      byte[] encoded = codec.toBytes();
      target.writeRaw(encoded);
   }

   @Override
   protected int decodeContent(byte[] data, int offset) {
      int position = this.oidDecoder.decode(data, offset);
      // When the identifier or the value fails to decode, the position reached so far is returned
      // without calling finishDecode.
      if (this.oidDecoder.decoded) {
         Object unused = null;
         // The OID selects the value type. An OID that is not recognised is an error.
         if (this.oidDecoder.oid.equals("1.3.6.1.4.1.311.20.2.3")) {
            position = this.valueCodec.decodeWith(data, position, new PrincipalNameValue());
            if (!this.valueCodec.decoded) {
               return position;
            }
         } else if (this.oidDecoder.oid.equals("1.3.6.1.4.1.311.25.1")) {
            position = this.valueCodec.decodeWith(data, position, new BinaryValue3());
            if (!this.valueCodec.decoded) {
               return position;
            }
         } else {
            throw new DriverException(224, "Unrecognized Content-Type object identifier " + this.oidDecoder.oid);
         }

         return this.finishDecode(data, position);
      } else {
         return position;
      }
   }
}
