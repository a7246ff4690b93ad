/*
 * Parses one setting of the form key[subscript]=value into a key, a value, a subscript and a flag
 * for text with no '='. A quoted value loses its quotes and, if requested, has backslash escapes
 * resolved. The typed getters convert the value on every call, and several methods are alternative
 * names for the same getter.
 */
package LanneTro;

public class ConfigEntry4 {

	private String key = "";
	private String value = "";
	private boolean valueless = false;
	/**
	 * -1 means the subscript has not been parsed yet or is not a valid integer.
	 */
	private int index = -1;
	private String indexText = "";

	public ConfigEntry4(String text) {
		this(text, false);
	}

	public ConfigEntry4(String text, boolean dequote) {
		// Null or empty text leaves the key and value empty and the entry not valueless.
		if (text == null || text.length() == 0) {
			return;
		}
		int pos = text.indexOf("=");
		if (pos == -1) {
			this.valueless = true;
			this.key = text.trim();
		}
		else {
			this.key = text.substring(0, pos).trim();
			// Text that ends at '=' leaves the value empty.
			if (pos < text.length() - 1) {
				this.value = text.substring(pos + 1).trim();
			}
			if (this.value.startsWith("\"")) {
				int len = this.value.length();
				// The closing quote is dropped only if it is present, so a lone quote gives an
				// empty value.
				if (len > 1 && this.value.charAt(len - 1) == '"') {
					len--;
				}
				this.value = this.value.substring(1, len);
				if (dequote) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < this.value.length(); i++) {
						// \r, \n and \t become control characters, any other escaped character is
						// kept as it is, and a final lone backslash stays. For example, "a\tb\"c"
						// becomes a, tab, b, quote, c.
						if (this.value.charAt(i) == '\\' && i + 1 < this.value.length()) {
							i++;
							if (this.value.charAt(i) == 'r') {
								sb.append('\r');
							}
							else if (this.value.charAt(i) == 'n') {
								sb.append('\n');
							}
							else if (this.value.charAt(i) == 't') {
								sb.append('\t');
							}
							else {
								sb.append(this.value.charAt(i));
							}
						}
						else {
							sb.append(this.value.charAt(i));
						}
					}
					this.value = sb.toString();
				}
			}
		}
		// The subscript is cut out of the key, so name[2]x gives key namex and subscript 2. With
		// no closing bracket, everything after '[' becomes the subscript.
		pos = this.key.indexOf("[");
		if (pos != -1) {
			int end = this.key.indexOf("]", pos);
			if (end < 0) {
				end = this.key.length();
			}
			if (end != pos) {
				this.indexText = this.key.substring(pos + 1, end).trim();
			}
			this.key = this.key.substring(0, pos) + (end == this.key.length() ? "" : this.key.substring(end + 1));
		}
	}

	public int getIndex() {
		// Parsing is lazy and is retried on every call while the stored index is negative, so
		// invalid text keeps returning -1.
		if (this.index < 0) {
			try {
				this.index = Integer.parseInt(this.indexText);
			}
			catch (Exception exc) {
			}
		}
		return this.index;
	}

	/** The text between the brackets of "key[index]"; empty without brackets. */
	public String getSubscript() { return this.indexText; }

	public boolean isValueless() {
		return this.valueless;
	}

	public boolean isQuery() { return isValueless(); }

	public boolean matchesKey(String nameMask) {
		return ByteUtils.matchesMask(this.key, nameMask);
	}

	public boolean matches(String nameMask) { return matchesKey(nameMask); }

	public boolean hasName(String nameMask) { return matchesKey(nameMask); }

	public String getKey() {
		return this.key;
	}

	public String getValue() {
		return this.value;
	}

	public String getValueText() {
		return this.value;
	}

	public boolean asBoolean() throws PgpException {
		// Case and surrounding spaces are ignored. Any text other than 1/yes/true or 0/no/false
		// throws with code 202.
		String text = this.value.toLowerCase().trim();
		if (text.equals("1") || text.equals("yes") || text.equals("true")) {
			return true;
		}
		else if (text.equals("0") || text.equals("no") || text.equals("false")) {
			return false;
		}
		throw new PgpException(202, "Error parsing boolean value \"" + this.key + "\": [" + this.value + "]");
	}

	public boolean getBoolean() throws PgpException { return asBoolean(); }

	public boolean boolValue() throws PgpException { return asBoolean(); }

	public int asInt() throws PgpException {
		String text = this.value.toLowerCase().trim();
		try {
			// Text after a 0x prefix goes to ByteUtils.parseHex and the result is cast to int. Any
			// parse failure is rethrown with code 202.
			if (text.startsWith("0x")) {
				return (int)ByteUtils.parseHex(text.substring(2));
			}
			else {
				return Integer.parseInt(text);
			}
		}
		catch (Exception exc) {
			throw new PgpException(202, "Error parsing integer value \"" + this.key + "\": [" + this.value + "]");
		}
	}

	public int getInt() throws PgpException { return asInt(); }

	public int intValue() throws PgpException { return asInt(); }

	public long asLong() throws PgpException {
		String text = this.value.toLowerCase().trim();
		try {
			if (text.startsWith("0x")) {
				return ByteUtils.parseHexLong(text.substring(2));
			}
			else {
				return Long.parseLong(text);
			}
		}
		catch (Exception exc) {
			throw new PgpException(202, "Error parsing long value \"" + this.key + "\": [" + this.value + "]");
		}
	}

	public boolean isKeyOnly() { return isValueless(); }
}
