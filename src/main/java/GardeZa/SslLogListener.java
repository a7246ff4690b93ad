/*
 * Declares callbacks through which an implementer receives log text by named severity or numeric
 * level, key-value pairs, and each certificate's subject, issuer, serial and whether it was
 * accepted.
 */
package GardeZa;

// listener for log messages, values and certificate events
public interface SslLogListener
{
  void info(String msg);

  void warn(String msg);

  /**
   * Takes the same parameters as certificateChecked below.
   */
  void certificateEvent(String subject, String issuer, String serial, boolean accepted);

  void debug(String msg);

  void logMessage(int level, String message);

  void logMessages(String category, String[] messages);

  void error(String msg);

  void trace(String msg);

  void fatal(String msg);

  void recordPair(String key, String value);

  void certificateChecked(String subject, String issuer, String serial, boolean accepted);

  void putValue(String key, String value);

  void notifyListener(String msg);
}
