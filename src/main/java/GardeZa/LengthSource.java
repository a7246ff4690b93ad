/*
 * Declares one method that reports a length as a long.
 */
package GardeZa;

interface LengthSource
{
  public abstract long getLength();
}
