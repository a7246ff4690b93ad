package LanneTro;

import java.util.ArrayList;

/**
 * A JSON parser that streams what it reads to its listener as elements, keeping a stack of the
 * open element names. The document is the root element "json"; each member is an element named
 * by its name; with FireEventsOnBrackets on, objects and arrays are the elements "{" and "[",
 * ended by "}" and "]". A scalar's text (a string with its quotes and escapes) comes as a value;
 * a scalar in an array is then ended by its index, without a start or a stack entry of its own.
 * With FireEndElementBeforeStackUpdate on, an element is still on the stack when its end is
 * reported. With TrackNameStackIndexes on, getIndex tells which child of an object or array is
 * being read, from 0 (a member's or the root's entry stays at -1). Objects and arrays are on the
 * stack whether or not their brackets are reported.
 */
public class JsonReader
{
	// Token types: 0 object, 1 array, 2 string, 3 number, 4 boolean, 5 null.
	public static final int TOKEN_OBJECT = 0;
	public static final int TOKEN_ARRAY = 1;
	public static final int TOKEN_STRING = 2;
	public static final int TOKEN_NUMBER = 3;
	public static final int TOKEN_BOOLEAN = 4;
	public static final int TOKEN_NULL = 5;

	private JsonStreamListener listener;
	private boolean cacheContent = true;
	private boolean trackIndexes = false;
	private boolean endBeforeStackUpdate = false;
	private boolean fireEventsOnBrackets = false;
	private String charset = "utf-8";
	private String value = "";

	// Names and child indexes of the open elements, the root first.
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<Integer> indexes = new ArrayList<Integer>();
	// Type of the last value read or closed.
	private int tokenType = TOKEN_OBJECT;

	// Parse state
	private String text;
	private int pos;

	public JsonReader(JsonStreamListener listener)
	{
		this.listener = listener;
	}

	/**
	 * With CacheContent on, the text set stays after start() and can be parsed again.
	 */
	public void setCacheContent(boolean value)
	{
		cacheContent = value;
	}

	/**
	 * Sets ("name=value") or reads ("name") one setting: CacheContent, TrackNameStackIndexes,
	 * FireEndElementBeforeStackUpdate, FireEventsOnBrackets, and Charset (the name of the text's
	 * character set, kept for reading back: the text is already characters).
	 */
	public String addOption(String option) throws FunctionException
	{
		String name = option;
		String setting = null;
		int eq = option.indexOf('=');
		if (eq >= 0)
		{
			name = option.substring(0, eq).trim();
			setting = option.substring(eq + 1).trim();
		}
		if (name.equalsIgnoreCase("CacheContent"))
		{
			if (setting == null) return String.valueOf(cacheContent);
			cacheContent = StringUtil.toBoolean(setting, true);
			return "";
		}
		if (name.equalsIgnoreCase("TrackNameStackIndexes"))
		{
			if (setting == null) return String.valueOf(trackIndexes);
			trackIndexes = StringUtil.toBoolean(setting, false);
			return "";
		}
		if (name.equalsIgnoreCase("FireEndElementBeforeStackUpdate"))
		{
			if (setting == null) return String.valueOf(endBeforeStackUpdate);
			endBeforeStackUpdate = StringUtil.toBoolean(setting, false);
			return "";
		}
		if (name.equalsIgnoreCase("FireEventsOnBrackets"))
		{
			if (setting == null) return String.valueOf(fireEventsOnBrackets);
			fireEventsOnBrackets = StringUtil.toBoolean(setting, false);
			return "";
		}
		if (name.equalsIgnoreCase("Charset"))
		{
			if (setting == null) return charset;
			charset = setting;
			return "";
		}
		throw new FunctionException("JsonReader", "Unknown configuration setting: " + name + ".");
	}

	/**
	 * The JSON text that start() reads.
	 */
	public void setInput(String json)
	{
		value = json == null ? "" : json;
	}

	/**
	 * Drops the text set and the open elements.
	 */
	public void reset()
	{
		value = "";
		names.clear();
		indexes.clear();
		tokenType = TOKEN_OBJECT;
	}

	/**
	 * Parses the text set: the listener hears the elements. Without CacheContent the text is
	 * dropped after.
	 */
	public void start() throws FunctionException
	{
		String json = value;
		if (!cacheContent) value = "";
		names.clear();
		indexes.clear();
		tokenType = TOKEN_OBJECT;
		text = json;
		pos = 0;
		try
		{
			push("json");
			listener.onStartElement("json");
			skipBlanks();
			if (pos < text.length())
			{
				readValue(false);
				skipBlanks();
				if (pos < text.length()) throw syntaxError();
			}
			end("json");
		}
		finally
		{
			text = null;
		}
	}

	/**
	 * Number of open elements, the root included.
	 */
	public int getDepth()
	{
		return names.size();
	}

	/**
	 * Name of the open element at a stack position (0 is the root "json"): a member name, "{" or
	 * "[".
	 */
	public String getNameAt(int index)
	{
		return names.get(index);
	}

	/**
	 * Index of the current child of the open element at a stack position: the item of an array
	 * or the member of an object, from 0; -1 before its first child, for a member or the root, or
	 * with TrackNameStackIndexes off.
	 */
	public int getIndex(int index)
	{
		return trackIndexes ? indexes.get(index).intValue() : -1;
	}

	/**
	 * Type of the last value read, or of the object (0) or array (1) last opened or closed:
	 * 2 string, 3 number, 4 boolean, 5 null.
	 */
	public int getState()
	{
		return tokenType;
	}

	/**
	 * One value; inArray tells that it is an item of the array on top of the stack.
	 */
	private void readValue(boolean inArray) throws FunctionException
	{
		skipBlanks();
		char c = next();
		if (c == '{')
		{
			tokenType = TOKEN_OBJECT;
			bracket("{");
			skipBlanks();
			if (peekChar() == '}')
			{
				pos++;
			}
			else
			{
				while (true)
				{
					skipBlanks();
					if (peekChar() != '"') throw syntaxError();
					String raw = readQuoted();
					String member = StringUtil.unescape(raw.substring(1, raw.length() - 1));
					skipBlanks();
					if (next() != ':') throw syntaxError();
					countChild();
					push(member);
					listener.onStartElement(member);
					readValue(false);
					end(member);
					skipBlanks();
					c = next();
					if (c == '}') break;
					if (c != ',') throw syntaxError();
				}
			}
			tokenType = TOKEN_OBJECT;
			closeBracket("}");
		}
		else if (c == '[')
		{
			tokenType = TOKEN_ARRAY;
			bracket("[");
			skipBlanks();
			if (peekChar() == ']')
			{
				pos++;
			}
			else
			{
				while (true)
				{
					countChild();
					readValue(true);
					skipBlanks();
					c = next();
					if (c == ']') break;
					if (c != ',') throw syntaxError();
				}
			}
			tokenType = TOKEN_ARRAY;
			closeBracket("]");
		}
		else
		{
			pos--;
			String scalar = c == '"' ? readQuoted() : readWord();
			tokenType = scalarType(scalar);
			listener.onValue(scalar);
			if (inArray)
			{
				// The item is ended by the index the array counts for it.
				listener.onEndElement(String.valueOf(indexes.get(names.size() - 1).intValue()));
			}
		}
	}

	/**
	 * Brackets are on the stack always; their start is reported with FireEventsOnBrackets on.
	 */
	private void bracket(String token)
	{
		push(token);
		if (fireEventsOnBrackets) listener.onStartElement(token);
	}

	private void closeBracket(String token)
	{
		if (fireEventsOnBrackets)
		{
			end(token);
		}
		else
		{
			pop();
		}
	}

	/**
	 * Reports the end of the element on top of the stack and takes it off, in the order
	 * FireEndElementBeforeStackUpdate sets.
	 */
	private void end(String name)
	{
		if (endBeforeStackUpdate)
		{
			listener.onEndElement(name);
			pop();
		}
		else
		{
			pop();
			listener.onEndElement(name);
		}
	}

	private void push(String name)
	{
		names.add(name);
		indexes.add(Integer.valueOf(-1));
	}

	private void pop()
	{
		names.remove(names.size() - 1);
		indexes.remove(indexes.size() - 1);
	}

	/**
	 * The element on top of the stack gets one child more.
	 */
	private void countChild()
	{
		int top = names.size() - 1;
		indexes.set(top, Integer.valueOf(indexes.get(top).intValue() + 1));
	}

	private static int scalarType(String scalar)
	{
		if (scalar.startsWith("\"")) return TOKEN_STRING;
		if (scalar.equals("null")) return TOKEN_NULL;
		if (scalar.equals("true") || scalar.equals("false")) return TOKEN_BOOLEAN;
		return TOKEN_NUMBER;
	}

	/** A string token as written, quotes and escapes included. */
	private String readQuoted() throws FunctionException
	{
		int start = pos;
		pos++;
		while (true)
		{
			char c = next();
			if (c == '\\') next();
			else if (c == '"') return text.substring(start, pos);
		}
	}

	/** A number, true, false or null. */
	private String readWord() throws FunctionException
	{
		int start = pos;
		while (pos < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(pos)) < 0) pos++;
		if (pos == start) throw syntaxError();
		return text.substring(start, pos);
	}

	private void skipBlanks()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
	}

	private char peekChar() throws FunctionException
	{
		if (pos >= text.length())
		{
			listener.onError(205, "Invalid JSON: the text ends inside a value.");
			throw new FunctionException("JsonReader", "Invalid JSON: the text ends inside a value.");
		}
		return text.charAt(pos);
	}

	private char next() throws FunctionException
	{
		char c = peekChar();
		pos++;
		return c;
	}

	private FunctionException syntaxError()
	{
		String message = "Invalid JSON: unexpected character '" + text.charAt(pos < text.length() ? pos : text.length() - 1) + "' at position " + pos + ".";
		listener.onError(201, message);
		return new FunctionException("JsonReader", message);
	}
}
