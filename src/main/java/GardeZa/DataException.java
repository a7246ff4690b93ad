package GardeZa;

/**
 * Checked exception that carries only a message.
 */
class DataException extends Exception
{
  public DataException(String message)
  {
    super(message);
  }

  /**
   * The code of the caller's error is not kept, only its message.
   */
  public DataException(int code, String message)
  {
    this(message);
  }
}
