/*
 * Holds a settable int position that stays at -1 until setPosition is called.
 */
package GardeZa;

abstract class PositionedBase {
   protected int position = -1;

   PositionedBase() {
   }

   public void setPosition(int line) {
      this.position = line;
   }
}
