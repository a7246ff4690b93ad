/*
 * Attribute with a name, an optional prefix, a value and a separate text. Equality and hashing use
 * name and value only, while toString prints the text.
 */
package LanneTro;

public class PrefixedAttribute extends AbstractSettings {
	String name;
	String value;
	String prefix;
	String text;

	public PrefixedAttribute(String name, String value, String prefix, String text) {
		this.name = name;
		this.value = value;
		this.prefix = prefix;
		this.text = text;
	}

	public PrefixedAttribute() {
		name = "";
		value = "";
		prefix = "";
		text = "";
	}

	public String getName() {
		return name;
	}

	public String getLocalName() { return getName(); }

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getText() {
		return text;
	}

	/**
	 * A colon past the first character makes the argument a qualified name, so "x:id" matches
	 * prefix "x" with name "id". A plain "id" is compared with the name alone.
	 */
	public boolean matchesName(String qualifiedName) {
		if (qualifiedName.indexOf(":") > 0) {
			return qualifiedName.equals(prefix + ":" + name);
		} else
			return qualifiedName.equals(name);
	}

	@Override
	public boolean equals(Object other) {
		// A String compares through matchesName; another attribute compares by value and name, the
		// same two fields hashCode uses.
		if (other instanceof String)
			return matchesName((String) other);
		else if (other instanceof PrefixedAttribute) {
			PrefixedAttribute attribute = ((PrefixedAttribute) other);
			return value.equals(attribute.value) && name.equals(attribute.name);
		}
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(value, name);
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		if (prefix.length() > 0)
			buffer.append(prefix + ":");
		char quote = '"';
		// Single quotes are chosen when the text holds a double quote after its first character,
		// so the text say "hi" prints as name='say "hi"'.
		if (text.indexOf("\"") > 0) {
			quote = '\'';
		}
		buffer.append(name + "=" + quote + text + quote);
		return buffer.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
