package LanneTro;

/**
 * Receives the events of a SecureSocketServer, each for one connection id. The owner handed to
 * the server's constructor gets them when it implements this interface.
 */
public interface ServerEventHandler
{
  /**
   * A client at address and port asks to connect; setting accept[0] to false refuses it.
   */
  void onConnectionRequest(String address, int port, boolean[] accept);

  void onMessage(String connectionId, int code, String message);

  /**
   * Data arrived on the connection; last marks the end of the data.
   */
  void onBytes(String connectionId, byte[] data, boolean last);

  void onDisconnect(String connectionId, int code, String description);

  void onClosed(String connectionId);

  void onError(String connectionId, int code, String description);
}
