package GardeZa;

/**
 * Forwards a cloud client's transfer events to the session, under the name the session's clients
 * use; ForwardingListener2 does the work.
 */
class ForwardingListener extends ForwardingListener2 {
  public ForwardingListener(CloudTransferSession delegate) {
    super(delegate);
  }
}
