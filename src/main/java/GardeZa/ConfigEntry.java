package GardeZa;

/**
 * Parses a configuration entry of the form key=value.
 */
public class ConfigEntry {
    /**
     * The entry key.
     */
    private String key = "";
    /**
     * The entry value.
     */
    private String value = "";
    /**
     * A flag to indicate if the entry is defined with no value, just a key. 
     */
    private boolean bare = false;

    /**
     * A cache of the parsed index.
     */
    private int    intCache = -1;

    /**
     * The index of an indexed entry, e.g., "key[8]=value".
     */
    private String index    = "";

    /**
     * Constructs a new entry object with the key value pair.
     * 
     * @param keyValuePair
     *            A string in the format key=value.
     */
    public ConfigEntry(
        String keyValuePair
    ) {
        this(keyValuePair, false);
    }

    /**
     * Constructs a new entry object with the key value pair.
     * 
     * @param keyValuePair
     *            A string in the format key=value.
     * @param bUnescape
     *            You can specify that the value of the entry is enclosed in
     *            quotes, and that the value is escaped. For example, 
     *            "key=value\n". The \n would be interpreted as a new line. 
     *            For "key=value\\n" this would be interpreted as an escaped
     *            '\' followed by an 'n'.
     */
    public ConfigEntry(
        String  keyValuePair,
        boolean bUnescape
    ) {
        // Null or empty input leaves key and value empty and bare false, so the entry is neither
        // bare nor keyed.
        if (keyValuePair == null || keyValuePair.length() == 0)
            return;
        int i;
        // With no '=' the whole text is the key; a line like "flag" yields key "flag", empty value
        // and bare true.
        if ((i = keyValuePair.indexOf("=")) == -1) {
            bare = true;
            key = keyValuePair.trim();
        } else {
            key = keyValuePair.substring(0, i).trim();
            // A trailing '=' as in "key=" leaves value empty rather than calling substring past
            // the end.
            if (i < keyValuePair.length() - 1)
                value = keyValuePair.substring(i + 1).trim();

            // Deal with quotes if present.
            if (value.startsWith("\"")) {
                // Only the leading quote is required; "\"abc" becomes "abc" because the closing
                // quote is stripped only when present.
                int nLen = value.length();
                if (nLen > 1 && value.charAt(nLen - 1) == '\"')
                    --nLen;
                value = value.substring(1, nLen);

                // Unescape the string and leave it unchanged if it is not a
                // valid escape sequence.
                if (bUnescape) {
                    StringBuffer sb = new StringBuffer();
                    for (int nIndex = 0; nIndex < value.length(); nIndex++) {
                        // A backslash as the last character is copied literally, since there is no
                        // following character to interpret.
                        if (value.charAt(nIndex) == '\\'
                            && nIndex + 1 < value.length()) {
                            nIndex++;
                            if (value.charAt(nIndex) == 'r') {
                                sb.append('\r');
                            } else if (value.charAt(nIndex) == 'n') {
                                sb.append('\n');
                            } else if (value.charAt(nIndex) == 't') {
                                sb.append('\t');
                            } else {
                                // Any other escaped character is kept without its backslash, so
                                // "\\\\" becomes one '\' and "\\q" becomes "q".
                                sb.append(value.charAt(nIndex));
                            }
                        } else {
                            sb.append(value.charAt(nIndex));
                        }
                    }
                    value = sb.toString();
                }                
            }
        }
        
        // Extract the array/structure index if present.
        int nI = key.indexOf("[");
        if (nI != -1) {
            int nJ = key.indexOf("]", nI);
            // An unclosed bracket runs the index to the end of the key; "a[3" gives key "a" and
            // index "3".
            if (nJ < 0)
                nJ = key.length();
            if (nJ != nI)
                index = key.substring(nI + 1, nJ).trim();
            // Text after the closing bracket is kept, so "a[2].b" becomes key "a.b" with index
            // "2".
            key = key.substring(0, nI) + 
                (nJ == key.length() ? "" : key.substring(nJ + 1));
        }
    }

    /**
     * Obtains the integer index defined as a part of the key with a 
     * bracket surround int: i.e., key[33].
     * @return The int value. If no index value is defined -- if this is not
     * part of a structure or array -- then -1 is returned.
     */
    public int getIndex() {
        // A failed parse leaves the cache at -1, so a non-numeric or empty index is re-parsed on
        // every call and keeps returning -1.
        if (intCache < 0) {
            try {
                intCache = Integer.parseInt(index);
            } catch (Exception e) {
            }
        }
        return intCache;
    }

    public int index() { return getIndex(); }
    
    /**
     * Indicates if there is a value defined separated from a key with an =
     * sign.
     * @return true if no value was specified; i.e., just a key.
     */
    public boolean isBare() {
        return bare;
    }

    public boolean isGet() { return isBare(); }

    public boolean isQuery() { return isBare(); }

    /**
     * Indicates if the passed in key matches this entry's key.
     * 
     * @param s
     *            The key string to test against.
     * @return true if this entry's key matches the passed in key.
     */
    public boolean matchesKey(
        String s
    ) {
        return ByteUtils.matches(key, s);
    }

    public boolean matches(String s) { return matchesKey(s); }

    public boolean isNamed(String s) { return matchesKey(s); }

    public boolean nameIs(String s) { return matchesKey(s); }

    public boolean hasName(String s) { return matchesKey(s); }

    public boolean isName(String s) { return matchesKey(s); }

    /**
     * Returns the key string.
     * 
     * @return The key string.
     */
    public String getKey() {
        return key;
    }

    public String getName() { return getKey(); }

    /**
     * Returns the value string as defined in the config entry.
     * 
     * @return The value as a string.
     */
    public String getValue() {
        return value;
    }
    
    public String getValueText() {
        return value;
    }

    public String getRawValue() { return getValue(); }

    public String stringValue() { return getValue(); }

    public String getString() { return getValue(); }

    public String getText() { return getValue(); }

    /**
     * Returns the value parsed as a boolean.
     * 
     * @return The boolean parsed value.
     * @exception ApiException
     *                Exception 202 occurs if the string could not be parsed
     *                into a boolean value.
     */
    public boolean getBoolean()
    throws ApiException {
        // Matching is case-insensitive and ignores surrounding spaces, so " YES " is true.
        String sValue = value.toLowerCase().trim();
        if (   sValue.equals("1")
            || sValue.equals("yes")
            || sValue.equals("true")) {
            return true;
        } else if (
               sValue.equals("0")
            || sValue.equals("no")
            || sValue.equals("false")) {
            return false;
        } else {
            throw new ApiException(202, 
                "Error parsing boolean value \"" + key + "\": [" + value + "]");
        }
    }

    public boolean getBoolValue() throws ApiException { return getBoolean(); }

    public boolean getBooleanValue() throws ApiException { return getBoolean(); }

    public boolean booleanValue() throws ApiException { return getBoolean(); }

    /**
     * Returns the value parsed as an integer.
     * 
     * @return The int parsed value.
     * @exception ApiException
     *                Exception 202 occurs if the string could not be parsed
     *                into an int value.
     */
    public int getInt()
    throws ApiException {
        String sValue = value.toLowerCase().trim();
        try {
            // A "0x" prefix selects hex parsing; "0x1F" gives 31, and the cast to int keeps only
            // the low 32 bits of the parsed result.
            if (sValue.startsWith("0x")) {
                return (int)ByteUtils.parseHex(sValue.substring(2));
            } else {
                return Integer.parseInt(sValue);
            }
        } catch (Exception e) {
            // Every parse failure, including an empty value, is reported as code 202 with the key
            // and raw value.
            throw new ApiException(202,
                "Error parsing integer value \"" + key + "\": [" + value + "]");            
        }
    }

    public int getIntValue() throws ApiException { return getInt(); }

    public int intValue() throws ApiException { return getInt(); }

    /**
     * Returns the value parsed as a long.
     * 
     * @return The long parsed value.
     * @exception ApiException
     *                Exception 202 occurs if the string could not be parsed
     *                into a long value.
     */
    public long getLong()
    throws ApiException {
        String sValue = value.toLowerCase().trim();
        try {
            if (sValue.startsWith("0x")) {
                return ByteUtils.parseHexLong(sValue.substring(2));
            } else {
                return Long.parseLong(sValue);
            }
        } catch (Exception e) {
            throw new ApiException(202,
                "Error parsing long value \"" + key + "\": [" + value + "]");            
        }
    }

    public long getLongValue() throws ApiException { return getLong(); }

    public long longValue() throws ApiException { return getLong(); }
}
