/*
 * Encodes a DER collection of CertificateHolder children under tag 49 (a constructed SET).
 * encodeTo writes each child into a nested encoder, tags it and writes the built bytes to output.
 * createChild supplies the element type that decoding creates.
 */
package LanneTro;

class ExtendedCertificatesSequence extends TlvSequence {
   public ExtendedCertificatesSequence() {
      this.expectedTag = 49;
   }

   @Override
   public void encodeTo(DerEncoder output) throws SshException {
      DerEncoder content = new DerEncoder();

      for(int index = 0; index < this.children.size(); ++index) {
         // Children are checked only against AbstractEncoder before the cast to CertificateHolder;
         // code 222 reports a failed check.
         if (!(this.children.get(index) instanceof AbstractEncoder)) {
            throw new SshException(222, "Type validation error in ExtendedCertificatesAndCertificates.");
         }

         ((CertificateHolder)this.children.get(index)).encodeTo(content);
      }

      content.setTag(this.expectedTag);
      output.writeEncoded(content.buildEncoded());
   }

   @Override
   protected AbstractEncoder createChild() {
      return new CertificateHolder();
   }
}
