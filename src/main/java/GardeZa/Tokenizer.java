package GardeZa;

/**
 *	Class with methods for tokenizing a string based on a delimiter character.
 */
 class Tokenizer 
{
	// Constants and members
	private int position = 0;
	private int tokenLength = 0;
	private String text = null;
	private char delimiter = ':';

	/**
	 *	Creates a new tokenizer.
	 */
	public Tokenizer() 
	{
	}

	/**
	 *	Sets the text in this tokenizer.
	 */
	public void setText(String text) 
	{
		// Resets the scan, so the first nextToken starts at index 0.
		position = tokenLength = 0;
		this.text = text;
	}
	
	/**
	 *	Sets the delimiter for this tokenizer.
	 */
	public void setDelimiter(char delimiter) 
	{
		this.delimiter = delimiter;
	}
	
	/**
	 *	Checks if there are more tokens in this tokenizer.
	 */
	public boolean hasMore() 
	{
		if (StringUtil.isNullOrEmpty(text))
			return false;
		// True while unread text remains. For "a:" it is false after reading "a", because the
		// trailing delimiter is consumed.
		return position + tokenLength < text.length();
	}
	
	/**
	 *	Gets the next token this tokenizer.
	 */
	public String nextToken() 
	{
		String s;
		boolean lit = false;
		char c;
        
		// Move to next position in string.
		s = "";
		// Skips the previous token and its delimiter. tokenLength includes the delimiter.
		position += tokenLength;
		tokenLength = 0;
        
		// Extract the next token; delimiters inside double quotes are ignored.
		while (position + tokenLength < text.length()) 
		{
			c = text.charAt(position + tokenLength);
			// Quote characters toggle literal mode and stay in the token. An unbalanced quote
			// swallows the rest of the text.
			if (c == '\"') lit = !lit;
			if ((c == delimiter) && !lit) 
			{
				// An empty field returns "" and still consumes the delimiter. For example, "a::b"
				// yields "a", "" and "b".
				if (tokenLength > 0)
					s = text.substring(position, position + tokenLength);
				tokenLength++;
				return s;
			}
			else
				tokenLength++;
		}
		if (tokenLength > 0)
			s = text.substring(position, position + tokenLength);
		return s;
	}
	
	/**
	 *	Gets the remainder of this token. The nextToken() method has to be called first.
	 */
	public String remainder() 
	{
		// After the last token this returns "". Otherwise it returns the text after the current
		// token's delimiter.
		if (position + tokenLength < text.length())
			return text.substring(position + tokenLength);
		else
			return "";
	}
}
