package GardeZa;

/**
 * Receives the events of an RSS feed (RssFeed) as its HTTP requests run.
 */
public interface RssEventListener
{
  void fireError(int errorCode, String description);

  void fireLog(String text, int level, String type);

  void fireStatus(int statusCode, String description);

  void fireStartTransfer(int direction);

  void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text);

  void fireEndTransfer(int direction);

  void fireMessage(int messageId, String message);

  void fireProxy(String host, String proxyInfo);

  void fireRedirect(String location, boolean[] accept);

  void fireCertificate(String altName, String certEncoded, String certSubject, String certIssuer, String status, boolean hostMatched);

  void fireConnected(String host, int port, String data);

  void fireStateInfo(int direction, String status, String checksum);

  void fireConnectionInfo(String pendingDataLength, String connection);

  void fireResponseHeaders(int statusCode, String description, String statusText, String url, String keepAlive, String date, String expires, String lastModified, String etag, String location);
}
