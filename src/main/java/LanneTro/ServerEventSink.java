/*
 * Declares the callbacks a listener gets during a server session: connecting, group ranges,
 * article overview rows and article lines, headers, messages, status, and start, block and end
 * callbacks for transferred data. It adds these to ListenerBase with no code of its own.
 */
package LanneTro;

public interface ServerEventSink extends ListenerBase {
  public abstract void onConnecting(String host, int port, String hostAddress);

  public abstract void onGroupRange(String group, long first, long last, boolean postingAllowed);

  public abstract void onArticleOverview(long articleNumber, String subject, String from, String date, String messageId, String references, long byteCount, long lineCount, String extraData);

  public abstract void onArticleLine(long articleNumber, String text);

  public abstract void onHeader(String name, String value);

  public abstract void onMessage(int messageId, String param);

  public abstract void onStart(int maxBlockSize);

  public abstract void onBlock(int busyAction, long byteCount, int percentDone, byte[] data, boolean newline);

  public abstract void onEnd(int byteCount);

  public abstract void onStatus(int statusId, String statusMessage);
}
