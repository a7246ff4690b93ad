package GardeZa;

import java.util.Hashtable;

/**
 * The provider's capability settings, one value per ConnectionProperty. A value may be a Boolean,
 * a String, a String[], an Integer, a Class or any object; each getter converts what is stored and
 * gives the caller's default for a property that is not set.
 */
public class SqliteConnectionSettings {
  private final Hashtable<ConnectionProperty, Object> values = new Hashtable<ConnectionProperty, Object>();

  public void set(ConnectionProperty key, Object value) {
    if (value == null) {
      values.remove(key);
    } else {
      values.put(key, value);
    }
  }

  public Object get(ConnectionProperty key) {
    return values.get(key);
  }

  public Object getObject(ConnectionProperty key) { return get(key); }

  public Object getSetting(ConnectionProperty key) { return get(key); }

  /**
   * The object set for the property; when a Class is set, a new instance of it. Null when the
   * property is not set.
   */
  public Object getService(ConnectionProperty key) throws Exception {
    Object value = get(key);
    return (value instanceof Class) ? ((Class) value).newInstance() : value;
  }

  /**
   * The value as a string; an array is joined with commas.
   */
  public String getString(ConnectionProperty key, String defaultValue) {
    Object value = get(key);
    if (value == null) {
      return defaultValue;
    }
    if (value instanceof String[]) {
      return String.join(",", (String[]) value);
    }
    return value.toString();
  }

  public String getString(ConnectionProperty key) { return getString(key, null); }

  public String get(ConnectionProperty key, String defaultValue) { return getString(key, defaultValue); }

  public String getStringValue(ConnectionProperty key, String defaultValue) { return getString(key, defaultValue); }

  public String getStringOr(ConnectionProperty key, String defaultValue) { return getString(key, defaultValue); }

  public String getStringOrDefault(ConnectionProperty key, String defaultValue) { return getString(key, defaultValue); }

  public String getValue(ConnectionProperty key, String defaultValue) { return getString(key, defaultValue); }

  /**
   * The value as a string, empty when the property is not set.
   */
  public String getValue(ConnectionProperty key) { return getString(key, ""); }

  /**
   * The value as a string, or the given list joined with commas when the property is not set.
   */
  public String getOption(ConnectionProperty key, String[] defaultValue) {
    return getString(key, String.join(",", defaultValue));
  }

  public boolean getBoolean(ConnectionProperty key, boolean defaultValue) {
    Object value = get(key);
    if (value == null) {
      return defaultValue;
    }
    if (value instanceof Boolean) {
      return ((Boolean) value).booleanValue();
    }
    String text = getString(key, "").trim();
    if (text.equalsIgnoreCase("true") || text.equals("1") || text.equals("*")) {
      return true;
    }
    if (text.equalsIgnoreCase("false") || text.equals("0")) {
      return false;
    }
    return defaultValue;
  }

  public boolean getBoolean(ConnectionProperty key) { return getBoolean(key, false); }

  public boolean get(ConnectionProperty key, boolean defaultValue) { return getBoolean(key, defaultValue); }

  public boolean getBooleanValue(ConnectionProperty key, boolean defaultValue) { return getBoolean(key, defaultValue); }

  public boolean getBooleanOr(ConnectionProperty key, boolean defaultValue) { return getBoolean(key, defaultValue); }

  public boolean isEnabled(ConnectionProperty key) { return getBoolean(key, false); }

  public boolean isSet(ConnectionProperty key) { return getBoolean(key, false); }

  public boolean isSupported(ConnectionProperty key) { return getBoolean(key, false); }

  /**
   * The value as a list of strings; a string is split at its commas.
   */
  public String[] getStringArray(ConnectionProperty key, String[] defaultValue) {
    Object value = get(key);
    if (value == null) {
      return defaultValue;
    }
    if (value instanceof String[]) {
      return (String[]) value;
    }
    String text = value.toString();
    if (text.length() == 0) {
      return new String[0];
    }
    String[] parts = text.split(",");
    for (int i = 0; i < parts.length; i++) {
      parts[i] = parts[i].trim();
    }
    return parts;
  }

  public String[] getStringArray(ConnectionProperty key) { return getStringArray(key, null); }

  public String[] get(ConnectionProperty key, String[] defaultValue) { return getStringArray(key, defaultValue); }

  public String[] getValue(ConnectionProperty key, String[] defaultValue) { return getStringArray(key, defaultValue); }

  public String[] getArrayValue(ConnectionProperty key, String[] defaultValue) { return getStringArray(key, defaultValue); }

  public String[] getStrings(ConnectionProperty key, String[] defaultValue) { return getStringArray(key, defaultValue); }

  public String[] getArrayValueOrNull(ConnectionProperty key) { return getStringArray(key, null); }

  public String[] getArray(ConnectionProperty key) { return getStringArray(key, null); }

  /**
   * The value as a list of strings, empty when the property is not set.
   */
  public String[] getValues(ConnectionProperty key) { return getStringArray(key, new String[0]); }

  /**
   * The value as a number, or -1 when it is not set or not a number.
   */
  public int getInt(ConnectionProperty key) {
    Object value = get(key);
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    try {
      return value == null ? -1 : Integer.parseInt(value.toString().trim());
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /**
   * The value as a number, or the given default when it is not set.
   */
  public int getInt(ConnectionProperty key, int defaultValue) { return get(key) == null ? defaultValue : getInt(key); }

  /**
   * The provider settings that these capabilities describe.
   */
  public ConfigSource2 createConfigSource() { return new ConfigSource2(this); }

  public ConfigSource2 createConfig() { return createConfigSource(); }

  public ConfigSource2 build() { return createConfigSource(); }
}
