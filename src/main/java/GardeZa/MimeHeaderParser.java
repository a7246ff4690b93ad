package GardeZa;

import java.util.Vector;

/**
 * This class can parse a MIME formatted header string into its components.
 */
class MimeHeaderParser {
    private String lastLine = "";
    private Vector headers = new Vector();

    /**
     * Returns true if the given character is considered whitespace for the
     * purpose of a header field line.
     */
    private static boolean isWhitespace(char ch) {
        // Only space and tab count, so a line starting with CR or LF does not fold.
        return (ch == ' ' || ch == '\t');
    }

    /**
     * Parses a string containing MIME header data. Each header is stored as a
     * PrefixedText object with the header name as the prefix and the header
     * value as the text. Folded lines are joined to their header.
     * 
     * @param out
     *            The vector that will contain the headers.
     * @param str
     *            The header text to parse.
     */
    public static void parseHeaders(Vector out, String str) {
        // Any parse errors are discarded.
        parseHeadersWithError(out, str, null);
    }

    /**
     * Parses a string containing MIME header data. Each header is stored as a
     * PrefixedText object with the header name as the prefix and the header
     * value as the text. Folded lines are joined to their header.
     * 
     * @param out
     *            The vector that will contain the headers.
     * @param str
     *            The header text to parse.
     * @param err
     *            This output parameter will receive any error encountered
     *            during the parsing.
     */
    public static void parseHeadersWithError(Vector out, String str, String[] err) {
        int pos, crlf;
        int i;
        boolean inQuote;
        String line, tag, value;

        // Clear any existing entries from the output vector, this will
        // allow the vector to be used by other functions as-is.
        out.clear();

        // Null or empty input leaves out empty.
        if (str == null || str.length() == 0)
            return;

        pos = 0;
        while (pos < str.length()) {
            // Collect one header line, including any folded continuation
            // lines.
            line = "";
            while (pos < str.length()) {
                // Extract up to the next CRLF.
                crlf = str.indexOf("\r\n", pos);
                // Lines end only at CRLF, so a bare LF stays inside the line.
                if (crlf == -1) {
                    line += str.substring(pos);
                    pos = str.length();
                    break;
                }
                else
                    line += str.substring(pos, crlf);
                pos = crlf + 2;

                // The line continues only if the next line starts with
                // whitespace.
                if (pos == str.length() || !isWhitespace(str.charAt(pos)))
                    break;
                // A folded line keeps its CRLF and its leading whitespace, e.g. "A: x\r\n y" gives
                // the value "x\r\n y". Use unfoldLines to join them.
                line += "\r\n";
            }
            // Blank lines are skipped, so they do not end the header block.
            if (line.length() == 0)
                continue;

            // Check if the buffer is a valid header.
            i = 0;
            inQuote = false;
            for (; i < line.length(); i++) {
                char ch = line.charAt(i);
                // A colon inside double quotes does not end the name.
                if (ch == '"')
                    inQuote = !inQuote;
                if (ch == ':' && !inQuote)
                    break;
            }
            // A line with no unquoted colon is dropped and parsing goes on. err[0] keeps only the
            // last error, and err needs at least one element.
            if (i >= line.length()) {
                if (err != null)
                    err[0] = "Invalid header line '" + line + "'.";
                continue;
            }

            // Extract the tag
            tag = line.substring(0, i++).trim();

            // Skip leading whitespace in the value.
            for (; i < line.length() && isWhitespace(line.charAt(i)); i++)
                ;
            value = line.substring(i).trim();

            // If the tag is empty then this is a continuation of the
            // last item, else it's a new entry.
            if (tag.length() == 0) {
                // The line began with a colon, so it continues the previous header. Before any
                // header it is an error and is dropped.
                PrefixedText tt;

                if (out.isEmpty()) {
                    if (err != null)
                        err[0] = "Invalid header line '" + line + "'.";
                    continue;
                }
                tt = (PrefixedText)out.lastElement();
                tt.appendText(value);
            }
            else
                out.addElement(new PrefixedText(tag, value));
        }
    }

    /**
     * Formats a collection of PrefixedText objects into a string. The objects
     * are converted into name value pairs. Values are appended and are not
     * folded into normalized form.
     * 
     * Note: The resulting string is terminated with a CRLF.
     * 
     * @param vecTags
     *            Contains the vector of headers to process.
     * @return The formatted header string.
     */
    public static String formatHeaders(Vector vecTags) {
        String strOut = "";
        PrefixedText tt;

        for (int i = 0; i < vecTags.size(); i++) {
            tt = (PrefixedText)vecTags.elementAt(i);

            // An empty prefix writes only " text", which parseHeaders reads back as a fold of the
            // header before it.
            if (tt.getPrefix().length() > 0)
                strOut += tt.getPrefix() + ":";
            strOut += " " + tt.getText() + "\r\n";
        }
        return strOut;
    }

    /**
     * Searches a collection of headers for the given tag.
     * 
     * @param vecTags
     *            The vector of header objects to search.
     * @param tag
     *            The name of the header to locate.
     * @return True if the header was found, false if not.
     */
    public static boolean containsHeader(Vector vecTags, String tag) {
        PrefixedText tt;

        for (int i = 0; i < vecTags.size(); i++) {
            tt = (PrefixedText)vecTags.elementAt(i);

            if (tt.hasPrefix(tag))
                return true;
        }
        return false;
    }

    /**
     * Finds a header within a vector by its name.
     * 
     * @param vecTags
     *            The vector containing the tags to search.
     * @param tag
     *            The name of the header to locate.
     * @return The found tag if it exists.
     */
    public static PrefixedText findHeader(Vector vecTags, String tag) {
        PrefixedText tt;

        if (vecTags == null)
            return null;

        // Returns the first match in vector order, and a null vector gives null.
        for (int i = 0; i < vecTags.size(); i++) {
            tt = (PrefixedText)vecTags.elementAt(i);
            if (tt.hasPrefix(tag))
                return tt;
        }
        return null;
    }

    /**
     * Extracts the value of the first header with the given tag.
     * 
     * @param vecTags
     *            Contains the vector of header objects to inspect.
     * @param tag
     *            Contains the name of the header to locate.
     * @return Returns the text of the located header or an empty string.
     */
    public static String getHeaderValue(Vector vecTags, String tag) {
        PrefixedText tt;

        tt = findHeader(vecTags, tag);
        if (tt != null)
            return tt.getText();
        // A missing header and a header with an empty value give the same result. Use
        // containsHeader to tell them apart.
        return "";
    }

    /**
     * Unfolds a string conforming to the MIME standard. A CRLF followed by
     * whitespace is removed; other line breaks are kept, except a trailing
     * one.
     * 
     * @param data
     *            Contains the text to unfold.
     * @return The contents of the input data with folded lines joined.
     */
    public static String unfoldLines(String data) {
        int pos, crlf;
        String line;

        line = "";
        pos = 0;
        while (pos < data.length()) {
            crlf = data.indexOf("\r\n", pos);
            if (crlf < 0) {
                line += data.substring(pos);
                pos = data.length();
            }
            else {
                line += data.substring(pos, crlf);
                pos = crlf + 2;
                // A CRLF before whitespace is dropped but the whitespace is kept, and a trailing
                // CRLF is dropped, e.g. "a\r\n b\r\nc\r\n" gives "a b\r\nc".
                if (pos < data.length() && !isWhitespace(data.charAt(pos)))
                    line += "\r\n";
            }
        }
        return line;
    }
}
