package LanneTro;

import java.util.IdentityHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parses JSON text into a tree of JsonPathNode and moves a current node through it by path, for
 * the components that filter JSON responses. The root node is named "json". Paths are either
 * XPath style ("/json/a/[1]", "..", relative to the current node, indexes one-based) or JSONPath
 * style ("$.a[0]", indexes zero-based). A node's type is 0 object, 1 array, 2 string, 3 number,
 * 4 boolean, 5 null.
 */
public class JsonProcessor
{
	public static final int TYPE_OBJECT = 0;
	public static final int TYPE_ARRAY = 1;
	public static final int TYPE_STRING = 2;
	public static final int TYPE_NUMBER = 3;
	public static final int TYPE_BOOLEAN = 4;
	public static final int TYPE_NULL = 5;

	// StringProcessingOptions bits: 1 removes the quotes of string values, 2 decodes their escapes.
	private static final int UNQUOTE = 1;
	private static final int UNESCAPE = 2;

	JsonPathNode rootElement = null;
	JsonPathNode currentNode = null;

	private boolean buildDom = true;
	private boolean preserveText = false;
	private boolean strict = false;
	private int stringOptions = UNQUOTE | UNESCAPE;
	// The text set by setSource, parsed on the first findNode; with zeroBased, findNode counts
	// "[n]" steps from 0.
	private String source = null;
	private boolean zeroBased = false;

	private String document = "";
	private boolean complete = false;
	private volatile boolean interrupted = false;
	// Start and end offset in document of each node, for getNodeBuffer.
	private IdentityHashMap<JsonPathNode, int[]> spans = new IdentityHashMap<JsonPathNode, int[]>();
	// The JSON type of each node.
	private IdentityHashMap<JsonPathNode, Integer> types = new IdentityHashMap<JsonPathNode, Integer>();

	// Parse state
	private String text;
	private int pos;
	private boolean atEnd;

	/**
	 * The owner and configuration objects are taken for the signature the components share; the
	 * processor works on its own.
	 */
	public JsonProcessor(Object owner, Object config)
	{
	}

	/**
	 * Drops the text and the tree; the options stay as they are set.
	 */
	public void reset()
	{
		release();
		interrupted = false;
	}

	/**
	 * Drops the text and the tree.
	 */
	public void release()
	{
		document = "";
		complete = false;
		rootElement = null;
		currentNode = null;
		spans.clear();
		types.clear();
	}

	public boolean getBuildDom()
	{
		return buildDom;
	}

	public void setBuildDom(boolean value)
	{
		buildDom = value;
	}

	/**
	 * StringProcessingOptions: 0 keeps string values as written, 1 removes their quotes, 2 decodes
	 * their escapes, 3 does both.
	 */
	public void setOptions(int value)
	{
		if (value < 0 || value > 3)
		{
			throw new DriverException(202, "StringProcessingOptions may be set to 0, 1, 2, or 3.");
		}
		stringOptions = value;
	}

	/**
	 * Parses the whole JSON text; the root becomes the current node.
	 */
	public void parseText(String json)
	{
		parseText(json, true);
	}

	/**
	 * In strict mode, text after the JSON value is an error; otherwise it is ignored.
	 */
	public void setStrict(boolean value)
	{
		strict = value;
	}

	/**
	 * Sets the text findNode reads; it is parsed on the first findNode.
	 */
	public void setSource(String json)
	{
		release();
		source = json;
	}

	public void setZeroBased(boolean value)
	{
		zeroBased = value;
	}

	/**
	 * The node at an absolute path such as "/json/a/b/[2]/c" (the first step names the root), or
	 * null when there is none.
	 */
	public JsonPathNode findNode(String path)
	{
		if (rootElement == null && source != null)
		{
			parseText(source);
		}
		if (rootElement == null)
		{
			return null;
		}
		StringTokenizer tokens = new StringTokenizer(path, "/");
		if (!tokens.hasMoreTokens())
		{
			return rootElement;
		}
		return rootElement.select(tokens, true, zeroBased);
	}

	// Navigation

	/**
	 * True if the path leads to a node; the current node stays where it is.
	 */
	public boolean pathExists(String path)
	{
		if (rootElement == null)
		{
			return false;
		}
		return resolve(path) != null;
	}

	/**
	 * Makes the node at the path the current node, or throws if there is none.
	 */
	public void requirePath(String path)
	{
		if (rootElement == null)
		{
			if (!complete)
			{
				throw new DriverException(205, "Invalid JSON: no complete JSON value was read.");
			}
			throw new DriverException(210, "DOM tree unavailable (set BuildDOM to true and reparse).");
		}
		JsonPathNode node = resolve(path);
		if (node == null)
		{
			throw new DriverException(207, "Invalid XPath: " + path + ".");
		}
		currentNode = node;
	}

	/**
	 * The XPath of the current node, array elements as "[n]" counted from 1.
	 */
	public String getXPathValue()
	{
		if (currentNode == null)
		{
			return "";
		}
		String path = "";
		for (JsonPathNode node = currentNode; node != null; node = node.getParent())
		{
			JsonPathNode parent = node.getParent();
			if (parent != null && types.get(parent) != null && types.get(parent).intValue() == TYPE_ARRAY)
			{
				int index = 1;
				for (JsonPathNode n = parent.getFirstChild(); n != node; n = n.getNextSibling())
				{
					index++;
				}
				path = "/[" + index + "]" + path;
			}
			else
			{
				path = "/" + node.getName() + path;
			}
		}
		return path;
	}

	/**
	 * True if the path leads to a node, which then becomes the current node.
	 */
	public boolean selectPath(String path)
	{
		if (!pathExists(path))
		{
			return false;
		}
		requirePath(path);
		return true;
	}

	// The current node

	/**
	 * The JSON text that was parsed.
	 */
	public String getDocument()
	{
		return document;
	}

	/**
	 * The JSON type of the current node (TYPE_OBJECT ... TYPE_NULL).
	 */
	public int getNodeType()
	{
		if (currentNode == null)
		{
			throw new DriverException(210, "DOM tree unavailable (set BuildDOM to true and reparse).");
		}
		return types.get(currentNode).intValue();
	}

	public String getNodeName()
	{
		return currentNode == null ? "" : currentNode.getName();
	}

	public String getParentName()
	{
		if (currentNode == null || currentNode.getParent() == null)
		{
			return "";
		}
		return currentNode.getParent().getName();
	}

	/**
	 * The text of the current node: the value of a string, number, boolean or null, and for an
	 * object or array its JSON text when PreserveText is on.
	 */
	public String getStartTagText()
	{
		return currentNode == null ? "" : currentNode.getValue();
	}

	/**
	 * The JSON text of the current node as it stands in the document.
	 */
	public String getNodeBuffer()
	{
		if (currentNode == null)
		{
			return "";
		}
		int[] span = spans.get(currentNode);
		return document.substring(span[0], span[1]);
	}

	/**
	 * The children of the current node.
	 */
	public Vector getChildNodes()
	{
		Vector values = new Vector();
		if (currentNode != null)
		{
			for (JsonPathNode node = currentNode.getFirstChild(); node != null; node = node.getNextSibling())
			{
				values.add(node);
			}
		}
		return values;
	}

	/**
	 * "/" alone is the root; an absolute path names the root ("/json") as its first step.
	 * "$" paths start at the root; other paths start at the current node.
	 */
	private JsonPathNode resolve(String path)
	{
		if (path == null || path.length() == 0 || path.equals("."))
		{
			return currentNode;
		}
		if (path.startsWith("$"))
		{
			PathToken tokens = new PathToken();
			tokens.setPath(path);
			return rootElement.select(tokens);
		}
		if (path.startsWith("/"))
		{
			StringTokenizer tokens = new StringTokenizer(path, "/");
			if (!tokens.hasMoreTokens())
			{
				return rootElement;
			}
			return rootElement.select(tokens, true, false);
		}
		JsonPathNode start = currentNode != null ? currentNode : rootElement;
		StringTokenizer tokens = new StringTokenizer(path, "/");
		if (!tokens.hasMoreTokens())
		{
			return start;
		}
		return start.select(tokens, false, false);
	}

	// Parsing

	private static class EndOfInput extends RuntimeException
	{
	}

	/**
	 * Parses the whole text. When atEnd is false, text that stops inside the value is not an
	 * error: the reader waits for more.
	 */
	private void parseText(String json, boolean atEnd)
	{
		this.atEnd = atEnd;
		interrupted = false;
		text = json;
		pos = 0;
		spans.clear();
		types.clear();
		rootElement = null;
		currentNode = null;
		complete = false;
		JsonPathNode root = new JsonPathNode(null, "json", 0);
		try
		{
			skipSpace();
			if (pos >= text.length())
			{
				throw new EndOfInput();
			}
			parseValue(root);
			skipSpace();
			if (strict && pos < text.length())
			{
				throw new DriverException(201, "Invalid JSON: unexpected character '" + text.charAt(pos) + "' after the value at position " + pos + ".");
			}
		}
		catch (EndOfInput e)
		{
			if (atEnd)
			{
				throw new DriverException(205, "Invalid JSON: the text ends inside a value.");
			}
			return;
		}
		complete = true;
		document = text;
		if (buildDom)
		{
			rootElement = root;
			currentNode = root;
		}
		else
		{
			spans.clear();
		}
	}

	private void parseValue(JsonPathNode node)
	{
		if (interrupted)
		{
			interrupted = false;
			throw new DriverException(301, "Interrupted.");
		}
		skipSpace();
		int start = pos;
		char c = peek();
		if (c == '{')
		{
			types.put(node, TYPE_OBJECT);
			pos++;
			skipSpace();
			if (peek() == '}')
			{
				pos++;
			}
			else
			{
				while (true)
				{
					skipSpace();
					if (peek() != '"')
					{
						throw syntaxError();
					}
					String name = unescape(readString(), false);
					skipSpace();
					if (peek() != ':')
					{
						throw syntaxError();
					}
					pos++;
					JsonPathNode child = new JsonPathNode(node, name, node.getChildCount());
					parseValue(child);
					node.addChild(child);
					skipSpace();
					c = peek();
					pos++;
					if (c == '}')
					{
						break;
					}
					if (c != ',')
					{
						pos--;
						throw syntaxError();
					}
				}
			}
			node.setValue(preserveText ? text.substring(start, pos) : "");
		}
		else if (c == '[')
		{
			types.put(node, TYPE_ARRAY);
			pos++;
			skipSpace();
			if (peek() == ']')
			{
				pos++;
			}
			else
			{
				while (true)
				{
					JsonPathNode child = new JsonPathNode(node, "", node.getChildCount());
					parseValue(child);
					node.addChild(child);
					skipSpace();
					c = peek();
					pos++;
					if (c == ']')
					{
						break;
					}
					if (c != ',')
					{
						pos--;
						throw syntaxError();
					}
				}
			}
			node.setValue(preserveText ? text.substring(start, pos) : "");
		}
		else if (c == '"')
		{
			types.put(node, TYPE_STRING);
			String raw = readString();
			String value = ((stringOptions & UNESCAPE) != 0) ? unescape(raw, true) : raw;
			if ((stringOptions & UNQUOTE) != 0)
			{
				value = value.substring(1, value.length() - 1);
			}
			node.setValue(value);
		}
		else if (c == 't' || c == 'f' || c == 'n')
		{
			String word = c == 't' ? "true" : (c == 'f' ? "false" : "null");
			for (int i = 0; i < word.length(); i++)
			{
				if (peek() != word.charAt(i))
				{
					throw syntaxError();
				}
				pos++;
			}
			types.put(node, c == 'n' ? TYPE_NULL : TYPE_BOOLEAN);
			node.setValue(word);
		}
		else if (c == '-' || (c >= '0' && c <= '9'))
		{
			pos++;
			while (pos < text.length() && "0123456789+-.eE".indexOf(text.charAt(pos)) >= 0)
			{
				pos++;
			}
			if (pos >= text.length() && !atEnd)
			{
				// A number at the very end may still go on in the next piece.
				throw new EndOfInput();
			}
			String number = text.substring(start, pos);
			try
			{
				Double.parseDouble(number);
			}
			catch (NumberFormatException e)
			{
				throw new DriverException(201, "Invalid JSON: bad number '" + number + "' at position " + start + ".");
			}
			types.put(node, TYPE_NUMBER);
			node.setValue(number);
		}
		else
		{
			throw syntaxError();
		}
		spans.put(node, new int[] { start, pos });
	}

	/**
	 * Reads a string token and returns it as written, quotes and escapes included.
	 */
	private String readString()
	{
		int start = pos;
		pos++;
		while (true)
		{
			char c = peek();
			if (c == '\\')
			{
				pos++;
				peek();
			}
			else if (c == '"')
			{
				pos++;
				return text.substring(start, pos);
			}
			pos++;
		}
	}

	/**
	 * Decodes the escapes of a string token; the quotes stay when keepQuotes is set.
	 */
	private String unescape(String raw, boolean keepQuotes)
	{
		StringBuffer sb = new StringBuffer(raw.length());
		int end = raw.length() - 1;
		if (keepQuotes)
		{
			sb.append('"');
		}
		for (int i = 1; i < end; i++)
		{
			char c = raw.charAt(i);
			if (c != '\\')
			{
				sb.append(c);
				continue;
			}
			c = raw.charAt(++i);
			switch (c)
			{
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				if (i + 4 >= end)
				{
					throw new DriverException(201, "Invalid JSON: bad escape in " + raw + ".");
				}
				try
				{
					sb.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
				}
				catch (NumberFormatException e)
				{
					throw new DriverException(201, "Invalid JSON: bad escape in " + raw + ".");
				}
				i += 4;
				break;
			default:
				// \" \\ \/ and any other escaped character stand for themselves.
				sb.append(c);
				break;
			}
		}
		if (keepQuotes)
		{
			sb.append('"');
		}
		return sb.toString();
	}

	private void skipSpace()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
		{
			pos++;
		}
	}

	private char peek()
	{
		if (pos >= text.length())
		{
			throw new EndOfInput();
		}
		return text.charAt(pos);
	}

	private DriverException syntaxError()
	{
		return new DriverException(201, "Invalid JSON: unexpected character '" + text.charAt(pos) + "' at position " + pos + ".");
	}
}
