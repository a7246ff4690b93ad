/*
 * A PublicKeyPacket that sets tag 14 when constructed.
 */
package LanneTro;

class FixedTypeRecord extends PublicKeyPacket {
   public FixedTypeRecord() {
      this.setTag(14);
   }
}
