/*
 * Splits a string into tokens separated by any character from a delimiter set, in the manner of
 * StringTokenizer, but reusable through reset and setString. hasMoreTokens skips delimiters and
 * caches where the next token starts, and nextToken reuses that position. With skipDelimiters off,
 * each delimiter ends exactly one token, so empty fields between adjacent delimiters are returned.
 */
package GardeZa;

import java.util.Enumeration;

class TokenEnumerator2 implements Enumeration
{
	private int currentPosition;
	private int newPosition;
	private int maxPosition;
	private String str;
	private String delimiters;
	private boolean retDelims;
	private boolean delimsChanged;
    private boolean skipDelimiters = true;
	/**
	 * Highest delimiter character. Anything above it is rejected without searching the delimiter
	 * string.
	 */
	private char maxDelimCodePoint;
    
    /**
     * Skip any delimiters, default is true
    */
    public void setSkipDelimiters(boolean sd)    {
        skipDelimiters = sd;
    }
	TokenEnumerator2(){
		reset();
	}
	/**
	 * Also turns skipDelimiters back on. maxDelimCodePoint is left untouched, and setString is the
	 * only place that computes it, so setString must run before tokenizing.
	 */
	public void reset(){
		str = "";
        currentPosition = 0;
		newPosition = -1;
		delimsChanged = false;
		maxPosition = 0;
		delimiters = " \t\n\r\f";
		retDelims = false;
        skipDelimiters = true;
    }
    /**
     * Does not change skipDelimiters.
     */
    public void setString(String str, String delim){
		currentPosition = 0;
        newPosition = -1;
        delimsChanged = false;
        this.str = str;
        maxPosition = this.str.length();
        delimiters = delim;
        retDelims = false;
        computeMaxDelimiter();
    }
    private void computeMaxDelimiter(){
		if (delimiters == null) {
			maxDelimCodePoint = 0;
			return;
        }
        char m = 0;
        for (int i = 0; i < delimiters.length(); i++) {
			char c = delimiters.charAt(i);
            if (m < c)
            {
				m = c;
            }
        }
        maxDelimCodePoint = m;
    }
	private int skipDelimiters(int startPos){
		if (delimiters == null) {
			// Runs before scanToken on every path, so scanToken never sees null delimiters.
			delimiters = "";
        }
        int position = startPos;
        if (!skipDelimiters) {
            return position;
        }
        while (!retDelims && position < maxPosition) {
			char c = str.charAt(position);
            if ((c > maxDelimCodePoint) || (delimiters.indexOf(c) < 0)) {
                break;
            }
            position++;
        }
        return position;
    }
	private int scanToken(int startPos){
		int position = startPos;
        while (position < maxPosition) {
			char c = str.charAt(position);
            if ((c <= maxDelimCodePoint) && (delimiters.indexOf(c) >= 0)) {
                break;
            }
            position++;
        }
        if (retDelims && (startPos == position)) {
			char c = str.charAt(position);
			if ((c <= maxDelimCodePoint) && (delimiters.indexOf(c) >=0 )) {
                position++;
            }
        }
        return position;
    }
	public boolean hasMoreTokens(){
		newPosition = skipDelimiters(currentPosition);
		return (newPosition < maxPosition);
	}
	public String nextToken(){
		// Reuses the start found by hasMoreTokens, saving a second skip.
		currentPosition = (newPosition >= 0) &&  !delimsChanged ? newPosition : skipDelimiters(currentPosition);
		delimsChanged = false;
		newPosition = -1;
		// When the string is used up this returns "" rather than throwing. With skipDelimiters
		// off, "" is also a real empty field, so callers should check hasMoreTokens.
		if (currentPosition >= maxPosition) {
            return "";
        }
        int start = currentPosition;
        currentPosition = scanToken(currentPosition);
        // Steps over the delimiter that ended the token. "a,,b" with "," yields "a", "", "b",
        // while "a," yields only "a".
        if (!skipDelimiters) {
            currentPosition += 1;
            return str.substring(start, currentPosition - 1);
        }
        return str.substring(start, currentPosition);
    }
	public boolean hasMoreElements() {
		return hasMoreTokens();
    }
	public Object nextElement() {
        return nextToken();
    }
}
