/*
 * An ASN.1 structure with tag 48 made of a version, an algorithm and a payload, encoded and
 * decoded in that order.
 */
package LanneTro;

class SequenceEncoder extends Asn1Object2 {
   ChainedSection version = new ChainedSection();
   AlgorithmParamsReader algorithm = new AlgorithmParamsReader();
   BinaryDataNode payload = new BinaryDataNode();

   public SequenceEncoder() {
      this.expectedTag = 48;
   }

   @Override
   public void writeContent(AsnCodec output) throws PgpException {
      // The children are encoded into a separate codec, which is then tagged and appended to the
      // output as raw bytes.
      AsnCodec content = new AsnCodec();
      this.version.encodeTo(content);
      this.algorithm.encodeTo(content);
      this.payload.write(content);
      content.setTag(this.expectedTag);
      output.writeRaw(content.buildOutput());
   }

   @Override
   protected int decodeContent(byte[] data, int offset) {
      // Each child decodes from the offset the previous one returned. An incomplete child returns
      // its offset at once, so finishDecode runs only after all three children complete.
      int afterVersion = this.version.decode(data, offset);
      if (!this.version.complete) {
         return afterVersion;
      } else {
         int afterAlgorithm = this.algorithm.decode(data, afterVersion);
         if (!this.algorithm.complete) {
            return afterAlgorithm;
         } else {
            int afterPayload = this.payload.decode(data, afterAlgorithm);
            if (!this.payload.complete) {
               return afterPayload;
            } else {
               return this.finishDecode(data, afterPayload);
            }
         }
      }
   }
}
