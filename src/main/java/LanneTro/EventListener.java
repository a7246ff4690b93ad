package LanneTro;

/**
 * Receives the events of a component: its messages, log lines, progress and the data and
 * tokens it handles.
 */
public interface EventListener {
  void onInfo(String message);

  void onWarning(String message);

  void onAuthEvent(String token, String version, String subject, boolean signed);

  void onCode(int code, String message);

  void onDebug(String message);

  void onData(byte[] data, String url, String dataType, String httpVersion, boolean[] abAdditionalHeaders);

  void onMessage(String message);

  void onEvent(String name, String version, String contents, boolean complete);

  void onLog(int verbosity, String message);

  void onProgress(long bytesProcessed, int complete);
}
