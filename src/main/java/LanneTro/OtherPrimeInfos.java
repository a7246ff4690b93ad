package LanneTro;

/**
 * DER SEQUENCE (tag 48) of OtherPrimeInfo entries; it stood in RecordConsumer.java under that name.
 */
class OtherPrimeInfos extends SequenceDecoder {
   public OtherPrimeInfos() {
      this.expectedTag = 48;
   }

   @Override
   public void encodeTo(DerWriter3 output) throws ConfigException {
      DerWriter3 content = new DerWriter3();

      for(int i = 0; i < this.children.size(); ++i) {
         if (!(this.children.get(i) instanceof ChainedCodec)) {
            throw new ConfigException(222, "Type validation error in OtherPrimeInfos.");
         }

         ((ChainedCodec)this.children.get(i)).encodeTo(content);
      }

      content.setTagNumber(this.expectedTag);
      output.writeEncoded(content.finish());
   }

   @Override
   protected BerDecoder newChild() {
      return new ChainedCodec();
   }
}
