package LanneTro;

import java.util.Hashtable;

/**
 * The provider's capability settings, one value per ConfigKey. A value may be a Boolean, a String,
 * a String[], an Integer or any object; each getter converts what is stored and gives the
 * caller's default for a key that is not set.
 */
public class CapabilitySettings
{
    private final Hashtable<ConfigKey, Object> values = new Hashtable<ConfigKey, Object>();

    public void set(ConfigKey key, Object value)
    {
        if (value == null)
            values.remove(key);
        else
            values.put(key, value);
    }

    public Object get(ConfigKey key)
    {
        return values.get(key);
    }

    public Object getObject(ConfigKey key) { return get(key); }

    /**
     * A new instance of the class of the object set for the key (an object, or a Class).
     */
    public Object create(ConfigKey key) throws Exception
    {
        Object value = get(key);
        if (value == null)
            throw new IllegalStateException("No class is set for " + key + ".");
        Class type = (value instanceof Class) ? (Class) value : value.getClass();
        return type.newInstance();
    }

    /**
     * The value as a string; an array is joined with commas.
     */
    public String getString(ConfigKey key, String defaultValue)
    {
        Object value = get(key);
        if (value == null)
            return defaultValue;
        if (value instanceof String[])
            return String.join(",", (String[]) value);
        return value.toString();
    }

    public String getString(ConfigKey key) { return getString(key, null); }

    public String getValue(ConfigKey key) { return getString(key, null); }

    public String getValue(ConfigKey key, String defaultValue) { return getString(key, defaultValue); }

    public String get(ConfigKey key, String defaultValue) { return getString(key, defaultValue); }

    public String getStringValue(ConfigKey key, String defaultValue) { return getString(key, defaultValue); }

    public boolean getBoolean(ConfigKey key, boolean defaultValue)
    {
        Object value = get(key);
        if (value == null)
            return defaultValue;
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        String text = getString(key, "").trim();
        if (text.equalsIgnoreCase("true") || text.equals("1") || text.equals("*"))
            return true;
        if (text.equalsIgnoreCase("false") || text.equals("0"))
            return false;
        return defaultValue;
    }

    public boolean getBoolean(ConfigKey key) { return getBoolean(key, false); }

    public boolean getBooleanValue(ConfigKey key, boolean defaultValue) { return getBoolean(key, defaultValue); }

    public boolean getBooleanProperty(ConfigKey key, boolean defaultValue) { return getBoolean(key, defaultValue); }

    public boolean getFlag(ConfigKey key, boolean defaultValue) { return getBoolean(key, defaultValue); }

    public boolean isEnabled(ConfigKey key) { return getBoolean(key, false); }

    public boolean isSet(ConfigKey key) { return getBoolean(key, false); }

    public boolean isSupported(ConfigKey key) { return getBoolean(key, false); }

    /**
     * The value as a list of strings; a string is split at its commas.
     */
    public String[] getStringArray(ConfigKey key, String[] defaultValue)
    {
        Object value = get(key);
        if (value == null)
            return defaultValue;
        if (value instanceof String[])
            return (String[]) value;
        String text = value.toString();
        if (text.length() == 0)
            return new String[0];
        String[] parts = text.split(",");
        for (int i = 0; i < parts.length; i++)
            parts[i] = parts[i].trim();
        return parts;
    }

    public String[] getStringArray(ConfigKey key) { return getStringArray(key, null); }

    public String[] getArray(ConfigKey key) { return getStringArray(key, null); }

    public String[] getValues(ConfigKey key) { return getStringArray(key, null); }

    public String[] getStrings(ConfigKey key, String[] defaultValue) { return getStringArray(key, defaultValue); }

    public String[] getList(ConfigKey key, String[] defaultValue) { return getStringArray(key, defaultValue); }

    public String[] getValuesOrDefault(ConfigKey key, String[] defaultValue) { return getStringArray(key, defaultValue); }

    public String[] getValue(ConfigKey key, String[] defaultValue) { return getStringArray(key, defaultValue); }

    /**
     * The value as a number, or -1 when it is not set or not a number.
     */
    public int getInt(ConfigKey key)
    {
        Object value = get(key);
        if (value instanceof Number)
            return ((Number) value).intValue();
        try
        {
            return value == null ? -1 : Integer.parseInt(value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    public int getIntValue(ConfigKey key) { return getInt(key); }

    /**
     * The settings a provider works with, read from these.
     */
    public ConfigContext getContext()
    {
        return new ConfigContext(this);
    }
}
