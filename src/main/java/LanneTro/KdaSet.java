/*
 * Groups four key slots, each created with the set.
 */
package LanneTro;

class KdaSet
{
   public KeySlot primary = new KeySlot();
   public KeySlot secondary = new KeySlot();
   public KeySlot tertiary = new KeySlot();
   public KeySlot quaternary = new KeySlot();
}
