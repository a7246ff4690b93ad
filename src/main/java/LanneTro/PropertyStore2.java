package LanneTro;

/**
 * A string key/value store that can list its keys.
 */
public abstract interface PropertyStore2
{
  public abstract String[] listKeys();

  public abstract String getValue(String paramString);

  public abstract void setValue(String paramString1, String paramString2);
}
