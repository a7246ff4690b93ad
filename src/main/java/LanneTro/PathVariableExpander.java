package LanneTro;

import java.io.File;
import java.util.ArrayList;

/**
 * Expands paths that start with %APPDATA% or %PROGRAMFILES%
 * using the value of the matching environment variable.
 */
public class PathVariableExpander
{
	private static ArrayList<Token> roots = null;
	private static Object lock = new Object();
	
	/**
	 * Only a leading token, in any case, is replaced, and only when the token is followed by
	 * nothing or by a slash. In every other case the input comes back unchanged.
	 */
	public static String expandPath(String path)
	{
		//nothing to expand for an empty path.
		if (StringUtil.isNullOrEmpty(path))
			return path;

		// Builds the token list once under the lock; later calls reuse it.
		synchronized (lock)
		{				
			if (roots == null)
			{
				roots = new ArrayList<Token>();
				roots.add(new Token("%APPDATA%"));
				roots.add(new Token("%PROGRAMFILES%"));
			}
		}

		String upper = path.toUpperCase();
		for (Token t : roots)
		{
			if (upper.startsWith(t.text))
			{
				//strip the root out of the token.
				String rest = path.substring(t.text.length());
				
				//if there is another /, strip that too.
				if (rest.length() > 0)
				{
					// Text such as %APPDATA%x is not a root, so it is left as is.
					if (rest.charAt(0) == '/' || rest.charAt(0) == '\\')
						rest = rest.substring(1);
					else
						return path;
				}
				
				//get the root text.  basically colapse %APPDATA% into APPDATA and get the env variable associated.
				String rootText = t.text.substring(1, t.text.length()-1);				
				
				// If the variable is missing or empty, the path comes back unexpanded.
				String root = System.getenv(rootText);
				if (StringUtil.isNullOrEmpty(root))
					return path;
				root = stripTrailingSlash(root);
				
				// Example: APPDATA=C:\a\ and "%appdata%/b" give "C:\a" + separator + "b".
				return root + File.separator + rest;
			}
		}

		return path;
	}
	
	private static String stripTrailingSlash(String value)
	{
		if (value.endsWith("/") || value.endsWith("\\"))
		{
			return value.substring(0, value.length() - 1);
		}
		return value;
	}
}
