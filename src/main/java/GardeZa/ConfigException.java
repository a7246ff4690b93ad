package GardeZa;

public class ConfigException extends Exception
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
