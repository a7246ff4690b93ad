package GardeZa;

/**
 * The request events an RSS feed (RssFeed) takes in and hands on to its listener. The error,
 * transfer and redirect events are its HTTP connection's own.
 */
public interface ProtocolEvents
{
  void fireError(int errorCode, String description);

  void onLog(String text, int level, String type, String language);

  void onStatus(int statusCode, String description);

  void fireStartTransfer(int direction);

  void fireTransfer(int direction, long bytesTransferred, byte[] text);

  void fireEndTransfer(int direction);

  void onProxy(String host, String proxyInfo);

  void fireRedirect(String location, boolean[] accept);

  void onCertificate(String altName, String certEncoded, String certSubject, String certIssuer, String status, boolean hostMatched);

  void onConnected(String host, int port, String data);

  void onStateInfo(int direction, String status, String checksum);
}
