package LanneTro;

/**
 * Checked exception of the data tables that carries only a message.
 */
class DbException extends Exception
{
  /**
   * The code of the caller's error is not kept, only its message.
   */
  public DbException(int code, String message)
  {
    super(message);
  }
}
