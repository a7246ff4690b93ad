/*
 * Callback contract for key events, covering key data, names, fields, a flag and a code; the
 * boolean arrays give implementations an output slot.
 */
package LanneTro;

public abstract interface LicenseCallback
{
  public abstract void onKeyData(byte[] data, String name, long value, int code);
  
  public abstract void onKeyNames(String[] names, boolean[] result);
  
  public abstract void onKeyField(String name, int index, int length, String value, boolean[] result);
  
  public abstract void onKeyFlag(int flag, boolean[] result);
  
  public abstract void onKeyCode(int code);
}
