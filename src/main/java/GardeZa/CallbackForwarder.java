/*
 * Relays item callbacks to a CloudTransferSession and does nothing when the session passed to the
 * constructor is null. Header, data, block start and block end calls also read flags on the
 * options object set through setOptions. Whenever a session exists, setOptions has to run before
 * any of those four calls.
 */
package GardeZa;

 class CallbackForwarder
  implements ItemListener
{

  private CloudTransferSession session;
  private ArchiveFileSystem options;

  public void onHeader(boolean isFolder, String path, String splitHeaderDelimiter, String hashHeaderDelimiter, String isDefaultBatchProcess, int shouldTimeStamp)
  {
    // Of the header arguments only hashHeaderDelimiter and the time-stamp flag (1 means true) are
    // forwarded. Size and modification time come from options, and listing mode suppresses the
    // transfer.
    if (session != null && !options.listingMode)
      session.queueTransfer(hashHeaderDelimiter, shouldTimeStamp == 1, options.getSize(), options.getModifiedAt(), "");
  }

  public void onData(int code, long len, int bufferSize, byte[] buffer)
  {
    if (session != null && !options.scanningPass)
      session.sendData(code, len, bufferSize, buffer);
  }

  public void onBlockEnd(int receivedBytes)
  {
    if (session != null && !options.scanningPass)
      session.sendProgress(receivedBytes);
  }

  public void writeCode(int iotype, String message)
  {
    if (session != null)
      session.sendMessage(iotype, message);
  }

  public void onBlockStart(int pos)
  {
    if (session != null && !options.scanningPass)
      session.sendStatus(pos);
  }

  public void readBlock(byte targetData[], String path0, String path1, String path2, boolean asteriskSeen[])
  {
    if (session != null)
      session.sendFile(targetData, path0, path1, path2, asteriskSeen);
  }

  public void setAlias(String alias)
  {
    if (session != null)
      session.sendText(alias);
  }

  public CallbackForwarder(CloudTransferSession session)
  {
    this.session = session;
  }

  public void setOptions(ArchiveFileSystem options)
  {
    this.options = options;
  }
}
