package LanneTro;

/**
 * Receives the log messages of the remoting daemon, each with its level and category.
 */
public interface Logger3 {
  void log(int level, String categoryName, String message);

  void logData(int level, String categoryName, String message, byte[] data);
}
