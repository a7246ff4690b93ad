/*
 * Callback for coded error, warning and info messages, plus events carrying two strings and an
 * int.
 */
package GardeZa;

public abstract interface MessageListener
{
  public abstract void onError(int code, String message);
  
  public abstract void onEvent(String paramString, int paramInt, String paramString1);
  
  public abstract void onWarning(int code, String message);
  
  public abstract void onInfo(int code, String message);
}
