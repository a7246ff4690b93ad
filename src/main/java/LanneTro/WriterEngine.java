package LanneTro;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The JSON reading side of JsonStreamWriter: parses JSON text into a tree and moves a current
 * node through it by path, telling the handler of each element and value. The root is named
 * "json". Paths are XPath style ("/json/a/[1]", "..", relative to the current node, indexes
 * one-based unless XPathZeroBased) or JSONPath style ("$.a[0]", indexes zero-based).
 * A node's type is 0 object, 1 array, 2 string, 3 number, 4 boolean, 5 null, the type hints of
 * JsonStreamWriter.writeToken.
 */
class WriterEngine
{
	// StringProcessingOptions bits: 1 removes the quotes of string values, 2 decodes their escapes.
	private static final int UNQUOTE = 1;
	private static final int UNESCAPE = 2;

	private ParseHandler handler;

	private boolean buildTree = true;
	private boolean cacheContent = false;
	private boolean showXTextForComplexElement = false;
	private boolean returnRawString = false;
	private boolean ignoreExtraChars = true;
	private boolean fireEventsOnBrackets = false;
	private boolean xPathZeroBased = false;
	private boolean trackNameStackIndexes = false;
	private boolean fireEndElementBeforeStackUpdate = false;
	private int xpathNotationMode = 0;
	private int stringOptions = UNQUOTE | UNESCAPE;

	private StringBuilder input = new StringBuilder();
	private String document = "";
	private boolean complete = false;
	private Node root = null;
	private Node current = null;

	// Parse state
	private String text;
	private int pos;

	/**
	 * The handler hears of each element and value parsed; the configuration object is taken for
	 * the signature the components share.
	 */
	public WriterEngine(ParseHandler handler, Object config)
	{
		this.handler = handler;
	}

	/** One element of the tree: its name (empty in an array), type, text and children. */
	private static class Node
	{
		String name;
		int type;
		String text = "";
		Node parent;
		Vector children = new Vector();
		int start;
		int end;

		Node(Node parent, String name)
		{
			this.parent = parent;
			this.name = name;
		}

		Node child(int index)
		{
			return (Node) children.get(index);
		}
	}

	// Settings

	/**
	 * With FlushOnEnd the tree is kept once the whole value is read, so that paths can be
	 * followed; without it the text is only parsed and told to the handler.
	 */
	public void setFlushOnEnd(boolean value)
	{
		buildTree = value;
	}

	/**
	 * StringProcessingOptions: 0 keeps string values as written, 1 removes their quotes, 2 decodes
	 * their escapes, 3 does both.
	 */
	public int getStringOptions()
	{
		return stringOptions;
	}

	public void setStringOptions(int value)
	{
		if (value < 0 || value > 3)
			throw new ConfigException(202, "StringProcessingOptions may be set to 0, 1, 2, or 3.");
		stringOptions = value;
	}

	/**
	 * With CacheContent on, objects and arrays keep their JSON text.
	 */
	public boolean getCacheContent()
	{
		return cacheContent;
	}

	public void setCacheContent(boolean value)
	{
		cacheContent = value;
	}

	/**
	 * With ShowXTextForComplexElement on, the text of an object or array is its JSON text.
	 */
	public boolean isShowXTextForComplexElement()
	{
		return showXTextForComplexElement;
	}

	public void setShowXTextForComplexElement(boolean value)
	{
		showXTextForComplexElement = value;
	}

	/**
	 * A raw string value keeps its quotes and escapes, whatever the StringProcessingOptions.
	 */
	public boolean isReturnRawString()
	{
		return returnRawString;
	}

	public void setReturnRawString(boolean value)
	{
		returnRawString = value;
	}

	/**
	 * Text after the JSON value is ignored, or else an error.
	 */
	public boolean isIgnoreExtraChars()
	{
		return ignoreExtraChars;
	}

	public void setIgnoreExtraChars(boolean value)
	{
		ignoreExtraChars = value;
	}

	/**
	 * With FireEventsOnBrackets on, the brackets of objects and arrays are told to the handler as
	 * values too.
	 */
	public boolean isFireEventsOnBrackets()
	{
		return fireEventsOnBrackets;
	}

	public void setFireEventsOnBrackets(boolean value)
	{
		fireEventsOnBrackets = value;
	}

	/**
	 * With XPathZeroBased on, "[n]" in an XPath counts from 0.
	 */
	public boolean isXPathZeroBased()
	{
		return xPathZeroBased;
	}

	public void setXPathZeroBased(boolean value)
	{
		xPathZeroBased = value;
	}

	/**
	 * With TrackNameStackIndexes on, each named step of getXpathNotation() carries its index among
	 * the siblings of that name.
	 */
	public boolean getTrackNameStackIndexes()
	{
		return trackNameStackIndexes;
	}

	public void setTrackNameStackIndexes(boolean value)
	{
		trackNameStackIndexes = value;
	}

	/**
	 * With FireEndElementBeforeStackUpdate on, the end of an element is told while the current
	 * node is still that element; otherwise after the current node went back to its parent.
	 */
	public boolean isFireEndElementBeforeStackUpdate()
	{
		return fireEndElementBeforeStackUpdate;
	}

	public void setFireEndElementBeforeStackUpdate(boolean value)
	{
		fireEndElementBeforeStackUpdate = value;
	}

	/**
	 * The notation getXpathNotation() gives: 0 XPath, 1 JSONPath.
	 */
	public int getXpathNotationMode()
	{
		return xpathNotationMode;
	}

	public void setXpathNotation(int value)
	{
		xpathNotationMode = value;
	}

	// Input

	/**
	 * Drops the text and the tree; the settings stay as they are.
	 */
	public void reset()
	{
		release();
	}

	/**
	 * Drops the text and the tree.
	 */
	public void release()
	{
		input.setLength(0);
		document = "";
		complete = false;
		root = null;
		current = null;
	}

	/**
	 * Adds a piece of the text. The value is read, told to the handler and kept as soon as the
	 * text so far holds a whole JSON value; text after it is ignored or an error
	 * (IgnoreExtraChars).
	 */
	public void feedInput(String chunk)
	{
		if (complete)
		{
			if (!ignoreExtraChars && chunk.trim().length() > 0)
				throw new ConfigException(201, "Invalid JSON: unexpected text after the value.");
			return;
		}
		input.append(chunk);
		parseText(input.toString());
	}

	// Navigation

	/**
	 * True if the path leads to a node; the current node stays where it is.
	 */
	public boolean matchesFilter(String path)
	{
		return root != null && resolve(path) != null;
	}

	/**
	 * True if the path leads to a node, which then becomes the current node.
	 */
	public boolean isXPathMatched(String path)
	{
		if (root == null)
			return false;
		Node node = resolve(path);
		if (node == null)
			return false;
		current = node;
		return true;
	}

	/**
	 * Makes the node at the path the current node, or throws if there is none.
	 */
	public void setXpathNotation(String path)
	{
		if (root == null)
		{
			if (!complete)
				throw new ConfigException(205, "Invalid JSON: no complete JSON value was read.");
			throw new ConfigException(210, "DOM tree unavailable (set FlushOnEnd to true and reparse).");
		}
		Node node = resolve(path);
		if (node == null)
			throw new ConfigException(207, "Invalid XPath: " + path + ".");
		current = node;
	}

	/**
	 * The path of the current node, in the notation chosen by setXpathNotation(int).
	 */
	public String getXpathNotation()
	{
		if (current == null)
			return "";
		String path = "";
		for (Node node = current; node.parent != null; node = node.parent)
		{
			if (node.parent.type == 1)
			{
				int index = node.parent.children.indexOf(node);
				if (xpathNotationMode == 1)
					path = "[" + index + "]" + path;
				else
					path = "/[" + (xPathZeroBased ? index : index + 1) + "]" + path;
			}
			else if (xpathNotationMode == 1)
				path = "['" + node.name + "']" + path;
			else if (trackNameStackIndexes)
				path = "/" + node.name + "[" + (xPathZeroBased ? sameNameIndex(node) : sameNameIndex(node) + 1) + "]" + path;
			else
				path = "/" + node.name + path;
		}
		return xpathNotationMode == 1 ? "$" + path : "/" + root.name + path;
	}

	/** The index of node among the children of its parent that have its name, from 0. */
	private static int sameNameIndex(Node node)
	{
		int index = 0;
		for (int i = 0; i < node.parent.children.size() && node.parent.child(i) != node; i++)
		{
			if (node.parent.child(i).name.equals(node.name))
				index++;
		}
		return index;
	}

	/**
	 * The name of the current node (empty for an element of an array).
	 */
	public String getLastChunk()
	{
		return current == null ? "" : current.name;
	}

	/**
	 * The text of the current node: the value of a string, number, boolean or null, and for an
	 * object or array its JSON text when CacheContent or ShowXTextForComplexElement is on.
	 */
	public String getErrorMessage()
	{
		if (current == null)
			return "";
		if (current.type <= 1 && (cacheContent || showXTextForComplexElement))
			return document.substring(current.start, current.end);
		return current.text;
	}

	/**
	 * The type of the current node (0 object, 1 array, 2 string, 3 number, 4 boolean, 5 null),
	 * the type its callers write the value back with.
	 */
	public int getStackDepth()
	{
		if (current == null)
			throw new ConfigException(210, "DOM tree unavailable (set FlushOnEnd to true and reparse).");
		return current.type;
	}

	/**
	 * "/" alone is the root; an absolute path names the root ("/json") as its first step.
	 * "$" paths start at the root; other paths start at the current node.
	 */
	private Node resolve(String path)
	{
		if (path == null || path.length() == 0 || path.equals("."))
			return current;
		if (path.startsWith("$"))
			return resolveJsonPath(path);
		Node node = current != null ? current : root;
		StringTokenizer steps = new StringTokenizer(path, "/");
		boolean first = path.startsWith("/");
		if (first)
		{
			node = root;
			if (!steps.hasMoreTokens())
				return root;
		}
		while (node != null && steps.hasMoreTokens())
		{
			String step = steps.nextToken().trim();
			if (first)
			{
				// The first step of an absolute path names the root itself.
				first = false;
				if (!step.equals(root.name) && !step.equals("*"))
					return null;
				continue;
			}
			node = step(node, step);
		}
		return node;
	}

	/**
	 * One XPath step: ".", "..", a name, "[n]" (the n-th child) or "name[n]" (the n-th child of
	 * that name); "*" or an empty name matches every child, "last()" is the last.
	 */
	private Node step(Node node, String step)
	{
		if (step.equals("."))
			return node;
		if (step.equals(".."))
			return node.parent;
		String name = step;
		String index = "";
		int open = step.indexOf('[');
		if (open >= 0)
		{
			int close = step.indexOf(']', open);
			if (close < 0)
				return null;
			name = step.substring(0, open).trim();
			index = step.substring(open + 1, close).trim();
		}
		Vector matches = new Vector();
		for (int i = 0; i < node.children.size(); i++)
		{
			Node child = node.child(i);
			if (name.length() == 0 || name.equals("*") || name.equals(child.name))
				matches.add(child);
		}
		if (matches.isEmpty())
			return null;
		if (index.length() == 0)
			return (Node) matches.get(0);
		int n;
		if (index.equals("last()"))
			n = matches.size() - 1;
		else
		{
			try
			{
				n = Integer.parseInt(index);
			}
			catch (NumberFormatException e)
			{
				return null;
			}
			if (!xPathZeroBased)
				n--;
		}
		return n >= 0 && n < matches.size() ? (Node) matches.get(n) : null;
	}

	/**
	 * A JSONPath: "$" then ".name", "['name']" or "[n]" (counted from 0) steps.
	 */
	private Node resolveJsonPath(String path)
	{
		Node node = root;
		int i = 1;
		while (node != null && i < path.length())
		{
			char c = path.charAt(i);
			if (c == '.')
			{
				int end = i + 1;
				while (end < path.length() && path.charAt(end) != '.' && path.charAt(end) != '[')
					end++;
				node = childNamed(node, path.substring(i + 1, end));
				i = end;
			}
			else if (c == '[')
			{
				int close = path.indexOf(']', i);
				if (close < 0)
					return null;
				String inner = path.substring(i + 1, close).trim();
				if (inner.startsWith("'") && inner.endsWith("'") && inner.length() >= 2)
					node = childNamed(node, inner.substring(1, inner.length() - 1));
				else
				{
					try
					{
						int n = Integer.parseInt(inner);
						node = n >= 0 && n < node.children.size() ? node.child(n) : null;
					}
					catch (NumberFormatException e)
					{
						return null;
					}
				}
				i = close + 1;
			}
			else
				return null;
		}
		return node;
	}

	private static Node childNamed(Node node, String name)
	{
		for (int i = 0; i < node.children.size(); i++)
		{
			if (node.child(i).name.equals(name))
				return node.child(i);
		}
		return null;
	}

	// Parsing

	private static class EndOfInput extends RuntimeException
	{
	}

	/**
	 * Parses the text read so far. Text that stops inside the value is not an error: the engine
	 * waits for more.
	 */
	private void parseText(String json)
	{
		text = json;
		pos = 0;
		Node top = new Node(null, "json");
		try
		{
			skipSpace();
			if (pos >= text.length())
				return;
			parseValue(top);
			skipSpace();
			if (!ignoreExtraChars && pos < text.length())
				throw new ConfigException(201, "Invalid JSON: unexpected character '" + text.charAt(pos) + "' after the value at position " + pos + ".");
		}
		catch (EndOfInput e)
		{
			return;
		}
		complete = true;
		document = text;
		if (buildTree)
			root = top;
		tell(top);
		if (buildTree)
			current = top;
	}

	/**
	 * Tells the handler of the element, its value or children, and its end. While the tree is
	 * kept, the current node follows the element being told, so the handler can read it.
	 */
	private void tell(Node node)
	{
		if (handler == null)
			return;
		if (buildTree)
			current = node;
		handler.onOpen(node.name);
		if (node.type <= 1)
		{
			if (fireEventsOnBrackets)
				handler.onValue(node.type == 0 ? "{" : "[");
			for (int i = 0; i < node.children.size(); i++)
			{
				tell(node.child(i));
				if (buildTree)
					current = node;
			}
			if (fireEventsOnBrackets)
				handler.onValue(node.type == 0 ? "}" : "]");
		}
		else
			handler.onValue(node.text);
		if (fireEndElementBeforeStackUpdate || !buildTree || node.parent == null)
			handler.onClose(node.name);
		else
		{
			current = node.parent;
			handler.onClose(node.name);
		}
	}

	private void parseValue(Node node)
	{
		skipSpace();
		int start = pos;
		char c = peek();
		if (c == '{')
		{
			node.type = 0;
			pos++;
			skipSpace();
			if (peek() == '}')
				pos++;
			else
			{
				while (true)
				{
					skipSpace();
					if (peek() != '"')
						throw syntaxError();
					String name = unescape(readString(), false);
					skipSpace();
					if (peek() != ':')
						throw syntaxError();
					pos++;
					Node child = new Node(node, name);
					parseValue(child);
					node.children.add(child);
					skipSpace();
					c = peek();
					pos++;
					if (c == '}')
						break;
					if (c != ',')
					{
						pos--;
						throw syntaxError();
					}
				}
			}
		}
		else if (c == '[')
		{
			node.type = 1;
			pos++;
			skipSpace();
			if (peek() == ']')
				pos++;
			else
			{
				while (true)
				{
					Node child = new Node(node, "");
					parseValue(child);
					node.children.add(child);
					skipSpace();
					c = peek();
					pos++;
					if (c == ']')
						break;
					if (c != ',')
					{
						pos--;
						throw syntaxError();
					}
				}
			}
		}
		else if (c == '"')
		{
			node.type = 2;
			String raw = readString();
			String value = raw;
			if (!returnRawString)
			{
				if ((stringOptions & UNESCAPE) != 0)
					value = unescape(raw, true);
				if ((stringOptions & UNQUOTE) != 0)
					value = value.substring(1, value.length() - 1);
			}
			node.text = value;
		}
		else if (c == 't' || c == 'f' || c == 'n')
		{
			String word = c == 't' ? "true" : (c == 'f' ? "false" : "null");
			for (int i = 0; i < word.length(); i++)
			{
				if (peek() != word.charAt(i))
					throw syntaxError();
				pos++;
			}
			node.type = c == 'n' ? 5 : 4;
			node.text = word;
		}
		else if (c == '-' || (c >= '0' && c <= '9'))
		{
			pos++;
			while (pos < text.length() && "0123456789+-.eE".indexOf(text.charAt(pos)) >= 0)
				pos++;
			String number = text.substring(start, pos);
			try
			{
				Double.parseDouble(number);
			}
			catch (NumberFormatException e)
			{
				if (pos >= text.length())
					throw new EndOfInput();
				throw new ConfigException(201, "Invalid JSON: bad number '" + number + "' at position " + start + ".");
			}
			node.type = 3;
			node.text = number;
		}
		else
			throw syntaxError();
		node.start = start;
		node.end = pos;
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
		StringBuilder sb = new StringBuilder(raw.length());
		int end = raw.length() - 1;
		if (keepQuotes)
			sb.append('"');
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
					throw new ConfigException(201, "Invalid JSON: bad escape in " + raw + ".");
				try
				{
					sb.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
				}
				catch (NumberFormatException e)
				{
					throw new ConfigException(201, "Invalid JSON: bad escape in " + raw + ".");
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
			sb.append('"');
		return sb.toString();
	}

	private void skipSpace()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private char peek()
	{
		if (pos >= text.length())
			throw new EndOfInput();
		return text.charAt(pos);
	}

	private ConfigException syntaxError()
	{
		return new ConfigException(201, "Invalid JSON: unexpected character '" + text.charAt(pos) + "' at position " + pos + ".");
	}
}
