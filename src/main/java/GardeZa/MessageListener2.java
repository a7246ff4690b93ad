/*
 * Callback interface with a single method that receives an integer code and a message string.
 */
package GardeZa;

public abstract interface MessageListener2
{
  public abstract void onMessage(int code, String message);
}
