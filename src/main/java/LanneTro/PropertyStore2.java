/*
 * String key/value contract. get, getKeys and put are default methods that forward to getValue,
 * listKeys and setValue.
 */
package LanneTro;

public abstract interface PropertyStore2
{
  public abstract String[] listKeys();

  public abstract String getValue(String key);

  public abstract void setValue(String key, String value);

  public default String get(String key) { return getValue(key); }

  public default String[] getKeys() { return listKeys(); }

  public default void put(String key, String value) { setValue(key, value); }
}
