/*
 * Declares one callback that receives a value with an integer type.
 */
package GardeZa;

public abstract interface Listener
{
  public abstract void onValue(int type, String value);
}
