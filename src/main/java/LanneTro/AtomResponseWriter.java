/*
 * Base for OData response writers that build output in a StringBuffer and send it to a stream.
 * handleResponse first calls readVersion, which sets version and versionString from the root
 * item's odata:defaultversion and the request headers. That version then selects the response
 * headers, namespaces, import element name, error layout and date formatting. Subclasses supply
 * handleRequest and process, and append to buffer through writeTypedProperty and appendSeparator.
 * flushOutput writes the buffer to output, or else to the context's response stream, and then
 * empties it. handleRequestError sets a 400 or 500 status and writes a JSON or XML error body.
 */
package LanneTro;

import java.io.OutputStream;

/**
 * Generic formatter for writing OData response packages.
 */
abstract class AtomResponseWriter implements RequestHandler
{
	/**
	 * Protocol levels that version is compared against; readVersion rounds any parsed value down
	 * to one of these four when it sets versionString.
	 */
	public final static double VERSION_1   = 1.0;

	public final static double VERSION_2   = 2.0;

	public final static double VERSION_3   = 3.0;

	public final static double VERSION_4   = 4.0;

	// Important OData Atom Names:
	//
	protected static String    EDM_STRING        = "Edm.String";

	protected static String    EDM_DATETIME      = "Edm.DateTime";

	protected static String    EDM_INT32         = "Edm.Int32";

	protected static String    EDM_BOOLEAN       = "Edm.Boolean";

	protected static String    EDM_DOUBLE        = "Edm.Double";

	protected static String    EDM_DECIMAL       = "Edm.Decimal";

	protected static String    EDM_BINARY        = "Edm.Binary";

	protected static String    EDM_GUID          = "Edm.Guid";

	/**
	 * Unqualified type names; DATETIME_OFFSET_TYPE and DATE_TYPE have no Edm-prefixed counterpart
	 * above.
	 */
	protected static String    STRING_TYPE       = "String";

	protected static String    DATETIME_OFFSET_TYPE = "DateTimeOffset";

	protected static String    DATE_TYPE         = "Date";

	protected static String    INT32_TYPE        = "Int32";

	protected static String    BOOLEAN_TYPE      = "Boolean";

	protected static String    DOUBLE_TYPE       = "Double";

	protected static String    DECIMAL_TYPE      = "Decimal";

	protected static String    BINARY_TYPE       = "Binary";

	protected static String    GUID_TYPE         = "Guid";

	/**
	 * Each indent level adds INDENT_1's two spaces, so INDENT_3 is six spaces and INDENT_5 is ten.
	 */
	protected static String    INDENT_1          = "  ";

	protected static String    INDENT_2          = INDENT_1 + INDENT_1;

	protected static String    INDENT_3          = INDENT_2 + INDENT_1;

	protected static String    INDENT_4          = INDENT_3 + INDENT_1;

	protected static String    INDENT_5          = INDENT_4 + INDENT_1;

	protected final static String ATOM_NS        = "http://www.w3.org/2005/Atom";

	/**
	 * Most namespaces come in pairs: one form for 3.0 and below and one for 4.0. The
	 * get...Namespace methods pick one by version.
	 */
	protected final static String DATASERVICES_NS = "http://schemas.microsoft.com/ado/2007/08/dataservices";

	protected final static String DATA_NS        = "http://docs.oasis-open.org/odata/ns/data";

	protected final static String DATASERVICES_METADATA_NS = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";

	protected final static String ODATA_METADATA_NS = "http://docs.oasis-open.org/odata/ns/metadata";

	protected final static String APP_NS         = "http://www.w3.org/2007/app";

	protected final static String DATASERVICES_SCHEME_NS = "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme";

	protected final static String ODATA_SCHEME_NS = "http://docs.oasis-open.org/odata/ns/scheme";

	/**
	 * handleRequestError chooses between the 400 and 500 codes.
	 */
	protected final static int HTTP_SERVER_ERROR = 500;

	protected final static int HTTP_BAD_REQUEST = 400;

	protected final static int HTTP_NO_CONTENT = 204;

	protected final static int HTTP_OK          = 200;

	/**
	 * Keys read from the root item in handleResponse to fill title and containerName.
	 */
	protected final static String TITLE_ELEMENT = "odata:title";

	protected final static String CONTAINER_ELEMENT = "odata:container";

	/**
	 * formatValue subtracts this from a Context3 tick count and divides the result by 10000 for
	 * dates at 2.0 and below.
	 */
	private final static long     TICKS_EPOCH_OFFSET = 621355968000000000L;

	/**
	 * Pattern passed to Context3.format for 3.0 and later, except type date under 4.0 or later,
	 * which uses DATE_FORMAT.
	 */
	protected final static String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.ffffzzz";

	protected final static String DATE_FORMAT     = "yyyy-MM-dd";

	// Data members
	public OutputStream                    output                = null;

	/**
	 * Starts at 4.0 and is replaced by readVersion; every version check in this class reads it.
	 */
	protected double                       version               = VERSION_4;

	/**
	 * readVersion sets this to 1.0, 2.0, 3.0 or 4.0, and handleResponse writes it into the version
	 * response header.
	 */
	protected String                       versionString         = "";

	/**
	 * Holds response text until flushOutput writes and clears it; every write method appends here.
	 */
	protected StringBuffer                 buffer                = new StringBuffer();

	protected boolean                      compactMode           = false;

	/**
	 * When true, handleRequestError reports 500 instead of 400.
	 */
	protected boolean                      errorOccurred         = false;

	/**
	 * handleResponse replaces this with the root item's odata:container value.
	 */
	protected String                       containerName         = "DataServiceDB";

	protected String                       title                 = "";

	/**
	 * Operation for the current request, taken from the top of the element stack or looked up by
	 * _opname.
	 */
	protected OperationInfo                currentEntitySet      = null;

	/**
	 * Process the ATOM request.
	 */
	@Override
	public abstract void handleRequest(RequestContext requestContext) throws FunctionException;

	/**
	 * Process the ATOM response.
	 */
	@Override
	public void handleResponse(RequestContext requestContext) throws FunctionException
	{
		// Must run first, because the headers below and every later namespace and format choice
		// read version or versionString.
		this.readVersion(requestContext);
		// Set the OData version header and the content type.
		//
		if (requestContext.getItem("_httpheaders") != null)
		{
			requestContext.getItem("_httpheaders").setValue("Content-Type",
					getContentType(requestContext));
			// Any version below 4.0 is sent in the DataServiceVersion header and 4.0 in
			// OData-Version. Both get a trailing semicolon, e.g. 3.0;.
			if ((!StringUtil.isNullOrEmpty(versionString)) && !versionString.equals("4.0"))
			{
				requestContext.getItem("_httpheaders").setValue("DataServiceVersion",
						versionString + ";");
			}
			else
			{
				requestContext.getItem("_httpheaders").setValue("OData-Version", versionString + ";");
			}
		}

		ODataAnnotations rootItem = requestContext.getRootItem();
		// These replace the field defaults, including the DataServiceDB container name, with
		// whatever the root item returns.
		this.title = rootItem.getValue(TITLE_ELEMENT);
		this.containerName = rootItem.getValue(CONTAINER_ELEMENT);
		// calculate shared variables here
		if (requestContext.options.elementStack.size() > 0)
		{
			// The innermost script element supplies the operation; an empty stack falls back to
			// the _opname lookup below.
			ScriptElement e = (ScriptElement) (requestContext.options.elementStack.peek());
			if (e != null)
				currentEntitySet = e.getInfo();
		}
		else
		{
			String name = rootItem.findValue("_opname", false);
			// Without an _opname value, currentEntitySet keeps its prior value.
			if (name != null)
			{
				currentEntitySet = (OperationInfo) requestContext.options.operations.get(name);
			}
		}
	}

	/**
	 * Handle a request error.
	 */
	@Override
	public void handleRequestError(RequestContext requestContext, FunctionException e)
			throws FunctionException
	{
		// -- Only set the status code if no error status has been set yet. --
		ComponentDescriptor descendant2 = RequestContext2.get();
		// Without a component descriptor no status is set, but the error body is still written. A
		// failure while reading or setting the status is ignored and does not stop the body.
		if (descendant2 != null)
		{
			try
			{
				// A status already at 400 or above is kept. For example, an existing 404 stays,
				// while 200 becomes 400, or 500 if errorOccurred is set.
				if (descendant2.getState().getStatus() < HTTP_BAD_REQUEST)
				{
					if (errorOccurred)
						descendant2.getState().setStatus(HTTP_SERVER_ERROR);
					else
						descendant2.getState().setStatus(HTTP_BAD_REQUEST);
				}
			}
			catch (Exception e2)
			{
			}
		}
		this.writeError(requestContext, e);
	}

	/**
	 * Process operation parameters. This will be replaced by subclasses.
	 */
	@Override
	public abstract void process(RequestContext requestContext, ODataAnnotations root)
			throws FunctionException;

	protected boolean isJson(){
		return false;
	}

	protected String getContentType(RequestContext requestContext) throws FunctionException{
		// JSON subclasses override isJson; the XML error path later replaces this with
		// application/xml.
		return  isJson() ? "application/json;charset=utf-8": "application/atom+xml;charset=utf-8"; 
	}

	/**
	 * Get the active metadata namespace, given the current OData version.
	 */
	protected String getMetadataNamespace()
	{
		// 3.0 and everything below it select the older namespace; 4.0 selects the newer one.
		return version <= VERSION_3 ? DATASERVICES_METADATA_NS : ODATA_METADATA_NS;
	}

	/**
	 * Get the active data namespace, given the current OData version.
	 */
	protected String getDataNamespace()
	{
		return version <= VERSION_3 ? DATASERVICES_NS : DATA_NS;
	}

	/**
	 * Get the active scheme namespace, given the current OData version.
	 */
	protected String getSchemeNamespace()
	{
		return version <= VERSION_3 ? DATASERVICES_SCHEME_NS : ODATA_SCHEME_NS;
	}

	/**
	 * Get the name of the import element, given the current OData version.
	 */
	protected String getImportElementName()
	{
		// Uses the same 3.0 threshold as the namespace getters.
		return version <= VERSION_3 ? "FunctionImport" : "ActionImport";
	}

	/**
	 * Flush the buffer to the output stream.
	 */
	protected void flushOutput(RequestContext requestContext) throws FunctionException
	{
		try
		{
			// An output stream assigned to this object takes precedence over the request's
			// response stream.
			OutputStream stream = this.output;
			byte[] b = StringUtil4.toBytes(this.buffer.toString());
			if (stream == null && requestContext.responseStream != null)
				stream = requestContext.responseStream;
			// With no stream at all nothing is written, yet the buffer is still cleared below, so
			// its content is dropped.
			if (stream != null)
			{
				// An empty buffer skips the write but the stream is still flushed.
				if (b != null && b.length > 0)
					stream.write(b);
				stream.flush();
			}
			this.buffer.setLength(0);
		}
		catch (Exception e)
		{
			// Any conversion or write failure is rethrown with code rsb:ds_response, with the
			// cause's message appended.
			throw new FunctionException("rsb:ds_response",
					"Unable to write an ATOM feed to the response stream."
							+ "The write failed because of the following error."
							+ ServiceException.messageOf(e));
		}
	}

	/**
	 * Write an error to the response stream.
	 */
	protected void writeError(RequestContext requestContext, FunctionException e)
			throws FunctionException
	{
		try
		{
			// The error is appended after any unflushed partial response already in the buffer and
			// is flushed together with it.
			if (isJson())
			{
				String code = StringUtil.jsonEscape(e.getCode());
				String msg = StringUtil.jsonEscape(e.getMessage());
				buffer.append("{\r\n");
				// Only exactly 3.0 uses the odata.error wrapper; 1.0, 2.0 and 4.0 use error.
				if (version == VERSION_3)
					buffer.append("\"odata.error\": {\r\n");
				else
					buffer.append("\"error\": {\r\n");
				writeProperty("code", code);
				appendSeparator();
				// 4.0 writes message as a plain string. Earlier versions nest an object, e.g.
				// "message": {"lang": "en-US", "value": "..."}.
				if (version >= VERSION_4)
					writeProperty("message", msg);
				else
				{
					buffer.append("\"message\": {\r\n");
					writeProperty("lang", "en-US");
					appendSeparator();
					writeProperty("value", msg);
					buffer.append("\r\n}");
				}
				// The first brace closes the error object and the second closes the outer
				// document.
				buffer.append("\r\n}");

				buffer.append("\r\n}");
			}
			else
			{
				// The XML error body replaces the Atom content type set in handleResponse.
				if (requestContext.getItem("_httpheaders") != null)
					requestContext.getItem("_httpheaders").setValue("Content-Type", "application/xml");
				buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
				buffer.append("<error xmlns=\"" + getMetadataNamespace() + "\">\r\n");
				buffer.append("<code>").append(NameUtils.escapeXml(e.getCode())).append(
						"</code>\r\n");
				buffer.append("<message");
				if (version <= VERSION_3)
					// The lang attribute is only written up to version 3.0.
					buffer.append(" xml:lang=\"en-US\"");
				buffer.append(">").append(NameUtils.escapeXml(e.getMessage())).append(
						"</message>\r\n");
				buffer.append("</error>");
			}

			// The error is flushed at once rather than left in the buffer for the caller.
			this.flushOutput(requestContext);
		}
		catch (Exception ex)
		{
			// Note: If something is wrong, no error can be returned anyway.
		}
	}

	/**
	 * Append a separator token.
	 */
	protected void appendSeparator()
	{
		buffer.append(", ");
	}

	/**
	 * Write a property.
	 */
	protected void writeProperty(String name, String value) throws FunctionException
	{
		// Default value for type is string.
		writeTypedProperty(name, "string", value);
	}

	/**
	 * Write a property with explicit type.
	 */
	protected void writeTypedProperty(String name, String type, String value)
			throws FunctionException
	{
		// A null or empty type is treated as string.
		if (NameUtils.isEmpty(type))
			type = "string";
		String lowerType = type.toLowerCase();
		// A null name writes nothing at all, not even the value.
		if (name != null)
		{
			buffer.append("\"").append(name).append("\": ");
			// An empty string becomes JSON null for every non-string type. For example, ("Count",
			// "int32", "") gives "Count": null, while a string type keeps "".
			if ("".equals(value) && !lowerType.equals("string"))
				value = null;
			if (value == null)
			{
				buffer.append("null");
			}
			else if (lowerType.equals("datetime") || lowerType.equals("date"))
			{
				// formatValue reformats dates for the active version, and the result is then
				// quoted.
				buffer.append("\"").append(formatValue(value, lowerType, version)).append(
						"\"");
			}
			else if (lowerType.equals("int") || lowerType.equals("int16")
					|| lowerType.equals("int32") || lowerType.equals("int64")
					|| lowerType.equals("integer") || lowerType.equals("long"))
			{
				// Integer types are appended raw and unquoted, so the value must already be a
				// valid number.
				buffer.append(value);
			}
			else if (lowerType.equals("bool") || lowerType.equals("boolean"))
			{
				// Always writes a bare true or false literal, never a quoted string.
				String res = StringUtil.toBoolean(value, false) ? "true" : "false";
				buffer.append(res);
			}
			else if (lowerType.equals("decimal"))
			{
				// Decimals are escaped but left unquoted.
				buffer.append(StringUtil.jsonEscape(value));
			}
			else if (lowerType.equals("binary") || lowerType.equals("base64binary")
					|| lowerType.equals("hexbinary"))
			{
				// Binary values are quoted without escaping.
				buffer.append("\"").append(value).append("\"");
			}
			else
			{
				// Any other type name, including ones not listed such as edm.int32, is escaped and
				// quoted.
				buffer.append("\"").append(StringUtil.jsonEscape(value)).append("\"");
			}
		}
	}

	/**
	 * Read the OData protocol version from the request context.
	 * 
	 * @param requestContext
	 */
	public void readVersion(RequestContext requestContext) throws FunctionException
	{
		ODataAnnotations headersItem = requestContext.getItem("_httpheaders");
		// The root's odata:defaultversion replaces the 4.0 start value, with 4.0 given to
		// parseVersion as the fallback.
		if (!StringUtil.isNullOrEmpty(requestContext.getRootItem().findValue(
				"odata:defaultversion", true)))
			version = parseVersion(requestContext.getRootItem().findValue(
					"odata:defaultversion", true), VERSION_4);
		if (headersItem != null)
		{
			// Only the first non-empty header in this order is used: OData-MaxVersion,
			// MaxDataServiceVersion, OData-Version, DataServiceVersion. Each falls back to the
			// version found so far.
			if (!StringUtil.isNullOrEmpty(headersItem.getValue("OData-MaxVersion")))
				version = parseVersion(headersItem.getValue("OData-MaxVersion"), version);
			else if (!StringUtil.isNullOrEmpty(headersItem.getValue("MaxDataServiceVersion")))
				version = parseVersion(headersItem.getValue("MaxDataServiceVersion"), version);
			else if (!StringUtil.isNullOrEmpty(headersItem.getValue("OData-Version")))
				version = parseVersion(headersItem.getValue("OData-Version"), version);
			else if (!StringUtil.isNullOrEmpty(headersItem.getValue("DataServiceVersion")))
				version = parseVersion(headersItem.getValue("DataServiceVersion"), version);
		}
		// Rounds down to the nearest known level, e.g. 3.5 gives 3.0 and 0.5 gives 1.0.
		if (version >= VERSION_4 )
			versionString = "4.0";
		else if (version >= VERSION_3)
			versionString = "3.0";
		else if (version >= VERSION_2)
			versionString = "2.0";
		else
			versionString = "1.0";
	}

	/**
	 * Check whether the select list has a wildcard.
	 */
	public static boolean hasWildcardSelect(OperationInfo currentEntitySet)
	{
		if (currentEntitySet == null)
			return false;
		// A null entity set gives false; otherwise the result is true as soon as any output column
		// is named *.
		for (int i = 0; i < currentEntitySet.outputs.size(); i++)
		{
			ColumnInfo4 col = (ColumnInfo4) currentEntitySet.outputs.get(i);
			if (col.name.equals("*"))
				return true;
		}
		return false;
	}
	
	/**
	 * Format a date value for JSON output according to the OData version.
	 */
	public static String formatValue(String val, String lowerType, double odataVersion)
	{
		// 2.0 and below emit the \/Date(n)\/ form, where n is the Context3 ticks minus
		// TICKS_EPOCH_OFFSET, divided by 10000.
		if(odataVersion <= VERSION_2)
		{			
			long ticks = 0;
			try
			{	
				// A value Context3 cannot parse leaves ticks at 0, giving \/Date(0)\/ rather than
				// an error.
				Context3 dt = Context3.parse(val); 
				ticks = (dt.toTicks() - TICKS_EPOCH_OFFSET)/10000;
			}
			catch (Exception e)
			{
			}
			// The doubled backslash in the literal puts a single backslash before each slash in
			// the output.
			return "\\/Date("+ticks+")\\/";
		}
		// Versions strictly between 2.0 and 3.0, e.g. 2.5, skip both branches and return val
		// unchanged.
		if(odataVersion >= VERSION_3)
		{
			try
			{
				Context3 dt = Context3.parse(val);
				// Only type date under 4.0 or later gets the date-only pattern; datetime, and date
				// under 3.x, use DATETIME_FORMAT.
				return dt.format((odataVersion >= VERSION_4 && lowerType.equals("date")) ? DATE_FORMAT : DATETIME_FORMAT);				
			}
			catch (Exception e)
			{				
			}
		}				

		// Also reached when a 3.0 or later value fails to parse, so the raw input comes back.
		return val;
	}
	
	
	/**
	 * Parse the version from the OData Version header (e.g., 3.0;NetFx), falling back to the given default.
	 * 
	 * @param value
	 * @return
	 * @throws FunctionException
	 */
	private double parseVersion(String value, double dDefault) throws FunctionException
	{
		// Any NetFx-suffixed 1.0, 2.0 or 3.0 header maps to 3.0; for example 2.0;NetFx gives 3.0.
		if ("1.0;NetFx".equals(value) || "2.0;NetFx".equals(value)
				|| "3.0;NetFx".equals(value))
			return VERSION_3;
		if ("4.0;".equals(value))
			return VERSION_4;
		if ("3.0;".equals(value))
			return VERSION_3;
		if ("2.0;".equals(value))
			return VERSION_2;

		return StringUtil.toDouble(value, dDefault, StringUtil.INVARIANT);
	}
}
