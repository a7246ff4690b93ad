package GardeZa;

/**
 * Events of a file transfer client (SFTP, cloud storage), passed on by each connection's
 * forwarder to its listener. A listener overrides the events it handles; the others do nothing.
 * The cloud client's names (on*) hand on to its forwarder's (notify*), and those hand on to the
 * names the readers handle, so one event reaches every layer under the name that layer uses.
 */
public interface TransferListener {

  default void onStatus(String data, int code, String description) {}

  default void onDirEntry(String data, String name, boolean isDir, long size, String time) {}

  default void onStartTransfer(int direction) {}

  default void onConnectionStatus(int code, String description) {}

  default void onEndTransfer(int direction) {}

  /** A block of data moved in the direction given (1 = incoming). */
  default void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] data) {}

  /** The server's certificate; serverOK[0] says whether it is accepted and may be changed. */
  default void onServerAuthentication(byte[] cert, String subject, String issuer, String status, boolean[] serverOK) {}

  default void onLog(String message) {}

  // ------------------------------------------------------------------ the cloud forwarder's names

  default void notifyLog(String logLine, boolean incoming, long level, String detailData) {}

  default void notifyStatus(int progress) {}

  default void notifyError(int resultCode, String errorMessage) {}

  default void notifyResult(int resultCode) {}

  default void notifyAuthPrompt(byte[] remoteIdentifier, String remoteName, String remotePath, String message, boolean[] continue1) {
    onServerAuthentication(remoteIdentifier, remoteName, remotePath, message, continue1);
  }

  default void notifyDebug(String message) { onLog(message); }

  default void notifyData(int id, long count, int length, byte[] records) { onTransfer(id, count, length, records); }

  // ------------------------------------------------------------------ the cloud client's names

  default void onError(int code, String description) { notifyError(code, description); }

  default void onLog(String logLine, boolean incoming, long level, String detailData) { notifyLog(logLine, incoming, level, detailData); }

  default void onStatus(int progress) { notifyStatus(progress); }

  default void onAuthPrompt(byte[] remoteIdentifier, String remoteName, String remotePath, String message, boolean[] continue1) {
    notifyAuthPrompt(remoteIdentifier, remoteName, remotePath, message, continue1);
  }

  default void onDebug(String message) { notifyDebug(message); }

  default void onResult(int resultCode) { notifyResult(resultCode); }

  default void onData(int id, long count, int length, byte[] records) { notifyData(id, count, length, records); }
}
