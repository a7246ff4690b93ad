/*
 * Callbacks that receive coded messages, status codes, progress counts with a boolean array, and
 * plain text.
 */
package GardeZa;

public interface StatusListener {
  void reportMessage(String msgCode, int priority, String text);

  void reportCode(int priority, String code);

  void reportProgress(long remaining, int total, int percentage, boolean[] cancelFlag);

  void reportText(String text);
}
