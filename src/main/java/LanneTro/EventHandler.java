/*
 * Callback contract reporting a position with a count, and a code with a message.
 */
package LanneTro;

public abstract interface EventHandler {
  public abstract void notifyPosition(long position, int count);

  public abstract void notifyCode(int code, String message);
}
