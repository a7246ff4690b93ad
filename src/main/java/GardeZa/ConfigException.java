/*
 * Exception for configuration errors, with or without a message.
 */
package GardeZa;

public class ConfigException extends CryptoException3
{
  public ConfigException()
  {
    super();
  }
  public ConfigException( String info )
  {
    super( info );
  }
}
