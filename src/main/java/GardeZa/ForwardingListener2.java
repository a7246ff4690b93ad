/*
 * Adapts transfer events to a CloudTransferSession. Close, code, ping, text, blob and data events
 * go to the matching send methods, and a connect event becomes a queued transfer. Start, warning
 * and notice events are ignored. Every forwarding handler except onConnect skips the call when the
 * session is null.
 */
package GardeZa;

class ForwardingListener2 implements TransferEventListener {
  //~ Instance fields --------------------------------------------------------------------------------------------------

  private CloudTransferSession delegate;

  //~ Constructors -----------------------------------------------------------------------------------------------------

  /** Creates a new instance of ForwardingListener2 */
  public ForwardingListener2(CloudTransferSession delegate) {
    this.delegate = delegate;
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  public void onStart(String directory, String sourcePath, String user, long sourceBytes, String operation, String outputPath) {
  }

  public void onWarning(int transferCode, String message) {
  }

  public void onNotice(int transferCode,String message) {
  }

  public void onConnect(String hostName, String userName, String passWord,
			String remoteListPath, String portNum, String endPoints, String prot, boolean autoSet)
  {
    // Only the host name, auto-set flag and remote list path are passed on, with 0 and an empty
    // string filling the other two arguments. User, password, port, endpoints and protocol are not
    // forwarded.
    delegate.queueTransfer(hostName, autoSet, 0L, remoteListPath, "");
  }

  public void onClose(int status) {
    if (delegate != null) {
      delegate.sendStatus(status);
    }
  }

  public void onCode(int code, String msg) {
    if (delegate != null) {
      delegate.sendMessage(code, msg);
    }
  }

  public void onPing(int formatNumber) {
    if (delegate != null) {
      delegate.sendProgress(formatNumber);
    }
  }

  public void onText(String value) {
    if (delegate != null) {
      delegate.sendText(value);
    }
  }

  public void onBlob(byte[] value, String clientPath, String fileName, String fileExtension, boolean[] attributes) {
    if (delegate != null) {
      delegate.sendFile(value, clientPath, fileName, fileExtension, attributes);
    }
  }

  public void onData(int subCode, long time, int reserved, byte[] dataBlock) {
    if (delegate != null) {
      delegate.sendData(subCode, time, reserved, dataBlock);
    }
  }

} // end class ForwardingListener2
