/*
 * Declares four callbacks: coded progress text, position with percent, count and flags, a message
 * with a flag, and an error message.
 */
package LanneTro;

public abstract interface StreamCallback
{
  public abstract void onProgressText(int code, String message);

  public abstract void onProgress(long position, int percent, int count, boolean[] flags);

  public abstract void onMessage(String message, boolean flag);

  public abstract void onError(String message);
}
