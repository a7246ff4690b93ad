/*
 * Holds one key and value pair and converts the value between its stored CSV text and plain text.
 */
package LanneTro;

class CsvField {
    public String key;

    public String value;


    public String unescapeValue() {
        // Null or empty input gives null. A backslash escapes the next character: \\ and \" give
        // that character, \n gives a newline, and any other escaped character is kept without the
        // backslash. An unescaped double quote is dropped, so a\"b becomes a"b.
        if (TextUtil.isNullOrEmpty(this.value)) {
            return null;
        }
        StringBuffer result = new StringBuffer(this.value.length());
        boolean escape = false;

        for (int i = 0; i < this.value.length(); ++i) {
            char ch = this.value.charAt(i);
            switch (ch) {
                case '\\':
                    if (escape) {
                        result.append(ch);
                        escape = false;
                    } else {
                        escape = true;
                    }
                    break;
                case '"':
                    if (escape) {
                        result.append(ch);
                        escape = false;
                    }
                    break;
                case 'n':
                    if (escape) {
                        result.append('\n');
                        escape = false;
                    } else {
                        result.append(ch);
                    }
                    break;
                default:
                    if (escape)
                        escape = false;
                    result.append(ch);
                    break;
            }
        }
        return result.toString();
    }


    public String escapeValue() {
        String normalized = TextUtil.toStringOrEmpty(this.value);
        // Only values containing a comma are quoted, with inner quotes backslash-escaped: a,"b"
        // becomes "a,\"b\"".
        if (normalized.indexOf(',') > -1) {
            normalized = normalized.replace("\"", "\\\"");
            normalized = "\"" + normalized + "\"";
        }
        return normalized;
    }
}
