package GardeZa;

/**
 * Events of an HTTP or FTP request that a reader of its data may handle: connection, headers,
 * redirects, the server certificate, cookies, listings, log lines and progress. A listener
 * overrides the events it handles; the others do nothing.
 */
public interface TransferEventListener {

  default void onConnecting(String host, int port, String user) {}

  default void onConnected(int port, String host) {}

  default void onDisconnected(int port, String host) {}

  default void onStateChanged(int state) {}

  default void onStatus(int state, String message) {}

  default void onHeader(String name, String value) {}

  /** accept[0] says whether the redirect is followed and may be changed. */
  default void onRedirect(String location, boolean[] accept) {}

  /** accept[0] says whether the certificate is accepted and may be changed. */
  default void onServerCertificate(byte[] cert, String subject, String issuer, String status, boolean[] accept) {}

  default void onMessage(String text) {}

  default void onCookie(String name, String value, String expires, String domain, String path, boolean secure) {}

  default void onListEntry(String name, boolean isDir, long size, String time) {}

  default void onListEntryDetail(String entry, String name, boolean isDir, long size, String time) {}

  default void onLogLine(String category, int level, String message) {}

  default void onProgress(int percent, String status, String detail) {}
}
