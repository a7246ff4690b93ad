/*
 * Callback contract extending RecordSink2 that receives named strings, bit flags, bytes, labels
 * and values, most keyed by name and index, and removes a named entry.
 */
package LanneTro;

public abstract interface ResultListener5 extends RecordSink2
{
  public abstract void setString(String name, int index, String value);
  
  public abstract void setBits(String name, int index, boolean[] flags);
  
  public abstract void setBytes(String name, byte[] data, boolean paramBoolean);
  
  public abstract void setLabel(String name, int index, String value);
  
  public abstract void setValue(String name, int index, String value);
  
  public abstract void remove(String name);
}
