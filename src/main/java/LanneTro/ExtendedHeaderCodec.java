/*
 * Encodes and decodes a sequence of version, digest algorithms, content, optional certificates
 * under tag 160, optional CRLs under tag 161 and signer infos. writeContent writes these parts in
 * that order into a temporary codec and wraps them with expectedTag. decodeContent reads them in
 * the same order and returns the offset it reached as soon as a part is incomplete. The optional
 * parts are detected by peeking at the next tag, and the checked flags make each test run once per
 * instance.
 */
package LanneTro;

class ExtendedHeaderCodec extends Asn1Object2
{
   AsnIntegerValue version = new AsnIntegerValue();
   DigestAlgorithmSet  digestAlgorithms = new DigestAlgorithmSet();
   SignedDataParser  content = new SignedDataParser();
   ExtendedCertificateSet  certificates = new ExtendedCertificateSet();
   AttributeBase  crls = new AttributeBase();
   SignerInfoSet  signerInfos = new SignerInfoSet();
   private boolean certificatesChecked = false;
   private boolean crlsChecked = false;

   public ExtendedHeaderCodec()
   {
     this.expectedTag = 48;
     this.certificates.expectedTag = 160;
     // CRLs start absent, so a new object encodes none unless setPresent(true) is called.
     this.crls.setPresent(false);
   }

   public ExtendedHeaderCodec(ByteWriter s)
   {
     // The field initializer's empty parser is replaced by one built around the given writer.
     this.content = new SignedDataParser(s);
     this.expectedTag = 48;
     this.certificates.expectedTag = 160;
     this.crls.setPresent(false);
   }

   @Override
   public void writeContent(AsnCodec out)
       throws PgpException
   {
     AsnCodec tmp = new AsnCodec();


     // The version is forced to 1 before every encode, overwriting any value that was set or
     // decoded.
     this.version.value = 1;
     this.version.encode(tmp);
     this.digestAlgorithms.encode(tmp);
     this.content.encode(tmp);

     if (this.certificates.isPresent()) {
       this.certificates.setTagNumber(160);
       this.certificates.encode(tmp);
     }
     if (this.crls.isPresent()) {
       this.crls.setTagNumber(161);
       this.crls.encode(tmp);
     }

     this.signerInfos.encode(tmp);

     tmp.setTag(this.expectedTag);
     out.writeEncoded(tmp.buildOutput());
   }


   @Override
   protected int decodeContent(byte[] buffer, int offset)
   {
     offset = this.version.decode(buffer, offset);
     if (!this.version.complete)
       return offset;
     offset = this.digestAlgorithms.decode(buffer, offset);
     if (!this.digestAlgorithms.complete)
       return offset;
     offset = this.content.decode(buffer, offset);
     if (!this.content.complete)
       return offset;
     if (!this.certificatesChecked) {
       // With no byte left at offset there is no tag to peek, so the check is put off and
       // certificatesChecked stays false.
       if (offset >= buffer.length)
         return offset;
       checkCertificates(buffer, offset);
     }

     if (this.certificates.isPresent()) {
       offset = this.certificates.decode(buffer, offset);
     }

     if (!this.crlsChecked) {
       if (offset >= buffer.length)
         return offset;
       checkCrls(buffer, offset);
     }

     if (this.crls.isPresent()) {
       offset = this.crls.decode(buffer, offset);
     }

     offset = this.signerInfos.decode(buffer, offset);
     if (!this.signerInfos.complete)
       return offset;
     return endDecode(buffer, offset);
   }

   private void checkCertificates(byte[] buffer, int offset)
   {
     if (peekTag(buffer, offset) == 160) {
       this.certificates.setPresent(true);
     }
     else {
       this.certificates.setPresent(false);
     }
     this.certificatesChecked = true;
   }

   private void checkCrls(byte[] buffer, int offset)
   {
     if (peekTag(buffer, offset) == 161) {
       this.crls.setPresent(true);
     }
     else {
       this.crls.setPresent(false);
     }
     this.crlsChecked = true;
   }
}
