package LanneTro;

/**
 * Tag 48 (0x30) is a constructed SEQUENCE holding nameField followed by valueField.
 */
class SequenceStruct extends AbstractEncoder {
   DecodingStage nameField = new DecodingStage();
   EmptyRecord valueField = new EmptyRecord();

   public SequenceStruct() {
      this.k = 48;
   }

   @Override
   public void a(DerEncoder target) throws SshException {
      // The children are encoded into a scratch buffer first, so the outer tag and length can wrap
      // their full encoded size.
      DerEncoder buffer = new DerEncoder();
      this.nameField.a(buffer);
      this.valueField.a(buffer);
      buffer.setTag(this.k);
      ByteCursor3 encoded = buffer.buildEncoded();
      target.writeRawBytes(encoded);
   }

   @Override
   protected int a(byte[] data, int offset) {
      // Decoding stops at the first child whose t flag is false and returns that child's position,
      // so later fields stay unread.
      int position = this.nameField.decode(data, offset);
      if (this.nameField.t) {
         int next = this.valueField.b(data, position);
         if (!this.valueField.t) {
            return next;
         } else {
            return this.f(data, next);
         }
      } else {
         return position;
      }
   }
}
