package LanneTro;

class RecordConsumer extends AbstractSequence {
   public RecordConsumer() {
      this.tag = 48;
   }

   @Override
   public void encodeTo(Asn1Stream output) throws ConfigException {
      Asn1Stream content = new Asn1Stream();

      for(int i = 0; i < this.children.size(); ++i) {
         if (!(this.children.get(i) instanceof OtherPrimeInfo)) {
            throw new ConfigException(222, "Type validation error in OtherPrimeInfos.");
         }

         ((ChainedCodec)this.children.get(i)).encodeTo(content);
      }

      content.setTagNumber(this.tag);
      output.writeEncoded(content.finish());
   }

   @Override
   protected AsnNodeBase newChild() {
      return new OtherPrimeInfo();
   }
}
