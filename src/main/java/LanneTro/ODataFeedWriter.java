/*
 * Writes request results as an OData Atom XML feed, or as a single Atom entry when the
 * FormatAsEntry option is set or an error has been written. handleResponse reads the request
 * parameters into shared state: title, base link, HTTP method, $select columns, column metadata,
 * key columns and the top limit. process then builds one entry per row from that state and, if
 * compactMode is not yet set, writes the feed header first. handleRequest writes the header if it
 * is still missing, then the footer, and flushes. Entries collect in buffer and are flushed in
 * batches, and the first flush also sets the HTTP status code.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ODataFeedWriter extends AtomResponseWriter {

	/**
	 * Parameter name that holds the link from which baseUrl is derived.
	 */
	private static final String LINK_KEY = "odata:link";
	/**
	 * Set once the single entry has been built in entry mode; any further row then throws.
	 */
	private boolean keyEntryWritten = false;
	/**
	 * Request parameters, taken from the context's root item in handleResponse unless already set.
	 */
	protected ODataAnnotations	params = null;
	/**
	 * In entry mode, the finished entry document is held here until writeFeedFooter appends it.
	 */
	private String singleEntryXml = "";
	/**
	 * Prefix for ids, the self base and the Location header; cut just after ".rsc" and given any
	 * "@" part.
	 */
	protected String baseUrl = "";
	/**
	 * Entity set title from odata:title, used in ids, links, the category term and the Location
	 * header.
	 */
	protected String title2 = "";
	protected boolean formatAsEntry = false;
	/**
	 * Chooses the status code in applyStatusCode.
	 */
	private String httpMethod = null;

	/**
	 * Maps each lower-cased column key to the name given in $select; a "*" key selects every
	 * column.
	 */
	protected Hashtable<String, String> selectColumns = new Hashtable<>();
	
	// ---- Reused string buffers --- //
	private StringBuffer entryBuffer = new StringBuffer();
	/**
	 * Namespace attributes for the root entry element, filled only in entry mode.
	 */
	private StringBuffer entryNamespaces = new StringBuffer();
	/**
	 * Rebuilt for each row, e.g. "('A1')" for one string key or "(Id=5,Name='x')" for two.
	 */
	protected StringBuffer keyPredicate = new StringBuffer();
	/**
	 * Comma-joined raw key values of the current row, used as the entry title.
	 */
	String keyValues = "";
	// ---- Reused string buffers --- //

	// -------- Key to column/field name map ---------- //
	protected Hashtable<String, PropertyInfo> columnMeta = new Hashtable<>();
	// -------- Key to column/field name map ---------- //
	
	private Vector<String> keyColumns = new Vector<>();
	
	protected int	entriesSinceFlush = 0;
	protected int	rowNumber = 0;
	/**
	 * -1 when odata:top is missing or not a number; only 0 changes output, suppressing every row.
	 */
	protected int topLimit = -1;

	protected boolean headerWritten = false;
	
	/**
	 * When true, each entry writes every value in the row under its own name instead of the
	 * metadata columns.
	 */
	protected boolean useAllColumns = false;

	// ----------------------------------------------------------- //
	@Override
	public void	handleRequest(RequestContext context) throws FunctionException {

		// writeSafely sets compactMode, so the feed header is written here only if no row has
		// already written it.
		if (!compactMode && !formatAsEntry) {
			writeSafely(context, null);
		}

		writeFeedFooter(context);
	}
	// ----------------------------------------------------------- //
	// ----------------------------------------------------------- //
	@Override
	public void handleResponse(RequestContext context)	throws FunctionException {

		super.handleResponse(context);

		// Entry mode changes process, buildEntry and writeFeedFooter.
		if (NameUtils.hasOption("FormatAsEntry", context.options)) {
			formatAsEntry = true;
		}

		// ----------------- Record Request and Params ------------------ //

		if (params == null) {
			params = context.getRootItem();
		}
		httpMethod = params.getString("data:httpmethod");

		// The entity set comes from the top script element if one is on the stack, otherwise from
		// the operation named by _opname.
		if (context.options.scriptStack.size() > 0) {
			ScriptElement scriptElement;

			scriptElement = (ScriptElement) context.options.scriptStack.peek();

			if (scriptElement != null) {
				currentEntitySet = scriptElement.getInfo();
			}
		} else {
			String msname = params.getValue("_opname", false);
			if (msname != null) {
				currentEntitySet = (OperationInfo) 
									context.options.operations.get(msname);
			}
		}

		if (params != null && params.getString("odata:title") != null) {

			title2 = params.getString("odata:title");
			baseUrl = params.getString(LINK_KEY);

			if (baseUrl == null) {
				baseUrl = "";
			}

			int index = baseUrl.indexOf(".rsc");
			if (index > -1) {
				baseUrl = baseUrl.substring(0, index + 4) + "/";
			}

			String atParam = RestrictKeyword.extractAtPart(RequestContext2.get());

			if (!FunctionUtil.isBlank(atParam)) {
				baseUrl += "@" + atParam + "/";
			}
		}

		// Namespaces go on the single entry root because there is no enclosing feed element to
		// carry them.
		if (formatAsEntry && entryNamespaces != null) {

			entryNamespaces.append(" xmlns:d=\"").append(getDataNamespace()).append("\"");
			entryNamespaces.append(" xmlns=\"").append("http://www.w3.org/2005/Atom").append("\"");
			entryNamespaces.append(" xmlns:m=\"").append(getMetadataNamespace()).append("\"");
			entryNamespaces.append(" xmlns:info=\"").append("http://vendor.example/ns?InfoOps/v2/").append("\"");
			entryNamespaces.append(" xml:base=\"").append(NameUtils.escapeLiteral(baseUrl)).append("\"");
		}

		// ------------------------------------------------------- //
		// ----------------------- Columns ---------------------- //
		String select = params.getValue("odata:select", true);
		
		// ------- Record any columns explicitly in the $select ------ //
		if (!NameUtils.isEmpty(select)) {

			String[] selectarray = FunctionUtil.splitList(select, true);

			for (int colIx = 0; colIx < selectarray.length; colIx++) {
				// A name that is not a known column key falls back to the $select name itself;
				// keys are stored lower-cased, so "Name" maps "name" to "Name".
				String columnKey = getColumnName(selectarray[colIx].toLowerCase());

				if ( NameUtils.isEmpty(columnKey))
					columnKey = selectarray[colIx];	
						
				selectColumns.put(columnKey.toLowerCase(), selectarray[colIx]);
			}
		}
		// ------- Record any columns explicitly in the $select ------ //

		this.useAllColumns = selectColumns.size() <= 0 && hasWildcardSelect(currentEntitySet);
		
		// ------- Get all available columns from the table metadata ------ //
		if (this.currentEntitySet != null && !useAllColumns) {

			// With metadata, columns and key columns come from the entity set; otherwise keys can
			// only come from odata:key.
			for (int colIx = 0; colIx < this.currentEntitySet.attributes.size(); colIx++) {
				
				ColumnInfo4 columnInfo = (ColumnInfo4) this.currentEntitySet.attributes.get(colIx);
				
				String colname = columnInfo.name;

				String displayName = columnInfo.alias;
				if (FunctionUtil.isBlank(displayName)) {
					displayName = colname;
				}

				String coltype = columnInfo.dataType;

				columnMeta.put(colname.toLowerCase(), new PropertyInfo(displayName, coltype));

				if (columnInfo.key) {
					keyColumns.add(colname);
				}
			}
		} else if (params.countOf("odata:key") > 0) {

			int cnt = params.countOf("odata:key");

			// odata:key values are read by 1-based index, from 1 to the count.
			for (int keyIx = 1; keyIx <= cnt; keyIx++) {
				keyColumns.add(params.getAt("odata:key", keyIx));
			}
		}

		// Strip any prefix up to the first ':' from the key column names.
		for (int i = 0; i < this.keyColumns.size(); i++) {

			String keyColumn = keyColumns.get(i);

			// 58 is the code of ':', so "d:Id" becomes "Id".
			if (keyColumn != null && keyColumn.indexOf(58) > -1) {
				keyColumns.setElementAt(keyColumn.substring(keyColumn.indexOf(58) + 1), i);
			}
		}
		// ------- Get all available columns from the table metadata ------ //

		topLimit = FunctionUtil.parseIntOr(params.getString("odata:top"), -1);
	}

	// ---------------------------------------------------------- //
	@Override
	public void process(RequestContext context, ODataAnnotations annotations) throws FunctionException {

		if (!compactMode && !formatAsEntry) {
			writeSafely(context, annotations);
		}

		boolean writeRow = true;

		// A top of 0 writes no entries, although the header is still written.
		if (topLimit == 0) {
			writeRow = false;
		}

		if (writeRow) {
			writeEntry(context, annotations);
		}
	}
	// ---------------------------------------------------------- //
	protected void writeKeyPredicate(ODataAnnotations annotations) throws FunctionException {

		// Derived from the current row's annotations; buildEntry calls this first because the
		// title, id and edit link all read its result.
		keyPredicate.setLength(0);
		keyPredicate.append("(");
		keyValues = "";

		int nonblankKeyColumns = 0;

		// Count # of non-blank keys
		for (int colIx = 0; colIx < keyColumns.size(); colIx++) {
			// Counts key columns that are not null; the count decides whether each value is
			// prefixed with its column name.
			if ((String) keyColumns.get(colIx) != null) {
				nonblankKeyColumns++;
			}
		}
		
		if (nonblankKeyColumns > 0) {
			for (int colIx = 0; colIx < keyColumns.size(); colIx++) {
				String keyColumn = keyColumns.get(colIx);

				if (keyColumn != null) {
					String keyValue = annotations.getString(keyColumn);

					// A row missing a key value uses its row number instead.
					if (keyValue == null) {
						keyValue = "" + this.rowNumber;
					}
					
					if (!NameUtils.isEmpty(keyValues)) {
						keyValues += ",";
						keyPredicate.append(",");
					}

					keyValues += keyValue;

					String coltype = getColumnType(keyColumn.toLowerCase());

					// Unknown or string-typed keys are quoted; other types are written bare.
					if (NameUtils.isEmpty(coltype)
							|| coltype.toLowerCase().equals("string")) {

						if (nonblankKeyColumns > 1) {
							keyPredicate.append(keyColumn).append("=");
						}

						keyPredicate.append("'"
									+ NameUtils.escapeLiteral(keyValue) + "'");
					} else {
						if (nonblankKeyColumns > 1) {
							keyPredicate.append(keyColumn).append("=");
						}
						keyPredicate.append(NameUtils.escapeLiteral(keyValue));
					}
				}
			}
		} else {

			// No key column, just numbered rows.
			keyValues = "" + rowNumber;
			keyPredicate.append(keyValues);
		}
		
		keyPredicate.append(")");
	}
	// ---------------------------------------------------------- //
	protected String edmTypeOf(String column) {
		
		// Types are matched case-insensitively; version chooses the EDM_ constants below 4.0 and
		// the others from 4.0. Unknown, empty and string types all map to the string type.
		String edmType = null;
		String coltype = getColumnType(column);
		
		if (coltype != null && !coltype.toLowerCase().equals("string")) {
			
			coltype = coltype.toLowerCase();

			// dates
			if (this.version >= 4.0 && coltype.equals("date"))
				return (DATE_TYPE);

			if (coltype.equals("datetime") || coltype.equals("date"))
				edmType = version < 4.0 ? EDM_DATETIME:DATETIME_OFFSET_TYPE;

			// Integer types
			else if (coltype.equals("int") || coltype.equals("integer"))
				edmType = version < 4.0 ?  EDM_INT32 : INT32_TYPE;

			// boolean
			else if (coltype.equals("bool") || coltype.equals("boolean"))
				edmType = version < 4.0 ? EDM_BOOLEAN : BOOLEAN_TYPE;

			// Decimal types
			else if (coltype.equals("double"))
				edmType = version < 4.0 ? EDM_DOUBLE : DOUBLE_TYPE;
			else if (coltype.equals("decimal"))
				edmType = version < 4.0 ? EDM_DECIMAL : DECIMAL_TYPE;

			// binary types
			else if (coltype.equals("binary") || coltype.equals("base64binary") || coltype.equals("hexbinary"))
				edmType = version < 4.0 ? EDM_BINARY : BINARY_TYPE;

			// guids
			else if (coltype.equals("guid"))
				edmType = version < 4.0 ? EDM_GUID : GUID_TYPE;

			// Default is string
			else
				edmType = version < 4.0 ? EDM_STRING : STRING_TYPE;
		} else {
			edmType = version < 4.0 ? EDM_STRING : STRING_TYPE;
		}

		return (edmType);
	}
	
	// ------------------------------------------------------------ //
	@Override
	protected void flushOutput(RequestContext context) throws FunctionException {

		// The status code and any Location header are set once, before the first call into
		// super.flushOutput.
		if (!this.headerWritten) {
			writeStatus(context);
			this.headerWritten = true;
		}

		super.flushOutput(context);
	}
	
	protected void writeStatus(RequestContext context) throws FunctionException {
		applyStatusCode(context, false);
	}

	protected void applyStatusCode(RequestContext context, boolean onInErr) throws FunctionException {
		// In the error path a component status of 400 or more is kept; otherwise 400 is set.
		if (onInErr) {

			ComponentDescriptor statusComponent = RequestContext2.get();

			if (statusComponent == null || statusComponent.getState().getStatus() < 400) {
				context.getItem("_response").put("statuscode", "400");
			}
		} else if (FunctionUtil.equalsNoCase(this.httpMethod, "post")) {

			// For POST, the status becomes 201 and Location points to the last row's key
			// predicate; nothing changes without _httpheaders.
			if ((context.getItem("_httpheaders")) != null) {

				if (this.keyPredicate != null && this.keyPredicate.length() > 0) {
					context.getItem("_httpheaders").put("Location", this.baseUrl + this.title2 + this.keyPredicate);
				}

				context.getItem("_response").put("statuscode", "201");
			}
		} else if (FunctionUtil.equalsNoCase(this.httpMethod, "put")
					|| FunctionUtil.equalsNoCase(this.httpMethod, "patch")
					|| FunctionUtil.equalsNoCase(this.httpMethod, "merge")) 
		{

			if (context.getItem("_httpheaders") != null) {
				// Update methods set a status only when version is exactly 4.0: 200 if output is
				// buffered, 204 if not.
				if (this.version == 4.0) {
					if (this.buffer != null && this.buffer.length() > 0) {
						context.getItem("_response").put("statuscode", "200");
					} else {
						context.getItem("_response").put("statuscode", "204");
					}
				}
			}
		} else if (FunctionUtil.equalsNoCase(this.httpMethod, "delete")
				&& (context.getItem("_httpheaders") != null)) 	
		{
			context.getItem("_response").put("statuscode", "204");
		}
	}
	
	@Override
	protected void writeError(RequestContext context, FunctionException error) throws FunctionException {
	
		// A failure while setting the status is ignored, so the error itself is still written.
		try {
			
			if (!this.headerWritten) {
				applyStatusCode(context, true);
				this.headerWritten = true;
			}
			
		} catch (Exception e) {/* */ }
		
		super.writeError(context, error);
		
		// After an error, process no longer writes a feed header and writeFeedFooter writes only a
		// single entry, if one was built.
		this.formatAsEntry = true;	// Force entry output...
	}	
	// ---------------------------------------------------------- //
	protected void writeFeedHeader(RequestContext context, ODataAnnotations annotations) throws FunctionException {
		
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");

		buffer.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" ");
		buffer.append("xml:base=\"" + NameUtils.escapeLiteral(baseUrl) + "\" ");
		buffer.append("xmlns:m=\"" + getMetadataNamespace() + "\" ");
		buffer.append("xmlns:info=\"http://vendor.example/ns?InfoOps/v2/\" ");
		buffer.append("xmlns:d=\"").append(getDataNamespace()).append("\"");

		buffer.append(">\r\n");

		buffer.append(INDENT_1 + "<title type=\"text\">");
		buffer.append(NameUtils.escapeLiteral(title2));
		buffer.append("</title>\r\n");

		buffer.append(INDENT_1 + "<id>" + NameUtils.escapeLiteral(baseUrl) + NameUtils.escapeLiteral(title2) + "/" + "</id>\r\n");

		buffer.append(INDENT_1 + "<updated>");

		// A given atom:updated value is used as it is; otherwise the current time is written.
		if (params.getValue("atom:updated", true) == null) {
			buffer.append(NameUtils.currentTimestamp());
		} else {
			buffer.append(params.getValue("atom:updated", true));
		}

		buffer.append("</updated>\r\n");

		if (currentEntitySet != null) {
			buffer.append(currentEntitySet.toInfoXml());
		}

		buffer.append(INDENT_1 + "<link rel=\"self\" "
				+ "title=\"" + NameUtils.escapeLiteral(title2) + "\" "
				+ "href=\"" + NameUtils.escapeLiteral(title2) + "\" />\r\n");
	    
		String countValues = "";
		String tcount = params.getValue("odata:return_count", true);
		
		// Below 4.0 the count appears only for inlinecount=allpages, from 4.0 only for a true
		// odata:count; a missing return_count writes "<m:count>0</m:count>".
		if(version < 4.0) {
			
			if (FunctionUtil.equalsNoCase(params.getValue("odata:inlinecount", true), "allpages"))
				countValues = "<m:count>" + ( tcount == null ? "0" : tcount ) + "</m:count>";
			
		} else {

			if(FunctionUtil.parseBool(params.getValue("odata:count", true), false)) {
				countValues = "<m:count>" + ( tcount == null ? "0" : tcount ) + "</m:count>";
			}
		}
		
		if (!FunctionUtil.isBlank(countValues)) {
			buffer.append( INDENT_1 + countValues);
		}
	}
	// ---------------------------------------------------------- //
	protected void writeEntry(RequestContext context, ODataAnnotations annotations) throws FunctionException {

		// The counter is bumped before building, so the first row is 1 when used as a key
		// fallback.
		rowNumber++;
		
		if (formatAsEntry) {
			// Entry mode expects exactly one row; a second one marks the error and throws.
			if (this.keyEntryWritten) {
				errorOccurred = true;
				throw new FunctionException("rsb:dataservices",
						"Multiple entries found for key-based query.");
			}

			StringBuilder sb = new StringBuilder();

			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>");
			sb.append(buildEntry(context, annotations));
			
			this.singleEntryXml = sb.toString();
			this.keyEntryWritten = true;
		} else {
			
			this.buffer.append(buildEntry(context, annotations));
			
			entriesSinceFlush++;
			// The counter reaches 151 before flushing, so output is flushed every 151 entries.
			if (entriesSinceFlush > 150) {
				flushOutput(context);
				entriesSinceFlush = 0;
			}
		}
	}
	// ---------------------------------------------------------- //
	protected void writeFeedFooter(RequestContext context) throws FunctionException {
		// In entry mode nothing is appended or flushed here unless an entry was built.
		if (!formatAsEntry) {
			String nextServerPagingLink = nextPageLink(context);

			if (nextServerPagingLink != null) {
				// Each & is escaped as &amp; so the link is valid in the XML attribute.
				this.buffer.append("<link rel=\"next\" href=\"")
						.append(nextServerPagingLink.replaceAll("&", "&amp;"))
						.append("\" />\r\n");
			}

			buffer.append("</feed>\r\n");
			flushOutput(context);
		} else if (this.keyEntryWritten) {
			this.buffer.append(this.singleEntryXml);
			flushOutput(context);
		}
	}
	// ---------------------------------------------------------- //
	protected String nextPageLink(RequestContext context) throws FunctionException {
		
		// Example: paging size 100, skip 200 and prov:count 100 give $skip=300; a count below the
		// paging size means no next link.
		int pagingsize = FunctionUtil.parseIntOr(context.getRootItem().getValue("odata:serverpagingsize", true), 0);

		if (pagingsize > 0) {
			int skip = FunctionUtil.parseIntOr(context.getRootItem().getValue("odata:skip", true), 0);
			int providercount = FunctionUtil.parseIntOr(context.getRootItem().getValue("prov:count", true), 0);

			if (providercount >= pagingsize) {
				return addQueryParam("$skip", skip + providercount + "");
			}
		}

		return null;
	}
	
	// ********************************************************** //
	// ----- Attribute Name Key <--> Column Name Helpers -------- //
	protected String getColumnName(String key) {

		if (!NameUtils.isEmpty(key) && columnMeta.containsKey(key))
			return columnMeta.get(key).columnName;
		return "";
	}

	protected String getColumnType(String key) {
		if (!NameUtils.isEmpty(key) && columnMeta.containsKey(key)) {
			return columnMeta.get(key).columnType;
		}
		return "";
	}
	// ********************************************************** //
	private void writeSafely(RequestContext context, ODataAnnotations annotations) throws FunctionException {

		this.compactMode = true;
		
		// Write the feed header once; a failure is passed to the error handler.
		try {
			writeFeedHeader(context, annotations);
		} catch (FunctionException error) {
			handleRequestError(context, error);
		}

	}
	/**
	 * Builds a link from baseUrl and title2 with param set to value. An existing param is removed
	 * together with the character before it, keeping anything from the next "&;" on. The new pair
	 * is joined with "&;" when a '?' is already present, else with '?'.
	 */
	private String addQueryParam(String param, String value) {

		StringBuilder buf = new StringBuilder();
		String link = NameUtils.escapeLiteral(this.baseUrl)
				+ NameUtils.escapeLiteral(this.title2);

		int skindex = link.indexOf(param);

		if (skindex > 0) {

			// locate end of clause
			int divider = link.indexOf("&;", skindex + 1);
			buf.append(link.substring(0, skindex - 1));

			if (divider > skindex) {
				buf.append(link.substring(divider));
			}
		} else {
			buf.append(link);
		}

		if (buf.toString().indexOf('?') > -1) {
			buf.append("&;");
		} else {
			buf.append("?");
		}
		
		buf.append(param).append("=").append(value);

		return buf.toString();
	}
	private String buildEntry(RequestContext context, ODataAnnotations annotations) throws FunctionException {

		// entryBuffer is reused for every row, so it is cleared first.
		this.entryBuffer.setLength(0);
		writeKeyPredicate(annotations);

		if (formatAsEntry) {
			this.entryBuffer.append("<entry");
			this.entryBuffer.append(this.entryNamespaces.toString());
			this.entryBuffer.append(">\n");
		} else {
			this.entryBuffer.append("<entry>\n");
		}

		this.entryBuffer.append("<title>").append(NameUtils.escapeLiteral(this.keyValues)).append("</title>");
		this.entryBuffer.append("<id>").append(NameUtils.escapeLiteral(this.baseUrl) + NameUtils.escapeLiteral(this.title2) + this.keyPredicate.toString()).append("</id>");

		// A category is written only when a container name is set.
		if ((this.containerName != null) && (this.containerName.length() > 0)) {
			this.entryBuffer.append("<category term=\""
					+ this.containerName + "." + NameUtils.escapeLiteral(this.title2)
					+ "\" scheme=\"").append(getSchemeNamespace()).append("\" />");
		}

		boolean writeLink = false;

		// The edit link is written only when at least one key column has a non-empty value in this
		// row; rows keyed only by row number get none.
		for (int colIx = 0; (colIx < this.keyColumns.size()) && (!writeLink); colIx++) {
			writeLink = (!NameUtils.isEmpty(this.keyColumns.get(colIx)))
					&& (!NameUtils.isEmpty(annotations.getString(this.keyColumns.get(colIx))));
		}

		if (writeLink) {
			this.entryBuffer.append("<link rel=\"edit\" title=\"").append(NameUtils.escapeLiteral(this.title2)).append("\" href=\"").append(NameUtils.escapeLiteral(this.title2)).append(this.keyPredicate.toString())
					.append("\"/>");
		}

		this.entryBuffer.append("<content type=\"application/xml\">\n").append("\t\t<m:properties>\n");

		Enumeration<String> e;
		// Column names come from the row itself or from columnMeta's keys; the Hashtable
		// enumeration order is not defined.
		if (this.useAllColumns) {
			e = annotations.getRowValues(null).elements();
		} else {
			e = this.columnMeta.keys();
		}

		while (e.hasMoreElements()) {
			
			String curAttr = e.nextElement();

			// With a $select, a column is written when "*" was selected or its lower-cased display
			// name is a select key.
			if (this.selectColumns.size() > 0) {
				
				String attrColName = getColumnName(curAttr).toLowerCase();

				if (this.selectColumns.containsKey("*")) {
					writeProperty(annotations, curAttr);
				} else if (this.selectColumns.containsKey(attrColName)) {
					writeProperty(annotations, curAttr);
				}
			} else {
				writeProperty(annotations, curAttr);
			}
		}

		this.entryBuffer.append("\t\t</m:properties>\n");
		this.entryBuffer.append("</content>\n");
		this.entryBuffer.append("</entry>");

		return this.entryBuffer.toString();
	}

	private void writeProperty(ODataAnnotations annotations, String property) throws FunctionException {
		// The value is looked up by column key first, then by display name.
		String fieldValue = annotations.getString(property);

		if (fieldValue == null) {
			fieldValue = annotations.getString(getColumnName(property));
		}

		String fieldEDMType = edmTypeOf(property);
		
		// The element name is the display name unless all row values are being written.
		if (!this.useAllColumns) {
			property = getColumnName(property);
		}
		
		this.entryBuffer.append("<d:").append(property);

		if (!NameUtils.isEmpty(fieldEDMType)) {
			// An empty value in a non-string column becomes null and is written as an empty
			// element with m:null="true".
			if (("".equals(fieldValue)) && (!fieldEDMType.equals(version < 4.0 ? EDM_STRING : STRING_TYPE))) {
				fieldValue = null;
			}

			this.entryBuffer.append(" m:type=\"").append(fieldEDMType).append("\"");

			if (fieldValue == null) {
				this.entryBuffer.append(" m:null=\"true\"");
			} else
				fieldValue = ODataFeedWriter.formatValue3(fieldValue, fieldEDMType, version);
		}

		if (fieldValue == null) {
			this.entryBuffer.append("/>");
		} else {
			this.entryBuffer.append(">").append(NameUtils.escapeLiteral(fieldValue)).append("</d:")
					.append(property).append(">");
		}
	}

	public static String formatValue3(String fieldValue, String fieldEDMType,
			double version) throws FunctionException {
		
		// Datetime and date values are parsed and written again, as a date only for DATE_TYPE;
		// booleans become "true" or "false", and any value parseBool cannot read becomes "false".
		// Other values pass through unchanged.
		if (fieldEDMType.equals(version < 4.0 ? EDM_DATETIME : DATETIME_OFFSET_TYPE) ||	// v2.x or v4.x datetime
			fieldEDMType.equals(DATE_TYPE)) // v4.x OData Date-only field type!
		{
			Context3 dt = Context3.parse(fieldValue);

			fieldValue = dt.format(fieldEDMType.equals(DATE_TYPE) ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss.ffffzzz");

		} else if (fieldEDMType.equals(version < 4.0 ? EDM_BOOLEAN : BOOLEAN_TYPE)) {
			fieldValue = FunctionUtil.parseBool(fieldValue, false) ? "true" : "false";
		}
		
		return fieldValue;
	}

	/**
	 * Holds one column's display name and declared type for columnMeta.
	 */
	protected class PropertyInfo {
		public String columnName;
		public String columnType;

		public PropertyInfo(String columnName, String columnType) {
			this.columnName = columnName;
			this.columnType = columnType;
		}
	}
}
