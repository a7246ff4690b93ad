/*
 * Mutable JweHeader holder whose getters and setters read and write four public fields directly,
 * without checks.
 */
package GardeZa;

import java.util.List;

public class MacBase2 implements JweHeader {
	/**
	 * Defaults: an empty label, UNKNOWN kind, and null value and keys until they are set.
	 */
	public String label = "";
	public EnvironmentUtils.Kind type = EnvironmentUtils.Kind.UNKNOWN;
	public Column value = null;
	public List<String> keys = null;

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public EnvironmentUtils.Kind getType() {
		return type;
	}

	@Override
	public Column getValue() {
		return value;
	}

	@Override
	public List<String> getKeys() {
		return keys;
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public void setType(EnvironmentUtils.Kind type) {
		this.type = type;
	}

	@Override
	public void setValue(Column value) {
		this.value = value;
	}

	/**
	 * Stores the list reference itself, and getKeys returns that same list.
	 */
	@Override
	public void setKeys(List<String> keys) {
		this.keys = keys;
	}

}
