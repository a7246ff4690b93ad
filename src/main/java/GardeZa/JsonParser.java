package GardeZa;

import java.util.Vector;

/**
 * The JSON parser of a JSON component: a JsonReader with the names and settings the component
 * uses. The tree, paths and string options are the reader's.
 */
public class JsonParser extends JsonReader
{
	private boolean enabled = true;
	private boolean cacheContent = false;
	private boolean ignoreExtraChars = true;
	private boolean fireEventsOnBrackets = false;
	private boolean xPathZeroBased = false;
	private boolean trackNameStackIndexes = false;
	private boolean fireEndElementBeforeStackUpdate = false;
	private boolean showXTextForComplexElement = false;
	private int xpathNotation = 0;

	public JsonParser(Object owner, Object config)
	{
		super(owner, config);
	}

	/**
	 * A disabled parser ignores the text it is given.
	 */
	public void setEnabled(boolean value)
	{
		enabled = value;
	}

	public void parse(String json)
	{
		if (enabled)
		{
			super.parse(json);
		}
	}

	public Vector getNodes()
	{
		return getValues();
	}

	public String getCurrentName()
	{
		return getName();
	}

	public String getElementName()
	{
		return getName();
	}

	public String getKeyName()
	{
		return getName();
	}

	public String getCurrentValue()
	{
		return getValue();
	}

	/**
	 * The JSON text of the current node as written in the document.
	 */
	public String getRawValue()
	{
		return getNodeBuffer();
	}

	/**
	 * The number of ancestors of the current node; the root is at depth 0.
	 */
	public int getDepth()
	{
		int depth = 0;
		if (currentNode != null)
		{
			for (JsonPathNode node = currentNode.getParent(); node != null; node = node.getParent())
			{
				depth++;
			}
		}
		return depth;
	}

	/**
	 * Sets the StringProcessingOptions (0 to 3).
	 */
	public void setMode(int value)
	{
		setParseMode(value);
	}

	public boolean containsPath(String path)
	{
		return hasPath(path);
	}

	/**
	 * Whether the current node is the one at the path.
	 */
	public boolean matchesPath(String path)
	{
		return hasPath(path) && getCurrentXPath().equals(path);
	}

	public boolean isCacheContent()
	{
		return cacheContent;
	}

	/**
	 * With CacheContent on, objects and arrays keep their JSON text.
	 */
	public void setCacheContent(boolean value)
	{
		cacheContent = value;
		setPreserveText(value);
	}

	/**
	 * Bit 1 of the StringProcessingOptions.
	 */
	public boolean isUnquoteStrings()
	{
		return (Integer.parseInt(setOption("StringProcessingOptions")) & 1) != 0;
	}

	public void setUnquoteStrings(boolean value)
	{
		int options = Integer.parseInt(setOption("StringProcessingOptions"));
		setParseMode(value ? (options | 1) : (options & ~1));
	}

	public boolean isIgnoreExtraChars()
	{
		return ignoreExtraChars;
	}

	/**
	 * Text after the JSON value is ignored, or else an error (strict).
	 */
	public void setIgnoreExtraChars(boolean value)
	{
		ignoreExtraChars = value;
		setStrict(!value);
	}

	public boolean isFireEventsOnBrackets()
	{
		return fireEventsOnBrackets;
	}

	public void setFireEventsOnBrackets(boolean value)
	{
		fireEventsOnBrackets = value;
	}

	public boolean isXPathZeroBased()
	{
		return xPathZeroBased;
	}

	public void setXPathZeroBased(boolean value)
	{
		xPathZeroBased = value;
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

	public int getXpathNotation()
	{
		return xpathNotation;
	}

	public void setXpathNotation(int value)
	{
		xpathNotation = value;
	}

	public boolean isShowXTextForComplexElement()
	{
		return showXTextForComplexElement;
	}

	public void setShowXTextForComplexElement(boolean value)
	{
		showXTextForComplexElement = value;
	}
}
