package GardeZa;

/**
 * A configuration entry of the form key=value, under the name the writer classes use.
 */
public class ConfigOption extends ConfigEntry {

    public ConfigOption(String keyValuePair) {
        super(keyValuePair);
    }

    public boolean is(String s) { return matchesKey(s); }
}
