/*
 * Splits a string into tokens at any of a set of delimiter characters and works as an Enumeration.
 * Text and delimiters are loaded by setText or the constructor, then hasMoreTokens and readToken
 * step through the tokens. With trimming on, runs of delimiters are skipped; with it off, adjacent
 * delimiters yield empty tokens. Reading past the end gives "".
 */
package GardeZa;

import java.util.Enumeration;

class Tokenizer2 implements Enumeration
{
	private String text;
	private int position = 0, nextStart = -1, length = 0;
	private String delimiters;
	private boolean returnDelims = false, hasPeeked = false;
	/**
	 * Highest char code among the delimiters. A char above it cannot be a delimiter, so the scans
	 * skip the indexOf search for it; for " ," it is ','.
	 */
	private char maxDelim;
	/**
	 * Persists across setText; only reset and setTrimming change it.
	 */
	private boolean trim = true;
	
	public void setTrimming(boolean trim)
	{
		this.trim = trim;
	}
	
	Tokenizer2()
	{
		reset();
	}
	
	public void reset()
	{
		text = "";
		position = 0;;
		nextStart = -1;
		hasPeeked = false;
		length = 0;
		delimiters = " \t\n\r\f";
		returnDelims = false;
		trim = true;
	}
	
	public void setText(String text, String delimiters)
	{
		this.position = 0;;
		this.nextStart = -1;
		this.hasPeeked = false;
		this.text = text;
		this.length = this.text.length();
		this.delimiters = delimiters;
		this.returnDelims = false;
		computeMaxDelim();
	}
	
	public String nextToken()
	{
		return readToken();
	}

	public void split(String text, String delimiters) { setText(text, delimiters); }

	public String nextPart() { return readToken(); }
	
	private void computeMaxDelim()
	{
		if(delimiters == null)
		{
			maxDelim = 0;
			return;
		}
		char m = 0;
		for(int i = 0; i < delimiters.length(); i++)
		{
			char ch = delimiters.charAt(i);
			if(m < ch)
			{
				m = ch;
			}
		}
		maxDelim = m;
	}
	
	Tokenizer2(String text, String delimiters, boolean returnDelims)
	{
		this.text = text;
		length = text.length();
		this.delimiters = delimiters;
		this.returnDelims = returnDelims;
		computeMaxDelim();
		trim = true;
	}
	
	private int skipDelims(int offset)
	{
		if(delimiters == null)
		{
			delimiters = "";
		}
		int i = offset;
		if(!trim)
		{
			return i;
		}
		while(!returnDelims && i < length)
		{
			char ch = text.charAt(i);
			if(ch > maxDelim || delimiters.indexOf((int)ch) < 0)
			{
				break;
			}
			i++;
		}
		return i;
	}
	
	private int scanToken(int offset)
	{
		int i = offset;
		while(i < length)
		{
			char ch = text.charAt(i);
			if(ch <= maxDelim && delimiters.indexOf((int)ch) >= 0)
			{
				break;
			}
			i++;
		}
		// When delimiters are returned as tokens and the scan stops on a delimiter at once, that
		// single char becomes the token; in "a,b" at offset 1 the token is ",".
		if(returnDelims && offset == i)
		{
			char ch = text.charAt(i);
			if(ch <= maxDelim && delimiters.indexOf((int)ch) >= 0)
			{
				i++;
			}
		}
		return i;
	}
	
	public boolean hasMoreTokens()
	{
		nextStart = skipDelims(position);
		return (nextStart < length);
	}
	
	public String readToken()
	{
		// Uses the start cached by hasMoreTokens when there is one; otherwise it skips delimiters
		// itself.
		position = nextStart >= 0 && !hasPeeked ? nextStart : skipDelims(position);
		hasPeeked = false;
		nextStart = -1;
		
		if(position >= length)
		{
			return "";
		}
		
		int start = position;
		position = scanToken(position);
		// Without trimming, the delimiter that ended the token is consumed here. Example: "a,,b"
		// with "," reads "a", then "", then "b", then "" at the end.
		if(!trim)
		{
			position++;
			return text.substring(start, position - 1);
		}
		return text.substring(start, position);
	}
	
	public boolean hasMoreElements()
	{
		return hasMoreTokens();
	}
	
	public Object nextElement()
	{
		return readToken();
	}
}
