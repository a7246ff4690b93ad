package GardeZa;

/**
 * Receives the events of a paging client (SnppClient): its progress, the protocol lines it sends
 * and receives, and its trace.
 */
public interface ProtocolEventListener
{
  /** A progress event: its text, code and description. */
  void onProgress(String event, int code, String description);

  /** A line sent (0) or received (1) by the client, or a note of its own (2). */
  void onLog(int direction, String line);

  /** A trace event of the client, with its code and text. */
  void onTrace(int code, String text);
}
