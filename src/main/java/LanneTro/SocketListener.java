/*
 * Implements the socket buffer settings as no-ops; both setters leave the socket unchanged.
 */
package LanneTro;

import java.net.Socket;
import java.net.SocketException;

public class SocketListener implements SocketBufferConfig {
  static int defaultBacklog = 0;

  public void setSendBuffer(Socket sock, int size) throws SocketException {

  }

  public void setReceiveBuffer(Socket sock, int size) throws SocketException {

  }
}
