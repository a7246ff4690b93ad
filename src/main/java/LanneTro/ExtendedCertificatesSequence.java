package LanneTro;

class ExtendedCertificatesSequence extends TlvSequence {
   public ExtendedCertificatesSequence() {
      this.tag = 49;
   }

   @Override
   public void encode(DerEncoder output) throws SshException {
      DerEncoder content = new DerEncoder();

      for(int index = 0; index < this.children.size(); ++index) {
         if (!(this.children.get(index) instanceof AbstractEncoder)) {
            throw new SshException(222, "Type validation error in ExtendedCertificatesAndCertificates.");
         }

         ((CertificateHolder)this.children.get(index)).encode(content);
      }

      content.setTag(this.tag);
      output.writeEncoded(content.buildEncoded());
   }

   @Override
   protected AbstractEncoder createChild() {
      return new CertificateHolder();
   }
}
