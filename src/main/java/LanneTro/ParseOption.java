package LanneTro;

/**
 * A "key[index] = value" setting handed to the SSH components' property handlers, read under
 * the names those handlers use.
 */
public class ParseOption extends Attribute5 {

	public ParseOption(String text) {
		super(text);
	}

	public boolean isOption(String nameMask) { return matchesKey(nameMask); }

	public boolean is(String nameMask) { return matchesKey(nameMask); }

	public String getName() { return getKey(); }

	public String getString() { return getValue(); }

	public boolean getBoolValue() { return asBoolean(); }

	public boolean getBooleanValue() { return asBoolean(); }

	public int getIntValue() { return asInt(); }

	public String getTarget() { return getSubscript(); }

	public boolean booleanValue() { return asBoolean(); }

	public String stringValue() { return getValue(); }
}
