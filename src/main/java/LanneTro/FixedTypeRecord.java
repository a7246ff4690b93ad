package LanneTro;

class FixedTypeRecord extends PublicKeyPacket {
   public FixedTypeRecord() {
      this.i(14);
   }
}
