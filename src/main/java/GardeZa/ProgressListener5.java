/*
 * Declares a value callback plus progress reports given with a divisor.
 */
package GardeZa;

public abstract interface ProgressListener5
{
  public abstract void onValue(int type, String value);

  public abstract void onProgress(long value, int divisor);
}
