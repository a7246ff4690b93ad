/*
 * Lists callbacks for information, request, status, log, replica, connection, command, error and
 * result events. Each default method passes its arguments unchanged to exactly one callback, so an
 * implementation only has to supply the on-methods.
 */
package LanneTro;

public interface LogListener
{
  public void onInfo(String info);

  public void onDetail(String info);

  public void onRequest(String permission, String httpmethod, String url, boolean isJson);

  public void onStatus(String info);

  public void onLog(int type, String message);

  public void onReplicas(String url, String[] replicalist);

  public void onConnectionInfo(String info);

  public void onCommand(String command);

  public void onError(String error);

  public void onCommandData(String command, String data);

  public void onResponse(String result, String command, String url, boolean isJson);

  public void onResult(String result, String command);

  /**
   * Each alias maps by position, not by name: error calls onCommand, warn calls onConnectionInfo,
   * and fatal calls onError.
   */
  public default void trace(String info) { onInfo(info); }

  public default void debug(String info) { onDetail(info); }

  public default void logRecord(String permission, String httpmethod, String url, boolean isJson) { onRequest(permission, httpmethod, url, isJson); }

  public default void info(String info) { onStatus(info); }

  public default void log(int type, String message) { onLog(type, message); }

  public default void logList(String url, String[] replicalist) { onReplicas(url, replicalist); }

  public default void warn(String info) { onConnectionInfo(info); }

  public default void error(String command) { onCommand(command); }

  public default void fatal(String error) { onError(error); }

  public default void logPair(String command, String data) { onCommandData(command, data); }

  public default void logRecordTo(String result, String command, String url, boolean isJson) { onResponse(result, command, url, isJson); }

  public default void logKeyValue(String result, String command) { onResult(result, command); }
}
