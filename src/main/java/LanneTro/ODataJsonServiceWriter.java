/*
 * Writes an OData service document as JSON, choosing the layout from the inherited version.
 * writeServiceStart opens the document. Each process call appends at most one entry, for an entity
 * that has a name and is not a FunctionImport. writeServiceEnd then closes the array and objects.
 * The entry counter is kept across process calls, so commas appear only between entries.
 */
package LanneTro;

public class ODataJsonServiceWriter extends AtomServiceWriter
{
	/**
	 * Number of entries written so far; any value above zero makes the next entry start with a
	 * comma.
	 */
	private int m_nEntryCount;

	public ODataJsonServiceWriter()
	{
		m_nEntryCount = 0;
	}

	@Override
	public void process(RequestContext context, ODataAnnotations entity) throws FunctionException
	{
		if (!compactMode)
			writeHeader(context);

		// Entities with a blank name, and function imports, add no entry, but the buffered output
		// is still flushed below.
		if ((entity != null) && (!(StringUtil.isBlank(entity.get("odata:name")))) && (!(PatternMatcher2.equalsIgnoreCase(entity.get("odata:kind"), "FunctionImport")))) {
			if (m_nEntryCount > 0)
				buffer.append(",");

			// OData v4 format
			if (version > 3.0)
				buffer.append("{\"name\":\"" + JsonEscaper.escape(entity.get("odata:name")) + "\",\"kind\":\"" + JsonEscaper.escape(entity.get("odata:kind")) + "\",\"url\":\"" + JsonEscaper.escape(entity.get("odata:name"))+"\"}");

			// OData v3 format
			else if (version > 2.0)
				buffer.append("{\"name\":\"" + JsonEscaper.escape(entity.get("odata:name")) + "\",\"url\":\"" + JsonEscaper.escape(entity.get("odata:name"))+"\"}");

			// OData v2 format
			else
				buffer.append("\"").append(JsonEscaper.escape(entity.get("odata:name"))).append("\"");

			m_nEntryCount++;
		}

		// Write out what has been buffered
		flushOutput(context);
	}

	@Override
	protected boolean isJson()
	{
		return true;
	}

	@Override
	protected String getContentType(RequestContext context)
	{
		return "application/json;charset=utf-8";
	}

	@Override
	protected void writeServiceStart(String xmlBase)
	{
		// Version 4 and above use the @odata.context key and versions above 2 use odata.metadata.
		// Anything else gets the verbose d/EntitySets wrapper, which writeServiceEnd closes with
		// two extra braces.
		if (version >= 4.0)
			buffer.append("{\"@odata.context\":\"" + this.baseUri + "$metadata\",\"value\":[");
		else if (version > 2.0)
			buffer.append("{\"odata.metadata\":\"" + this.baseUri + "$metadata\",\"value\":[");
		else
		{
			buffer.append("{\r\n");
			buffer.append("\"d\" : {\r\n");
			buffer.append("\"EntitySets\" : [\r\n");
		}
	}

	@Override
	protected void writeServiceEnd()
	{
		// Must mirror writeServiceStart: above version 2 it closes the value array and the object;
		// otherwise it closes the array, the d object and the outer object.
		if (version > 2.0)
			buffer.append("]}");
		else
		{
			buffer.append("\r\n]");
			buffer.append("\r\n}");
			buffer.append("\r\n}");
		}
	}

}
