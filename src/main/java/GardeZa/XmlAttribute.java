/*
 * Holds one XML attribute's name, namespace URI, prefix and value as plain strings. Equality with
 * another attribute compares only URI and name, and hashCode hashes the same two fields. Comparing
 * with a String matches a qualified or plain name instead, and toString renders the attribute with
 * quotes chosen to suit its value.
 */
package GardeZa;

public class XmlAttribute extends CertificateBase {

	String name, uri, prefix, value;

	public XmlAttribute(final String name, final String uri, final String prefix, final String value) {
		this.name = name;
		this.uri = uri;
		this.prefix = prefix;
		this.value = value;
	}

	/**
	 * Empty strings rather than null, so equals, hashCode and toString can use the fields
	 * directly.
	 */
	public XmlAttribute() {
		name = "";
		uri = "";
		prefix = "";
		value = "";
	}

	public String getName() {
		return name;
	}

	public String getLocalName() { return getName(); }

	public String getUri() {
		return uri;
	}

	public void setUri(final String uri) {
		this.uri = uri;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getValue() {
		return value;
	}

	/**
	 * A colon after the first character means a qualified name: "xs:type" matches prefix "xs" with
	 * name "type", while "type" compares only the name; a leading colon falls through to the plain
	 * compare.
	 */
	public boolean matchesName(final String elemName) {
		if (elemName.indexOf(":") > 0) {
			return elemName.equals(prefix + ":" + name);
		}
		else {
			return elemName.equals(name);
		}
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof String) {
			return matchesName((String) obj);
		}
		// Prefix and value are ignored, so attributes that differ only in prefix or value are
		// equal.
		if (obj instanceof XmlAttribute) {
			final XmlAttribute rhs = (XmlAttribute) obj;
			return uri.equals(rhs.uri) && name.equals(rhs.name);
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(uri, name);
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();

		if (prefix.length() > 0) {
			sb.append(prefix + ":");
		}
		// The quote character is chosen to avoid clashing with the value: a value of a"b renders
		// as name='a"b', and any other value uses double quotes.
		int quote = value.indexOf("\"") >= 0 ? '\'' : '\"';
		sb.append(name + "=" + (char) quote + value + (char) quote);

		return sb.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
