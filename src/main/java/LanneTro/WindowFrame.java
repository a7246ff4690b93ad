package LanneTro;

/**
 * A WINDOW_UPDATE frame: the 31-bit number of bytes the receiver adds to its flow-control window.
 */
class WindowFrame extends FrameBase {
   private int increment = 0;

   public void setIncrement(int increment) {
      this.increment = increment;
   }

   @Override
   public byte[] encode() {
      SshBuffer buffer = new SshBuffer();
      buffer.writeInt(this.increment & 0x7FFFFFFF);
      this.setType(8);
      this.setPayload(buffer.toByteArray());
      return super.encode();
   }
}
