/*
 * Declares what a server-response handler supplies. This covers named settings and setters, the
 * lifecycle calls begin, end, flush, reset and clear, state and count queries, and raw output
 * through sendCommand and write.
 */
package LanneTro;

/**
 * Interface implemented by handlers for server responses
 *
 */
interface ResponseHandler {

  String getSetting(String name);

  void setEnabled(boolean enabled);

  void setVersion(int version);

  void reportEvent(int code, String message, String source, String detail);

  void setName(String name);

  void setResultHandler(ResultHandler handler);

  void setTarget(String target);

  void setListener(Listener listener);

  /**
   * The only method here declared to throw FunctionException.
   */
  void sendCommand(byte[] command) throws FunctionException;

  void setPath(String path);

  void setCommandText(String text);

  void setPosition(int position);

  void setProperty(String property);

  void setIndexName(String indexName);

  void setOffset(int offset);

  boolean isActive();

  void setAppend(boolean append);

  void begin();

  int getState();

  void end();

  void setLabel(String label);

  void setConnectionId(int connectionId);

  void flush();

  void reset();

  int getCount();

  void clear();

  String getDescription();

  void write(byte[] buffer, int start, int length);
}
