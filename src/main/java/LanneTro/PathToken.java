/*
 * Splits a path expression into segments and hands them out in order. setPath tokenizes the path
 * and rewinds the cursor, and next returns segments until none remain, or none were set, and then
 * returns null. isPathExpression judges only from the text's shape whether it is such a path.
 */
package LanneTro;

import java.util.Vector;

class PathToken
{
	private Vector<String> tokens = null;
	private int index = 0;

	public void setPath(String path)
	{		
		this.tokens = PathToken.tokenize(path);
		this.index = 0;
	}

	public String next()
	{
		return (this.tokens != null && this.hasNext() ? this.tokens.get(this.index++) : null);
	}

	public boolean hasNext()
	{
		return this.tokens != null && this.index < this.tokens.size();
	}

	public static boolean isPathExpression(String text)
	{
		if (StringUtil5.isEmpty(text))
		{
			return false;
		}
		if (text.charAt(0) == '$')
		{
			return true;
		}
		if (text.charAt(0) == '/')
		{
			return false;
		}
		if (text.indexOf("['") >= 0 && text.indexOf("']") > 0)
		{
			return true;
		}
		int index = text.indexOf('.');
		// A dot counts only when it is not first and the next character is not '.' or '/'. So
		// "a.b" qualifies, but ".b", "a." and "a./b" do not.
		if (index > 0 && text.length() > index + 1 && text.charAt(index + 1) != '.' && text.charAt(index + 1) != '/')
		{
			return true;
		}
		return false;
	}

	private static Vector<String> tokenize(String path)
	{
		Vector result = new Vector();

		int start = 0;
		int length = path.length();
		char lastChar = '0';

		if (length <= 0) return result;

		// "$.a['b c'][0]..d" yields "$", "a", "b c", "[0]", ".." and "d". Quoted names lose their
		// brackets and quotes, other bracket parts keep them, and ".." becomes its own segment.
		for (int iter = 0; iter < length; iter++)
		{
			char ch = path.charAt(iter);
			switch (ch)
			{
				case '[':
					if (iter - start > 0)
					{
						result.add(StringUtil5.substring(path, start, iter));
					}
					start = iter;
					break;
				case ']':
					// A quoted segment ['name'] drops its brackets and quotes
					if (lastChar == '\'')
					{
						result.add(StringUtil5.substring(path, start + 2, iter - 1));
					}
					else
					{
						result.add(StringUtil5.substring(path, start, iter + 1));
					}
					start = iter + 1;
					break;
				case '.':
					if (lastChar == '.')
					{
						result.add("..");
					}
					else if (iter - start > 0)
					{
						result.add(StringUtil5.substring(path, start, iter));
					}
					start = iter + 1;
					break;
			}
			lastChar = ch;
		}
		if (start < length)
		{
			result.add(StringUtil5.substringFrom(path, start));
		}
		return result;
	}

}
