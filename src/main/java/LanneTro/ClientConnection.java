/*
 * Adapts SslFirewallClient callbacks for a connection held by SecureSocketServer, forwarding each
 * event to the server tagged with this connection's id. Status, data, close, firewall errors,
 * certificate checks and trace text all pass through to matching server methods. After an options
 * change with the firewall enabled, the next data packet is inspected once and may be swallowed.
 * Cloning is refused.
 */
package LanneTro;

import java.net.Socket;

public class ClientConnection extends SslFirewallClient implements Cloneable
{
  private SecureSocketServer server = null;
  /**
   * Set to 16 by onOptionsChanged when the firewall is enabled and cleared by fireData on the next
   * packet; nonzero means that packet is checked.
   */
  private int pendingStatus = 0;
  protected boolean closed = false;
  protected String connectionId = null;
  private byte[] emptyBuffer = remoteHost;

  ClientConnection(SecureSocketServer server, Socket socket, Object lock, String id)
  {
	super(null, socket, lock);
	this.server = server;
	connectionId = id;
  }

  @Override
  public void setIgnoredFlag(boolean ignored)
  {
	// The same closed field backs isResumeAllowed, so setting the ignored flag also allows resume.
	closed = ignored;
  }

  @Override
  public boolean isResumeAllowed()
  {
	return closed;
  }

  @Override
  public void onOptionsChanged()
  {
	pendingStatus = isFirewallEnabled() ? 16 : 0;
  }

  @Override
  public void fireStatus(int statusCode, String statusDescription)
  {
	server.onCommand((Object)connectionId, statusCode, statusDescription);
  }

  @Override
  public void fireConnected()
  {
	// Connection events are reported through server.onClosed with the id.
	server.onClosed(connectionId);
  }

  @Override
  public void fireData(byte[] data, boolean eof)
  {
	// Only the first packet after an options change is checked; matching data is dropped. The
	// check reads four bytes and is skipped when data is shorter.
	if (pendingStatus > 0 &&
		data.length >= 4 &&
		data[0] == 20 &&
		data[1] == 0 &&
		data[2] == 0 &&
		data[3] == 0xC)
	{
	  pendingStatus = 0;
	  return;
	}

	// Cleared on every packet, so a packet that fails the check still ends the checking window.
	pendingStatus = 0;

	server.sendBytes((Object)connectionId, data, eof);
  }

  @Override
  public void fireClosed(int statusCode, String statusDescription)
  {
	server.onDisconnect((Object)connectionId, statusCode, statusDescription);
  }

  @Override
  public void fireFirewallError(int errorCode, String message)
  {
	server.onError((Object)connectionId, errorCode, message);
  }

  @Override
  public void verifyServerCert(byte[] cert, String log_serial, String log_valid_from, String log_valid_to, boolean[] validated)
  {
	// The validated array is passed through so the server can write the verdict back into it.
	server.sendSignedData(connectionId, cert, log_serial, log_valid_from, log_valid_to, validated);
  }

  @Override
  public void fireTrace(String msg)
  {
	server.sendText(connectionId, msg);
  }

  @Override
  public Object clone()
  {
	// Always throws ConfigException 702, so a connection cannot be duplicated via clone.
	throw new ConfigException(702, "Clone is not supported by Connection.");
  }
}
