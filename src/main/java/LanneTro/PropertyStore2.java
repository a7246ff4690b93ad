package LanneTro;

/**
 * A string key/value store that can list its keys.
 */
public abstract interface PropertyStore2
{
  public abstract String[] listKeys();

  public abstract String getValue(String paramString);

  public abstract void setValue(String paramString1, String paramString2);

  public default String get(String key) { return getValue(key); }

  public default String[] getKeys() { return listKeys(); }

  public default void put(String key, String value) { setValue(key, value); }
}
