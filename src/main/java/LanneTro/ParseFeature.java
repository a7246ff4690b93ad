package LanneTro;

/**
 * Parses a configuration entry of the form key=value, as a component's config method receives
 * it. A key without "=" asks for the setting's value; an index may follow the key, as in
 * "key[8]=value".
 */
public class ParseFeature {
    /**
     * The entry key.
     */
    private String key = "";
    /**
     * The entry value.
     */
    private String value = "";
    /**
     * True when the entry is a key alone, with no value.
     */
    private boolean bare = false;
    /**
     * The index of an indexed entry, e.g., "key[8]=value".
     */
    private String index = "";

    /**
     * @param keyValuePair A string in the format key=value, or a key alone.
     */
    public ParseFeature(String keyValuePair) {
        if (keyValuePair == null || keyValuePair.length() == 0)
            return;
        int i = keyValuePair.indexOf("=");
        if (i == -1) {
            bare = true;
            key = keyValuePair.trim();
        } else {
            key = keyValuePair.substring(0, i).trim();
            if (i < keyValuePair.length() - 1)
                value = keyValuePair.substring(i + 1).trim();
            // A value in double quotes loses its quotes.
            if (value.startsWith("\"")) {
                int end = value.length();
                if (end > 1 && value.charAt(end - 1) == '\"')
                    --end;
                value = value.substring(1, end);
            }
        }
        // Extract the array/structure index if present; text after the closing bracket stays in
        // the key, so "a[2].b" becomes key "a.b" with index "2".
        int open = key.indexOf("[");
        if (open != -1) {
            int close = key.indexOf("]", open);
            if (close < 0)
                close = key.length();
            index = key.substring(open + 1, close).trim();
            key = key.substring(0, open) + (close == key.length() ? "" : key.substring(close + 1));
        }
    }

    /**
     * The index given with the key, as in key[33]; -1 when there is none or it is no number.
     */
    public int getIndex() {
        try {
            return Integer.parseInt(index);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * True when the entry is a key alone: it asks for the setting's value instead of setting it.
     */
    public boolean isQuery() {
        return bare;
    }

    public boolean isGet() { return isQuery(); }

    /**
     * True when the entry's key is the name given, without regard to case.
     */
    public boolean isNamed(String name) {
        return key.equalsIgnoreCase(name);
    }

    public boolean is(String name) { return isNamed(name); }

    public boolean hasName(String name) { return isNamed(name); }

    public boolean matches(String name) { return isNamed(name); }

    public boolean nameIs(String name) { return isNamed(name); }

    public boolean nameEquals(String name) { return isNamed(name); }

    public String getName() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getStringValue() { return getValue(); }

    public String getString() { return getValue(); }

    public String stringValue() { return getValue(); }

    public String getText() { return getValue(); }

    /**
     * The value as a boolean: "1", "yes" and "true" are true, "0", "no" and "false" false,
     * without regard to case; anything else throws PacketException 202.
     */
    public boolean getBoolean() {
        String v = value.toLowerCase().trim();
        if (v.equals("1") || v.equals("yes") || v.equals("true"))
            return true;
        if (v.equals("0") || v.equals("no") || v.equals("false"))
            return false;
        throw new PacketException(202, "Error parsing boolean value \"" + key + "\": [" + value + "]");
    }

    public boolean getBooleanValue() { return getBoolean(); }

    public boolean booleanValue() { return getBoolean(); }

    public boolean boolValue() { return getBoolean(); }

    /**
     * The value as an integer, hex after "0x"; anything else throws PacketException 202.
     */
    public int getInt() {
        String v = value.toLowerCase().trim();
        try {
            if (v.startsWith("0x"))
                return (int) Long.parseLong(v.substring(2), 16);
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new PacketException(202, "Error parsing integer value \"" + key + "\": [" + value + "]");
        }
    }

    public int getIntValue() { return getInt(); }

    public int intValue() { return getInt(); }

}
