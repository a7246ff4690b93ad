package GardeZa;

/**
 * A SubjectPublicKeyInfo (tag 48): the key's algorithm identifier and the key as a BIT STRING.
 * Once decoded, key holds the key read out of the bit string by the algorithm: the modulus and
 * exponent sequence for RSA, the y INTEGER for DSA, and the raw point for EC and EdDSA keys.
 */
class CertInfo extends GeneralNameValue {
   SignatureAlgorithm algorithm = new SignatureAlgorithm();
   BytePacket keyBits = new BytePacket();
   GeneralNameValue key = null;

   public CertInfo() {
      this.expectedTag = 48;
   }

   @Override
   public void encodeTo(BerCodec out) throws BerException {
      BerCodec buffer = new BerCodec();
      this.algorithm.encodeTo(buffer);
      this.keyBits.encodeTo(buffer);
      buffer.setIdentifier(this.expectedTag);
      out.appendPacket(buffer.buildPacket());
   }

   @Override
   protected int decodeContent(byte[] data, int offset) {
      int pos = this.algorithm.decodeAt(data, offset);
      if (!this.algorithm.done) {
         return pos;
      }
      pos = this.keyBits.decodeAt(data, pos);
      if (!this.keyBits.done) {
         return pos;
      }
      return this.decodeEnd(data, pos);
   }

   @Override
   protected void onComplete() {
      // The first octet of the bit string counts its unused bits; the key starts after it.
      byte[] bits = this.keyBits.payload;
      String oid = this.algorithm.algorithm.oid;
      if ("1.2.840.113549.1.1.1".equals(oid)) {
         this.key = new DualFieldSequence();
         this.key.decodeAt(bits, 1);
      } else if ("1.2.840.10040.4.1".equals(oid)) {
         this.key = new FieldEncoder();
         this.key.decodeAt(bits, 1);
      } else {
         byte[] point = ByteUtil.slice(bits, 1, bits.length - 1);
         this.key = new BytePacket(point);
         this.key.content = point;
      }
   }
}
