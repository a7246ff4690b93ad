package GardeZa;

/**
 * Receives the events of a response parser: messages, warnings and errors, status codes and
 * progress, fields and properties, records and blocks of data.
 */
public interface ParserListener
{
  void onMessage(int messageId, String message);

  void onField(String tag, int size, String data);

  void onWarning(int severity, String message);

  void onStatus(int messageId);

  void onError(int errorId, String message);

  void onProperty(String name, String value);

  void onEvent(int event, String status, String message);

  void onFlags(String tag, boolean[] flags);

  void onRecord(String tableName, String key, String updateType, String sequenceNumber, String delimiters, boolean more);

  void onProgress(int progress);

  void onFieldValue(String tag, int number, String value);

  /**
   * A block of data with its offset, row number and the number of bytes read.
   */
  void onData(int offset, long rowNumber, int numberOfBytesRead, byte[] data);
}
