/*
 * Wraps a regex Matcher and its input text, and tracks the current match bounds and the end of the
 * previous match. Callers can then read the text between matches or rebuild the string with
 * replacements. The constructor and reset both rewind the matcher and look for the first match at
 * once, and that result sets found. Each find call then moves to the next match.
 */
package LanneTro;

import java.util.regex.Matcher;

class MatchCursor
{
	private Matcher matcher = null;

	private int start = 0;

	private int end = 0;

	/**
	 * The end of the match before the current one; together with start it bounds getPrecedingText.
	 */
	private int previousEnd = 0;

	private boolean found = false;

	private String text = "";

	public MatchCursor(String text, Matcher matcher)
	{
		this.text = text;
		this.matcher = matcher;
		reset();
	}

	public boolean isMatched()
	{
		return found;
	}

	public boolean find()
	{
		boolean result = false;

		if (matcher != null)
		{
			result = matcher.find();

			if (result)
			{
				previousEnd = end;
				start = matcher.start();
				end = matcher.end();
			}
		}

		return result;
	}

	public boolean hasMatch()
	{
		return found;
	}

	public boolean isGroupEmpty(int index)
	{
		String val = group(index);
		return (val == null || val.length() == 0);
	}

	public String group(int index)
	{
		return matcher.group(index);
	}

	public void reset()
	{
		if (matcher != null)
		{
			matcher.reset();
		}

		start = 0;
		end = 0;
		previousEnd = 0;
		// found records only whether a first match exists, and later find calls never change it.
		found = find();
	}

	public String getPrecedingText()
	{
		return text.substring(previousEnd, start);
	}

	public void appendReplacement(StringBuffer sb, String replacement)
	{
		matcher.appendReplacement(sb, replacement);
	}

	public String replaceFirst(String replacement)
	{
		StringBuffer sb = new StringBuffer();
		appendReplacement(sb, replacement);
		sb.append(getRemainder());
		return sb.toString();
	}

	public String getRemainder()
	{
		return text.substring(end);
	}

	/**
	 * This resets the cursor before and after the loop. The do-while appends a replacement before
	 * checking for a match, so it runs only when a first match exists.
	 */
	public void replaceAll(StringBuffer sb, String replacement)
	{
		reset();

		if (found)
		{
			do
			{
				appendReplacement(sb, replacement);
			}
			while (find());
		}

		sb.append(getRemainder());
		reset();
	}

	public String replaceAll(String replacement)
	{
		StringBuffer sb = new StringBuffer();
		replaceAll(sb, replacement);
		return sb.toString();
	}
}
