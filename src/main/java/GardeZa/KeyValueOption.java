/*
 * Splits one text line at its first "=" into a trimmed name and value, strips surrounding quotes
 * from the value and can unescape \r, \n and \t. It then moves any bracketed part of the name into
 * a separate index string. The typed getters convert the stored value on each call and report bad
 * input as CodedException2 code 202. The short alias methods only forward to matches, isFlag,
 * getValue and getInt.
 */
package GardeZa;

/**
 * Parses a single name=value line; the name may carry an [index].
 */
public class KeyValueOption {
    private String name = "";
    private String value = "";
    private boolean isFlag = false;
    /**
     * Stays -1 until the index parses, so a missing or non-numeric index makes getIndex return -1
     * and re-parse on every call.
     */
    private int cachedInt = -1;
    private String index = "";

    public KeyValueOption(String pvLine) {
        this(pvLine, false);
    }

    public KeyValueOption(String pvLine, boolean pbUnescape) {
        // For a null or empty line, name, value and index all stay "" and isFlag stays false.
        if (pvLine == null || pvLine.length() == 0) {
            return;
        }

        // With no "=" the whole trimmed line becomes the name and the value stays "", for example
        // "verbose" gives a flag named verbose.
        int i = pvLine.indexOf("=");
        if (i == -1) {
            isFlag = true;
            name = pvLine.trim();
        } else {
            name = pvLine.substring(0, i).trim();
            // When "=" is the last character, as in "a=", the value stays "".
            if (i < (pvLine.length() - 1)) {
                value = pvLine.substring(i + 1).trim();
            }
            // Only a leading quote starts quote handling: a closing quote is dropped if present,
            // so "\"abc" gives abc and a lone quote gives "".
            if (value.startsWith("\"")) {
                int vnEnd = value.length();
                if (vnEnd > 1 && value.charAt(vnEnd - 1) == '"') {
                    vnEnd--;
                }
                value = value.substring(1, vnEnd);
                if (pbUnescape) {
                    StringBuffer sb = new StringBuffer();
                    for (i = 0; i < value.length(); i++) {
                        // A backslash followed by r, n or t gives the control character, any other
                        // escaped character is kept as is, and a trailing backslash is copied
                        // unchanged; for example a\"b gives a"b.
                        if (value.charAt(i) == '\\' && i + 1 < value.length()) {
                            i++;
                            if (value.charAt(i) == 'r') {
                                sb.append('\r');
                            } else if (value.charAt(i) == 'n') {
                                sb.append('\n');
                            } else if (value.charAt(i) == 't') {
                                sb.append('\t');
                            } else {
                                sb.append(value.charAt(i));
                            }
                        } else {
                            sb.append(value.charAt(i));
                        }
                    }
                    value = sb.toString();
                }
            }
        }

        // For items[2] this gives index "2" and name "items"; a missing "]" takes everything after
        // "[" as the index, and text after "]" is appended back to the name.
        i = name.indexOf("[");
        if (i != -1) {
            int k = name.indexOf("]", i);
            if (k < 0) {
                k = name.length();
            }
            if (k != i) {
                index = name.substring(i + 1, k).trim();
            }
            name = name.substring(0, i) + (k == name.length() ? "" : name.substring(k + 1));
        }
    }

    public int getIndex() {
        // A negative index that does parse, such as "-3", also leaves cachedInt below zero, so it
        // is parsed again on each call.
        if (cachedInt < 0) {
            try {
                cachedInt = Integer.parseInt(index);
            } catch (Exception e) {
            }
        }
        return cachedInt;
    }

    public boolean isFlag() {
        return isFlag;
    }

    public boolean matches(String pvKey) {
        return ByteUtil2.keyMatches(name, pvKey);
    }

    /**
     * These aliases add no behaviour: each forwards to matches, isFlag, getValue or getInt.
     */
    public boolean isNamed(String pvKey) { return matches(pvKey); }

    public boolean isRead() { return isFlag(); }

    public String getStringValue() { return getValue(); }

    public int getIntValue() throws CodedException2 { return getInt(); }

    public boolean hasName(String pvKey) { return matches(pvKey); }

    public boolean nameIs(String pvKey) { return matches(pvKey); }

    public boolean isGet() { return isFlag(); }

    public boolean isQuery() { return isFlag(); }

    public String getString() { return getValue(); }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getRawValue() {
        return value;
    }

    public boolean getBoolean() throws CodedException2 {
        String lc = value.toLowerCase().trim();
        // The match ignores case and surrounding spaces, so " Yes " is true; any other text,
        // including "", throws code 202.
        if (lc.equals("1") || lc.equals("yes") || lc.equals("true")) {
            return true;
        }
        if (lc.equals("0") || lc.equals("no") || lc.equals("false")) {
            return false;
        }
        throw new CodedException2(202, "Error parsing boolean value \"" + name + "\": [" + value + "]");
    }

    public int getInt() throws CodedException2 {
        String lc = value.toLowerCase().trim();
        try {
            // A "0x" or "0X" prefix is dropped and the rest, such as "1f" from "0x1F", goes to
            // ByteUtil2.parseHex with the result cast to int; any exception in either branch
            // becomes code 202.
            if (lc.startsWith("0x")) {
                return (int) ByteUtil2.parseHex(lc.substring(2));
            } else {
                return Integer.parseInt(lc);
            }
        } catch (Exception e) {
            throw new CodedException2(202, "Error parsing integer value \"" + name + "\": [" + value + "]");
        }
    }

    public long getLong() throws CodedException2 {
        String lc = value.toLowerCase().trim();
        try {
            if (lc.startsWith("0x")) {
                return ByteUtil2.parseHexLong(lc.substring(2));
            } else {
                return Long.parseLong(lc);
            }
        } catch (Exception e) {
            throw new CodedException2(202, "Error parsing long value \"" + name + "\": [" + value + "]");
        }
    }

}
