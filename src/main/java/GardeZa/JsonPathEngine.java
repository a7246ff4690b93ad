package GardeZa;

import java.util.StringTokenizer;

/**
 * JSON reader that selects nodes by absolute paths such as "/json/a/b[2]/c". In relative mode
 * the index in brackets counts from 0, otherwise from 1. The text is parsed on the first select.
 */
class JsonPathEngine extends JsonReader
{
	private boolean relativePath = false;

	public JsonPathEngine(Object owner, Object config)
	{
		super(owner, config);
	}

	public void setRelativePath(boolean value)
	{
		relativePath = value;
	}

	public void setRelative(boolean value) { setRelativePath(value); }

	public void setJsonMode(boolean value) { setStrict(value); }

	public void setLenient(boolean value) { setRelaxed(value); }

	/**
	 * The node at the path, or null when there is none; the first step names the root.
	 */
	public JsonPathNode select(String path)
	{
		if (rootElement == null)
		{
			parse();
		}
		StringTokenizer tokens = new StringTokenizer(path, "/");
		if (!tokens.hasMoreTokens())
		{
			return rootElement;
		}
		return rootElement.resolve(tokens, true, relativePath);
	}
}
