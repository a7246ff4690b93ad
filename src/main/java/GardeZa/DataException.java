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
}
