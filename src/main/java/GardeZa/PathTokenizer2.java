package GardeZa;

import java.util.Vector;

/**
 * Splits a dot-notation path expression into tokens.
 */
class PathTokenizer2
{
/**
 * Tokens parsed from the path expression.
 */
private Vector<String> tokens = null;

/**
 * Current token in the path.
 */
private int index = 0;

public PathTokenizer2()
{}

/**
 * Reset the object to the path given.
 * 
 * @param path The path expression used.
 */
public void setPath(String path)
{
	// A null path makes tokenize fail with NullPointerException.
	this.tokens = PathTokenizer2.tokenize(path);
	this.index = 0;
}

/**
 * @return the next token in the parsed path as a string.
 */
public String nextToken()
{
  // Is there another token to read?
  if ((this.tokens != null) && (hasMoreTokens()))
  {
    return this.tokens.get(this.index++);
  }
  
	// Return nothing.
  return null;
}

/**
 * @return True if there are more tokens in the parsed path.
 */
public boolean hasMoreTokens()
{
	return (this.tokens != null) && (this.index < this.tokens.size());
}

/**
 * Returns true if the string looks like a path expression rather than an
 * element name: it begins with '$', contains a ['...'] subscript, or has a
 * single dot that is not followed by another dot or a slash.
 *
 * @param name A string to check against the pattern.
 * @return True if the string indicates a path expression.
 */
public static boolean isPathExpression(String name)
{
	// Is the name empty?
	if (ByteUtils.isNullOrEmpty(name))
	{
		// Just return.
		return false;
	}
	
	// First, we'd expect a dollar sign...
	if (name.charAt(0) == '$')
	{
		return true;
	}
	
	// If we begin with a slash, we can quickly reject it
	else if (name.charAt(0) == '/')
	{
		return false;
	}

	// Now look for a ['..']
	else if ((name.indexOf("['") >= 0) && (name.indexOf("']") > 0))
	{
		return true;
	}
	
	// Now look for the most common case.
	int q = name.indexOf('.');
	// "a.b" is a path, while "a..b", "a./b" and "a." are not, since the character after the first
	// dot is checked.
	if ((q > 0) && (name.length() > q + 1) && (name.charAt(q + 1) != '.') && (name.charAt(q + 1) != '/'))
	{
		return true;
	}

	// no match...
	return false;
}

/**
 * Tokenizes the path expression at dot-locations. ".." is kept as its own
 * token, and subscripts are written either as ['property'] or as [n].
 *
 * @param path The path expression to parse.
 * @return A vector of tokens as strings.
 */
private static Vector<String> tokenize(final String path)
{
  Vector<String> newTokens = new Vector<String>();

  // '0' is only a starting value that matches neither '.' nor '\''.
  char lastc = '0';
  int pos = 0;
  
  // Read the full path expression.
  for (int i=0, t=path.length(); i<t; i++)
  {
    char c = path.charAt(i);

    switch(c)
    {
    // Dot literals always divide elements.
    case '.':
      // Is this from ".."?
      if (lastc == '.')
      {
        // For "a..b" the tokens are "a", "..", "b"; the first dot only ends "a".
        newTokens.add("..");
        pos = i + 1;
      }
      // Was there at least one character?
      else if (i - pos > 0)
      {
        newTokens.add(ByteUtils.substring(path, pos, i));
        pos = i + 1;
      }
      else
      {
        pos = i + 1;
      }
      break;

    // An open bracket always starts a subscript.
    case '[':
      if (i-pos > 0)
      {
        newTokens.add(ByteUtils.substring(path, pos, i));
      }
      // A [n] subscript keeps its brackets, so "a[2]" gives "a" and "[2]".
      pos = i; // must include the opening bracket in the next token...
      break;

    // Property literals use ['...'] notation.
    case ']':
      // Did we see the end of a quoted property?
      if (lastc == '\'')
      {
        // Yes, the token is only the value of the literal.
        newTokens.add(ByteUtils.substring(path, pos + 2, i - 1));
      }
      else
      {
        // No, keep the whole subscript including the brackets.
        newTokens.add(ByteUtils.substring(path, pos, i + 1));
      }
      pos = i+1;
      break;

    // All in between characters, we can skip.
    default:
      break;
    }

    // Remember the current character.
    lastc = c;
  }

  // Any last token to capture?
  if (pos < path.length())
  {
    // Text after the last separator becomes the final token.
    newTokens.add(ByteUtils.substring(path, pos));
  }
  
  // Return the tokens.
  return newTokens;
}
}
