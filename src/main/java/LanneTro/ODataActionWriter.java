package LanneTro;

/**
 * Writes the result of an OData action or service operation as XML: the operation's element in
 * the data namespace, typed as a collection of its output type, holding one d:element per row
 * with the output columns as typed properties (the XML counterpart of CollectionOutput).
 */
public class ODataActionWriter extends ODataFeedWriter
{
	/**
	 * The columns are the operation's outputs; the result is never a single entry.
	 */
	@Override
	public void handleResponse(RequestContext context) throws FunctionException
	{
		super.handleResponse(context);

		this.formatAsEntry = false;

		if (this.currentEntitySet != null)
		{
			columnMeta.clear();
			for (int i = 0; i < currentEntitySet.outputs.size(); i++)
			{
				ColumnInfo4 col = (ColumnInfo4) this.currentEntitySet.outputs.get(i);
				String title = col.alias;
				if (StringUtil.isEmpty(title))
					title = col.name;
				this.columnMeta.put(col.name.toLowerCase(), new PropertyInfo(title, col.dataType));
			}
		}
	}

	@Override
	protected String getContentType(RequestContext requestContext) throws FunctionException
	{
		return "application/xml;charset=utf-8";
	}

	@Override
	protected void writeFeedHeader(RequestContext context, ODataAnnotations annotations) throws FunctionException
	{
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		buffer.append("<d:").append(this.title2);
		buffer.append(" xmlns:d=\"").append(getDataNamespace()).append("\"");
		buffer.append(" xmlns:m=\"").append(getMetadataNamespace()).append("\"");
		buffer.append(" m:type=\"Collection(").append(NameUtils.escapeLiteral(this.containerName + "." + this.title2 + "Output")).append(")\"");
		buffer.append(">\r\n");
	}

	@Override
	protected void writeEntry(RequestContext context, ODataAnnotations annotations) throws FunctionException
	{
		rowNumber++;

		buffer.append(INDENT_1 + "<d:element>");
		java.util.Enumeration<String> e = this.columnMeta.keys();
		while (e.hasMoreElements())
		{
			String key = e.nextElement();
			String property = getColumnName(key);
			String value = annotations.getString(key);
			if (value == null)
				value = annotations.getString(property);
			String edmType = edmTypeOf(key);
			if ("".equals(value) && !edmType.equals(version < 4.0 ? EDM_STRING : STRING_TYPE))
				value = null;

			buffer.append("<d:").append(property).append(" m:type=\"").append(edmType).append("\"");
			if (value == null)
			{
				buffer.append(" m:null=\"true\"/>");
			}
			else
			{
				buffer.append(">").append(NameUtils.escapeLiteral(ODataFeedWriter.formatValue3(value, edmType, version)))
						.append("</d:").append(property).append(">");
			}
		}
		buffer.append("</d:element>\r\n");

		entriesSinceFlush++;
		if (entriesSinceFlush > 150)
		{
			flushOutput(context);
			entriesSinceFlush = 0;
		}
	}

	/**
	 * Closes the operation's element; after an error (which writes its own document) nothing is
	 * added.
	 */
	@Override
	protected void writeFeedFooter(RequestContext context) throws FunctionException
	{
		if (!formatAsEntry)
		{
			buffer.append("</d:").append(this.title2).append(">\r\n");
			flushOutput(context);
		}
	}
}
