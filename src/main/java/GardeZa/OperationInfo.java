/*
 * Describes one operation's interface (its inputs, outputs, data attributes and namespace
 * declarations) and then renders that description or uses it to check incoming requests. The
 * metadata comes from two places. One is an RsbItem's parallel info:* value lists, read by the
 * item constructor and loadFields. The other is script text or a file handed to RsbParser, which
 * calls onConnect back once for each info, input, attr, ns and output element. writeResponse
 * either renders a requested format (usage text, WSDL, gadget XML, spreadsheet, info XML, JSON or
 * phone HTML) or emits one result per described field. buildRequestItem and buildResultItem check
 * caller values against the declared fields and copy them into a new RsbItem. The four vectors are
 * the shared state: a non-empty attrs switches several renderers, and saveToItem, into an
 * attrs-only mode.
 */
package GardeZa;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements MessageHandler so that an RsbParser created by loadFromText or loadFromFile can
 * report each parsed element back to this object. Only onConnect does any work. Every other
 * callback has an empty body.
 */
public class OperationInfo implements MessageHandler {
	/**
	 * These selectors are stored by setType and read by writeResponse to decide which kinds of
	 * rows it emits. TYPE_ALL also adds the summary row.
	 */
	static public int TYPE_ALL = 0;
	static public int TYPE_INPUT = 1;
	/**
	 * TYPE_ATTR holds the same value as TYPE_INPUT, so writeResponse handles the two alike.
	 */
	static public int TYPE_ATTR = 1;
	static public int TYPE_NAMESPACE= 3; ;
	static public int TYPE_OUTPUT = 2;
	/**
	 * When simpleUsage is set, writeResponse joins these sentences, each followed by one space,
	 * and uses them in place of the operation's description.
	 */
	private static String USAGE_HINTS[] = {
		"This service does not define any meta-information (see the keyword rsb:info in RSBScript guide).",
		"Please encourage the administrator of this service to describe the API of this service.",
		"Simple meta-information not only clarifies the usage but also facilitates calling the service using software tools."
	};
	/**
	 * Wildcard pattern matched against field names in writeResponse. A data, input or output row
	 * is emitted only for a name that matches it. Namespace rows ignore it.
	 */
	String filter = "*";
	
	/**
	 * Lists of ParamInfo. Both constructors create them, and loadFromText and loadFromFile replace
	 * them with empty ones before parsing.
	 */
	Vector inputs = null;
	Vector outputs = null;
	public Vector attrs = null;
	/**
	 * These two lists run in parallel: the prefix at index i belongs with the URI at index i.
	 * onConnect appends to both together, and each reader indexes them in step.
	 */
	Vector namespacePrefixes = null;
	Vector namespaceUris = null;
	
	public String title = "";
	String link = "";
	String name = "";
	String keywords = "";
	/**
	 * Stays empty until buildResultItem stores the first declared namespace prefix here, so
	 * getPrefix depends on that call having run.
	 */
	String prefix = "";
	public String description = "";
	String style = "";
	/**
	 * These start as null, unlike the other text fields, which start as empty strings. Only an
	 * info element's treatas or url attribute sets them.
	 */
	String treatAs = null;
	String url = null;
	String methods = "";
	String properties = "";
	/**
	 * Starts as 0, the value of TYPE_ALL, so a fresh object emits every kind of row in
	 * writeResponse.
	 */
	int type = 0;
	boolean strict = false;
	/**
	 * Three-state flag: -1 means unset, 1 means true and 0 means false. isValidate resolves it,
	 * and toRsbXml writes it back only when it is not -1.
	 */
	int validate = -1;
	boolean defaultValidate = false;
	/**
	 * Filled by parseCompileOptions from an info element's compileoptions attribute. Keys are
	 * lowercase, and the field is null when the attribute is blank or missing.
	 */
	private HashMap<String,String> compileOptions;
	public String connection = "";
	public String restrictUser = "";
	public String restrictRole = "";
	public String schema = "";
	/**
	 * Holds info-element attributes that have the "other" prefix and no recognised name, keyed by
	 * lowercase name. writeResponse emits them on the summary row as other:key.
	 */
	public Hashtable otherOptions = new Hashtable();
	/**
	 * Once set, writeResponse replaces the description with the USAGE_HINTS text.
	 */
	public boolean simpleUsage = false;

	/**
	 * Builds an empty description with only the name set. Its fields are then filled by
	 * loadFromText or loadFromFile.
	 */
	public OperationInfo(String name) {
		inputs = new Vector();
		outputs = new Vector();
		attrs = new Vector();
		namespacePrefixes = new Vector();
		namespaceUris = new Vector();
		this.name = name;
	}
	
	/**
	 * Rebuilds a description from the info:* values that saveToItem writes. The operation name is
	 * mandatory. Title, description and methods fall back to empty strings.
	 */
	public OperationInfo(RsbItem ci) throws ApiException2 {
		inputs = new Vector();
		outputs = new Vector();
		attrs = new Vector();
		namespacePrefixes = new Vector();
		namespaceUris = new Vector();
		
		// Each lookup takes the first value of its key, and a missing key comes back as null,
		// which the checks below handle.
		this.name = ci.lookupFirstValue("info:operation", false);
		this.title = ci.lookupFirstValue("info:operation@title", false);
		this.description = ci.lookupFirstValue("info:operation@description", false);
		this.methods = ci.lookupFirstValue("info:operation@methods", false);
		
		// Without an info:operation value the item holds no description, so construction fails
		// rather than leaving a null name.
		if (name == null)
			throw new ApiException2("info", "Info was not found in the item specified.");
		if (title == null)
			title = "";
		if (description == null)
			description = "";
		if (methods == null)
			methods = "";
		
		
		// Each call appends only to its own list, so the order of these calls affects nothing but
		// the order of the work.
		loadFields(ci, "input");
		loadFields(ci, "output");
		loadFields(ci, "attr");
	}
	
	/**
	 * Supplies the answer for every validate flag left at -1, both the operation's own and each
	 * field's.
	 */
	public void setDefaultValidate(boolean defaultValidate) {
		this.defaultValidate = defaultValidate;
	}

	/**
	 * -1 falls back to defaultValidate, 1 gives true, and any other value gives false. Example:
	 * with validate 0 and defaultValidate true, the result is false.
	 */
	private boolean isValidate(int validate) {
		return validate == -1 ? defaultValidate : validate == 1 ? true : false;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the title only when the name is exactly "RSBOperation" and the title is not blank.
	 * Every other operation shows its name. Example: name "Orders" with title "List Orders" gives
	 * "Orders".
	 */
	private String getDisplayName() {
		if (StringUtil3.isBlank(title) || !name.equals("RSBOperation"))
			return name;
		else
			return title;
	}

	/**
	 * Reads one family of parallel lists, such as info:input, info:input@description and
	 * info:input@default, and builds one ParamInfo per name. Index i in every list belongs to name
	 * i. A list that is missing or shorter than the names list leaves that ParamInfo field at its
	 * default.
	 */
	private void loadFields(RsbItem ci, String type) throws ApiException2 {
		Vector outVec = null;
		String prefix = "info:input";
		if (type.equals("input")) {
			prefix = "info:input";
			outVec = inputs;
		}
		else if (type.equals("output")) {
			prefix = "info:output";
			outVec = outputs;
		}			
		else if (type.equals("attr")) {
			prefix = "info:attr";
			outVec = attrs;
		}
		else throw new ApiException2("internal_error", "Invalid Attr type specified in Info.");
			
		// With no names the method adds nothing, even when the other lists under this prefix hold
		// values.
		Vector names = ci.lookupValues(prefix, false);
		if (names == null)
			return;
		// Each lookup may return null. Every use below checks for null and for length before
		// reading index i.
		Vector des = ci.lookupValues(prefix + "@description", false);
		Vector defs = ci.lookupValues(prefix + "@default", false);
		Vector ndefs = ci.lookupValues(prefix + "@nulldefault", false);
		Vector values = ci.lookupValues(prefix + "@value", false);
		Vector srcs = ci.lookupValues(prefix + "@source", false);
		Vector styles = ci.lookupValues(prefix + "@style", false);
		Vector groups = ci.lookupValues(prefix + "@group", false);
		Vector types = ci.lookupValues(prefix + "@datatype", false);
		Vector others = ci.lookupValues(prefix + "@other", false);
		Vector aliases = ci.lookupValues(prefix + "@alias", false);
		Vector required = ci.lookupValues(prefix + "@required", false);
		
		// An unknown type has already thrown, so outVec is never null by the time the loop runs.
		for (int i = 0; i < names.size(); i++) {
			ParamInfo o = new ParamInfo();
			o.name = (String)names.elementAt(i);
			if (des != null) {
				if (des.size() > i)
					o.description = (String)des.elementAt(i);
			}
			if (defs != null) {
				if (defs.size() > i)
					o.defaultValue = (String)defs.elementAt(i);
			}
			// This runs after the @default step, so a nulldefault of "true" clears a default value
			// even when @default held one. That is how saveToItem's empty-default-plus-"true" pair
			// is read back as null.
			if (ndefs != null) {
				if (ndefs.size() > i)
					o.defaultValue = ((String)ndefs.elementAt(i)).equals("true") ? null : o.defaultValue;
			}
			if (srcs != null) {
				if (srcs.size() > i)
					o.source = (String)srcs.elementAt(i);
			}
			if (styles != null) {
				if (styles.size() > i)
					o.style = (String)styles.elementAt(i);
			}
			if (groups != null) {
				if (groups.size() > i)
					o.group = (String)groups.elementAt(i);
			}
			if (types != null) {
				if (types.size() > i)
					o.dataType = (String)types.elementAt(i);
			}
			if (others != null) {
				if (others.size() > i)
					o.other = (String)others.elementAt(i);
			}
			if (aliases != null) {
				if (aliases.size() > i)
					o.alias = (String)aliases.elementAt(i);
			}
			// The comparison ignores case, so "TRUE" and "True" both mark the field required. Any
			// other text marks it optional.
			if (required != null) {
				if (required.size() > i)
					o.required = ((String)required.elementAt(i)).toLowerCase().equals("true");
			}
			// The comma-separated list is split, and each piece is trimmed in place. Example: "a,
			// b ,c" becomes a, b and c.
			if (values != null) {
				if (values.size() > i) {
					o.values = StringUtil3.splitList((String)values.elementAt(i), ",");
					for (int j = 0; j < o.values.size(); j++) {
						String s = (String)o.values.elementAt(j);
						s = s.trim();
						o.values.setElementAt(s, j);
					}
				}
			}
			// Entries are appended in the order their names were stored, which keeps positions
			// aligned with the saved lists.
			outVec.add(o);
		}
	}
	
	/**
	 * Builds a two-cell spreadsheet row with the name in the first cell and the value in the
	 * second, both XML-escaped.
	 */
	private StringBuffer buildXmlRow(String var, String val) {
		StringBuffer sb = new StringBuffer();
		sb.append("\n   <Row ss:AutoFitHeight='0'>");
		sb.append("\n    <Cell><Data ss:Type='String'>" + StringUtil3.escapeXml(var) + "</Data></Cell>");
		sb.append("\n    <Cell><Data ss:Type='String'>" + StringUtil3.escapeXml(val) + "</Data></Cell>");
		sb.append("\n   </Row>");
		return sb;
	}
	
	/**
	 * Builds the plain-text usage page: a header block, then the fields grouped under headings.
	 * When attrs has entries, only they are listed and inputs and outputs are left out.
	 */
	private String buildUsageText() {
		String text = "";
		boolean foundOpts = false;
		boolean foundReqs = false;
		String tReqs = "";
		String tOpts = "";
		
		text += "\n\n Usage Info \n";
		text += "-------------\n\n";
		text += " " + labelText("Name") + getDisplayName() + "\n";
		text += " " + labelText("Description") + description + "\n";
		text += " "  + labelText("Methods") + methods + "\n";

		// Required and optional inputs are gathered into separate strings first. That lets each
		// heading be written only when its group has at least one field.
		if (attrs.size() == 0) {
			for (int i = 0; i < inputs.size(); i++) {
				ParamInfo p = (ParamInfo)inputs.elementAt(i);
				if (! p.required) {
					foundOpts = true;
					tOpts += describeField(p);
				}
				else {
					foundReqs = true;
					tReqs += describeField(p);
				}
			}
						
			if (foundReqs) {
				text += "\n Required Input Attributes ";
				text += "\n---------------------------\n\n";
				text += tReqs;
			}
			
			if (foundOpts) {
				text += "\n Optional Input Attributes ";
				text += "\n---------------------------\n\n";
				text += tOpts;
			}
			
			// The heading is added just before the first output, so no heading appears when there
			// are no outputs.
			for (int i = 0; i < outputs.size(); i++) {
				if (i == 0) {
					text += "\n Output Attributes ";
					text += "\n-------------------\n\n";
				}
				
				ParamInfo p = (ParamInfo)outputs.elementAt(i);
				text += describeField(p);
			}
		}
		else {
			for (int i = 0; i < attrs.size(); i++) {
				if (i == 0) {
					text += "\n Data Attributes ";
					text += "\n-------------------\n\n";
				}
				
				ParamInfo p = (ParamInfo)attrs.elementAt(i);
				text += describeField(p);
			}
		}
		
		return text;
	}
	
	/**
	 * Builds an XML spreadsheet workbook. It lists parameter name and value pairs from row 2 on
	 * and adds a web query that posts those cells to the service and fills a named result range
	 * below them. vars and vals stay the same length, and each index becomes one parameter row.
	 */
	private String buildExcelWorkbook(RsbItem opResp, String format) {
		
		Vector vars = new Vector();
		Vector vals = new Vector();
		// The result range spans one column per output, or ten columns when no outputs are
		// declared.
		int colCount = 10;
		if (outputs.size() != 0)
			colCount = outputs.size();
		String baseUrl = StringUtil3.getBaseUrl() + "?" + format;
		String params = "";
		boolean first = true;
		
		// Every non-@ attribute of the request item becomes parameters, one per value, so a name
		// with three values takes three rows.
		Vector names = opResp.findItems("*");
		for (int i = 0; i < names.size(); i++) {
			String name = (String)names.elementAt(i);
			// Names starting with "@" are skipped, so they never reach the sheet or the post
			// string.
			if (name.startsWith("@"))
				continue;
			Vector vx = opResp.lookupValues(name, true);
			for (int j = 0; j < vx.size(); j++) {
				vars.add(name);
				vals.add((String)vx.elementAt(j));
				if (!first)
					params += "&amp;";
				String en = StringUtil3.escapeXml(name);
				// Each parameter in the web post string names its spreadsheet parameter by
				// attribute name plus its 1-based row index, which matches the Parameter names written
				// below. Entries are separated with an XML-escaped ampersand because this text
				// sits inside an XML element.
				params += en + "=[&quot;" + en + vars.size() + "&quot;,&quot;" + en + "&quot;]";
				first = false;
			}
		}

		// Inputs then add parameters, but only those that parse, carry neither flag, are required
		// or have a default, and are not already present from the request. A required input
		// without a default gets an empty value.
		for (int i = 0; i < inputs.size(); i++) {
			ParamInfo p = (ParamInfo)inputs.elementAt(i);
			ErrorResponse er = StringUtil3.parseAttributeName(p.name);
			if (er == null)
				continue;
			// Only attributes flagged neither retryable nor complete are offered as inputs. A name
			// that parseAttributeName does not recognise is skipped, so the input gets no row.
			if (er.retryable || er.complete)
				continue;
			// Optional inputs without a default are left off the sheet.
			if (p.required || p.defaultValue != null) {
				if (!vars.contains(p.name)) {
					vars.add(p.name);
					vals.add((p.defaultValue == null ? "" : p.defaultValue));
					if (!first)
						params += "&amp;";
					String en = StringUtil3.escapeXml(p.name);
					params += en + "=[&quot;" + en + vars.size() + "&quot;,&quot;" + en + "&quot;]";
					first = false;
				}
			}
		}
		
		// Row 1 is the header, and rows 2 through vars.size()+1 hold parameters. The result range
		// starts three rows further down. Example: with 3 parameters the result range begins at
		// row 7.
		int row1 = 4 + vars.size();		

		StringBuffer sb = new StringBuffer();
		sb.append("\n<?xml version='1.0'?>");
		sb.append("\n<?mso-application progid='Excel.Sheet'?>");
		sb.append("\n<Workbook xmlns='urn:schemas-microsoft-com:office:spreadsheet'");
		sb.append("\n xmlns:o='urn:schemas-microsoft-com:office:office'");
		sb.append("\n xmlns:x='urn:schemas-microsoft-com:office:excel'");
		sb.append("\n xmlns:ss='urn:schemas-microsoft-com:office:spreadsheet'");
		sb.append("\n xmlns:html='http://www.w3.org/TR/REC-html40'>");

		sb.append("\n <DocumentProperties xmlns='urn:schemas-microsoft-com:office:office'>");
		sb.append("\n  <Author>Example Excel Generator</Author>");
		sb.append("\n  <LastAuthor>Example Excel Generator</LastAuthor>");
		sb.append("\n  <Created>" + StringUtil3.currentTimestamp() + "</Created>");
		sb.append("\n  <Company>Example Corp</Company>");
		sb.append("\n  <Version>12.00</Version>");
		sb.append("\n </DocumentProperties>");

		sb.append("\n <Styles>");
		sb.append("\n  <Style ss:ID='s82'>");
		sb.append("\n   <Borders>");
		sb.append("\n    <Border ss:Position='Bottom' ss:LineStyle='Continuous' ss:Weight='1' />");
		sb.append("\n   </Borders>");
		sb.append("\n   <Font ss:FontName='Calibri' x:Family='Swiss' ss:Size='11' ss:Color='#000000' ss:Bold='1'/>");
		sb.append("\n  </Style>");
		sb.append("\n  <Style ss:ID='s83'>");
		sb.append("\n   <Borders>");
		sb.append("\n    <Border ss:Position='Bottom' ss:LineStyle='Continuous' ss:Weight='1' />");
		sb.append("\n   </Borders>");
		sb.append("\n   <Font ss:FontName='Calibri' x:Family='Swiss' ss:Size='11' ss:Color='#000000' ss:Italic='1'/>");
		sb.append("\n  </Style>");
		sb.append("\n </Styles>");

		sb.append("\n");
		sb.append("\n <Worksheet ss:Name='" + getDisplayName() + "'>");
		sb.append("\n  <Names>");
		// The named range covers a single row, row1, from column 1 to colCount. The web query
		// fills the data from there.
		sb.append("\n   <NamedRange ss:Name='RSSBus_Result_Range' ss:RefersTo='=" + getDisplayName() + "!R" + row1 + "C1:R" + row1 + "C" + colCount + "'/>");
		sb.append("\n  </Names>");
		sb.append("\n  <Table ss:ExpandedColumnCount='40' ss:ExpandedRowCount='80' x:FullColumns='1' x:FullRows='1' ss:DefaultRowHeight='15'>");

		// The header row is written inside the loop at j == 0, so a sheet with no parameters has
		// no header row at all.
		for (int j = 0; j < vars.size(); j++) {
			if (j == 0) {
				sb.append("\n   <Row ss:AutoFitHeight='0'>");
				sb.append("\n    <Cell ss:StyleID='s82'><Data ss:Type='String'>Input Parameters</Data></Cell>");
				sb.append("\n    <Cell ss:StyleID='s83'><Data ss:Type='String'>(Please enable data connections to retrieve data from the service.)</Data></Cell>");
				// Pads the header row with 25 empty styled cells so that its bottom border runs
				// past the two text cells.
				for (int h = 0; h < (25); h++) {
					sb.append("\n    <Cell ss:StyleID='s83'/>");
				}
				sb.append("\n   </Row>");
			}
			sb.append(buildXmlRow((String)vars.elementAt(j), (String)vals.elementAt(j)));
		}
		sb.append("\n  </Table>");

		sb.append("\n  <QueryTable xmlns='urn:schemas-microsoft-com:office:excel'>");
		sb.append("\n   <RefreshOnFileOpen/>");
		sb.append("\n   <Name>RSSBus_Result_Range</Name>");
		sb.append("\n   <AutoFormatFont/>");
		sb.append("\n   <AutoFormatPattern/>");
		sb.append("\n   <QuerySource>");
		sb.append("\n    <QueryType>Web</QueryType>");
		sb.append("\n    <EnableRedirections/>");
		sb.append("\n    <RefreshedInXl9/>");
		sb.append("\n    <URLString x:HRef='" + baseUrl + "'/>");
		sb.append("\n    <WebPostString>" + params + "</WebPostString>");
		sb.append("\n    <HTMLTables>");
		sb.append("\n     <Number>1</Number>");
		sb.append("\n    </HTMLTables>");
		sb.append("\n    <VersionLastEdit>3</VersionLastEdit>");
		sb.append("\n    <VersionLastRefresh>3</VersionLastRefresh>");

		// Parameter h is named after its attribute plus h+1, matching the numbers used in the post
		// string. Its formula reads the value cell at row h+2, column 2, because row 1 is the
		// header.
		for (int h = 0; h < vars.size(); h++) {
			String name = (String)vars.elementAt(h);
			sb.append("\n    <Parameter>");
			sb.append("\n     <Name>" + StringUtil3.escapeXml(name) + (h + 1) + "</Name>");
			sb.append("\n     <SQLType>Character</SQLType>");
			sb.append("\n     <ParameterType>Formula</ParameterType>");
			sb.append("\n     <Formula>" + getDisplayName() + "!R" + (h + 2) + "C2</Formula>");
			sb.append("\n     <NonDefaultName/>");
			sb.append("\n     <RefreshOnChange/>");
			sb.append("\n    </Parameter>");
		}
		sb.append("\n   </QuerySource>");
		sb.append("\n  </QueryTable>");
		sb.append("\n </Worksheet>");
		sb.append("\n</Workbook>");
		
		return sb.toString();
	}
	
	/**
	 * Builds a mobile HTML page with a form for the inputs that pass the same filter as the
	 * spreadsheet. Required fields are shown directly, and optional ones go in a collapsible
	 * section that is written only when it has content.
	 */
	private String buildPhoneHtml() throws ApiException2 {
		StringBuffer sb = new StringBuffer();
		String title = this.title;
		if (title == null) {
			title = getDisplayName();
		}
		sb.append(RssPhoneRenderer.pageHeader(title));
		sb.append(	"<div data-role=\"page\">\n" +
				"  <div data-role=\"header\">\n" +
				"");
		sb.append("    <h1>" + title + "</h1>\n");
		sb.append("  </div>\n");
		sb.append("  <p>" + description + "</p>\n");

		StringBuffer optionalInputSb = new StringBuffer();
		StringBuffer requiredInputSb = new StringBuffer();

		// Field ids use the input's position i in the full inputs list, so ids stay distinct even
		// when some inputs are skipped.
		for (int i = 0; i < inputs.size(); i++) {
			ParamInfo p = (ParamInfo)inputs.elementAt(i);
			ErrorResponse er = StringUtil3.parseAttributeName(p.name);
			if (er == null)
				continue;
			if (er.retryable || er.complete)
				continue;
				String ffield = RssPhoneRenderer.formField(p.name, "id"+i, p.style, p.defaultValue, p.description, p.values);
				if (p.required) {
					requiredInputSb.append(ffield);
				} else {				
					optionalInputSb.append(ffield);
				}					
		}

		// The form posts back to the service's base URL with the "@phone" marker, whatever format
		// produced this page.
		sb.append("  <form action=\"" + StringUtil3.getBaseUrl()+"?@"+"phone" + "\" method=\"post\">\n");
		if (requiredInputSb.length() > 0) {
			sb.append("    <h3>Required Parameters</h3>\n");
			sb.append(requiredInputSb);
		}
		
		if (optionalInputSb.length() > 0) {
			sb.append("    <div data-role=\"collapsible\" data-collapsed=\"true\">\n");
		      sb.append("      <h3>Optional Parameters</h3>\n");
		      sb.append(optionalInputSb);
		    sb.append("</div>\n");
		}
		
		sb.append(	  "    <div data-role=\"fieldcontain\">\n" + 
		      "      <button type=\"submit\" data-theme=\"a\">Submit</button>\n" +
		      "    </div>\n");

		sb.append("  </form>\n");		
		sb.append(RssPhoneRenderer.pageFooter());
		return sb.toString();
	}
	
	/**
	 * Replaces the field lists with those parsed from script text. Blank text returns at once and
	 * keeps the current lists. The parser reports each element to onConnect, which fills the
	 * lists.
	 */
	public void loadFromText(String d) {
		if (StringUtil3.isBlank(d)) {
			return;
		}
		
		// Namespace lists are not reset here, so a second load appends its namespaces after those
		// already held.
		inputs = new Vector();
		outputs = new Vector();
		attrs = new Vector();
		
		// Any exception from the parser is caught and dropped, so the lists keep whatever fields
		// were added before it.
		try {
			reader = new RsbParser(this, this);
			reader.configure(true);
			reader.parseText(d);
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Treats the argument as a file path when such a file exists. Otherwise it parses the argument
	 * itself as script text.
	 */
	public void loadFromFile(String path) {
		if (StringUtil3.isBlank(path)) {
			return;
		}
		
		inputs = new Vector();
		outputs = new Vector();
		attrs = new Vector();
		
		try {
			reader = new RsbParser(this, this);
			reader.configure(true);

			// If checking the file or parsing it throws, control leaves this inner block and
			// reaches the text parse below, just as when no file exists.
			try {
				if (new File(path).exists()) {
					reader.parseFile(path);
					return;
				}
			}
			catch (Exception e) {
			}
			// Reached only when the file was not parsed and returned, so the path string is itself
			// parsed as script.
			reader.parseText(path);
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Set by each load call before parsing. onConnect reads reader.definition, so onConnect works
	 * only while this reader is parsing.
	 */
	private RsbParser reader = null;
	
	/**
	 * Sends this description to the caller. A recognised format fills ctx.options.data with
	 * rendered bytes and returns before any item is touched. Otherwise the method sets operation
	 * metadata on the request item and emits rows on the response item according to type, filter
	 * and whether attrs is empty.
	 */
	public void writeResponse(RequestContext ctx) throws ApiException2 {
		String titleStr, descStr;

		// Formats are matched by exact, case-sensitive string. An unknown or null format goes on
		// to the row output below.
		if (ctx.options.format != null) {			
			if (ctx.options.format.equals("infocon")) {
				String utext = buildUsageText();
				ctx.options.data = ByteUtil.toBytes(utext);
				return;
			}
			else if (ctx.options.format.equals("wsdl")) {
				WsdlBuilder wb = new WsdlBuilder();
				String d = wb.build(this, ctx.getInput());
				ctx.options.data = ByteUtil.toBytes(d);
				return;
			}
			else if (ctx.options.format.equals("googlegadgetinfo")) {
				String d = buildGadgetXml();
				if (ctx.findItem("_httpheaders") != null) {
					ctx.findItem("_httpheaders").setValue("Content-Type", "application/xml");
				}
				ctx.options.data = ByteUtil.toBytes(d);
				return;
			}
			else if (ctx.options.format.equals("iqy")) {
				String outpat = "@html";
				if (StringUtil3.isFlagSet("ex_non_rss", ctx.options)) {
					outpat = "@html-x";
				}
				
				String d = buildExcelWorkbook(ctx.getInput(), outpat);
				if (ctx.findItem("_httpheaders") != null) {
					ctx.findItem("_httpheaders").setValue("Content-Type", "application/vnd.ms-excel");
					ctx.findItem("_httpheaders").setValue("Content-Disposition", "attachment; filename=" + getDisplayName() + ".xml");
				}
				ctx.options.data = ByteUtil.toBytes(d);
				return;
			}
			else if (ctx.options.format.equals("infoxml")) {
				String d = toInfoXml();
				ctx.options.data = ByteUtil.toBytes(d);
				return;				
			}
			else if (ctx.options.format.equals("info-j")) {
				ctx.findItem("_httpheaders").setValue("Content-Type", "application/json;charset=utf-8");
				String d = toJson();
				ctx.options.data = ByteUtil.toBytes(d);
				return;				
			} else if (ctx.options.format.equals("phoneinfo")) {
				String d = buildPhoneHtml();
				ctx.options.data = ByteUtil.toBytes(d);
				return;				
			}
		}
		
		String info = "";
		String title = "";

		// An empty title shows the display name instead, and an empty description becomes a
		// generated sentence that names the operation.
		if (this.title == null || this.title.equals(""))
			titleStr = getDisplayName();
		else
			titleStr = this.title;
		if (this.description == null || this.description.equals(""))
			descStr = "Usage information for the operation " + getDisplayName() + ".";
		else
			descStr = this.description;
		
		if (simpleUsage) {
			descStr = "";
			for (int i = 0; i < USAGE_HINTS.length; i++)
				descStr += USAGE_HINTS[i] + " ";
		}
		
		// The same operation-level values are set on the request item here, and on the summary row
		// below when type is TYPE_ALL.
		RsbItem ri = ctx.getRequestItem();
		
		ri.setValue("rss:title", titleStr);
		ri.setValue("rss:description", descStr);
		ri.setValue("info:methods", this.methods);
		ri.setValue("info:keywords", keywords);
		ri.setValue("info:url", url);
		ri.setValue("info:treatas", treatAs);		
		ri.setValue("info:properties", properties);
		ri.setValue("info:connection", connection);
		ri.setValue("info:restrictuser", restrictUser);
		ri.setValue("info:restrictrole", restrictRole);

		// One response item is reused for every row. Each row is built by setValue calls that
		// replace the previous values, and is then passed to ctx.addResult.
		RsbItem fi = ctx.getResponseItem();
		fi.addValue("info", "http://www.rssbus.com/ns?RsbOps/v2/info");
		
		// The summary row is emitted only for TYPE_ALL, before any field rows.
		if (type == TYPE_ALL) {
			fi.setValue("info:type", "summary");
			fi.setValue("info:name", titleStr);
			fi.setValue("info:title", titleStr);
			fi.setValue("info:description", descStr);
			fi.setValue("info:methods", methods);
			fi.setValue("info:keywords", keywords);
			fi.setValue("info:url", url);
			fi.setValue("info:treatas", treatAs);		
			fi.setValue("info:properties", properties);
			fi.setValue("info:connection", connection);
			fi.setValue("info:restrictuser", restrictUser);
			fi.setValue("info:restrictrole", restrictRole);
			// Each other-prefixed info attribute becomes an other:key value on the summary row.
			for (Enumeration e = otherOptions.keys(); e.hasMoreElements();) {
				String key = (String)e.nextElement();
				String val = (String)otherOptions.get(key);
				fi.setValue("other:" + key, val);
			}
			ctx.addResult(fi);
		}
		
		// Collects the data attribute names already emitted, so an input with the same name is not
		// emitted again as an input row.
		Vector tmp = new Vector();
		
		// Data attribute rows are emitted for every type setting, but only for names that match
		// the filter.
		if (attrs.size() != 0) {
			for (int i = 0; i < attrs.size(); i++) {
				fi.setFilter("*");
				ParamInfo p = (ParamInfo)attrs.elementAt(i);
				if (StringUtil3.matchWildcard(p.name, filter)) {
					fi.setValue("info:type", "data");
					fi.setValue("info:name", p.name);
					// The name is recorded only when it matches the filter. A data attribute the
					// filter rejects does not hide an input of the same name.
					tmp.add(p.name);
					fi.setValue("info:datatype", p.dataType);
					fi.setValue("info:description", p.description);
					fi.setValue("info:required", "" + (p.required ? "true" : "false"));
					fi.setValue("info:iskey", "" + p.key);
					fi.setValue("info:isreadonly", "" + p.readOnly);
					fi.setValue("info:normalized", "" + p.normalized);
					fi.setValue("info:isnullable", "" + p.nullable);
					fi.setValue("info:properties", p.properties);
					fi.setValue("info:columnsize", p.columnSize);
					fi.setValue("info:other", p.other);
					fi.setValue("info:alias", p.alias);
					fi.setValue("info:scale", p.scale);
					fi.setValue("info:references", p.references);
					if (p.values != null)
						if (p.values.size() > 0)
							fi.setValuesFor("info:value", p.values);

					// Setting a null default on purpose keeps an earlier row's default from
					// carrying over to this one on the shared item.
					if (p.defaultValue != null)
						fi.setValue("info:default", p.defaultValue);
					else
						fi.setValue("info:default", (String)null);
					
					for (Enumeration e = p.attributes.keys(); e.hasMoreElements();) {
						String key = (String)e.nextElement();
						String val = (String)p.attributes.get(key);
						fi.setValue("other:" + key, val);
					}					
					
					ctx.addResult(fi);
				}
			}
		}
		
		// Input rows are emitted for TYPE_ALL and for the value TYPE_INPUT shares with TYPE_ATTR.
		if (type == TYPE_ALL || type == TYPE_INPUT) {
			for (int i = 0; i < inputs.size(); i++) {
				fi.setFilter("*");
				ParamInfo p = (ParamInfo)inputs.elementAt(i);
				if (StringUtil3.matchWildcard(p.name, filter)) {
					if (!tmp.contains(p.name)) {
						fi.setValue("info:type", "input");
						fi.setValue("info:name", p.name);
						fi.setValue("info:datatype", p.dataType);
						fi.setValue("info:description", p.description);
						fi.setValue("info:required", "" + (p.required ? "true" : "false"));
						fi.setValue("info:group", "" + p.group);
						fi.setValue("info:source", p.source);
						fi.setValue("info:style", p.style);						
						fi.setValue("info:other", p.other);
						fi.setValue("info:alias", p.alias);
						
						if (p.values != null)
							if (p.values.size() > 0)
								fi.setValuesFor("info:value", p.values);
	
						if (p.defaultValue != null)
							fi.setValue("info:default", p.defaultValue);
						else
							fi.setValue("info:default", (String)null);
						
						for (Enumeration e = p.attributes.keys(); e.hasMoreElements();) {
							String key = (String)e.nextElement();
							String val = (String)p.attributes.get(key);
							fi.setValue("other:" + key, val);
						}
						
						ctx.addResult(fi);						
					}
				}
			}
		}
		
		// Namespace and output rows exist only when the operation declares no data attributes.
		if (attrs.size() == 0) {
			if (type == TYPE_ALL || type == TYPE_NAMESPACE) {
				// Namespace rows are not matched against the filter.
				for (int i = 0; i < namespacePrefixes.size(); i++) {
					fi.setFilter("*");
					String pref = (String)namespacePrefixes.elementAt(i);
					String url = (String)namespaceUris.elementAt(i);
					
					fi.setValue("info:prefix", pref);
					fi.setValue("info:namespace", url);
					fi.setValue("info:type", "namespace");
					
					ctx.addResult(fi);
				}
			}
			
			if (type == TYPE_ALL || type == TYPE_OUTPUT) {
				for (int i = 0; i < outputs.size(); i++) {
					int ix = 0;
					fi.setFilter("*");
					ParamInfo p = (ParamInfo)outputs.elementAt(i);
					if (StringUtil3.matchWildcard(p.name, filter)) {
						String pref = "";
						String nm = p.name;
						// The output name is split at its first colon into prefix and local name.
						// Example: "geo:lat" gives prefix "geo" and name "lat".
						ix = nm.indexOf(':');
						if (ix != -1) {
							pref = nm.substring(0, ix);
							nm = nm.substring(ix + 1);
						}
						else {
							// An unprefixed output takes the first declared prefix. Example: "lat"
							// with first prefix "x" is emitted as "x:lat". With no namespaces it
							// stays "lat".
							if (namespacePrefixes.size() > 0)
								pref = (String)namespacePrefixes.elementAt(0);
						}
							
						fi.setValue("info:type", "output");
						fi.setValue("info:name", (pref.length() == 0 ? "" : pref + ":") + nm);
						fi.setValue("info:datatype", p.dataType);
						fi.setValue("info:description", p.description);
						fi.setValue("info:columnsize", p.columnSize);
						fi.setValue("info:other", p.other);
						fi.setValue("info:alias", p.alias);
						// The loop breaks on a match, so ix reaches the size of the list only when
						// no declared prefix equals pref. Then a fixed anonymous namespace URI is
						// used.
						if (!StringUtil3.isBlank(pref)) {
							for (ix = 0; ix < namespacePrefixes.size(); ix++) {
								if (pref.equals((String)namespacePrefixes.elementAt(ix))) {
									fi.setValue("info:ns", (String)namespaceUris.elementAt(ix));
									break;
								}
							}
							if (ix == namespacePrefixes.size())
								fi.setValue("info:ns", "http://www.rssbus.com/ns?RsbOps/v2/anonymous/");
						}
							
						for (Enumeration e = p.attributes.keys(); e.hasMoreElements();) {
							String key = (String)e.nextElement();
							String val = (String)p.attributes.get(key);
							fi.setValue("other:" + key, val);
						}
						
						ctx.addResult(fi);
					}
				}
			}
		}
	}
	
	/**
	 * Builds a gadget module XML with fixed size, author and icon values, and one UserPref per
	 * input in declaration order.
	 */
	private String buildGadgetXml() {
		String td = "http://vendor.example/favicon.ico";
		String link = "http://www.vendor.example";
		String auth = "Example Gadget Generator";
		String ae = "info@vendor.example";
		String scr = "true";
		String resp = "";
		String h = "600";
		String w = "800";
		String href = StringUtil3.getBaseUrl() + "?@igoogle";
		
		resp += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";

		resp += "\n\t<Module>";
		resp += "\n\t\t<ModulePrefs title=\"" + title + "\"";
		resp += "\n\t\t\t title_url=\"" + link + "\"";
		resp += "\n\t\t\t height=\"" + h + "\"";
		resp += "\n\t\t\t width=\"" + w + "\"";
		resp += "\n\t\t\t author=\"" + auth + "\"";
		resp += "\n\t\t\t author_email=\"" + ae + "\"";
		resp += "\n\t\t\t scrolling=\"" + scr + "\">";
		resp += "\n\t\t\t<Icon>" + td + "</Icon>";
		resp += "\n\t\t</ModulePrefs>";
		
		for (int i = 0; i < inputs.size(); i++) {
			ParamInfo p = (ParamInfo)inputs.elementAt(i);
			Object er = null;
			String val = "string";
			String req = "false";
			String vals = "";
			if (p.required)
				req = "true";
			// An input with allowed values becomes an "enum" preference with one EnumValue child
			// per value. Any other input is a "string" preference.
			if (p.values != null) {
				if (p.values.size() > 0) {
					for (int j = 0; j < p.values.size(); j++) {
						vals += "\n\t\t\t<EnumValue value=\"" + p.values.elementAt(j) + "\"/>";
					}
					val = "enum";
				}
			}
			
			resp += "\n\t\t<UserPref name=\"" + p.name + "\" display_name=\"" + p.description + "\"";
			resp += " datatype=\"" + val + "\"";
			resp += " default_value=\"" + p.defaultValue + "\"";
			// The closing quote of the required attribute is left off here. The branch below adds
			// it, together with either ">" plus the enum children or "/>".
			resp += " required=\"" + req + "";
			if (vals.length() > 0)
				resp += "\">" + vals + "\n\t\t</UserPref>";
			else				
				resp += "\"/>";
		}
		
		resp += "\n\t\t<Content preferred_width=\"" + w + "\" preferred_height=\"" + h + "\" type=\"url\" href=\"" + href + "\"/>";
		resp += "\n\t</Module>";
		return resp;
	}
	
	@Override
	public void onInfo(String text) {
	}

	@Override
	public void onWarning(String text) {
	}

	/**
	 * Called by the parser for each element. section names the element kind and reader.definition
	 * holds its attributes. Attribute names are lowercased and mostly matched by prefix with
	 * startsWith, so "desc" and "description" both set the description. The first test that
	 * matches wins.
	 */
	@Override
	public void onConnect(String id, String section, String connstring, boolean editable) {
		Element elem = reader.definition;
		// For the operation element, recognised attributes set the operation-level fields. The
		// "other" prefix is checked only after every named attribute, so an other-prefixed
		// attribute with a recognised name still sets that field.
		if (section.equals("info")) {
			String kw;
			String vl;
			for (int i = 0; i < elem.attributes.size(); i++) {
				XmlAttribute xa = (XmlAttribute)elem.attributes.elementAt(i);
				// kw is already lowercase, so the equalsIgnoreCase tests below behave like equals.
				kw = xa.getName().toLowerCase();
				vl = xa.getValue();
				if (kw.startsWith("desc"))
					description = vl;
				else if (kw.startsWith("url"))
					url = vl;
				else if (kw.startsWith("title"))
					this.title = vl;
				else if (kw.startsWith("style"))
					this.style = vl;
				else if (kw.equals("link"))
					link = vl;
				else if (kw.equalsIgnoreCase("strict"))
					strict = vl.toLowerCase().equals("true");
				else if (kw.equalsIgnoreCase("treatas"))
					this.treatAs = vl;
				else if (kw.equalsIgnoreCase("keywords"))
					this.keywords = vl;
				else if (kw.startsWith("prop"))
					this.properties = vl;
				else if (kw.equalsIgnoreCase("validate"))
					this.validate = (vl.toLowerCase().equals("true") ? 1 : 0);
				else if (kw.equalsIgnoreCase("compileoptions"))
					this.compileOptions=parseCompileOptions(vl);
				else if (kw.equalsIgnoreCase("connection"))
					this.connection=vl;
				else if (kw.equalsIgnoreCase("restrictuser"))
					this.restrictUser=vl;
				else if (kw.equalsIgnoreCase("restrictrole"))
					this.restrictRole=vl;
				else if (kw.equalsIgnoreCase("schema"))
					this.schema=vl;
				else if (xa.getPrefix().equals("other"))
					otherOptions.put(kw, vl);
			}
		}
		else if (section.equals("input")) {
			// Each input element produces one new ParamInfo, which is appended at the end whether
			// or not a name was given.
			ParamInfo p = new ParamInfo();
			String kw;
			String vl;
			for (int i = 0; i < elem.attributes.size(); i++) {
				XmlAttribute xa = (XmlAttribute)elem.attributes.elementAt(i);
				kw = xa.getName().toLowerCase();
				vl = xa.getValue();
				// Here the "other" prefix is checked first, so other-prefixed attributes always go
				// into the field's extra attributes and never set a named field.
				if (xa.getPrefix().toLowerCase().equals("other")) {
					p.attributes.put(kw, vl);
					continue;
				}				
				// Prefix matching means "nam" also accepts "name", and "def" accepts "default".
				// Tests run in this order, so an attribute fitting two prefixes takes the earlier
				// one.
				if (kw.startsWith("desc"))
					p.description = vl;
				else if (kw.startsWith("nam"))
					p.name = vl;
				else if (kw.startsWith("req"))
					p.required = vl.toLowerCase().equals("true");
				else if (kw.startsWith("def"))
					p.defaultValue = vl;
				else if (kw.startsWith("type"))
					p.dataType = vl;
				else if (kw.startsWith("value")) {
					p.values = StringUtil3.splitList(vl, ",");
					for (int j = 0; j < p.values.size(); j++) {
						String s = (String)p.values.elementAt(j);
						s = s.trim();
						p.values.setElementAt(s, j);
					}
				}	
				else if (kw.startsWith("style"))
					p.style = vl;				
				else if (kw.equals("source") || kw.equals("src")) {
					p.source = vl;	
					// The source is kept only as the parsed name's requestId, and only when
					// neither flag is set on the parse result. Any other source is stored as null,
					// and applyInputs then skips source mapping for that input.
					ErrorResponse er = StringUtil3.parseAttributeName(p.source);
					if (er != null && !er.retryable && !er.complete) {
						p.source = er.requestId;
					}
					else
						p.source = null;
				}				
				else if (kw.equals("group"))
					p.group = vl;				
				else if (kw.startsWith("key"))
					p.key = vl.toLowerCase().equals("true");
				else if (kw.startsWith("prop"))
					p.properties = vl;
				else if (kw.startsWith("other"))
					p.other = vl;
				else if (kw.startsWith("alias"))
					p.alias = vl;
				else if (kw.startsWith("validate"))
					p.validate = (vl.toLowerCase().equals("true") ? 1 : 0);
			}
			// Inputs are kept in element order, which every renderer and applyInputs follow.
			inputs.addElement(p);
		}
		else if (section.equals("attr")) {
			// Data attribute elements accept a wider set of keywords than inputs. columnsize and
			// the three scale spellings are matched by exact name, and when several scale
			// spellings appear the last one wins.
			ParamInfo p = new ParamInfo();
			String kw;
			String pp;
			String vl;
			for (int i = 0; i < elem.attributes.size(); i++) {
				XmlAttribute xa = (XmlAttribute)elem.attributes.elementAt(i);
				kw = xa.getName().toLowerCase();
				pp = xa.getPrefix().toLowerCase();				
				vl = xa.getValue();
				if (pp.equals("other")) {
					p.attributes.put(kw, vl);
					continue;
				}
				if (kw.startsWith("desc"))
					p.description = vl;
				else if (kw.startsWith("nam"))
					p.name = vl;
				else if (kw.startsWith("style"))
					p.style = vl;				
				else if (kw.startsWith("req"))
					p.required = vl.toLowerCase().equals("true");
				else if (kw.startsWith("def"))
					p.defaultValue = vl;
				else if (kw.startsWith("type"))
					p.dataType = vl;
				else if (kw.startsWith("value")) {
					p.values = StringUtil3.splitList(vl, ",");
					for (int j = 0; j < p.values.size(); j++) {
						String s = (String)p.values.elementAt(j);
						s = s.trim();
						p.values.setElementAt(s, j);
					}
				}	
				else if (kw.startsWith("key"))
					p.key = vl.toLowerCase().equals("true");
				else if (kw.startsWith("readonly"))
					p.readOnly = vl.toLowerCase().equals("true");
				else if (kw.startsWith("normalized"))
					p.normalized = vl.toLowerCase().equals("true");
				else if (kw.startsWith("isnullable"))
					p.nullable = vl.toLowerCase().equals("true");
				else if (kw.startsWith("prop"))
					p.properties = vl;				
				else if (kw.equalsIgnoreCase("columnsize"))
					p.columnSize = vl;				
				else if (kw.equalsIgnoreCase("decimaldigits"))
					p.scale = vl;
				else if (kw.equalsIgnoreCase("numericscale"))
					p.scale = vl;
				else if (kw.equalsIgnoreCase("scale"))
					p.scale = vl;
				else if (kw.startsWith("other"))
					p.other = vl;
				else if (kw.startsWith("alias"))
					p.alias = vl;
				else if (kw.startsWith("reference"))
					p.references = vl;
				else if (kw.startsWith("validate"))
					p.validate = (vl.toLowerCase().equals("true") ? 1 : 0);				
			}
			attrs.addElement(p);
		}
		else if (section.equals("ns")) {
			// For a namespace element, "pref…" sets the prefix and "name…" sets the URI.
			NamespaceDecl2 d = new NamespaceDecl2();
			String kw;
			String vl;
			for (int i = 0; i < elem.attributes.size(); i++) {
				XmlAttribute xa = (XmlAttribute)elem.attributes.elementAt(i);
				kw = xa.getName().toLowerCase();
				vl = xa.getValue();
				if (kw.startsWith("pref"))
					d.prefix = vl;
				else if (kw.startsWith("name"))
					d.uri = vl;
			}
			// declarePrefix is called even when no prefix was given.
			d.declarePrefix(d.prefix, d.uri);
			// Prefix and URI are appended together, and only when a prefix exists, which keeps the
			// two lists the same length. The URI may still be null.
			if (d.prefix != null) {
				namespacePrefixes.addElement(d.prefix);
				namespaceUris.addElement(d.uri);
			}
		}
		else if (section.equals("output")) {
			// For outputs, "name" must match exactly, unlike the "nam" prefix accepted for inputs
			// and data attributes.
			ParamInfo p = new ParamInfo();
			String kw;
			String pp;
			String vl;
			for (int i = 0; i < elem.attributes.size(); i++) {
				XmlAttribute xa = (XmlAttribute)elem.attributes.elementAt(i);
				kw = xa.getName().toLowerCase();
				pp = xa.getPrefix().toLowerCase();
				vl = xa.getValue();
				if (pp.equals("other")) {
					p.attributes.put(kw, vl);
					continue;
				}				
				if (kw.startsWith("desc"))
					p.description = vl;
				else if (kw.equals("name"))
					p.name = vl;
				else if (kw.startsWith("type"))
					p.dataType = vl;
				else if (kw.equals("group"))
					p.group = vl;
				else if (kw.equalsIgnoreCase("columnsize"))
					p.columnSize = vl;				
				else if (kw.startsWith("other"))
					p.other = vl;
				else if (kw.startsWith("alias"))
					p.alias = vl;
			}
			outputs.addElement(p);
		}
	}

	@Override
	public void onError(String text) {
	}

	@Override
	public void onCode(int code, String text) {
	}

	@Override
	public void onList(String id, String[] names) {
	}

	@Override
	public void onDebug(String text) {
	}

	@Override
	public void onTrace(String text) {
	}

	@Override
	public void onFatal(String text) {
	}

	@Override
	public void onPair(String id, String connstring) {
	}

	@Override
	public void onUpdate(String id, String section, String connstring, boolean editable) {
	}

	@Override
	public void onNotice(String text, String connstring) {
	}
	
	/**
	 * Formats one field for the usage text. Example: name "id", description "Key", values a and b,
	 * default "a" give " id : Key", then "  :  Allowed Values : a, b", then "  :  Default : a",
	 * each line ending in a newline.
	 */
	private String describeField(ParamInfo p) {
		String u = "";
		
		u += " " + labelText(p.name) + p.description + "\n";
		if (p.values != null) {
			if (p.values.size() > 0) {
				u += " " + labelText("") + " Allowed Values : ";
				for (int j = 0; j < p.values.size(); j++) {
					if (j != 0)
						u += ", ";
					u += (String)p.values.elementAt(j);
				}
				u += "\n";
			}
		}
		if (p.defaultValue != null)
			u += " " + labelText("") + " Default : " + p.defaultValue + "\n";
		
		return u;
	}
	
	/**
	 * Appends " : " to a label. An empty label gives just the separator, which is how
	 * describeField indents its extra lines.
	 */
	private String labelText(String n) {
		return (n + " : ");
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the list itself, so changes a caller makes show up in this object's inputs.
	 */
	public Vector getInputs() {
		return inputs;
	}
	
	public Vector getNamespaceUris() {
		return namespaceUris;
	}

	public Vector getOutputs() {
		return outputs;
	}
	
	public Vector getNamespacePrefixes() {
		return namespacePrefixes;
	}
	
	/**
	 * Joins the non-empty sources of all inputs, each preceded by a space. Example: sources "a",
	 * null and "b" give " a b".
	 */
	public String joinInputNames() {
		String s = "";
		for (int i = 0; i < this.inputs.size(); i++) {
			String t = ((ParamInfo)this.getInputs().get(i)).source;
			if (t != null && !t.equals(""))
				s += " " + t;
		}
		return s;
	}
	
	//parses a place-holder request into its fully qualified meta-data elements
	public RsbItem buildRequestItem(RsbItem p, RequestContext ctx) throws ApiException2 {
		// Builds the values for a data-table call. Post data and path data are read into helper
		// items, and each data attribute is resolved, checked and stored. applyInputs then adds
		// the inputs, paging markers are passed through, and display metadata is set on the
		// request item. Any failed check throws before the bundle is returned.
		RsbItem parsedRequestItem = ctx.getRequestItem();
		// The post-data item is created when missing and enabled, and the body text parsed below
		// is written into it.
		RsbItem postdata = ctx.getOrCreateItem("_postdata");
		
		postdata.setEnabled(true);
		RsbItem pathInfo = new RsbItem("pathinfo_item");
		String pathStr = parsedRequestItem.lookupFirstValue("odata:path", false);
		// pathMatches fills pathInfo from the request path. When it matches, the output is
		// switched to the single-entry format.
		if (StringUtil3.pathMatches(pathStr, pathInfo)) {
			StringUtil3.applyOption("FormatAsEntry", ctx.options);
		}
		
		// Post data is searched under three keys in order, and only the last one, the JSON key,
		// sets the json flag for parsing.
		String postDataStr = parsedRequestItem.lookupFirstValue("odata:postdata", false);
		if (postDataStr == null) {
			postDataStr = parsedRequestItem.lookupFirstValue("atom:postdata", false);
		}
		boolean json = false;
		if (postDataStr == null)  {
			postDataStr = parsedRequestItem.lookupFirstValue("json:postdata", false);
			if (postDataStr != null)
				json = true;
		}
		if (postDataStr != null) {
			StringUtil3.fillPostData(ctx, postdata, postDataStr, json);
			StringUtil3.finishPostData(postdata);
			StringUtil3.applyOption("FormatAsEntry", ctx.options);
		}
		
		RsbItem realbundle = new RsbItem("info_item");
		
		// Gathers the requestIds of key attributes. A path default value is applied afterwards,
		// and only when exactly one key exists.
		Vector keys = new Vector();
		for (int i = 0; i < attrs.size(); i++) {
			ParamInfo par = (ParamInfo)attrs.elementAt(i);
			// Spaces are removed before parsing, but error messages quote the name as declared.
			ErrorResponse er = StringUtil3.parseAttributeName(par.name.replace(" ", ""));
			if (er == null)
				throw new ApiException2("rsb:info_check", "Info could not be processed. An invalid attribute name '" + par.name + "' was used.");
			// A key attribute is recorded before its flags are checked, so it still counts when
			// the branch below throws.
			if (par.key)
				keys.add(er.requestId);
				
			// A parse result with complete set but not retryable is rejected here. With retryable
			// set, every value found under errorMessage is checked and stored.
			if (er.retryable || er.complete) {
				if (!er.retryable)
					throw new ApiException2("rsb:info_check", "Info could not be processed. An invalid attribute name '" + par.name + "' was used.");
				//is a multi-valued attribute
				Vector vx = p.lookupValues(er.errorMessage, true);
				if (vx != null) {
					for (int z = 0; z < vx.size(); z++) {
						String val = (String)vx.get(z);
						//making sure that whatever is being sent to this field is an eligible value based on the list of acceptable values for it.
						if (par.values != null) {
							if (par.values.size() > 0) {
								// ev collects allowed values only until a match is found, so the
								// full list appears only in the error. Example: allowed a, b, c
								// and value "x" give the message "a, b, c".
								String ev = "";
								int j = 0;
								for (j = 0; j < par.values.size(); j++) {
									if (j!=0)
										ev+=", ";
									ev+=(String)par.values.elementAt(j);
									if (val.equals((String)par.values.elementAt(j))) {
										break;
									}
								}
								if (j == par.values.size())
									throw new ApiException2("rsb:info_check", "The operation " + getDisplayName() + " expects one of the following as a value for the attribute '" + par.name + "'. The eligible values are: " + ev);
							}
						}
						// The script-tag check runs when either the operation flag or this field's
						// flag resolves to true.
						if ((isValidate(validate) || isValidate(par.validate)) && !isSafeValue(val)) {
				    		throw MessageBundle.formatLocalized("rsb:info_check", "Invalid input for attribute {0} to operation {1}.", new Object[] {par.name, getDisplayName()});
						}
					}
				}
				// vx may be null here when the caller sent no values for the name.
				realbundle.setValuesFor(er.errorMessage, vx);
			} else {
				String val = null;
				// Single-valued lookup order: post data under the alias (or the name when the
				// alias is blank), then under requestId, then under errorMessage. After that the
				// call item is tried.
				val = postdata.lookupFirstValue(StringUtil3.isBlank(par.alias) ? par.name : par.alias, false);
				if (val == null) {
					val = postdata.lookupFirstValue(er.requestId, false);
				}
				if (val == null) {
					val = postdata.lookupFirstValue(er.errorMessage, false);
				}
				// A path segment captured for this attribute is copied onto the request item as
				// odatapath:requestId, whatever value is chosen below.
				if (pathInfo.getAttribute(er.requestId) != null) {
					parsedRequestItem.putValue("odatapath:" + er.requestId, pathInfo.getAttribute(er.requestId));
				}
				// The duplicate check looks at the call item even when the value already came from
				// post data, so a repeated attribute fails either way.
				if(p.countAttribute(er.requestId, true)>1){
					throw new ApiException2("rsb:info_check", "The data table " + getDisplayName() + " expects a single value for the attribute '" + par.name + "'. More than one value was provided.");
				}
				
				// The call item is used only when post data gave nothing, first under requestId
				// and then under errorMessage.
				if (val == null) {
					val = p.getAttribute(er.requestId);
				}				
				if (val == null) {
					val = p.getAttribute(er.errorMessage);
				}
				if (val != null) {
					//making sure that whatever is being sent to this field is an eligible value based on the list of acceptable values for it.
					if (par.values != null) {
						if (par.values.size() > 0) {
							String ev = "";
							int j = 0;
							for (j = 0; j < par.values.size(); j++) {											
								if (j!=0)
									ev+=", ";
								ev+=(String)par.values.elementAt(j);
								if (val.equals((String)par.values.elementAt(j))) {
									break;
								}
							}
							if (j == par.values.size())
								throw new ApiException2("rsb:info_check", "The data table " + getDisplayName() + " expects one of the following as a value for the attribute '" + par.name + "'. The eligible values are: " + ev);
						}
					}
					if ((isValidate(validate) || isValidate(par.validate)) && !isSafeValue(val)) {
			    		throw MessageBundle.formatLocalized("rsb:info_check", "Invalid input for attribute {0} to operation {1}.", new Object[] {par.name, getDisplayName()});
					}
				}
				
				// The value is stored under requestId even when it is null.
				realbundle.putValue(er.requestId, val);
			}
		}
		
		// a single unset key attribute takes the default path value
		if(keys.size()==1 && realbundle.getAttribute((String)keys.elementAt(0))==null && pathInfo.lookupFirstValue("_defaultVALUE", false)!=null) {
			parsedRequestItem.putValue("odatapath:"+(String)keys.elementAt(0), pathInfo.lookupFirstValue("_defaultVALUE", false));
		}			
		
		// No mapping string is passed, so the source-mapping step in applyInputs never supplies
		// values on this path.
		applyInputs(ctx, realbundle, p, null);
		
		// pass paging parameters of the calling request through
		String key = "rows@next";
		// A paging value already in the bundle is not overwritten by the caller's value.
		String val = p.lookupFirstValue(key, true);
		if (val != null) {
			if (realbundle.lookupFirstValue(key, false) == null)
				realbundle.putValue(key, val);
		}
		key = "iterator@key";
		val = p.lookupFirstValue(key, true);
		if (val != null) {
			if (realbundle.lookupFirstValue(key, false) == null)
				realbundle.putValue(key, val);
		}
				
		// Display metadata is written after all checks have passed, so a rejected call never gets
		// it.
		parsedRequestItem.putValue("_opname", getDisplayName());
		if (title.length() > 0)
			parsedRequestItem.setValue("rss:title", this.title);
		else
			parsedRequestItem.setValue("rss:title", getDisplayName());
			
		parsedRequestItem.setValue("rss:description", this.description);
		// A link is added only when the request has none. It uses the declared link, or else the
		// base URL with "?@html".
		if (parsedRequestItem.getAttributeCount("rss:link") == 0) {
			if (link.length() > 0)
				parsedRequestItem.setValue("rss:link", link);
			else {
				String b = StringUtil3.getBaseUrl() + "?@html";
				if(b.length()>0){	
					parsedRequestItem.setValue("rss:link", b);
				}
			}
		}

		return (realbundle);
	}
	
	//applies the input parameters (mapping the incoming RSBScript fields to meta-data fields)
	private void applyInputs(RequestContext ctx, RsbItem realbundle, RsbItem p, String mappingStr) throws ApiException2 {
		// Each input is resolved by its parse flags. With neither flag it takes one value: the
		// caller's single value, else the source mapping, else the default, else a required error.
		// With retryable set it takes all the values under one name. With complete set alone it
		// copies every caller attribute that matches the name.
		for (int i = 0; i < inputs.size(); i++) {
			ParamInfo par = (ParamInfo)inputs.elementAt(i);
			// Spaces are removed before parsing, and an input name that does not parse stops the
			// whole call.
			ErrorResponse er = StringUtil3.parseAttributeName(par.name.replace(" ", ""));
			if (er == null)
				throw MessageBundle.formatLocalized("rsb:info_check", "The inputs could not be processed. An invalid attribute name '{0}' was used.", new Object[] {par.name});
			if (!er.retryable && !er.complete) {
				String val = null;
				boolean gotOne = false;
				
				if (val == null) {
					// The count is taken under errorMessage, and a single-valued input gets
					// exactly one value from the caller.
					int cnt = p.countAttribute(er.errorMessage, true);
					// Exactly one value is taken and checked against the allowed values and the
					// script-tag rule. More than one value is an error. None at all moves on to
					// the fallbacks below.
					if (cnt == 1) {
						gotOne = true;
						val = p.getAttribute(er.errorMessage);
						if (par.values != null) {
							if (par.values.size() > 0) {
								String ev = "";
								int j = 0;
								for (j = 0; j < par.values.size(); j++) {											
									if (j != 0)
										ev += ", ";
									ev += (String)par.values.elementAt(j);
									if (val.equals((String)par.values.elementAt(j))) {
										break;
									}
								}
								if (j == par.values.size())
									throw MessageBundle.formatLocalized("rsb:info_check", "The operation {0} expects one of the following as a value for the attribute {1}'. The eligible values are: {2}.", new Object[] {getDisplayName(), par.name, ev});
							}
						}							
						if ((isValidate(validate) || isValidate(par.validate)) && !isSafeValue(val)) {
				    		throw MessageBundle.formatLocalized("rsb:info_check", "Invalid input for attribute {0} to operation {1}.", new Object[] {par.name, getDisplayName()});
						}
					} else if (cnt > 1) {
						throw MessageBundle.formatLocalized("rsb:info_check", "The operation {0} expects a single value for the attribute {1}. More than one value was provided.", new Object[] {getDisplayName(), par.name});
					}
				}
				
				// Source mapping runs only when a mapping string was passed and the source was
				// kept by onConnect. A new ValueMapper is built from the string for each such
				// input.
				if (!gotOne && !StringUtil3.isBlank(par.source)) {
					if (val == null && mappingStr != null) {
						ValueMapper vm = new ValueMapper(mappingStr);
						val = vm.lookup(par.source);
					}
					if (val != null) {
						gotOne = true;
					}
				}				
				// The default applies only after both the caller and the mapping supplied nothing.
				// Example: no caller value, mapping gives "5" and default "1" give "5".
				if (!gotOne && par.defaultValue != null) {
					val = par.defaultValue;
					gotOne = true;
				}				
				// A required input fails only when the caller, the mapping and the default all
				// supplied nothing.
				if (par.required && !gotOne) {
					throw MessageBundle.formatLocalized("rsb:info_check", "The attribute {0} is required by {1}.", new Object[] {par.name, getDisplayName()});
				}
				// Nothing is stored for an input with no value, so the bundle lacks that key
				// rather than holding null.
				if (gotOne) {
					realbundle.putValue(er.errorMessage, val);
				}
			}
			else {
				Vector vx = null;
				if (er.retryable) {
					//is a multi-valued attribute
					vx = p.lookupValues(er.errorMessage, true);
					// A required multi-valued input needs at least one value. vx may be null, and
					// then null is stored below for an optional input.
					if (par.required && (vx == null || vx.size() == 0)) {
						throw MessageBundle.formatLocalized("rsb:info_check", "The attribute {0} is required by {1}.", new Object[] {par.name, getDisplayName()});
					}
					if (vx != null) {
						for (int z = 0; z < vx.size(); z++) {
							String val = (String)vx.get(z);								
							//making sure that whatever is being sent to this field is an eligible value based on the list of acceptable values for it.
							if (par.values != null) {
								if (par.values.size() > 0) {
									String ev = "";
									int j = 0;
									for (j = 0; j < par.values.size(); j++) {											
										if (j!=0)
											ev+=", ";
										ev+=(String)par.values.elementAt(j);
										if (val.equals((String)par.values.elementAt(j))) {
											break;
										}
									}
									if (j == par.values.size())
										throw MessageBundle.formatLocalized("rsb:info_check", "The operation {0} expects one of the following as a value for the attribute {1}. The eligible values are: {2}.", new Object[] {getDisplayName(), par.name, ev});
								}
							}							
							if ((isValidate(validate) || isValidate(par.validate)) && !isSafeValue(val)) {
					    		throw MessageBundle.formatLocalized("rsb:info_check", "Invalid input for attribute {0} to operation {1}.", new Object[] {par.name, getDisplayName()});
							}
						}
					}
					realbundle.setValuesFor(er.errorMessage, vx);
				} else {
					// Every caller attribute that listMatches pairs with the declared name is
					// copied with all its values under its own name. The declared name is used
					// with its spaces kept.
					vx = p.listMatches(par.name, true);
					if (par.required && vx.size() == 0) {
						throw MessageBundle.formatLocalized("rsb:info_check", "At least one attribute matching {0} is required to call the operation {1}.", new Object[] {par.name, getDisplayName()});
					}				
					for (int j = 0; j < vx.size(); j++) {
						String s = (String)vx.elementAt(j);
						Vector vals = p.lookupValues(s, true);
						if (vals != null) {
							for (int z = 0; z < vals.size(); z++) {
								String val = (String)vals.get(z);
								//making sure that whatever is being sent to this field is an eligible value based on the list of acceptable values for it.
								if (par.values != null) {
									if (par.values.size() > 0) {
										String ev = "";
										int jj = 0;
										for (jj = 0; jj < par.values.size(); jj++) {
											// In this branch the allowed values in the error
											// message end with newlines rather than being
											// separated by commas.
											ev += (String)par.values.elementAt(jj) + "\n";
											if (val.equals((String)par.values.elementAt(jj)))
												break;
										}
										if (jj == par.values.size())
											throw MessageBundle.formatLocalized("rsb:info_check", "The operation {0} expects one of the following as a value for the attribute {1}. The eligible values are: {2}.", new Object[] {getDisplayName(), par.name, ev});
									}
								}
								if ((isValidate(validate) || isValidate(par.validate)) && !isSafeValue(val)) {
						    		throw MessageBundle.formatLocalized("rsb:info_check", "Invalid input for attribute {0} to operation {1}.", new Object[] {s, getDisplayName()});
								}
							}
						}
						// Values are stored under the matched attribute's own name, not under the
						// declared pattern.
						realbundle.setValuesFor(s, vals);
					}
				}
			}
		}
	}
	
	/**
	 * Checks and maps the caller's inputs into a new bundle, using ctx.options.path as the mapping
	 * string. It then sets display metadata on the request item and publishes the namespace
	 * declarations on the response item.
	 */
	public RsbItem buildResultItem(RsbItem p, RequestContext ctx) throws ApiException2 {
		RsbItem response = ctx.getResponseItem();
		RsbItem par = ctx.getRequestItem();
		// This mapping string lets inputs with a source attribute take values when the caller sent
		// none.
		String mappingStr = ctx.options.path;
		RsbItem realbundle = new RsbItem("info_item");
		
		//set any incoming request's fields that match up the op's properties to the result of the operation:
		applyInputs(ctx, realbundle, p, mappingStr);
		
		// This metadata is set only after applyInputs succeeds, since any failed check throws
		// first.
		par.putValue("_opname", getDisplayName());
		if (title.length() > 0)
			par.setValue("rss:title", this.title);
		else
			par.setValue("rss:title", getDisplayName());
			
		par.setValue("rss:description", this.description);
		if (par.getAttributeCount("rss:link") == 0) {
			if (link.length() > 0)
				par.setValue("rss:link", link);
			else {
				String b = StringUtil3.getBaseUrl() + "?@html";
				if(b.length()>0){
					par.setValue("rss:link", b);
				}
			}
		}
		
		// treatas is copied only when the request has none and this operation declares one.
		if (par.getAttributeCount("rss:treatas") == 0 && this.treatAs != null) {
			par.setValue("rss:treatas", this.treatAs);
		}

		new NamespaceDecl2();
		// The loop visits every declared namespace and publishes each prefix and its URI on the
		// response. The first prefix is also published alone and recorded as the operation's
		// prefix.
		for (int i = 0; i >= 0 && i < namespacePrefixes.size(); i++) {
			String pref = (String)namespacePrefixes.elementAt(i);
			String url = (String)namespaceUris.elementAt(i);
			response.addValue(pref, url);
			if (i == 0) {
				response.addValue(pref);
				this.prefix = pref;
			}
		}

		return (realbundle);
	}
	
	/**
	 * Writes the description as parallel info:* lists in the same layout that loadFields reads.
	 * Index i in every list belongs to the same field. With data attributes present only those
	 * lists are written, and namespaces, inputs and outputs are left out.
	 */
	public void saveToItem(RsbItem ci) {
		ci.putValue("info:operation", name);
		ci.putValue("info:operation@title", title);
		ci.putValue("info:operation@description", description);
		ci.putValue("info:operation@methods", methods);
		
		if (attrs.size() == 0) {
			Vector pref = new Vector();
			Vector url = new Vector();
			
			for (int i = 0; i < this.namespacePrefixes.size(); i++) {
				String p = (String)namespacePrefixes.elementAt(i);
				String u = (String)namespaceUris.elementAt(i);
				pref.add(p);
				url.add(u);
			}
			
			ci.setValuesFor("info:prefix", pref);
			ci.setValuesFor("info:prefix@ns", url);
			
			Vector names = new Vector();
			Vector des = new Vector();
			Vector defs = new Vector();
			Vector ndefs = new Vector();
			Vector srcs = new Vector();
			Vector styles = new Vector();
			Vector groups = new Vector();
			Vector types = new Vector();
			Vector others = new Vector();
			Vector aliases = new Vector();
			Vector keys = new Vector();
			Vector values = new Vector();
			Vector required = new Vector();
			
			for (int i = 0; i < inputs.size(); i++) {
				ParamInfo p = (ParamInfo)inputs.elementAt(i);
				names.add(p.name);
				des.add(p.description);
				// A null default is written as an empty default plus nulldefault "true", which
				// loadFields turns back into null. A set default pairs with "false".
				if (p.defaultValue == null) {
					defs.add("");
					ndefs.add("true");
				}
				else {
					defs.add(p.defaultValue);
					ndefs.add("false");
				}
				srcs.add(p.source);
				styles.add(p.style);
				groups.add(p.group);
				types.add(p.dataType);
				others.add(p.other);
				aliases.add(p.alias);
				keys.add(p.key ? "true" : "false");
				String tval = "";
				if (p.values != null) {
					if (p.values.size() > 0) {
						for (int j = 0; j < p.values.size(); j++) {
							if (j != 0) 
								tval += ",";
							tval += (String)p.values.elementAt(j);
						}
					}
				}					
				// Allowed values are joined with bare commas. Example: a and b become "a,b", which
				// loadFields splits and trims back into two values.
				values.add(tval);
				required.add("" + p.required);
			}
			
			ci.setValuesFor("info:input", names);
			ci.setValuesFor("info:input@description", des);
			ci.setValuesFor("info:input@default", defs);
			ci.setValuesFor("info:input@nulldefault", ndefs);
			ci.setValuesFor("info:input@source", srcs);
			ci.setValuesFor("info:input@style", styles);
			ci.setValuesFor("info:input@group", groups);
			ci.setValuesFor("info:input@datatype", types);
			ci.setValuesFor("info:input@other", others);
			ci.setValuesFor("info:input@alias", aliases);
			ci.setValuesFor("info:input@key", keys);
			ci.setValuesFor("info:input@required", required);
			ci.setValuesFor("info:input@value", values);
			
			Vector oNames = new Vector();
			Vector oDataType = new Vector();
			Vector oDes = new Vector();
			Vector oOthers = new Vector();
			Vector oAliases = new Vector();
			
			for (int i = 0; i < outputs.size(); i++) {
				ParamInfo p = (ParamInfo)outputs.elementAt(i);
				oNames.add(p.name);
				oDes.add(p.description);
				oDataType.add(p.dataType);
				oOthers.add(p.other);
				oAliases.add(p.alias);
			}
			
			ci.setValuesFor("info:output", oNames);
			ci.setValuesFor("info:output@description", oDes);
			ci.setValuesFor("info:output@datatype", oDataType);
			ci.setValuesFor("info:output@other", oOthers);
			ci.setValuesFor("info:output@alias", oAliases);
		}
		else {
			// Only name, description, style, type, other, alias, key and readonly are saved for
			// data attributes. The other attribute properties are not written.
			Vector names = new Vector();
			Vector des = new Vector();
			Vector styles = new Vector();
			Vector types = new Vector();
			Vector others = new Vector();
			Vector aliases = new Vector();
			Vector keys = new Vector();
			Vector values = new Vector();
			Vector ronly = new Vector();
			
			for (int i = 0; i < attrs.size(); i++) {
				ParamInfo p = (ParamInfo)attrs.elementAt(i);
				names.add(p.name);
				des.add(p.description);
				styles.add(p.style);
				types.add(p.dataType);
				others.add(p.other);
				aliases.add(p.alias);
				keys.add(p.key ? "true" : "false");
				ronly.add(p.readOnly ? "true" : "false");
				String tval = "";
				if (p.values != null) {
					if (p.values.size() > 0) {
						for (int j = 0; j < p.values.size(); j++) {
							if (j != 0) 
								tval += ",";
							tval += (String)p.values.elementAt(j);
						}
					}
				}					
				values.add(tval);
			}
			
			ci.setValuesFor("info:attr", names);
			ci.setValuesFor("info:attr@description", des);
			ci.setValuesFor("info:attr@style", styles);
			ci.setValuesFor("info:attr@datatype", types);
			ci.setValuesFor("info:attr@other", others);
			ci.setValuesFor("info:attr@alias", aliases);
			ci.setValuesFor("info:attr@key", keys);
			ci.setValuesFor("info:attr@readonly", ronly);
		}
	}
	
	/**
	 * Renders the description as an info XML element. Optional attributes are written only when
	 * not blank, and required is written as "True" or "False". Data attributes, when present,
	 * replace the namespace, input and output elements.
	 */
	public String toInfoXml() {
		String resp = "";
		
		resp += "<info xmlns:rsb=\"http://www.rssbus.com/ns?RsbOps/v2/\" ";
		resp += "xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\" ";
		resp += "title=\"" + title + "\"";
		resp += " methods=\"" + methods + "\"";
		resp += " description=\"" + getDescription() + "\">\n";
		
		if (attrs.size() == 0) {
			for (int i = 0; i < this.namespacePrefixes.size(); i++) {
				String p = (String)namespacePrefixes.elementAt(i);
				String u = (String)namespaceUris.elementAt(i);
				resp += "<ns prefix=\"" + p + "\" name=\"" + u + "\"/>\n";
			}
			
			for (int i = 0; i < inputs.size(); i++) {
				ParamInfo p = (ParamInfo)inputs.elementAt(i);
				resp += "<input name=\"" + p.name + "\" ";
				resp += "description=\"" + StringUtil3.escapeXml(p.description) + "\" ";
				if (!StringUtil3.isBlank(p.defaultValue))
					resp += "default=\"" + StringUtil3.escapeXml(p.defaultValue) + "\" ";
				if (!StringUtil3.isBlank(p.source))
					resp += "source=\"" + p.source + "\" ";
				if (!StringUtil3.isBlank(p.style))
					resp += "style=\"" + p.style + "\" ";
				if (!StringUtil3.isBlank(p.group))
					resp += "group=\"" + p.group + "\" ";
				if (!StringUtil3.isBlank(p.dataType))
					resp += "xs:type=\"" + p.dataType + "\" ";
				if (!StringUtil3.isBlank(p.other))
					resp += "other=\"" + p.other + "\" ";
				if (!StringUtil3.isBlank(p.alias))
					resp += "alias=\"" + p.alias + "\" ";
				if (p.key)
					resp += "key=\"true\" ";
				if (p.values != null) {
					if (p.values.size() > 0) {
						resp += "values=\"";
						for (int j = 0; j < p.values.size(); j++) {
							if (j != 0) 
								resp += ",";
							resp += (String)p.values.elementAt(j);
						}
						resp += "\" ";
					}
				}					
				// Capitalised booleans here differ from the lowercase "true" that toJson and
				// saveToItem write.
				String req = (p.required ? "True" : "False");
				resp += "required=\"" + req + "\" ";
				resp += "/>\n";
			}

			for (int i = 0; i < outputs.size(); i++) {
				ParamInfo p = (ParamInfo)outputs.elementAt(i);
				resp += "<output name=\"" + p.name + "\" ";
				if (!StringUtil3.isBlank(p.dataType))
					resp += "xs:type=\"" + p.dataType + "\" ";
				if (!StringUtil3.isBlank(p.other))
					resp += "other=\"" + p.other + "\" ";
				if (!StringUtil3.isBlank(p.alias))
					resp += "alias=\"" + p.alias + "\" ";
				resp += "description=\"" + p.description + "\"/>\n";
			}
		}
		else {
			for (int i = 0; i < attrs.size(); i++) {
				ParamInfo p = (ParamInfo)attrs.elementAt(i);
				resp += "<attr name=\"" + StringUtil3.escapeXml(p.name) + "\" ";
				resp += "description=\"" + StringUtil3.escapeXml(p.description) + "\" ";
				if (!StringUtil3.isBlank(p.style))
					resp += "style=\"" + p.style + "\" ";
				if (!StringUtil3.isBlank(p.dataType))
					resp += "xs:type=\"" + p.dataType + "\" ";
				if (!StringUtil3.isBlank(p.columnSize))
					resp += "columnsize=\"" + p.columnSize + "\" ";
				if (!StringUtil3.isBlank(p.other))
					resp += "other=\"" + p.other + "\" ";
				if (!StringUtil3.isBlank(p.alias))
					resp += "alias=\"" + p.alias + "\" ";
				if (p.key)
					resp += "key=\"true\" ";
				if (p.values != null) {
					if (p.values.size() > 0) {
						resp += "values=\"";
						for (int j = 0; j < p.values.size(); j++) {
							if (j != 0) 
								resp += ",";
							resp += StringUtil3.escapeXml((String)p.values.elementAt(j));
						}
						resp += "\" ";
					}
				}
				resp += "/>\n";
			}
		}
		
		resp += "</info>";
		return resp;
	}
	
	/**
	 * Renders the description as a JSON object whose "name" comes from the title. Unlike
	 * toInfoXml, the attrs, inputs and outputs arrays are always all present, and each may be
	 * empty.
	 */
	public String toJson() {
		String resp = "";
		
		resp += "{\"name\":\"" + JsonEscaper.escapeJson(title) + "\",";
		resp += "\"description\":\"" + JsonEscaper.escapeJson(getDescription()) + "\",";
		resp += "\"methods\":[";
		// The comma-separated methods string becomes a JSON array. Example: "GET,POST" gives
		// ["GET","POST"].
		String[] methodNames = ByteUtil.split(methods, ",", true, false);
		for(int i=0;i<methodNames.length;i++){
			if(i>0){
				resp += ",";
			}
			resp += "\""+JsonEscaper.escapeJson(methodNames[i])+"\"";			
		}
		resp += "],";
					
		resp += "\"attrs\": [";
			
		
		for (int i = 0; i < attrs.size(); i++) {
			if(i>0){
				resp += ",";
			}
			ParamInfo p = (ParamInfo)attrs.elementAt(i);
			resp += "{\"name\":\"" + JsonEscaper.escapeJson(p.name) + "\"";
			resp += ",\"description\":\"" + JsonEscaper.escapeJson(p.description) + "\"";
			resp += ",\"alias\":\"" + JsonEscaper.escapeJson(p.alias) + "\"";
			// key is written as a JSON boolean.
			resp += ",\"key\":" + (p.key?"true":"false")+"";
			resp += ",\"type\":\"" + JsonEscaper.escapeJson(p.dataType) + "\"";
			if (p.values != null) {
				if (p.values.size() > 0) {
					resp += ",\"values\": [";
					for (int j = 0; j < p.values.size(); j++) {
						if (j != 0) 
							resp += ",";
						resp += "\"" + JsonEscaper.escapeJson((String)p.values.elementAt(j)) + "\"";
					}
					resp += "]";
				}
			}
			resp += "}";
		}
		resp+="],";
			
		resp+="\"inputs\": [";		
		for (int i = 0; i < inputs.size(); i++) {
			if(i>0){
				resp += ",";
			}
			ParamInfo p = (ParamInfo)inputs.elementAt(i);
			resp += "{\"name\":\"" + JsonEscaper.escapeJson(p.name) + "\"";
			resp += ",\"description\":\"" + JsonEscaper.escapeJson(p.description) + "\"";
			resp += ",\"default\":\"" + JsonEscaper.escapeJson(p.defaultValue) + "\"";
			resp += ",\"source\":\"" + JsonEscaper.escapeJson(p.source) + "\"";
			resp += ",\"alias\":\"" + JsonEscaper.escapeJson(p.alias) + "\"";
			resp += ",\"key\":" + (p.key?"true":"false")+"";
			String req = (p.required ? "true" : "false");
			// required is written as a quoted string, not a JSON boolean like key.
			resp += ",\"required\":\"" + req + "\"";
			resp += ",\"type\":\"" + JsonEscaper.escapeJson(p.dataType) + "\"";
			if (p.values != null) {
				if (p.values.size() > 0) {
					resp += ",\"values\": [";
					for (int j = 0; j < p.values.size(); j++) {
						if (j != 0) 
							resp += ",";
						resp += "\"" + JsonEscaper.escapeJson((String)p.values.elementAt(j)) + "\"";
					}
					resp += "]";
				}
			}
			resp += "}";
		}
		resp+="],";
			
		resp+="\"outputs\": [";
		for (int i = 0; i < outputs.size(); i++) {
			if(i>0){
				resp += ",";
			}
			ParamInfo p = (ParamInfo)outputs.elementAt(i);
			resp += "{\"name\":\"" + JsonEscaper.escapeJson(p.name) + "\"";				
			resp += ",\"description\":\"" + JsonEscaper.escapeJson(p.description) + "\"";
			resp += ",\"alias\":\"" + JsonEscaper.escapeJson(p.alias) + "\"";
			resp += ",\"type\":\"" + JsonEscaper.escapeJson(p.dataType) + "\"";
			resp+= "}";
		}
		resp+="]";
		resp += "}";
		
		return resp;
	}
	
	/**
	 * Renders the description back into the element form that onConnect parses. It writes every
	 * list, whether or not data attributes exist, and uses attribute names that onConnect's prefix
	 * tests accept.
	 */
	public String toRsbXml(){
		String resp = "";
		resp += "<rsb:info ";
		if (!StringUtil3.isBlank(title))
			resp += "title=\"" + title + "\" ";
		if (!StringUtil3.isBlank(description))
			resp += "description=\"" + description + "\" ";
		if (!StringUtil3.isBlank(url))
			resp += "url=\"" + url + "\" ";
		if (!StringUtil3.isBlank(style))
			resp += "style=\"" + style + "\" ";
		if (!StringUtil3.isBlank(link))
			resp += "link=\"" + link + "\" ";
		if (strict)
			resp += "strict=\"true\" ";
		if (!StringUtil3.isBlank(treatAs))
			resp += "treatas=\"" + treatAs + "\" ";
		if (!StringUtil3.isBlank(keywords))
			resp += "keywords=\"" + keywords + "\" ";
		if (!StringUtil3.isBlank(properties))
			resp += "properties=\"" + properties + "\" ";
		if (!StringUtil3.isBlank(connection))
			resp += "connection=\"" + connection + "\" ";
		if (!StringUtil3.isBlank(restrictUser))
			resp += "restrictuser=\"" + restrictUser + "\" ";
		if (!StringUtil3.isBlank(restrictRole))
			resp += "restrictrole=\"" + restrictRole + "\" ";
		// validate is written only when it was set, so an unset flag stays unset after a round
		// trip through onConnect.
		if (validate != -1)
			resp += "validate=\"" + (validate == 1 ? "true" : "false") + "\" ";
		resp += ">\n";
			
		for (int i = 0; i < this.namespacePrefixes.size(); i++) {
			String p = (String)namespacePrefixes.elementAt(i);
			String u = (String)namespaceUris.elementAt(i);
			// The attribute "pref" fits onConnect's "pref" prefix test for namespace prefixes.
			resp += "<ns pref=\"" + p + "\" name=\"" + u + "\"/>\n";
		}
			
		for (int i = 0; i < inputs.size(); i++) {
			ParamInfo p = (ParamInfo)inputs.elementAt(i);
				
			resp += "<input name=\"" + p.name + "\" ";
			resp += "description=\"" + StringUtil3.escapeXml(p.description) + "\" ";
			if (!StringUtil3.isBlank(p.defaultValue))
				resp += "default=\"" + StringUtil3.escapeXml(p.defaultValue) + "\" ";
			if (!StringUtil3.isBlank(p.source))
				resp += "source=\"" + p.source + "\" ";
			if (!StringUtil3.isBlank(p.style))
				resp += "style=\"" + p.style + "\" ";
			if (!StringUtil3.isBlank(p.group))
				resp += "group=\"" + p.group + "\" ";
			if (!StringUtil3.isBlank(p.dataType))
				resp += "xs:type=\"" + p.dataType + "\" ";
			if (!StringUtil3.isBlank(p.other))
				resp += "other=\"" + p.other + "\" ";
			if (!StringUtil3.isBlank(p.alias))
				resp += "alias=\"" + p.alias + "\" ";
			if (!StringUtil3.isBlank(p.properties))
				resp += "properties=\"" + p.properties + "\" ";
			if (p.key)
				resp += "key=\"true\" ";
			if (p.validate != -1)
				resp += "validate=\"" + (p.validate == 1 ? "true" : "false") + "\" ";
			if (p.values != null) {
				if (p.values.size() > 0) {
					resp += "values=\"";
					for (int j = 0; j < p.values.size(); j++) {
						if (j != 0) 
							resp += ",";
						resp += (String)p.values.elementAt(j);
					}
					resp += "\" ";
				}
			}					
			String req = (p.required ? "True" : "False");
			resp += "required=\"" + req + "\" ";
			resp += "/>\n";
		}
			
		for (int i = 0; i < attrs.size(); i++) {
			ParamInfo p = (ParamInfo)attrs.elementAt(i);
			resp += "<attr name=\"" + StringUtil3.escapeXml(p.name) + "\" ";
			resp += "description=\"" + StringUtil3.escapeXml(p.description) + "\" ";
			if (!StringUtil3.isBlank(p.style))
				resp += "style=\"" + p.style + "\" ";
			if (!StringUtil3.isBlank(p.dataType))
				resp += "xs:type=\"" + p.dataType + "\" ";
			if (!StringUtil3.isBlank(p.other))
				resp += "other=\"" + p.other + "\" ";
			if (!StringUtil3.isBlank(p.alias))
				resp += "alias=\"" + p.alias + "\" ";
			if (!StringUtil3.isBlank(p.properties))
				resp += "properties=\"" + p.properties + "\" ";
			if (!StringUtil3.isBlank(p.columnSize))
				resp += "columnsize=\"" + p.columnSize + "\" ";
			if (!StringUtil3.isBlank(p.scale))
				resp += "scale=\"" + p.scale + "\" ";
			if (!StringUtil3.isBlank(p.references))
				resp += "reference=\"" + p.references + "\" ";
			if (!StringUtil3.isBlank(p.defaultValue))
				resp += "default=\"" + StringUtil3.escapeXml(p.defaultValue) + "\" ";
			if (p.key)
				resp += "key=\"true\" ";
			if (p.readOnly)
				resp += "readonly=\"true\" ";
			if (p.values != null) {
				if (p.values.size() > 0) {
					resp += "values=\"";
					for (int j = 0; j < p.values.size(); j++) {
						if (j != 0) 
							resp += ",";
						resp += StringUtil3.escapeXml((String)p.values.elementAt(j));
					}
					resp += "\" ";
				}
			}
			String req = (p.required ? "True" : "False");
			resp += "required=\"" + req + "\" ";
			resp += "/>\n";
		}

		for (int i = 0; i < outputs.size(); i++) {
			ParamInfo p = (ParamInfo)outputs.elementAt(i);
			resp += "<output name=\"" + p.name + "\" ";						
			if (!StringUtil3.isBlank(p.dataType))
				resp += "xs:type=\"" + p.dataType + "\" ";				
			if (!StringUtil3.isBlank(p.group))
				resp += "group=\"" + p.group + "\" ";				
			if (!StringUtil3.isBlank(p.columnSize))
				resp += "columnsize=\"" + p.columnSize + "\" ";				
			if (!StringUtil3.isBlank(p.other))
				resp += "other=\"" + p.other + "\" ";
			if (!StringUtil3.isBlank(p.alias))
				resp += "alias=\"" + p.alias + "\" ";
			resp += "description=\"" + p.description + "\"/>\n";
		}
		
		resp += "</rsb:info>";
		
		return resp;
	}
	
	/**
	 * Parses "key=value" pairs separated by semicolons. Keys are trimmed and lowercased, values
	 * are trimmed, and pairs without "=" are dropped. Example: "Debug = on; x=" gives debug→"on"
	 * and x→"". Blank input returns null.
	 */
	private HashMap<String,String> parseCompileOptions(String ss) {
		if (!StringUtil3.isBlank(ss)) {
			HashMap<String,String> h = new HashMap();
			String[] arr = ss.split(";");
			for (String u : arr) {
				if (!StringUtil3.isBlank(u)) {
					String k = "";
					String v = "";
					int ix = u.indexOf('=');
					if (ix > -1) {
						String t = u.substring(0, ix).trim();
						// A pair ending right after "=" keeps the empty value instead of calling
						// substring past the end.
						if (ix + 1 < u.length()) {
							v = u.substring(ix + 1).trim();
						}
						h.put(t.toLowerCase(), v);
					}
				}
			}
			return h;
		}
		return null;
	}
	
	/**
	 * Lookup ignores case because stored keys are lowercase. It returns null when no options were
	 * parsed, the name is blank, or the key is missing.
	 */
	public String getCompileOption(String n) {
		if (compileOptions != null && !StringUtil3.isBlank(n)) {
			if (compileOptions.containsKey(n.toLowerCase()))
				return compileOptions.get(n.toLowerCase());
		}
		return null;
	}
		
	/**
	 * Gives the fallback only when the option is missing. An option set to an empty string is
	 * returned as is.
	 */
	public String getCompileOptionOr(String n, String d) {
		String x = getCompileOption(n);
		if (x == null) {
			return d;
		}
		return x;
	}
	
	/**
	 * Chooses which row kinds writeResponse emits, using the TYPE_ constants.
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Sets the wildcard pattern that writeResponse matches field names against.
	 */
	public void setFilter(String filter){
		this.filter = filter;
	}
	
	/**
	 * A null or empty argument is ignored and the current methods stay.
	 */
	public void setMethods(String methods)
	{
		if (methods != null && !methods.equals("")){
		this.methods = methods;
		}
	}

	public String getMethods()
	{
		return methods;
	}
	
	/**
	 * Checks a caller value only for the two tag openings below. It is used when validation
	 * resolves to true for the operation or the field.
	 */
	private static boolean isSafeValue(String val) {
		if (val == null)
			return true;
		// "<script" and "<iframe" are both seven characters long, so shorter values are accepted
		// without being normalized.
		if (val.length() < 7)
			return true;
		
		// The tags are searched for in the normalized text, not in the raw value.
		String s = StringUtil3.normalize(val);
		if (s.contains("<script") || s.contains("<iframe"))
			return false;
		
		return true;
	}
}
