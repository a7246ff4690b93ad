/*
 * Parses CRLF-separated header text into a Vector of HeaderField name/value entries, with static
 * helpers to serialize, search and unfold such text. An instance keeps the raw text and its parsed
 * entries. setRawText only stores text, so parseRawText must follow before size, getName or
 * getValue see it; the String constructor does both. A line starting with a space or tab continues
 * the one before it.
 */
package GardeZa;

import java.util.Vector;

class HttpHeaders {
    static private boolean isWhite(char c) {
        return (c == ' ') || (c == '\t');
    }

    private String rawText = "";
    private Vector lines = new Vector();

    HttpHeaders() {
    }

    HttpHeaders(String headers) {
        setRawText(headers);
        parseRawText();
    }

    public void setRawText(String txt) {
        rawText = txt;
    }

    public int size() {
        return lines.size();
    }

    public String getName(int ind) {
        HeaderField header = (HeaderField) lines.elementAt(ind);
        return header.getName();
    }

    public String getValue(int ind) {
        HeaderField header = (HeaderField) lines.elementAt(ind);
        return header.getValue();
    }

    public void parseRawText() {
        parse(lines, rawText);
    }

    /**
     * Returns the text before the first colon, or the whole line when it has none; null, empty and
     * space- or tab-led lines give an empty name.
     */
    static String headerName(String line) {
        if ((line != null) && (line.length() != 0) && !isWhite(line.charAt(0))) {
            int semicol = line.indexOf(':');
            if (semicol == -1) {
                semicol = line.length();
            }
            return line.substring(0, semicol);
        }
        return "";
    }

    /**
     * Prefers a colon plus space as the separator, so "Host: a" and "Host:a" both give "a". A line
     * with no colon gives an empty value, and a continuation line is returned whole.
     */
    static String headerValue(String line) {
        if ((line != null) && (line.length() != 0) && !isWhite(line.charAt(0))) {
            int semicol = line.indexOf(": ");
            if (semicol != -1) {
                return line.substring(semicol + 2);
            }
            semicol = line.indexOf(':');
            return semicol == -1 ? "" : line.substring(semicol + 1);
        }
        return line.substring(0);
    }

    public static void parse(Vector headers, String txt) {
        parseInto(headers, txt, null);
    }

    /**
     * Empties headers first, so the result holds only this text's entries. When errMsg is given,
     * its first slot keeps the message for the last line without an unquoted colon.
     */
    public static void parseInto(Vector headers, String txt, String[] errMsg) {
        headers.clear();
        if ((txt == null) || (txt.length() == 0)) {
            return;
        }
        int start = 0;
        while (start < txt.length()) {

            // Get potentially multi-line value.
            String added = "";
            // Joins folded lines and keeps the CRLF between them: "A: 1\r\n 2\r\nB: 3" yields "A:
            // 1\r\n 2" for the first entry.
            while (start < txt.length()) {
                int crlf = txt.indexOf("\r\n", start);
                if (crlf == -1) {
                    added = added + txt.substring(start);
                    start = txt.length();
                    break;
                } else {
                    added = added + txt.substring(start, crlf);
                    start = crlf + 2;
                    if ((start == txt.length()) || !isWhite(txt.charAt(start))) {
                        break;
                    }
                    added = added + "\r\n";
                }
            }
            // An empty line, such as two CRLFs in a row, adds no entry.
            if (added.length() == 0) {
                continue;
            }

            // Find first colon that is not within a pair of
            // quotes.
            int colon = 0;
            // Each double quote toggles the in-quotes state, so a colon between quotes is not
            // taken as the separator.
            boolean isquot = false;
            for (; colon < added.length(); ++colon) {
                char c = added.charAt(colon);
                if (c == '"') {
                    isquot ^= true;
                }
                if ((c == ':') && !isquot) {
                    break;
                }
            }
            if (colon >= added.length()) {
                if (errMsg != null) {
                    errMsg[0] = "Invalid header line '" + added + "'.";
                }
                continue;
            }

            // The post-increment steps past the colon before the spaces and tabs leading the value
            // are skipped.
            String key = added.substring(0, colon++).trim();
            while ((colon < added.length()) && isWhite(added.charAt(colon))) {
                ++colon;
            }
            String value = added.substring(colon).trim();
            // An empty name adds the value to the previous header; on the first line it is kept
            // as a header with an empty name.
            if ((key.length() == 0) && !headers.isEmpty()) {
                HeaderField prev = (HeaderField) headers
                        .lastElement();
                prev.appendValue(value);
                continue;
            }
            headers
                    .addElement(new HeaderField(key, value));
        }
    }

    /**
     * Writes each entry as "Name: value" plus CRLF. An entry with an empty name becomes a line
     * starting with a space, which parseInto reads back as a continuation of the line before.
     */
    public static String serialize(Vector headers) {
        String res = "";
        for (int i = 0; i < headers.size(); ++i) {
            HeaderField curr = (HeaderField) headers
                    .elementAt(i);
            if (curr.getName().length() > 0) {
                res = res + curr.getName() + ":";
            }
            res = res + " " + curr.getValue() + "\r\n";
        }
        return res;
    }

    public static boolean containsName(Vector headers, String name) {
        for (int i = 0; i < headers.size(); ++i) {
            HeaderField displ = (HeaderField) headers
                    .elementAt(i);
            if (displ.hasName(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first entry that hasName accepts, or null for a null vector or no match;
     * findValue turns no match into an empty string.
     */
    public static HeaderField findHeader(Vector headers, String name) {
        if (headers == null) {
            return null;
        }
        for (int i = 0; i < headers.size(); ++i) {
            HeaderField curr = (HeaderField) headers
                    .elementAt(i);
            if (curr.hasName(name)) {
                return curr;
            }
        }
        return null;
    }

    public static String findValue(Vector headers, String name) {
        HeaderField h = findHeader(headers, name);
        if (h != null) {
            return h.getValue();
        }
        return "";
    }

    /**
     * Removes each CRLF followed by a space or tab and keeps the others, but drops a trailing one:
     * "a\r\n b\r\nc" becomes "a b\r\nc".
     */
    public static String unfold(String txt) {
        String res = "";
        int ind = 0;
        while (ind < txt.length()) {
            int nl = txt.indexOf("\r\n", ind);
            if (nl < 0) {
                res = res + txt.substring(ind);
                ind = txt.length();
            } else {
                res = res + txt.substring(ind, nl);
                ind = nl + 2;
                if ((ind < txt.length()) && !isWhite(txt.charAt(ind))) {
                    res = res + "\r\n";
                }
            }
        }
        return res;
    }
}
