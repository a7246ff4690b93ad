package LanneTro;

/**
 * The owner of a token client: the client reports its messages, tokens, codes and data back
 * through these methods.
 */
public interface EventSource
{
  void notifyInfo(String message);

  void notifyWarning(String message);

  void notifyAuthEvent(String token, String version, String subject, boolean signed);

  void notifyCode(int code, String message);

  void notifyDebug(String message);

  void notifyData(byte[] data, String url, String dataType, String httpVersion, boolean[] abAdditionalHeaders);

  void notifyMessage(String message);

  void notifyEvent(String name, String version, String contents, boolean complete);
}
