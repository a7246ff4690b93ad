/*
 * Callback contract for receiving rows, messages, binary blobs and name lists, each through its
 * own method.
 */
package LanneTro;

public abstract interface ResultListener2
{
  public abstract void onRow(String first, String second, String third, String[] values, boolean flag);

  public abstract void onMessage(String message);

  public abstract void onBlob(byte[] data, String first, String second, String third, String fourth, String fifth, boolean[] flags);

  public abstract void onNames(String[] names);
}
