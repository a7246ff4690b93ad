package GardeZa;

import java.util.IdentityHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parses JSON text into a tree of JsonPathNode and moves a current node through it by path.
 * The root node is named "json". Paths are either XPath style ("/json/a/[1]", "..", relative to
 * the current node, indexes one-based) or JSONPath style ("$.a[0]", indexes zero-based).
 * A node's mode is its type: 0 object, 1 array, 2 string, 3 number, 4 boolean, 5 null.
 */
public class JsonReader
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

	public JsonPathNode rootElement = null;
	// currentElement is the name some callers use for currentNode; both always hold the same node.
	public JsonPathNode currentNode = null;
	public JsonPathNode currentElement = null;

	private boolean buildDom = true;
	private boolean preserveText = false;
	private boolean strict = false;
	private int stringOptions = UNQUOTE | UNESCAPE;

	private StringBuffer input = new StringBuffer();
	private String document = "";
	private boolean complete = false;
	private volatile boolean interrupted = false;
	// Start and end offset in document of each node, for getNodeBuffer.
	private IdentityHashMap<JsonPathNode, int[]> spans = new IdentityHashMap<JsonPathNode, int[]>();

	// Parse state
	private String text;
	private int pos;
	private boolean atEnd;

	public JsonReader()
	{
	}

	/**
	 * The owner and configuration objects are taken for the signature the components share; the
	 * reader works on its own.
	 */
	public JsonReader(Object owner, Object config)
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
		input.setLength(0);
		document = "";
		complete = false;
		rootElement = null;
		setCurrent(null);
		spans.clear();
	}

	/**
	 * Stops a parse in progress; it ends with an error.
	 */
	public void interrupt()
	{
		interrupted = true;
	}

	public void setBuildDom(boolean value)
	{
		buildDom = value;
	}

	/**
	 * With PreserveText on, objects and arrays keep their JSON text as their node text.
	 */
	public void setPreserveText(boolean value)
	{
		preserveText = value;
	}

	public void setCacheFlag(boolean value)
	{
		setPreserveText(value);
	}

	/**
	 * In strict mode, text after the JSON value is an error; otherwise it is ignored.
	 */
	public void setStrict(boolean value)
	{
		strict = value;
	}

	public void setRelaxed(boolean value)
	{
		setStrict(!value);
	}

	/**
	 * StringProcessingOptions: 0 keeps string values as written, 1 removes their quotes, 2 decodes
	 * their escapes, 3 does both.
	 */
	public void setParseMode(int value)
	{
		if (value < 0 || value > 3)
		{
			throw new ApiException(202, "StringProcessingOptions may be set to 0, 1, 2, or 3.");
		}
		stringOptions = value;
	}

	/**
	 * Decoded strings lose their quotes and escapes; raw strings keep both.
	 */
	public void setDecodeStrings(boolean value)
	{
		setParseMode(value ? UNQUOTE | UNESCAPE : 0);
	}

	public void setFormat(int value) { setParseMode(value); }

	/**
	 * Reads ("name") or sets ("name=value") one configuration setting.
	 */
	public String setOption(String option)
	{
		String name = option;
		String value = null;
		int eq = option.indexOf('=');
		if (eq >= 0)
		{
			name = option.substring(0, eq).trim();
			value = option.substring(eq + 1).trim();
		}
		if (name.equalsIgnoreCase("StringProcessingOptions"))
		{
			if (value == null)
			{
				return String.valueOf(stringOptions);
			}
			try
			{
				setParseMode(Integer.parseInt(value));
			}
			catch (NumberFormatException e)
			{
				throw new ApiException(202, "StringProcessingOptions may be set to 0, 1, 2, or 3.");
			}
			return "";
		}
		throw new ApiException(201, "Unknown configuration setting: " + name + ".");
	}

	/**
	 * Sets the text that parse() reads.
	 */
	public void setJson(String json)
	{
		release();
		input.append(json);
	}

	public void setInput(String json) { setJson(json); }

	public void parse()
	{
		parseText(input.toString(), true);
	}

	public void parse(String json)
	{
		setJson(json);
		parse();
	}

	public void input(String json)
	{
		parse(json);
	}

	/**
	 * Adds a piece of the text. The tree is built as soon as the text read so far holds a whole
	 * JSON value; until then isComplete() is false.
	 */
	public void feed(String chunk)
	{
		input.append(chunk);
		parseText(input.toString(), false);
	}

	public boolean isComplete()
	{
		return complete;
	}

	/**
	 * The JSON text last parsed.
	 */
	public String getDocument()
	{
		return document;
	}

	// Navigation

	/**
	 * True if the path leads to a node; the current node stays where it is.
	 */
	public boolean hasPath(String path)
	{
		if (rootElement == null)
		{
			return false;
		}
		return resolve(path) != null;
	}

	/**
	 * True if the path leads to a node, which then becomes the current node.
	 */
	public boolean hasXPath(String path)
	{
		if (rootElement == null)
		{
			return false;
		}
		JsonPathNode node = resolve(path);
		if (node == null)
		{
			return false;
		}
		setCurrent(node);
		return true;
	}

	public boolean tryXPath(String path) { return hasXPath(path); }

	/**
	 * Makes the node at the path the current node, or throws if there is none.
	 */
	public void requireXPath(String path)
	{
		if (rootElement == null)
		{
			if (!complete)
			{
				throw new ApiException(205, "Invalid JSON: no complete JSON value was read.");
			}
			throw new ApiException(210, "DOM tree unavailable (set BuildDOM to true and reparse).");
		}
		JsonPathNode node = resolve(path);
		if (node == null)
		{
			throw new ApiException(207, "Invalid XPath: " + path + ".");
		}
		setCurrent(node);
	}

	public void setPath(String path)
	{
		requireXPath(path);
	}

	public void setXPath(String path)
	{
		requireXPath(path);
	}

	public void selectPath(String path)
	{
		requireXPath(path);
	}

	public String getCurrentXPath()
	{
		if (currentNode == null)
		{
			return "";
		}
		String path = "";
		for (JsonPathNode node = currentNode; node != null; node = node.getParent())
		{
			JsonPathNode parent = node.getParent();
			if (parent == null)
			{
				path = "/" + node.getName() + path;
			}
			else if (parent.getMode() == TYPE_ARRAY)
			{
				int index = 1;
				for (JsonPathNode n = parent.getFirstChild(); n != node; n = n.getNext())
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

	public String getXPath() { return getCurrentXPath(); }

	// The current node

	public String getName()
	{
		return currentNode == null ? "" : currentNode.getName();
	}

	public String getNodeName()
	{
		return getName();
	}

	public String getXElement() { return getName(); }

	public String getParentName()
	{
		if (currentNode == null || currentNode.getParent() == null)
		{
			return "";
		}
		return currentNode.getParent().getName();
	}

	public String getXParent() { return getParentName(); }

	/**
	 * The text of the current node: the value of a string, number, boolean or null, and for an
	 * object or array its JSON text when PreserveText is on.
	 */
	public String getValue()
	{
		return currentNode == null ? "" : currentNode.getText();
	}

	public String getNodeValue()
	{
		return getValue();
	}

	public String getText()
	{
		return getValue();
	}

	public String getXText()
	{
		return getValue();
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

	public String getXSubTree() { return getNodeBuffer(); }

	public int getValueType()
	{
		if (currentNode == null)
		{
			throw new ApiException(210, "DOM tree unavailable (set BuildDOM to true and reparse).");
		}
		return currentNode.getMode();
	}

	public int getType()
	{
		return getValueType();
	}

	public String getElementType()
	{
		return String.valueOf(getValueType());
	}

	public int childCount()
	{
		return currentNode == null ? 0 : currentNode.getChildCount();
	}

	public int getCount()
	{
		return childCount();
	}

	public int getChildCount()
	{
		return childCount();
	}

	/**
	 * The name of the child of the current node at the index, counted from 0.
	 */
	public String getChildName(int index)
	{
		return currentNode.childAt(index).getName();
	}

	/**
	 * The text of the child of the current node at the index, counted from 0.
	 */
	public String getChildValue(int index)
	{
		return currentNode.childAt(index).getText();
	}

	/**
	 * The children of the current node.
	 */
	public Vector getValues()
	{
		Vector values = new Vector();
		if (currentNode != null)
		{
			for (JsonPathNode node = currentNode.getFirstChild(); node != null; node = node.getNext())
			{
				values.add(node);
			}
		}
		return values;
	}

	public Vector getChildren()
	{
		return getValues();
	}

	public Vector getXChildren() { return getValues(); }

	private void setCurrent(JsonPathNode node)
	{
		currentNode = node;
		currentElement = node;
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
			PathTokenizer2 tokens = new PathTokenizer2();
			tokens.setPath(path);
			return rootElement.resolve(tokens);
		}
		if (path.startsWith("/"))
		{
			StringTokenizer tokens = new StringTokenizer(path, "/");
			if (!tokens.hasMoreTokens())
			{
				return rootElement;
			}
			return rootElement.resolve(tokens, true, false);
		}
		JsonPathNode start = currentNode != null ? currentNode : rootElement;
		StringTokenizer tokens = new StringTokenizer(path, "/");
		if (!tokens.hasMoreTokens())
		{
			return start;
		}
		return start.resolve(tokens, false, false);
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
		rootElement = null;
		setCurrent(null);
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
				throw new ApiException(201, "Invalid JSON: unexpected character '" + text.charAt(pos) + "' after the value at position " + pos + ".");
			}
		}
		catch (EndOfInput e)
		{
			if (atEnd)
			{
				throw new ApiException(205, "Invalid JSON: the text ends inside a value.");
			}
			return;
		}
		complete = true;
		document = text;
		if (buildDom)
		{
			rootElement = root;
			setCurrent(root);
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
			throw new ApiException(301, "Interrupted.");
		}
		skipSpace();
		int start = pos;
		char c = peek();
		if (c == '{')
		{
			node.setMode(TYPE_OBJECT);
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
			node.setText(preserveText ? text.substring(start, pos) : "");
		}
		else if (c == '[')
		{
			node.setMode(TYPE_ARRAY);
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
			node.setText(preserveText ? text.substring(start, pos) : "");
		}
		else if (c == '"')
		{
			node.setMode(TYPE_STRING);
			String raw = readString();
			String value = ((stringOptions & UNESCAPE) != 0) ? unescape(raw, true) : raw;
			if ((stringOptions & UNQUOTE) != 0)
			{
				value = value.substring(1, value.length() - 1);
			}
			node.setText(value);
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
			node.setMode(c == 'n' ? TYPE_NULL : TYPE_BOOLEAN);
			node.setText(word);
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
				throw new ApiException(201, "Invalid JSON: bad number '" + number + "' at position " + start + ".");
			}
			node.setMode(TYPE_NUMBER);
			node.setText(number);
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
					throw new ApiException(201, "Invalid JSON: bad escape in " + raw + ".");
				}
				try
				{
					sb.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
				}
				catch (NumberFormatException e)
				{
					throw new ApiException(201, "Invalid JSON: bad escape in " + raw + ".");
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

	private ApiException syntaxError()
	{
		return new ApiException(201, "Invalid JSON: unexpected character '" + text.charAt(pos) + "' at position " + pos + ".");
	}
}
