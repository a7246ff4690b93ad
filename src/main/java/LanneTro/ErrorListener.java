package LanneTro;

/**
 * <p>Error listener interface</p>
 */
public interface ErrorListener
{
  /**
   * On error
   *
   * @param errorCode The error code
   * @param Message  The message
   */
  void onError(int errorCode, String Message);
  
  /**
   * Call on detailed error
   *
   * @param MessageId     The message id
   * @param Message       The message
   * @param Format        The format
   * @param Severity      The severity
   * @param State         The state
   * @param lineNumber    The line number
   * @param ServerName    The server name
   * @param ProcedureName The procedure flag
   */
  void onDetailedError(int MessageId, String Message, String Format, int Severity, int State, int lineNumber, String ServerName, boolean ProcedureName);

  /**
   * Detailed error signal.
   *
   * @param errorCode
   *            error code.
   * @param text
   *            error message.
   */
  void onErrorDetail(int errorCode, String text, int line, String item, boolean isOpen);
}
