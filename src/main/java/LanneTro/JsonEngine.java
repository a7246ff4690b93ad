package LanneTro;

/**
 * The JSON parser of StreamingJsonWriter: a JsonProcessor with the names and settings the writer
 * uses. The text may come in pieces; each piece is added to what came before and the whole is
 * parsed again, and a text that stops inside the value waits for the next piece. The current
 * element is moved by XPath; its name, its text and its type (0 object, 1 array, 2 string,
 * 3 number, 4 boolean, 5 null) are read as JwsTask reads the members of a JWS header.
 */
public class JsonEngine
{
	private JsonProcessor processor;
	private JsonEngineCallback owner;
	private StringBuilder pending = new StringBuilder();

	// StringProcessingOptions as JsonProcessor takes them: 1 removes the quotes of strings, 2
	// decodes their escapes.
	private int processingOptions = 3;
	private boolean ignoreExtraChars = true;
	private boolean cacheContent = false;
	private boolean showComplex = false;
	private boolean fireEventsOnBrackets = false;
	private boolean trackNameStackIndexes = false;
	private boolean fireEndElementBeforeStackUpdate = false;
	private boolean xPathZeroBased = false;
	private int xPathNotation = 0;

	public JsonEngine(JsonEngineCallback owner, Object settings)
	{
		this.owner = owner;
		processor = new JsonProcessor(owner, settings);
	}

	/**
	 * Adds a piece of the JSON text and parses the text so far. A syntax error is reported to the
	 * owner and thrown.
	 */
	public void parse(String text) throws PgpException
	{
		pending.append(text);
		try
		{
			processor.parseText(pending.toString());
		}
		catch (DriverException e)
		{
			int code = DriverException.errorCodeOf(e);
			// 205: the text ends inside the value, so the rest is still to come.
			if (code == 205)
				return;
			String message = DriverException.messageOf(e);
			if (owner != null)
				owner.reportError(code, message);
			throw new PgpException(e, code, message);
		}
	}

	/**
	 * Drops the text and the tree; the settings stay.
	 */
	public void reset()
	{
		processor.reset();
		pending.setLength(0);
	}

	public void release()
	{
		processor.release();
		pending.setLength(0);
	}

	/**
	 * Strict parsing makes text after the JSON value an error.
	 */
	public void setStrict(boolean value)
	{
		processor.setStrict(value);
		ignoreExtraChars = !value;
	}

	public boolean isIgnoreExtraChars()
	{
		return ignoreExtraChars;
	}

	public void setIgnoreExtraChars(boolean value)
	{
		ignoreExtraChars = value;
		processor.setStrict(!value);
	}

	public int getProcessingOptions()
	{
		return processingOptions;
	}

	/**
	 * StringProcessingOptions 0 to 3; they apply to the text parsed after.
	 */
	public void setProcessingOptions(int value) throws PgpException
	{
		try
		{
			processor.setOptions(value);
		}
		catch (DriverException e)
		{
			throw new PgpException(e, DriverException.errorCodeOf(e), DriverException.messageOf(e));
		}
		processingOptions = value;
	}

	/**
	 * Whether the escapes of string values are decoded (option bit 2).
	 */
	public boolean isDecodeStrings()
	{
		return (processingOptions & 2) != 0;
	}

	public void setDecodeStrings(boolean value) throws PgpException
	{
		setProcessingOptions(value ? (processingOptions | 2) : (processingOptions & ~2));
	}

	public boolean isCacheContent()
	{
		return cacheContent;
	}

	/**
	 * With CacheContent on, the text of an object or array is its JSON text.
	 */
	public void setCacheContent(boolean value)
	{
		cacheContent = value;
	}

	public boolean isShowComplex()
	{
		return showComplex;
	}

	/**
	 * With ShowXTextForComplexElement on, the text of an object or array is its JSON text.
	 */
	public void setShowComplex(boolean value)
	{
		showComplex = value;
	}

	public boolean isFireEventsOnBrackets()
	{
		return fireEventsOnBrackets;
	}

	public void setFireEventsOnBrackets(boolean value)
	{
		fireEventsOnBrackets = value;
	}

	public boolean isTrackNameStackIndexes()
	{
		return trackNameStackIndexes;
	}

	public void setTrackNameStackIndexes(boolean value)
	{
		trackNameStackIndexes = value;
	}

	public boolean isFireEndElementBeforeStackUpdate()
	{
		return fireEndElementBeforeStackUpdate;
	}

	public void setFireEndElementBeforeStackUpdate(boolean value)
	{
		fireEndElementBeforeStackUpdate = value;
	}

	public boolean isXPathZeroBased()
	{
		return xPathZeroBased;
	}

	public void setXPathZeroBased(boolean value)
	{
		xPathZeroBased = value;
		processor.setZeroBased(value);
	}

	public int getXPathNotation()
	{
		return xPathNotation;
	}

	public void setXPathNotation(int value)
	{
		xPathNotation = value;
	}

	// The current element

	/**
	 * Makes the element at the path the current one, or throws if there is none.
	 */
	public void setXPath(String path) throws PgpException
	{
		try
		{
			processor.requirePath(path);
		}
		catch (DriverException e)
		{
			throw new PgpException(e, DriverException.errorCodeOf(e), DriverException.messageOf(e));
		}
	}

	/**
	 * True if the path leads to an element; the current element stays where it is.
	 */
	public boolean testPath(String path)
	{
		return processor.pathExists(path);
	}

	/**
	 * True if the path leads to an element, which then becomes the current one, so that a relative
	 * path such as "../[2]" goes on from it.
	 */
	public boolean isValidXPath(String path)
	{
		if (!processor.pathExists(path))
			return false;
		processor.requirePath(path);
		return true;
	}

	/**
	 * The name of the current element.
	 */
	public String getCurrentValue()
	{
		return processor.getNodeName();
	}

	/**
	 * The XPath of the current element.
	 */
	public String getCurrentName()
	{
		return processor.getXPathValue();
	}

	/**
	 * The text of the current element: the value of a string, number, boolean or null as the
	 * StringProcessingOptions leave it; for an object or array its JSON text with CacheContent or
	 * ShowXTextForComplexElement on.
	 */
	public String getErrorText() throws PgpException
	{
		int type = getLevel();
		if ((type == JsonProcessor.TYPE_OBJECT || type == JsonProcessor.TYPE_ARRAY) && (showComplex || cacheContent))
			return processor.getNodeBuffer();
		return processor.getStartTagText();
	}

	/**
	 * The JSON type of the current element, told by the first character of its JSON text.
	 */
	public int getLevel() throws PgpException
	{
		String json = processor.getNodeBuffer();
		if (json.length() == 0)
			throw new PgpException(205, "Invalid JSON: no complete JSON value was read.");
		switch (json.charAt(0))
		{
		case '{':
			return JsonProcessor.TYPE_OBJECT;
		case '[':
			return JsonProcessor.TYPE_ARRAY;
		case '"':
			return JsonProcessor.TYPE_STRING;
		case 't':
		case 'f':
			return JsonProcessor.TYPE_BOOLEAN;
		case 'n':
			return JsonProcessor.TYPE_NULL;
		default:
			return JsonProcessor.TYPE_NUMBER;
		}
	}
}
