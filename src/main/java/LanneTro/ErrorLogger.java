package LanneTro;

/**
 * Receives error reports.
 */
public interface ErrorLogger
{
  /**
   * Takes the error's source, an int code and the message text.
   */
  public void logError(String source, int code, String message);
}
