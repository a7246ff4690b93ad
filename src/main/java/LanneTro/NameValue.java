/*
 * Name and value pair whose name matches ignoring case, with a value that can be extended.
 */
package LanneTro;

public class NameValue extends AbstractSettings {
	private String name;
	private String value;

	public NameValue() {
		this("", "");
	}

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void appendValue(String text) {
		// Joins with one space only when there is already text, so appending "b" to "a" gives "a
		// b".
		if (value.length() > 0) {
			value += " ";
		}
		value += text;
	}

	public boolean matchesName(String other) {
		return other.equalsIgnoreCase(name);
	}
}
