package GardeZa;

/**
 * The request events an RSS feed (RssFeed) takes in and hands on to its listener.
 */
public interface ProtocolEvents
{
  void onError(int errorCode, String description);

  void onLog(String text, int level, String type, String language);

  void onStartTransfer(int direction);

  void onTransfer(int direction, long bytesTransferred, byte[] text);

  void onEndTransfer(int direction);

  void onProxy(String host, String proxyInfo);

  void onRedirect(String location, boolean[] accept);

  void onCertificate(String altName, String certEncoded, String certSubject, String certIssuer, String status, boolean hostMatched);

  void onConnected(String host, int port, String data);

  void onStateInfo(int direction, String status, String checksum);
}
