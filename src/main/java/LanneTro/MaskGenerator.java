/*
 * Produces one mask byte per step from internal state that feed advances with each data byte. Two
 * generators therefore stay in step only when they are fed identical bytes in the same order.
 */
package LanneTro;

// Keystream in the style of the traditional ZIP stream cipher
class MaskGenerator {
   private int accumulator = 0;
   private int seed = 0;
   private int checksum = 0;

   public MaskGenerator() {
   }

   public byte nextMaskByte() {
      int val;
      return (byte)((val = 2 | this.checksum & '\uffff') * (val ^ 1) >> 8);
   }

   public void feed(byte dataByte) {
      this.accumulator = ByteMixer.mix(this.accumulator, dataByte);
      this.seed += this.accumulator & 255;
      this.seed = this.seed * 134775813 + 1;
      this.checksum = ByteMixer.mix(this.checksum, (byte)(this.seed >> 24));
   }
}
