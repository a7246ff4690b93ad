/*
 * Declares two message callbacks, one of which also carries a byte array.
 */
package LanneTro;

public interface CipherErrorHandler
{
  public void onMessageWithData(int error, String message,  byte[] messageData);
  public void onMessage(int background, String argument);
}
