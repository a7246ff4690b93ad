/*
 * Writes an ASN.1 SEQUENCE of three items: version 0; an algorithm SEQUENCE holding the EC
 * public-key OID and curveOid; and an OCTET STRING. That OCTET STRING wraps a SEQUENCE of version
 * 1 and the publicKey bytes, themselves written as an OCTET STRING.
 */
package LanneTro;

class EcSubjectPublicKeyInfo extends Asn1Object2 {
   String curveOid;
   byte[] publicKey;

   public EcSubjectPublicKeyInfo() {
      // 48 (0x30) is the universal SEQUENCE tag.
      this.expectedTag = 48;
   }

   @Override
   public void writeContent(AsnCodec out) throws EncodingException {
      AsnCodec algSeq = new AsnCodec();
      algSeq.setSequenceTag();
      algSeq.writeOid("1.2.840.10045.2.1");
      algSeq.writeOid(this.curveOid);
      AsnCodec keySeq = new AsnCodec();
      keySeq.setSequenceTag();
      keySeq.writeInteger(1);
      keySeq.writeTagged(this.publicKey, 4);
      AsnCodec spki = new AsnCodec();
      spki.setSequenceTag();
      spki.writeInteger(0);
      spki.writeRaw(algSeq.buildOutput());
      spki.writeTagged(keySeq.toByteArray(), 4);
      out.writeRaw(spki.buildOutput());
   }
}
