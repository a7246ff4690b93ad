/*
 * Message frame whose payload is one int count. toBytes writes count, then sets type 3 and the
 * payload before FrameBase frames it. parse lets FrameBase split the frame before reading count
 * back.
 */
package LanneTro;

class CounterMessage extends FrameBase {
   private int count = 0;

   public void setCount(int count) {
      this.count = count;
   }

   public int getCount() {
      return this.count;
   }

   @Override
   public byte[] toBytes() {
      SshBuffer buffer = new SshBuffer();
      buffer.writeInt(this.count);
      this.setType(3);
      this.setPayload(buffer.toByteArray());
      return super.toBytes();
   }

   @Override
   public void parse(byte[] data) {
      super.parse(data);
      SshBuffer buffer = new SshBuffer(this.getPayload());
      this.count = buffer.readInt();
   }
}
