/*
 * Wraps a Matcher over a fixed input and records the span of the latest match. The constructor and
 * reset rewind the matcher and search once, storing whether that search matched in found.
 */
package LanneTro;

import java.util.regex.Matcher;

/**
 * This class allows to use one regular expression repeatedly on the same input
 * data. It's a wrapper around Matcher class.
 */
class RegexScanner2
{
	private Matcher matcher = null;
	private int start = 0, end = 0, lastEnd = 0;
	private boolean found = false;
	private String input = "";
	
	public RegexScanner2(String input, Matcher matcher)
	{
		this.input = input;
		this.matcher = matcher;
		reset();
	}
	
	public boolean isFound()
	{
		return found;
	}
	
	public boolean find()
	{
		if (matcher != null)
		{
			// When there is no match, start and end keep their values, so remainder still cuts
			// after the last match.
			boolean b = matcher.find();
			if (b)
            {
                lastEnd = end;
                start = matcher.start();
                end = matcher.end();
            }
			return b;
		}
		return false;
	}
	
	public boolean isGroupEmpty(int n)
	{
		String val = group(n);
		return val == null || val.length() == 0;
	}
	
	public String group(int n)
	{
		return matcher.group(n);
	}
	
	public void reset()
	{
		if (matcher != null)
			matcher.reset();
		start = 0;
		end = 0;
		lastEnd = 0;
		found = find();
	}
	
	public void appendReplacement(StringBuffer buff, String str)
	{
		matcher.appendReplacement(buff, str);
	}
	
	public String remainder()
	{
		// Returns the text after the latest match, or the whole input when nothing has matched.
		return input.substring(end);
	}
	
	public void replaceAllInto(StringBuffer buff, String str)
	{
		// reset performs the first find, so the loop begins at that match; input "a1b2", pattern
		// \d, "#" gives "a#b#".
		reset();
		// Without a first match there is nothing to replace.
		if (found)
		{
			do
				appendReplacement(buff, str);
			while(find());
		}
		buff.append(remainder());
		// Rewinding afterwards leaves the scanner at its first match for later calls.
		reset();
	}
	
	public String replaceAll(String str)
	{
		StringBuffer buff = new StringBuffer();
		replaceAllInto(buff, str);
		return buff.toString();
	}
}
