package LanneTro;

/**
 * Tag 48 (0x30) is a constructed SEQUENCE holding nameField followed by valueField.
 */
class SequenceStruct extends AbstractEncoder {
   DecodingStage nameField = new DecodingStage();
   EmptyRecord valueField = new EmptyRecord();

   public SequenceStruct() {
      this.expectedTag = 48;
   }

   @Override
   public void encodeTo(DerEncoder target) throws SshException {
      // The children are encoded into a scratch buffer first, so the outer tag and length can wrap
      // their full encoded size.
      DerEncoder buffer = new DerEncoder();
      this.nameField.encodeTo(buffer);
      this.valueField.encodeTo(buffer);
      buffer.setTag(this.expectedTag);
      ByteCursor3 encoded = buffer.buildEncoded();
      target.writeRawBytes(encoded);
   }

   @Override
   protected int decodeContent(byte[] data, int offset) {
      // Decoding stops at the first child whose complete flag is false and returns that child's position,
      // so later fields stay unread.
      int position = this.nameField.decode(data, offset);
      if (this.nameField.complete) {
         int next = this.valueField.decodeStep(data, position);
         if (!this.valueField.complete) {
            return next;
         } else {
            return this.skipEndOfContents(data, next);
         }
      } else {
         return position;
      }
   }
}
