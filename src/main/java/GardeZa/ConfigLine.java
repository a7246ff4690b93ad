package GardeZa;

/**
 * A configuration entry of the form key=value, under the names the provider classes use.
 */
public class ConfigLine extends ConfigEntry {

    public ConfigLine(String keyValuePair) {
        super(keyValuePair);
    }

    public boolean nameMatches(String s) { return matchesKey(s); }

    public int getIntegerValue() throws ApiException { return getInt(); }

    public String getStringValue() { return getValue(); }

    /**
     * The argument of a query entry, given as its value: "GetPropertyCount=path".
     */
    public String getArgument() { return getValue(); }
}
