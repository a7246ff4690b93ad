/*
 * Shared base for OData response handlers: subclasses append JSON or Atom/XML output to one
 * buffer, and this class settles the protocol version, the headers and the error output around
 * them. afterCall negotiates maxVersion from the command and the request headers, sets
 * Content-Type and the matching version header, then records the command's title, its container
 * and the operation being served. maxVersion then steers the namespaces, the date formats and the
 * shape of the error body. flushBuffer writes the buffer to output, or else to the context's
 * stream, and empties it. onError sets an error status and writes the error body the same way.
 */
package GardeZa;

import java.io.OutputStream;

abstract class ODataResponseWriter implements RequestHandler {

	// OData protocol versions.
	public static final double VERSION_1_0 = 1.0;
	public static final double VERSION_2_0 = 2.0;
	public static final double VERSION_3_0 = 3.0;
	public static final double VERSION_4_0 = 4.0;

	protected static String EDM_STRING_TYPE = "Edm.String";
	protected static String EDM_DATETIME_TYPE = "Edm.DateTime";
	protected static String EDM_INT32_TYPE = "Edm.Int32";
	protected static String EDM_BOOLEAN_TYPE = "Edm.Boolean";
	protected static String EDM_DOUBLE_TYPE = "Edm.Double";
	protected static String EDM_DECIMAL_TYPE = "Edm.Decimal";
	protected static String EDM_BINARY_TYPE = "Edm.Binary";
	protected static String EDM_GUID_TYPE = "Edm.Guid";

	protected static String STRING_TYPE = "String";
	protected static String DATETIME_OFFSET_TYPE = "DateTimeOffset";
	protected static String DATE_TYPE = "Date";
	protected static String INT32_TYPE = "Int32";
	protected static String BOOLEAN_TYPE = "Boolean";
	protected static String DOUBLE_TYPE = "Double";
	protected static String DECIMAL_TYPE = "Decimal";
	protected static String BINARY_TYPE = "Binary";
	protected static String GUID_TYPE = "Guid";

	// The names the writers use for the type names: TYPE_X below version 4.0, TYPE_X_V4 from 4.0.
	protected static final String TYPE_STRING = EDM_STRING_TYPE, TYPE_STRING_V4 = STRING_TYPE;
	protected static final String TYPE_DATETIME = EDM_DATETIME_TYPE, TYPE_DATETIME_V4 = DATETIME_OFFSET_TYPE, TYPE_DATE_V4 = DATE_TYPE;
	protected static final String TYPE_INT = EDM_INT32_TYPE, TYPE_INT_V4 = INT32_TYPE;
	protected static final String TYPE_BOOLEAN = EDM_BOOLEAN_TYPE, TYPE_BOOLEAN_V4 = BOOLEAN_TYPE;
	protected static final String TYPE_DOUBLE = EDM_DOUBLE_TYPE, TYPE_DOUBLE_V4 = DOUBLE_TYPE;
	protected static final String TYPE_DECIMAL = EDM_DECIMAL_TYPE, TYPE_DECIMAL_V4 = DECIMAL_TYPE;
	protected static final String TYPE_BINARY = EDM_BINARY_TYPE, TYPE_BINARY_V4 = BINARY_TYPE;
	protected static final String TYPE_GUID = EDM_GUID_TYPE, TYPE_GUID_V4 = GUID_TYPE;

	// constants
	protected static String INDENT = "  ";
	/**
	 * Indent strings grow by two spaces per level: 2, 4, 6, 8 and 10 spaces.
	 */
	protected static String DOUBLE_INDENT = INDENT + INDENT;
	protected static String TRIPLE_INDENT = DOUBLE_INDENT + INDENT;
	protected static String QUADRUPLE_INDENT = TRIPLE_INDENT + INDENT;
	protected static String QUINTUPLE_INDENT = QUADRUPLE_INDENT + INDENT;

	protected static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";
	protected static final String DATA_SERVICES_NAMESPACE = "http://schemas.microsoft.com/ado/2007/08/dataservices";
	protected static final String ODATA_DATA_NAMESPACE = "http://docs.oasis-open.org/odata/ns/data";
	protected static final String DATA_SERVICES_METADATA_NAMESPACE = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
	protected static final String ODATA_METADATA_NAMESPACE = "http://docs.oasis-open.org/odata/ns/metadata";
	protected static final String APP_NAMESPACE = "http://www.w3.org/2007/app";
	protected static final String DATA_SERVICES_SCHEME_NAMESPACE = "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme";
	protected static final String ODATA_SCHEME_NAMESPACE = "http://docs.oasis-open.org/odata/ns/scheme";

	protected static final int HTTP_SERVER_ERROR = 500;
	protected static final int HTTP_BAD_REQUEST = 400;
	protected static final int HTTP_NO_CONTENT = 204;
	protected static final int HTTP_OK = 200;

	// command attribute names
	protected static final String TITLE_KEY = "odata:title";
	protected static final String CONTAINER_KEY = "odata:container";

	// Ticks at the Unix epoch, used to convert tick counts to milliseconds.
	private static final long EPOCH_TICKS = 621355968000000000L;

	// DateTime string format.
	protected static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.ffffzzz";

	/**
	 * Used instead of DATETIME_FORMAT only for date-typed values at version 4.0 or later.
	 */
	protected static final String DATE_FORMAT = "yyyy-MM-dd";

	public OutputStream output = null;
	/**
	 * Starts at 4.0 and is replaced by negotiateVersion; values up to 3.0 select the older
	 * namespaces, error shape and date encodings.
	 */
	protected double maxVersion = VERSION_4_0;
	/**
	 * Empty until negotiateVersion sets it to one of 1.0, 2.0, 3.0 or 4.0.
	 */
	protected String versionString = "";

	/**
	 * Output collects here and reaches a stream only through flushBuffer.
	 */
	protected StringBuffer buffer = new StringBuffer();
	/** The buffer under the name the metadata writer uses. */
	protected final StringBuffer sb = buffer;

	protected boolean headersWritten = false;

	// A value indicating if server should return HTTP status code 500.
	protected boolean forceServerError = false;

	protected String containerName = "ServiceDB";
	protected String entityTitle = "";

	/**
	 * Set by afterCall from the tag stack or from the _opname lookup; left unchanged when neither
	 * finds an operation.
	 */
	protected OperationInfo currentResource = null;

	@Override
	public abstract void process(RequestContext context, RsbItem command) throws ApiException2;

	@Override
	public abstract void beforeCall(RequestContext context) throws ApiException2;

	@Override
	public void afterCall(RequestContext context) throws ApiException2 {
		// Runs first so that versionString is set before the version header below is written.
		negotiateVersion(context);

		// write content type
		if (context.getItem("_httpheaders") != null) {
			context.getItem("_httpheaders").setValue("Content-Type", getContentType(context));
		}

		// write OData-version header
		if (context.getItem("_httpheaders") != null) {
			// Version 4.0 goes out as OData-Version and older ones as DataServiceVersion, each
			// with a trailing ';', e.g. "3.0;".
			if (StringUtil.isNullOrEmpty(versionString) || versionString.equals("4.0")) {
				context.getItem("_httpheaders").setValue("OData-Version", versionString + ";");
			}
			else {
				context.getItem("_httpheaders").setValue("DataServiceVersion", versionString + ";");
			}
		}

		RsbItem command = context.getCommand();

		// Both are read from the command on each call, replacing the defaults.
		entityTitle = command.getAttribute(TITLE_KEY);
		containerName = command.getAttribute(CONTAINER_KEY);

		// An operation on top of the tag stack takes precedence; only when the stack is empty is
		// the operation looked up by its _opname value.
		if (context.options.tagStack.size() > 0) {
			ScriptTag operation = (ScriptTag) context.options.tagStack.peek();

			if (operation != null) {
				currentResource = operation.getOperation();
			}
		}
		else {
			String name = command.lookupFirstValue("_opname", false);

			if (name != null) {
				currentResource = (OperationInfo) context.options.operations.get(name);
			}
		}
	}

	@Override
	public void onError(RequestContext context, ApiException2 ex) throws ApiException2 {
		RequestScope request = RequestContext2.current();

		if (request != null) {
			try {
				// keep a status that already signals an error
				if (request.getResponse().getStatus() < HTTP_BAD_REQUEST) {
					// forceServerError selects 500 over 400; statuses of 400 or more are kept as
					// they are.
					if (forceServerError) {
						request.getResponse().setStatus(HTTP_SERVER_ERROR);
					}
					else {
						request.getResponse().setStatus(HTTP_BAD_REQUEST);
					}
				}
			}
			catch (Exception e) {
			}
		}

		// Failures while setting the status are ignored, so the error body is still written.
		writeErrorBody(context, ex);
	}

	protected boolean isJsonFormat() {
		return false;
	}

	/**
	 * Subclasses choose the format by overriding isJsonFormat; the default is Atom XML.
	 */
	protected String getContentType(RequestContext context) throws ApiException2 {
		// Atom or JSON
		return (isJsonFormat() ? "application/json;charset=utf-8" : "application/atom+xml;charset=utf-8");
	}

	protected String getMetadataNamespace() {
		// Versions up to 3.0 use the older data-services namespaces and FunctionImport; later ones
		// use the odata/ns namespaces and ActionImport.
		return (maxVersion <= 3.0 ? DATA_SERVICES_METADATA_NAMESPACE : ODATA_METADATA_NAMESPACE);
	}

	protected String getDataNamespace() {
		return (maxVersion <= 3.0 ? DATA_SERVICES_NAMESPACE : ODATA_DATA_NAMESPACE);
	}

	protected String getSchemeNamespace() {
		return (maxVersion <= 3.0 ? DATA_SERVICES_SCHEME_NAMESPACE : ODATA_SCHEME_NAMESPACE);
	}

	protected String getImportElementName() {
		return (maxVersion <= 3.0 ? "FunctionImport" : "ActionImport");
	}

	/**
	 * Writes to the response stream all content in a buffer and clears the buffer.
	 */
	protected void flushBuffer(RequestContext context) throws ApiException2 {

		try {
			OutputStream os = output;
			byte[] data = ByteUtil.toBytes(buffer.toString());

			// The output field takes precedence; with no stream at all the buffer is still cleared
			// and its content is not written.
			if (os == null && context.output != null) {
				os = context.output;
			}

			if (os != null) {
				if (data != null && data.length > 0) {
					os.write(data);
				}

				os.flush();
			}

			// reset the buffer
			buffer.setLength(0);
		}
		catch (Exception e) {
			// Any write or flush failure is wrapped, with the underlying message appended.
			throw new ApiException2("rsb:ds_response",
					"Unable to write an ATOM feed to the response stream.The write failed because of the following error." + ErrorUtil.getMessage(e));
		}
	}

	protected void writeErrorBody(RequestContext context, ApiException2 ex) throws ApiException2 {

		try {
			if (isJsonFormat()) {
				String error = JsonEscaper.escapeJson(ex.getSource());
				String message = JsonEscaper.escapeJson(ex.getMessage());

				buffer.append("{\r\n");

				// Only version exactly 3.0 uses the odata.error key; every other version uses
				// error.
				if (maxVersion == 3.0) {
					buffer.append("\"odata.error\": {\r\n");
				}
				else {
					buffer.append("\"error\": {\r\n");
				}

				writeStringProperty("code", error);
				appendSeparator();

				// From 4.0 the message is a plain string; below that it is an object holding lang
				// and value, e.g. {"lang": "en-US", "value": "..."}.
				if (maxVersion >= 4.0) {
					writeStringProperty("message", message);
				}
				else {
					buffer.append("\"message\": {\r\n");
					writeStringProperty("lang", "en-US");
					appendSeparator();
					writeStringProperty("value", message);

					buffer.append("\r\n}");
				}

				buffer.append("\r\n}");

				buffer.append("\r\n}");
			}
			else {
				// The XML body overrides Content-Type with application/xml, and xml:lang on the
				// message element appears only up to version 3.0.
				if (context.getItem("_httpheaders") != null) {
					context.getItem("_httpheaders").setValue("Content-Type", "application/xml");
				}

				buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
				buffer.append("<error xmlns=\"" + getMetadataNamespace() + "\">" + "\r\n");
				buffer.append("<code>").append(StringUtil3.escapeXml(ex.getSource())).append("</code>\r\n");
				buffer.append("<message");

				if (maxVersion <= 3.0) {
					buffer.append(" xml:lang=\"en-US\"");
				}

				buffer.append(">").append(StringUtil3.escapeXml(ex.getMessage())).append("</message>\r\n");
				buffer.append("</error>");
			}

			// The error body is flushed at once; any failure while building or writing it is
			// ignored.
			flushBuffer(context);
		}
		catch (Exception e) {
		}
	}

	protected void appendSeparator() {
		buffer.append(", ");
	}

	protected void writeStringProperty(String name, String text) throws ApiException2 {
		writeTypedProperty(name, "string", text);
	}

	/**
	 * Encodes the value and writes it to the current stream.
	 */
	protected void writeTypedProperty(String name, String type, String value) throws ApiException2 {

		// An empty type is treated as string, and type names match case-insensitively.
		if (StringUtil3.isEmpty(type)) {
			type = "string";
		}

		String normalizedType = type.toLowerCase();

		// With a null name nothing is written at all.
		if (name != null) {
			buffer.append("\"").append(name).append("\": ");

			// An empty value becomes JSON null for every type except string; e.g. an empty int
			// writes null.
			if ("".equals(value) && !normalizedType.equals("string")) {
				value = null; // treat as NULL for all but strings
			}

			if (value == null) {
				buffer.append("null");
			}
			else if (normalizedType.equals("datetime") || normalizedType.equals("date")) {
				buffer.append("\"").append(formatValue(value, normalizedType, maxVersion)).append("\"");
			}
			else if (normalizedType.equals("int") || normalizedType.equals("int16") || normalizedType.equals("int32") || normalizedType.equals("int64") || normalizedType.equals("integer")
					|| normalizedType.equals("long")) {
				// Integer types are written unquoted and unchecked, so the value must already be
				// numeric JSON text.
				buffer.append(value);
			}
			else if (normalizedType.equals("bool") || normalizedType.equals("boolean")) {
				// Booleans are normalized to true or false, with false as the parse fallback.
				String b = (StringUtil.parseBoolean(value, false) ? "true" : "false");

				buffer.append(b);
			}
			else if (normalizedType.equals("decimal")) {
				// Decimals are escaped but left unquoted, while binary values below are quoted
				// without escaping.
				buffer.append(JsonEscaper.escapeJson(value));
			}
			else if (normalizedType.equals("binary") || normalizedType.equals("base64binary") || normalizedType.equals("hexbinary")) {
				buffer.append("\"").append(value).append("\"");
			}
			else {
				buffer.append("\"").append(JsonEscaper.escapeJson(value)).append("\"");
			}
		}
	}

	public void negotiateVersion(RequestContext context) throws ApiException2 {

		// Attempt to read version from the version header.
		RsbItem headers = context.getItem("_httpheaders");

		// Precedence: odata:defaultversion sets the starting value, then the first non-empty
		// header of OData-MaxVersion, MaxDataServiceVersion, OData-Version and DataServiceVersion
		// replaces it, each parse falling back to the value before it.
		if (!StringUtil.isNullOrEmpty(context.getCommand().lookupFirstValue("odata:defaultversion", true))) {
			maxVersion = parseVersion(context.getCommand().lookupFirstValue("odata:defaultversion", true), VERSION_4_0);
		}

		if (headers != null) {
			if (!StringUtil.isNullOrEmpty(headers.getAttribute("OData-MaxVersion"))) {
				maxVersion = parseVersion(headers.getAttribute("OData-MaxVersion"), maxVersion);
			}
			else {
				if (!StringUtil.isNullOrEmpty(headers.getAttribute("MaxDataServiceVersion"))) {
					maxVersion = parseVersion(headers.getAttribute("MaxDataServiceVersion"), maxVersion);
				}
				else {
					if (!StringUtil.isNullOrEmpty(headers.getAttribute("OData-Version"))) {
						maxVersion = parseVersion(headers.getAttribute("OData-Version"), maxVersion);
					}
					else {
						if (!StringUtil.isNullOrEmpty(headers.getAttribute("DataServiceVersion"))) {
							maxVersion = parseVersion(headers.getAttribute("DataServiceVersion"), maxVersion);
						}
					}
				}
			}
		}

		// Rounds the number down to a version string, e.g. 3.5 gives 3.0 and 0.5 gives 1.0.
		if (maxVersion >= VERSION_4_0) {
			// version 4 by default
			versionString = "4.0";
		}
		else {
			if (maxVersion >= VERSION_3_0) {
				versionString = "3.0";
			}
			else {
				if (maxVersion >= VERSION_2_0) {
					versionString = "2.0";
				}
				else {
					versionString = "1.0";
				}
			}
		}
	}

	/**
	 * Operation with wildcard as output
	 */
	public static boolean hasWildcardSelect(OperationInfo operation) {
		// True when any output parameter is named '*'; a null operation gives false.
		if (operation == null) {
			return false;
		}

		for (int i = 0; i < operation.outputs.size(); i++) {
			ParamInfo param = (ParamInfo) operation.outputs.get(i);

			if (param.name.equals("*")) {
				return true;
			}
		}

		return false;
	}

	public static String formatValue(String value, String normalizedType, double version) {
		// Up to 2.0, dates are written in the escaped \/Date(ms)\/ form; e.g. a value one second
		// past the epoch has EPOCH_TICKS + 10000000 ticks, and 10000000 / 10000 gives 1000 ms. An
		// unparseable value gives 0 ms.
		if (version <= 2.0) {
			long ms = 0;

			try {
				ms = (CalendarDate.parse(value).getTicks() - EPOCH_TICKS) / 10000L;
			}
			catch (Exception e) {
				ms = 0;
			}

			return "\\/Date(" + ms + ")\\/";
		}
		else if (version >= 3.0) {
			try {
				String format = ODataResponseWriter.DATETIME_FORMAT;

				if (version >= 4.0 && normalizedType.equals("date")) {
					format = ODataResponseWriter.DATE_FORMAT;
				}

				return CalendarDate.parse(value).format(format);
			}
			catch (Exception e) {
				return value;
			}
		}

		// Versions strictly between 2.0 and 3.0, such as 2.5, return the value unchanged.
		return value;
	}

	private double parseVersion(String text, double defrault) throws ApiException2 {

		// Fixed header texts map directly, and the three forms with a suffix after ';' all give
		// 3.0; any other text goes to parseNumber with the given default as its fallback.
		if ("1.0;NetFx".equals(text)) {
			return VERSION_3_0;
		}

		if ("2.0;NetFx".equals(text)) {
			return VERSION_3_0;
		}

		if ("3.0;NetFx".equals(text)) {
			return VERSION_3_0;
		}

		if ("4.0;".equals(text)) {
			return VERSION_4_0;
		}

		if ("3.0;".equals(text)) {
			return VERSION_3_0;
		}

		if ("2.0;".equals(text)) {
			return VERSION_2_0;
		}

		return StringUtil.parseNumber(text, defrault, StringUtil.NUMBER_FORMAT);
	}

}
