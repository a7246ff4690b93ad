package LanneTro;

/**
 * <p>Listener interface</p>
 */
public interface ListenerBase
{
  /**
   * Reports the status
   *
   * @param message The message
   */
  void onStatus(String message);
  
  /**
   * Handles the item
   *
   * @param number   The number
   * @param vName    The name
   * @param offset   The offset
   * @param vsLength The length
   * @param items    The items
   */
  void onItem(byte[] number, String vName, String offset, String vsLength, boolean[] items);

  /**
   * These defaults forward, so implementers need only onStatus and onItem. Certificates reach
   * onItem unless overridden.
   */
  default void log(String message) { onStatus(message); }

  default void onCertificate(byte[] number, String vName, String offset, String vsLength, boolean[] items) { onItem(number, vName, offset, vsLength, items); }
}
