/*
 * Holds two public sixteen-element int arrays, zero-filled on construction.
 */
package LanneTro;

class IntPair2 {

   public int[] first = new int[16];

   public int[] second = new int[16];

   public IntPair2() {

   }
}
