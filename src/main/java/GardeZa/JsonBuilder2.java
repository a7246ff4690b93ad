package GardeZa;

/**
 * Builds JSON text in a buffer through chained calls. needComma records that a value or a closed
 * container was just written, so the next value, name or opening bracket first writes a comma.
 * Opening a container or writing a name clears the flag, so the first member gets no comma.
 * Callers must pair begin and end calls themselves, because nothing checks nesting.
 */
class JsonBuilder2
{
	private boolean needComma = false;
	private StringBuffer buffer = new StringBuffer();
	
	
	public JsonBuilder2 beginObject()
	{
		if(needComma)
			buffer.append(',');
		buffer.append('{');
		needComma = false;
		return this;
	}


	public JsonBuilder2 endObject()
	{
		buffer.append('}');
		needComma = true;
		return this;
	}


	public JsonBuilder2 beginArray()
	{
		if(needComma)
			buffer.append(',');
		buffer.append('[');
		needComma = false;
		return this;
	}


	public JsonBuilder2 endArray()
	{
		buffer.append(']');
		needComma = true;
		return this;
	}
	
	
	public JsonBuilder2 appendString(String value)
	{
		return appendValue(value, true);
	}
	
	
	public JsonBuilder2 appendValue(String value, boolean quote)
	{
		if(needComma)
			buffer.append(',');
		
		buffer.append(quote ? StringUtil.quote(value) : value);
		
		needComma = true;
		return this;
	}
	
	
	public JsonBuilder2 putString(final String name, final String value)
	{
		return putValue(name, value, true);
	}
	
	
	public JsonBuilder2 putValue(final String name, final String value, boolean quote)
	{
		// appendName clears needComma, so no comma lands between the name and its value;
		// putString("a","b") after a value appends ,"a":"b" when StringUtil.quote wraps text in
		// quotes.
		return appendName(name).appendRawValue(value, quote);
	}
	
	
	public JsonBuilder2 appendName(final String key)
	{
		if(needComma)
			buffer.append(',');
		needComma = false;

		buffer.append(StringUtil.quote(key));
		buffer.append(':');
		return this;
	}
	
	
	
	public JsonBuilder2 appendRawValue(final String value, boolean quoteValue)
	{
		// A null value is written as the bare literal null even when quoting is requested, and no
		// leading comma is checked here.
		if(value == null)
			buffer.append("null"); //$NON-NLS-1$
		else
			buffer.append(quoteValue ? quoteOrNull(value) : value);
	
		needComma = true;
		return this;
	}
	
	
	/**
	 * The raw text is inserted unescaped, so it must already be valid JSON.
	 */
	public JsonBuilder2 appendRaw(final String text)
	{
		if(needComma)
			buffer.append(',');
		needComma = false;
		buffer.append(text);
		needComma = true;
		return this;
	}
	
	
	public JsonBuilder2 reset()
	{
		needComma = false;
		buffer.setLength(0);
		return this;
	}
	
	
	@Override
	public String toString()
	{
		return buffer.toString();
	}


	private static String quoteOrNull(String value)
	{
		if(value == null)
			return "null";  //$NON-NLS-1$
		
		// An empty string becomes two quote characters without calling StringUtil.quote.
		if(value.length() <= 0)
			return "\"\""; //$NON-NLS-1$
		
		return StringUtil.quote(value);
	}
	

	
}
