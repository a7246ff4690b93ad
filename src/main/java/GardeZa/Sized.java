/*
 * Single-method contract for objects that report their size as an int.
 */
package GardeZa;

public interface Sized {
  public int size();
}
