package LanneTro;

import java.util.Enumeration;

/**
 * StringTokenizer-like enumeration over delimited strings.
 * <p/>
 * use reset() before reusing.
 */
class DelimiterTokenizer implements Enumeration {

    public void setSkipDelims(boolean b) {
        this.skipDelims = b;
    }

    private int pos;        // position
    private int nextStart;  //next token starts here
    private int length; // length of original string
    private String text; // original string
    private String delimiters; // delimiter string
    private boolean returnDelims;   // should we return delimiters
    private boolean peeked; // is hasMoreTokens?
    private boolean skipDelims = true; // should I skip delimiters

    /**
     * The highest delimiter char, used as a quick reject before indexOf; no char above it can be a
     * delimiter.
     */
    private char maxDelimChar;

    DelimiterTokenizer() {
        reset();
    }

    public void reset() {
        this.text = "";
        this.pos = 0;
        this.nextStart = -1;
        this.peeked = false;
        this.length = 0;
        this.delimiters = " \t\n\r\f";
        this.returnDelims = false;
        this.skipDelims = true;
    }

    /**
     * Unlike reset, init leaves skipDelims unchanged. A null original throws.
     */
    public void init(String original, String delim) {
        this.pos = 0;
        this.nextStart = -1;
        this.peeked = false;
        this.text = original;
        this.length = text.length();
        this.delimiters = delim;
        this.returnDelims = false;
        computeMaxDelimiter();
    }

    /**
     * @return String token
     */
    public String nextTokenString() {
        return nextToken();
    }

    private void computeMaxDelimiter() {
        if (delimiters == null) {
            maxDelimChar = 0;
            return;
        }
        char max = 0;
        for (int i = 0; i < delimiters.length(); i++) {
            char charAt = delimiters.charAt(i);
            if (max < charAt)
                max = charAt;
        }

        maxDelimChar = max;

    }

    /**
     * format sets returnDelims, which makes each delimiter come back as its own one-char token.
     */
    DelimiterTokenizer(String text, String outputDelims, boolean format) {
        this.pos = 0;
        this.nextStart = -1;
        this.peeked = false;
        this.text = text;
        this.length = text.length();
        this.delimiters = outputDelims;
        this.returnDelims = format;
        computeMaxDelimiter();
        skipDelims = true;
    }

    /**
     * Internal only
     */
    private int skipDelimsFrom(int startPos) {
        // A null delimiter set is treated as empty, so the whole string becomes one token.
        if (delimiters == null)
            delimiters = "";
        int i = startPos;
        if (!skipDelims)
            return i;
        // When delimiters are returned, nothing is skipped, so they reach findDelimiter as tokens.
        while (!returnDelims && i < length) {
            char charAt = text.charAt(i);
            if (charAt > maxDelimChar || delimiters.indexOf(charAt) < 0)
                break;
            i++;
        }
        return i;
    }

    /**
     * Internal only
     */
    private int findDelimiter(int startPos) {
        int i = startPos;
        for (; i < length; i++) {
            char charAt = text.charAt(i);
            if (charAt <= maxDelimChar && delimiters.indexOf(charAt) >= 0)
                break; // found delim
        }

        // delimiter char must be returned
        if (returnDelims && startPos == i) {
            char charAt = text.charAt(i);
            if (charAt <= maxDelimChar && delimiters.indexOf(charAt) >= 0) {
                i++;    // delimiter char counted as a single token
            }

        }
        return i;
    }

    /**
     * Tests if there are more tokens available from this tokenizer's string.
     * This method does not move the internal cursor of the tokenizer,
     * thus it is safe to call it any number of times between two
     * calls to <tt>nextToken</tt>.
     *
     * @return <code>true</code> if there are more tokens;
     * <code>false</code> otherwise.
     */
    public boolean hasMoreTokens() {
        // hasMoreTokens caches the skip result in nextStart, which nextToken then reuses.
        nextStart = skipDelimsFrom(pos);
        return (nextStart < length);
    }

    /**
     * Returns the next token from this string tokenizer.
     *
     * @return the next token from this string tokenizer.
     */
    public String nextToken() {

        // Recomputes the skip unless a cached start from hasMoreTokens is available.
        pos = ((nextStart < 0) || peeked) ? skipDelimsFrom(pos)
                : nextStart;
        peeked = false;
        nextStart = -1;

        // Once the string is exhausted, returns "" instead of throwing as StringTokenizer does.
        if (pos >= length)
            return "";
        int start = pos;
        pos = findDelimiter(pos);
        // without delimiter skipping, step over the single delimiter here
        if (!skipDelims)
            return text.substring(start, pos++);
        // pos stays on the delimiter; the next call skips it.
        return text.substring(start, pos);
    }

    /**
     * Returns the same value as the <code>hasMoreTokens</code>
     * method. It exists so that this class can implement the
     * <code>Enumeration</code> interface.
     *
     * @return <code>true</code> if there are more tokens;
     * <code>false</code> otherwise.
     */
    public boolean hasMoreElements() {
        return hasMoreTokens();
    }

    /**
     * Returns the same value as the <code>nextToken</code> method,
     * except that its declared return value is <code>Object</code> rather than
     * <code>String</code>. It exists so that this class can implement the
     * <code>Enumeration</code> interface.
     *
     * @return the next token in the string.
     */
    public Object nextElement() {
        return nextToken();
    }

}
