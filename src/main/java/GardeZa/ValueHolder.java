/*
 * Declares an optional value: whether one is present, and the value itself.
 */
package GardeZa;

interface ValueHolder
{
  public abstract boolean isPresent();
  
  public abstract Object getValue();
}
