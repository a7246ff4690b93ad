package LanneTro;

import java.util.Enumeration;

/**
 * A StringTokenizer-like scanner that can return delimiters as tokens. maxDelimiterChar lets
 * characters above the highest delimiter skip the indexOf lookup.
 */
class DelimitedTokenizer implements Enumeration
{
	private int currentPosition;
	private int peekPosition;
	private int stringLength;
	private String input;
	private String delimiters;
	private boolean returnDelimiters;
	private boolean forceSkip;
	private boolean skipDelimiters = true;
	private char maxDelimiterChar;

	DelimitedTokenizer()
	{
		this.currentPosition = 0;
		peekPosition = -1;
		forceSkip = false;
		this.input = "";
		stringLength = 0;
		this.delimiters = " \t\n\r\f";
		this.returnDelimiters = false;
		this.skipDelimiters = true;
	}

	/**
	* @param input          the string to be parsed
	* @param delimiters     the delimiters
	* @param returnDelimiters true if delimiters should be returned as tokens
	*/
	DelimitedTokenizer(String input, String delimiters, boolean returnDelimiters)
	{
		currentPosition = 0;
		peekPosition = -1;
		forceSkip = false;
		this.input = input;
		stringLength = input.length();
		this.delimiters = delimiters;
		this.returnDelimiters = returnDelimiters;

		computeMaxDelimiterChar();

		skipDelimiters = true;
	}

    /**
     * Zero when delimiters is null. With delimiters " ,", for example, the maximum is ',' (44).
     */
    private void computeMaxDelimiterChar()
    {
        if (delimiters == null) {
            maxDelimiterChar=0;
            return;
        }

        char m = 0;
        for (int i = 0; i < delimiters.length(); i++) {
            char c = delimiters.charAt(i);
            if (m < c) {
                m = c;
            }
        }
        maxDelimiterChar = m;
    }

    /**
     * Returns startPos unchanged when skipping is off or when delimiters are returned as tokens.
     * Otherwise it returns the first non-delimiter index, or stringLength.
     */
    private int skipDelimitersFrom(int startPos)
    {
        if (delimiters == null) {
            delimiters = "";
        }

        //Don't skip
        if (!skipDelimiters) return startPos;

        //Delimiters are returned as tokens, so none are skipped
        if (returnDelimiters) {
            return startPos;
        }

        // Advance starting position until either the end of the string is reached
        // or a non-delimiter character is found.
        int position = startPos;
        while (position < stringLength) {
            char c = input.charAt(position);
            //If c> max delimeter char, it is not a delimiter
            if ((c>maxDelimiterChar)||(delimiters.indexOf(c)<0)){
                break;
            } else{
                position++;
            }
        }

        return position;
    }

    /**
     * Returns the index of the next delimiter, or stringLength. When delimiters are returned and
     * startPos is itself a delimiter, it returns startPos plus 1, so that single character becomes
     * the token.
     */
    private int findDelimiter(int startPos)
    {
        int position = startPos;
        while (position < stringLength)
        {
            char ch = input.charAt(position);
            //If char> maxDelimiterChar
            if ((ch>maxDelimiterChar)||(delimiters.indexOf(ch)<0)) {
                position++;
            } else {
                break; //Found delimeter
            }
        }

        //If return delimiters, return the single delimeter only
        if (returnDelimiters && startPos==position) {
            // Advance to include the current position character
            char ch = input.charAt(position);
            if ((ch<=maxDelimiterChar)&&(delimiters.indexOf(ch)>=0)){
                position++;
            }
        }

        return position;
    }

    /**
     * Stores the skipped position so that the next scanNextToken can reuse it without skipping
     * again.
     */
    public boolean hasMoreTokens()
    {
        peekPosition = skipDelimitersFrom(currentPosition);
        return peekPosition < stringLength;
    }

    /**
     * Returns "" when no token remains, instead of throwing.
     */
    public String scanNextToken()
    {
        currentPosition = (peekPosition>=0&&!forceSkip) ? peekPosition : skipDelimitersFrom(currentPosition);
        //Force parsing next time
        forceSkip = false;
        peekPosition= -1;

        if (currentPosition >= stringLength) {
            return "";
        }

        int start = currentPosition;
        currentPosition = findDelimiter(currentPosition);
        if (!skipDelimiters) {
            currentPosition++; //Step over the delimiter
            return input.substring(start, currentPosition-1);
        }
        return input.substring(start, currentPosition);
    }

    public boolean hasMoreElements()
    {
        return hasMoreTokens();
    }

    public Object nextElement()
    {
        return scanNextToken();
    }

	public String nextToken()
	{
		return scanNextToken();
	}

	/**
	 * Restores the defaults but leaves maxDelimiterChar at its previous value.
	 */
	public void reset()
	{
		input = "";
		currentPosition = 0;
		peekPosition = -1;
		forceSkip = false;
		stringLength = 0;
		delimiters = " \t\n\r\f";
		returnDelimiters = false;
		skipDelimiters = true;
	}
}
