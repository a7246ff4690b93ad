/*
 * Parses one option of the form key[bracket]=value into a key, an optional bracket part and a
 * value. Quoted values lose their quotes and may have backslash escapes decoded. Typed getters
 * then turn the value into a boolean, int or long and throw ConfigException 202 when it cannot be
 * read. The other getters are aliases of getKey, getValue and isKeyOnly.
 */
package LanneTro;

public class ConnectionOption {
	private String key = "";
	private String value = "";
	private boolean keyOnly = false;
	private int index = -1;
	private String bracketValue = "";

	public ConnectionOption (String s) {
		this(s, false);
	}

	public ConnectionOption (String s, boolean unescapeQuotedValues) {
		// Null or empty input leaves key and value empty and keyOnly false.
		if (s == null) {
			return;
		}
		if (s.length() == 0) {
			return;
		}

		// Splits at the first '=', so the value may contain more '=' signs: "a=b=c" gives key "a"
		// and value "b=c".
		int p = s.indexOf("=");
		if (p == -1) {
			this.keyOnly = true;
			this.key = s.trim();
		} else {
			this.key = s.substring(0, p).trim();

			// A trailing '=' such as "a=" leaves the value empty.
			if (p < s.length() - 1) {
				this.value = s.substring(p + 1).trim();
			}

			if (this.value.startsWith("\"")) {
				int l = this.value.length();
				// The closing quote is dropped only when present: "\"abc" and "\"abc\"" both give
				// abc.
				if (this.value.charAt(l - 1) == '"') {
					l--;
				}

				this.value = this.value.substring(1, l);
				if (unescapeQuotedValues) {
					StringBuffer buf = new StringBuffer();
					for (int xa = 0; xa < this.value.length(); xa++) {
						// \r, \n and \t become control characters and any other escaped character
						// is kept as is, so \" gives a quote; a backslash at the very end is kept.
						if ((this.value.charAt(xa) == '\\') && (xa + 1 < this.value.length())) {
							xa++;
							if (this.value.charAt(xa) == 'r') {
								buf.append('\r');
							} else if (this.value.charAt(xa) == 'n') {
								buf.append('\n');
							} else if (this.value.charAt(xa) == 't') {
								buf.append('\t');
							} else {
								buf.append(this.value.charAt(xa));
							}
						} else {
							buf.append(this.value.charAt(xa));
						}
					}

					this.value = buf.toString();
				}
			}
		}

		// Removes the bracket part from the key: "col[2]=x" gives key "col" and bracketValue "2";
		// a missing ']' takes the rest of the key.
		int p1 = this.key.indexOf("[");
		if (p1 != -1) {
			int p2 = this.key.indexOf("]", p1);
			if (p2 < 0) {
				p2 = this.key.length();
			}

			if (p2 != p1) {
				this.bracketValue = this.key.substring(p1 + 1, p2).trim();
			}

			// Text after ']' is joined back onto the key, so "a[1]b" gives key "ab".
			this.key = (this.key.substring(0, p1)
					+ (p2 == this.key.length() ? "" : this.key.substring(p2 + 1)));
		}
	}

	public int getIndex () {
		// Parsed lazily from bracketValue; if it is not an integer the index stays -1 and parsing
		// is tried again on the next call.
		if (this.index < 0) {
			try {
				this.index = Integer.parseInt(this.bracketValue);
			} catch (Exception ignored) {
			}
		}
		return this.index;
	}

	public String getBracketValue () {
		return this.bracketValue;
	}

	public boolean isKeyOnly () {
		return this.keyOnly;
	}

	public boolean isQuery () { return isKeyOnly(); }

	public boolean matchesKey (String key) {
		// Key comparison ignores case.
		return StringUtil3.equalsIgnoreCase(this.key, key);
	}

	public boolean hasName (String key) { return matchesKey(key); }

	public boolean nameIs (String key) { return matchesKey(key); }

	public String getKey () {
		return this.key;
	}

	public String getName () { return getKey(); }

	public String getValue () {
		return this.value;
	}

	public String getString () { return getValue(); }

	public String textValue () { return getValue(); }

	public String getRawValue () {
		return this.value;
	}

	public String rawValue () { return getRawValue(); }

	public boolean getBoolean () throws ConfigException {
		// Accepts 1, yes and true, or 0, no and false, in any case with surrounding spaces.
		String val = this.value.toLowerCase().trim();
		if ((val.equals("1")) || (val.equals("yes")) || (val.equals("true"))) {
			return true;
		}
		if ((val.equals("0")) || (val.equals("no")) || (val.equals("false"))) {
			return false;
		}
		throw new ConfigException(202, "Error parsing boolean value \"" + this.key + "\": [" + this.value
				+ "]");
	}

	public boolean booleanValue () throws ConfigException { return getBoolean(); }

	public int getInt () throws ConfigException {
		String val = this.value.toLowerCase().trim();
		try {
			// A "0x" prefix selects hexadecimal through StringUtil3.parseHex; otherwise the text
			// is read as decimal.
			if (val.startsWith("0x")) {
				return (int) StringUtil3.parseHex(val.substring(2));
			}
			// Any parse failure lands here and becomes ConfigException 202 naming the key and the
			// raw value.
			return Integer.parseInt(val);
		} catch (Exception e) {
		}
		throw new ConfigException(202, "Error parsing integer value \"" + this.key + "\": [" + this.value
				+ "]");
	}

	public int intValue () throws ConfigException { return getInt(); }

	public long getLong () throws ConfigException {
		String val = this.value.toLowerCase().trim();
		try {
			if (val.startsWith("0x")) {
				return StringUtil3.parseHexLong(val.substring(2));
			}
			return Long.parseLong(val);
		} catch (Exception e) {
		}
		throw new ConfigException(202, "Error parsing long value \"" + this.key + "\": [" + this.value
				+ "]");
	}

	public long longValue () throws ConfigException { return getLong(); }

}
