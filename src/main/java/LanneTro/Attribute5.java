package LanneTro;

/**
 * A "key[index] = value" setting handed to the components' property handlers, read under the
 * names those handlers use.
 */
public class Attribute5 extends ConfigEntry4 {

	public Attribute5(String text) {
		super(text);
	}

	public boolean isNamed(String nameMask) { return matchesKey(nameMask); }

	/** True when the setting has no value, that is, when it asks for the current value. */
	public boolean isGet() { return isValueless(); }

	public boolean getFlag() { return asBoolean(); }

	public int getNumber() { return asInt(); }

	public String getText() { return getValue(); }

}
