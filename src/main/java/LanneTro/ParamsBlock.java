/*
 * Packs flags and level as two ints plus optional extra bytes into the block body, and reads them
 * back in the same order.
 */
package LanneTro;

class ParamsBlock extends BinaryBlock {
   private int flags = 0;
   private int level = 0;
   private byte[] extraData = null;

   @Override
   public byte[] b() {
      PacketBuffer buffer = new PacketBuffer();
      buffer.writeInt(this.flags);
      buffer.writeInt(this.level);
      if (this.extraData != null) {
         buffer.writeBytes(this.extraData);
      }

      this.b(7);
      this.b(buffer.toByteArray());
      return super.b();
   }

   @Override
   public void a(byte[] data) {
      super.a(data);
      PacketBuffer buffer = new PacketBuffer(this.f());
      this.flags = buffer.readInt();
      this.level = buffer.readInt();
      // extraData is only set when bytes remain, so otherwise it keeps its earlier value.
      if (buffer.getRemaining() > 0) {
         this.extraData = buffer.readRemaining();
      }

   }
}
