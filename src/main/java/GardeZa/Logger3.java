/*
 * Receives log entries as a type code, key and value, optionally with raw bytes.
 */
package GardeZa;

public abstract interface Logger3
{
  public abstract void log(int type, String key, String value);
  
  public abstract void log(int type, String key, String value, byte[] data);
}
