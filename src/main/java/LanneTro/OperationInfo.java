/*
 * Holds one operation's metadata: its inputs, outputs, data attributes and namespace pairs, plus
 * operation-level settings such as title, methods, validation mode and compile options. The
 * metadata comes from one of two places: the element callbacks while an info definition is parsed
 * by loadFromString or loadFromFile, or the info:* values of an item, read by the second
 * constructor and written back by writeOperationInfo. The same lists are then rendered in several
 * forms by respond: usage text, info XML, JSON, a spreadsheet workbook, gadget XML, a phone form
 * page, or a series of records. prepareRequest and buildInfoItem use the lists to check and gather
 * request values into a new item. A non-empty attributes list switches most renderers into a
 * data-attribute mode in which outputs and namespaces are left out.
 */
package LanneTro;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class handles the information associated with operations. It
 * builds both the usage information and the annotation data for the rsb item
 */
public class OperationInfo implements DocumentHandler
{
	/**
	 * Type values choose which record groups respond emits. Type 0 emits a summary record, inputs,
	 * namespaces and outputs; 1 emits only inputs; 2 only outputs; 3 only namespaces. Namespaces
	 * and outputs appear only while no data attributes are defined, and attribute records are
	 * emitted for every type.
	 */
	public static int TYPE_SUMMARY = 0;
	public static int TYPE_INPUT = 1;

	/**
	 * Aliases the input type (1). The type field itself starts at 0, the summary type, not at this
	 * value.
	 */
	public static int TYPE_DEFAULT = TYPE_INPUT;

	public static int TYPE_NAMESPACE = 3;

	public static int TYPE_OUTPUT = 2;

	/**
	 * Used only when useDefaultNotes is set: respond joins these sentences, each followed by one
	 * space, and uses the result in place of the description.
	 */
	private static String[] HELP_TEXT = {
		"This service does not define any meta-information (see the keyword rsb:info in RSBScript guide).",
		"Please encourage the administrator of this service to describe the API of this service.",
		"Simple meta-information not only clarifies the usage but also facilitates calling the service using software tools."
	};

	/**
	 * Name mask that respond applies to attribute, input and output records; only matching names
	 * are emitted. The default "*" is passed to NameUtils.matchesMask for every name.
	 */
	String namePattern = "*";

	/**
	 * Each of these lists holds ColumnInfo4 entries in declaration order. Both load methods
	 * replace them with fresh lists before parsing.
	 */
	Vector inputs = null;
	Vector outputs = null;
	/**
	 * When this list is non-empty, usage text, writeOperationInfo and toInfoXml describe only
	 * these attributes. respond still emits inputs whose names were not already emitted as
	 * attributes, but drops namespaces and outputs. toInfoJson writes all three lists.
	 */
	public Vector attributes = null;
	/**
	 * These two lists are paired by index: entry i of namespacePrefixes goes with entry i of
	 * namespaceUris. The ns handler always adds to both together. The load methods do not reset
	 * them, so repeated loads append more pairs.
	 */
	Vector namespacePrefixes = null;
	Vector namespaceUris = null;

	public String title = "";
	String link = "";
	String keywords = "";
	String defaultPrefix = "";
	public String description = "";
	String methods = "";
	String style = "";
	/**
	 * treatAs and url stay null unless an info element sets them. respond passes them through
	 * unchanged, and buildInfoItem copies treatAs only when it is non-null.
	 */
	String treatAs = null;

	String url = null;
	String properties = "";

	String name = "";
	/**
	 * Starts at 0, the summary type, until setType changes it.
	 */
	int type = 0;
	boolean strict = false;
	/**
	 * -1 means no per-operation setting, so resolveValidate falls back to the validate flag. The
	 * info element's validate attribute sets 1 for "true" (any case) and 0 for anything else.
	 */
	int validateMode = -1;
	boolean validate = false;
	/**
	 * Stays null until an info element carries a compileoptions attribute. parseCompileOptions
	 * then fills it with lower-cased keys, and getCompileOption relies on that.
	 */
	private HashMap<String, String> compileOptions;

	public String connection = "";
	public String restrictUser = "";

	public String restrictRole = "";

	/**
	 * Filled from info-element attributes with the other prefix, keyed by the lower-cased local
	 * name. respond emits each entry as other:key on the summary record.
	 */
	public Hashtable otherProperties = new Hashtable();
	public boolean useDefaultNotes = false;
	/**
	 * Assigned by each load method before parsing starts, because onElementStart reads the current
	 * element's attributes through parser.context.
	 */
	private Document2 parser = null;

	/**
	 * Starts with five empty lists and the given name. Every other field keeps its declared
	 * default until a load method or setter changes it.
	 */
	public OperationInfo(String name)
	{
		super();
		inputs = new Vector();
		outputs = new Vector();
		attributes = new Vector();
		namespacePrefixes = new Vector();
		namespaceUris = new Vector();

		this.name = name;
	}

	/**
	 * Reads back what writeOperationInfo stores. The info:operation value becomes the name and
	 * must be present, or a FunctionException is thrown. A missing title, description or methods
	 * value becomes "" so later length() and concatenation calls work on a string.
	 */
	public OperationInfo(ODataAnnotations params) throws FunctionException
	{
		super();
		inputs = new Vector();
		outputs = new Vector();
		attributes = new Vector();
		namespacePrefixes = new Vector();
		namespaceUris = new Vector();

		name = params.getString("info:operation", false);
		title = params.getString("info:operation@title", false);
		description = params.getString("info:operation@description", false);
		methods = params.getString("info:operation@methods", false);

		if (name == null)
		{
			throw new FunctionException("info","Info was not found in the item specified.");
		}

		if (title == null) title = "";
		if (description == null) description = "";
		if (methods == null) methods = "";

		// Loaded in this order. Each call appends to its own list, and an item without info:attr
		// values leaves attributes empty, which keeps the object out of data-attribute mode.
		loadAttributes(params,"input");
		loadAttributes(params,"output");

		loadAttributes(params,"attr");
	}

	/**
	 * Set the default validate flag
	 * 
	 * @param validate
	 */
	public void setValidate(boolean validate)
	{
		this.validate = validate;
	}

	/**
	 * Maps a tri-state mode to a boolean. For example, -1 with validate true gives true, 1 gives
	 * true, and 0 gives false regardless of the flag.
	 */
	private boolean resolveValidate(int validateMode)
	{
		if (validateMode == -1) 
		{
			return validate;
		}
		else
		{
			return validateMode == 1;
		}
	}

	/* 
	 * Return the name of the operation
	 */
	public String getName()
	{
		return name;
	}

	/* 
	 * Return a name suitable for display
	 */
	private String getDisplayName()
	{
		// The title replaces the name only when the name is exactly "RSBOperation" and the title
		// is non-empty. Otherwise the stored name is shown even if a title exists.
		if (!NameUtils.isEmpty(title) && name.equals("RSBOperation"))
		{
			return title;
		}
		else
		{
			return name;
		}
	}

	/**
	 * Load the inputs from the specified RSBItem
	 * @param item
	 */
	private void loadAttributes(ODataAnnotations item, String attrSource) throws FunctionException
	{
		// Chooses the key prefix and the destination list from attrSource. An unknown source
		// throws before any value is read, so no list is changed.
		ColumnInfo4 input = null;
		String namedItems = "info:input";
		Vector destination = null;

		if (attrSource.equals("input"))
		{
			namedItems = "info:input";
			destination = inputs;
		}
		else if (attrSource.equals("output"))
		{
			namedItems = "info:output";
			destination = outputs;
		}
		else if (attrSource.equals("attr"))
		{
			namedItems = "info:attr";
			destination = attributes;
		}
		else
		{
			throw new FunctionException("internal_error","Invalid Attr type specified in Info.");
		}

		// Every field is a separate multi-value list read under the prefix plus "@field"; for
		// example, info:input@description holds one description per input.
		Vector names = item.getValues(namedItems,false);
		Vector descriptions = item.getValues(namedItems + "@description",false);
		Vector defaults = item.getValues(namedItems + "@default",false);
		Vector nullDefaults = item.getValues(namedItems + "@nulldefault",false);
		Vector values = item.getValues(namedItems + "@value",false);
		Vector sources = item.getValues(namedItems + "@source",false);
		Vector styles = item.getValues(namedItems + "@style",false);
		Vector groups = item.getValues(namedItems + "@group",false);
		Vector dataTypes = item.getValues(namedItems + "@datatype",false);
		Vector others = item.getValues(namedItems + "@other",false);
		Vector aliases = item.getValues(namedItems + "@alias",false);
		Vector requiredFlags = item.getValues(namedItems + "@required",false);

		// All attribute lists are matched by index to names. A list that is shorter than names, or
		// null, leaves that field at its ColumnInfo4 default for the remaining entries. Without
		// names there is nothing to load.
		if (names == null) return;
		for (int i = 0; i < names.size(); i++)
		{
			// A fresh ColumnInfo4 for each name, so a field whose list is too short keeps the
			// ColumnInfo4 default rather than a value from an earlier entry.
			input = new ColumnInfo4();
			input.name = (String) names.elementAt(i);

			if (descriptions != null && descriptions.size() > i)
			{
				input.description = (String) descriptions.elementAt(i);
			}
			if (defaults != null && defaults.size() > i)
			{
				input.defaultValue = (String) defaults.elementAt(i);
			}
			// Must follow the default step: "true" discards the default just read. This is why
			// writeOperationInfo's pair of "" plus nulldefault "true" comes back as a null default
			// instead of "".
			if (nullDefaults != null && nullDefaults.size() > i)
			{
				input.defaultValue = ((String) nullDefaults.elementAt(i)).equals("true") ? null : input.defaultValue;
			}
			if (sources != null && sources.size() > i)
			{
				input.source = (String) sources.elementAt(i);
			}
			if (styles != null && styles.size() > i)
			{
				input.style = (String) styles.elementAt(i);
			}
			if (groups != null && groups.size() > i)
			{
				input.group = (String) groups.elementAt(i);
			}
			if (dataTypes != null && dataTypes.size() > i)
			{
				input.dataType = (String) dataTypes.elementAt(i);
			}

			if (others != null && others.size() > i)
			{
				input.other = (String) others.elementAt(i);
			}

			if (aliases != null && aliases.size() > i)
			{
				input.alias = (String) aliases.elementAt(i);
			}

			if (requiredFlags != null && requiredFlags.size() > i)
			{
				// Only "true", in any case, marks the entry required; any other text leaves it
				// optional.
				input.required = ((String) requiredFlags.elementAt(i)).toLowerCase().equals("true");
			}

			if (values != null && values.size() > i)
			{
				// The comma-joined list is split and each part trimmed. For example, "a, b ,c"
				// becomes [a, b, c], matching what writeOperationInfo joined.
				input.values = NameUtils.splitValues((String) values.elementAt(i),",");

				for (int z = 0; z < input.values.size(); z++)
				{
					String value = (String) input.values.elementAt(z);
					input.values.setElementAt(value.trim(),z);
				}
			}

			destination.add(input);
		}
	}

	/**
	 * Builds one worksheet row with two string cells, the escaped name and value, for the input
	 * block of the workbook.
	 */
	private StringBuffer buildExcelRow(String name, String value)
	{
		StringBuffer builder = new StringBuffer();

		builder.append("\n   <Row ss:AutoFitHeight='0'>");
		builder.append("\n    <Cell><Data ss:Type='String'>" + NameUtils.escapeValue(name) + "</Data></Cell>");
		builder.append("\n    <Cell><Data ss:Type='String'>" + NameUtils.escapeValue(value) + "</Data></Cell>");
		builder.append("\n   </Row>");

		return builder;
	}

	/**
	 * Create the simple text usage information
	 */
	private String buildUsageInfo()
	{
		// Builds the plain-text usage page: a header block, then either the required, optional and
		// output sections or a single data-attribute section. Each section heading is written only
		// when it has at least one entry.
		String data = "";
		int hasOptional = 0;
		int hasRequired = 0;

		String requiredAttrs = "";
		String optionalAttrs = "";

		data += "\n\n";
		data += " Usage Info \n";
		data += "-------------\n";
		data += "\n";

		data += " " + label("Name") + getDisplayName() + "\n";
		data += " " + label("Description") + description + "\n";
		data += " " + label("Methods") + methods + "\n";

		// No attributes means operation mode, so inputs are split by their required flag and
		// outputs follow. Otherwise only the data attributes are listed.
		if (attributes.size() == 0)
		{
			ColumnInfo4 Attr = null;
			int i = 0;
			for (i = 0; i < inputs.size(); i++)
			{
				Attr = (ColumnInfo4) inputs.elementAt(i);

				// The text is collected in two buffers so that all required inputs print before
				// any optional input, whatever their declaration order. The 0/1 flags decide
				// whether each heading is printed.
				if (!Attr.required)
				{
					optionalAttrs += formatParameter(Attr);
					hasOptional = 1;
				}
				else
				{
					hasRequired = 1;
					requiredAttrs += formatParameter(Attr);
				}
			}

			if (hasRequired != 0)
			{
				data += "\n";
				data += " Required Input Attributes ";
				data += "\n---------------------------\n";
				data += "\n";
				data += requiredAttrs;
			}

			if (hasOptional != 0)
			{
				data += "\n";
				data += " Optional Input Attributes ";
				data += "\n---------------------------\n";
				data += "\n";
				data += optionalAttrs;
			}

			for (i = 0; i < outputs.size(); i++)
			{
				// The heading is written inside the loop on the first pass, so no output heading
				// appears when there are no outputs.
				if (i == 0)
				{
					data += "\n";
					data += " Output Attributes ";
					data += "\n-------------------\n";
					data += "\n";
				}

				Attr = (ColumnInfo4) outputs.elementAt(i);
				data += formatParameter(Attr);
			}
		}
		else
		{
			for (int i = 0; i < attributes.size(); i++)
			{
				if (i == 0)
				{
					data += "\n";
					data += " Data Attributes ";
					data += "\n-------------------\n";
					data += "\n";
				}

				ColumnInfo4 Attr = (ColumnInfo4) attributes.elementAt(i);
				data += formatParameter(Attr);
			}
		}

		return data;
	}

	/**
	 * Builds a spreadsheet XML workbook with a table of input names and values and a web query.
	 * The query posts those values to the service and fills a named result range. option is
	 * appended to the base URL to choose the response format.
	 */
	private String buildExcelWorkbook(ODataAnnotations item, String option)
	{
		Vector names = new Vector();
		Vector values = new Vector();

		int rows_count = outputs.size();
		// rows_count is the column width of the result range: one column per declared output, or
		// 10 when none are declared.
		if (rows_count == 0) rows_count = 10;

		String r_url = NameUtils.baseUrl() + "?" + option;
		String inputso = "";
		boolean firstOne = true;

		//Add exposed inputs
		Vector exposed = item.listNames("*");
		// First collects every value of each non-"@" name in the current request input. A name
		// with three values therefore gets three rows and three placeholders.
		for (int n = 0; n < exposed.size(); n++)
		{
			String name = (String) exposed.elementAt(n);

			if (!name.startsWith("@"))
			{
				Vector vals = item.getValues(name,true);
				for (int i = 0; i < vals.size(); i++)
				{
					names.add(name);
					values.add((String) vals.elementAt(i));

					// Pairs are joined with &amp; rather than a bare ampersand because the post
					// string is written into XML element text.
					if (!firstOne) inputso += "&amp;";
					String escapedName = NameUtils.escapeValue(name);
					// For every value of every non-"@" item in the current input, a placeholder
					// pair is added to the POST string. The suffix is the value's 1-based row,
					// which matches the Parameter names written below.
					inputso += escapedName + "=[&quot;" + escapedName + names.size() + "&quot;,&quot;" + escapedName + "&quot;]";

					firstOne = false;
				}
			}
		}

		for (int n = 0; n < inputs.size(); n++)
		{
			ColumnInfo4 buffer = (ColumnInfo4) inputs.elementAt(n);
			// Declared inputs are added next when their column is found, is neither required nor
			// read-only, and is either required itself or has a default. Names already taken from
			// the request are skipped, so each name appears once.
			ColumnInfo3 Attr = NameUtils.findColumn(buffer.name);

			//Optional non-readonly params
			if (Attr == null) continue;
			else if (Attr.required || Attr.readOnly) continue;
			else if (!buffer.required && buffer.defaultValue == null) continue;
			else if (names.contains(buffer.name)) continue;

			names.add(buffer.name);
			// A required input without a default still gets a row, with an empty value for the
			// user to fill in.
			values.add(buffer.defaultValue == null ? "" : buffer.defaultValue);

			if (!firstOne) inputso += "&amp;";
			String escapedName = NameUtils.escapeValue(buffer.name);
			inputso += escapedName + "=[&quot;" + escapedName + names.size() + "&quot;,&quot;" + escapedName + "&quot;]";

			firstOne = false;
		}

		// The result range starts three rows below the last name row. With two names, the header
		// is row 1, the names are rows 2 and 3, and the range is row 3 + 2 + 1 = 6, leaving rows 4
		// and 5 blank.
		int base_row = 3 + names.size() + 1;
		StringBuffer buffer = new StringBuffer();

		buffer.append("\n<?xml version='1.0'?>");
		buffer.append("\n<?mso-application progid='Excel.Sheet'?>");
		buffer.append("\n<Workbook xmlns='urn:schemas-microsoft-com:office:spreadsheet'");
		buffer.append("\n xmlns:o='urn:schemas-microsoft-com:office:office'");
		buffer.append("\n xmlns:x='urn:schemas-microsoft-com:office:excel'");
		buffer.append("\n xmlns:ss='urn:schemas-microsoft-com:office:spreadsheet'");
		buffer.append("\n xmlns:html='http://www.w3.org/TR/REC-html40'>");

		buffer.append("\n <DocumentProperties xmlns='urn:schemas-microsoft-com:office:office'>");
		buffer.append("\n  <Author>ExampleCo Excel Generator</Author>");
		buffer.append("\n  <LastAuthor>ExampleCo Excel Generator</LastAuthor>");
		buffer.append("\n  <Created>" + NameUtils.timestamp() + "</Created>");
		buffer.append("\n  <Company>ExampleCo</Company>");
		buffer.append("\n  <Version>12.00</Version>");
		buffer.append("\n </DocumentProperties>");

		buffer.append("\n <Styles>");
		buffer.append("\n  <Style ss:ID='s82'>");
		buffer.append("\n   <Borders>");
		buffer.append("\n    <Border ss:Position='Bottom' ss:LineStyle='Continuous' ss:Weight='1' />");
		buffer.append("\n   </Borders>");
		buffer.append("\n   <Font ss:FontName='Calibri' x:Family='Swiss' ss:Size='11' ss:Color='#000000' ss:Bold='1'/>");
		buffer.append("\n  </Style>");
		buffer.append("\n  <Style ss:ID='s83'>");
		buffer.append("\n   <Borders>");
		buffer.append("\n    <Border ss:Position='Bottom' ss:LineStyle='Continuous' ss:Weight='1' />");
		buffer.append("\n   </Borders>");
		buffer.append("\n   <Font ss:FontName='Calibri' x:Family='Swiss' ss:Size='11' ss:Color='#000000' ss:Italic='1'/>");
		buffer.append("\n  </Style>");
		buffer.append("\n </Styles>");
		buffer.append("\n");

		// The display name is used unescaped both as the sheet name and inside the range and
		// formula references. The references only resolve if both places use the same text.
		buffer.append("\n <Worksheet ss:Name='" + getDisplayName() + "'>");
		buffer.append("\n  <Names>");
		buffer.append("\n   <NamedRange ss:Name='RSSBus_Result_Range' ss:RefersTo='=" + getDisplayName() + "!R" + base_row + "C1:R" + base_row
				+ "C" + rows_count + "'/>");
		buffer.append("\n  </Names>");

		buffer.append("\n  <Table ss:ExpandedColumnCount='40' ss:ExpandedRowCount='80' x:FullColumns='1' x:FullRows='1' ss:DefaultRowHeight='15'>");

		for (int i = 0; i < names.size(); i++)
		{
			// The header row is written only before the first name, so a workbook without names
			// has no header and an empty table. The 25 blank cells carry the bottom-border style
			// across the row.
			if (i == 0)
			{
				buffer.append("\n   <Row ss:AutoFitHeight='0'>");
				buffer.append("\n    <Cell ss:StyleID='s82'><Data ss:Type='String'>Input Parameters</Data></Cell>");
				buffer
						.append("\n    <Cell ss:StyleID='s83'><Data ss:Type='String'>(Please enable data connections to retrieve data from the service.)</Data></Cell>");

				//blank cells to extend underline across the row
				for (int e = 0; e < 25; e++)
				{
					buffer.append("\n    <Cell ss:StyleID='s83'/>");
				}

				buffer.append("\n   </Row>");
			}

			buffer.append(buildExcelRow((String) names.elementAt(i),(String) values.elementAt(i)));
		}
		buffer.append("\n  </Table>");

		// The query table refreshes on open. It posts inputso to r_url and loads the first table
		// of the response into the named range declared above.
		buffer.append("\n  <QueryTable xmlns='urn:schemas-microsoft-com:office:excel'>");
		buffer.append("\n   <RefreshOnFileOpen/>");
		buffer.append("\n   <Name>RSSBus_Result_Range</Name>");
		buffer.append("\n   <AutoFormatFont/>");
		buffer.append("\n   <AutoFormatPattern/>");
		buffer.append("\n   <QuerySource>");
		buffer.append("\n    <QueryType>Web</QueryType>");
		buffer.append("\n    <EnableRedirections/>");
		buffer.append("\n    <RefreshedInXl9/>");
		buffer.append("\n    <URLString x:HRef='" + r_url + "'/>");
		buffer.append("\n    <WebPostString>" + inputso + "</WebPostString>");
		buffer.append("\n    <HTMLTables>");
		buffer.append("\n     <Number>1</Number>");
		buffer.append("\n    </HTMLTables>");
		buffer.append("\n    <VersionLastEdit>3</VersionLastEdit>");
		buffer.append("\n    <VersionLastRefresh>3</VersionLastRefresh>");

		String value = "";
		// One parameter per name row. The Name is the escaped name plus i+1, the same suffix as
		// the placeholders. The formula points at row i+2, column 2, the value cell, because row 1
		// is the header. For example, the second name, "x", gets parameter "x2" and formula R3C2.
		for (int i = 0; i < names.size(); i++)
		{
			value = (String) names.elementAt(i);

			buffer.append("\n    <Parameter>");
			buffer.append("\n     <Name>" + NameUtils.escapeValue(value) + (i + 1) + "</Name>");
			buffer.append("\n     <SQLType>Character</SQLType>");
			buffer.append("\n     <ParameterType>Formula</ParameterType>");
			buffer.append("\n     <Formula>" + getDisplayName() + "!R" + (i + 2) + "C2</Formula>");
			buffer.append("\n     <NonDefaultName/>");
			buffer.append("\n     <RefreshOnChange/>");
			buffer.append("\n    </Parameter>");
		}

		buffer.append("\n   </QuerySource>");
		buffer.append("\n  </QueryTable>");
		buffer.append("\n </Worksheet>");
		buffer.append("\n</Workbook>");

		return buffer.toString();
	}

	/**
	 * Builds a mobile HTML form page. The title and description come first, then input fields with
	 * required ones shown directly and optional ones in a collapsible block, then a submit button.
	 */
	private String buildPhonePage() throws FunctionException
	{
		StringBuffer html = new StringBuffer();

		String theTitle = "";
		// title starts as "" and the constructors and loaders never set it to null, so the display
		// name is used only if a caller assigns null.
		if (title != null)
		{
			theTitle = title;
		}
		else
		{
			theTitle = getDisplayName();
		}

		html.append(HtmlPage.begin(theTitle));

		html.append("<div data-role=\"page\">\n");
		html.append("  <div data-role=\"header\">\n");
		html.append("    <h1>").append(theTitle).append("</h1>\n");
		html.append("  </div>\n");
		html.append("  <p>").append(description).append("</p>\n");

		StringBuffer required = new StringBuffer();
		StringBuffer optional = new StringBuffer();

		ColumnInfo4 ac;
		for (int i = 0; i < inputs.size(); i++)
		{
			ac = (ColumnInfo4) inputs.elementAt(i);
			ColumnInfo3 Attr = NameUtils.findColumn(ac.name);

			//Optional non-readonly params
			if (Attr == null) continue;
			else if (Attr.required || Attr.readOnly) continue;

			// Field ids use the input's index in the full list, so they stay unique even when
			// earlier inputs were skipped. Inputs with no known column, or whose column is
			// required or read-only, get no field.
			String inp = HtmlPage.field(ac.name,"id" + i,ac.style,ac.defaultValue,ac.description,ac.values);

			if (ac.required)
			{
				required.append(inp);
			}
			else
			{
				optional.append(inp);
			}
		}

		// The form posts back to the service's base URL with the @phone option.
		html.append("  <form action=\"")
		.append(NameUtils.baseUrl() + "?@" + "phone").append("\" method=\"post\">\n");
		if (required.length() > 0)
		{
			html.append("    <h3>Required Parameters</h3>\n");
			html.append(required);
		}

		if (optional.length() > 0)
		{
			html.append("    <div data-role=\"collapsible\" data-collapsed=\"true\">\n");
			html.append("      <h3>Optional Parameters</h3>\n");

			html.append(optional);

			html.append("</div>\n"); //collapsible div
		}

		html.append("    <div data-role=\"fieldcontain\">\n");
		html.append("      <button type=\"submit\" data-theme=\"a\">Submit</button>\n");
		html.append("    </div>\n"); //row
		html.append("  </form>\n");
		html.append(HtmlPage.end());

		return html.toString();
	}

	/**
	 * Load the info definition from the specified text.
	 * 
	 * @param input
	 */
	public void loadFromString(String input)
	{
		// Empty input changes nothing. Otherwise the three column lists are replaced and a
		// validating parse drives onElementStart to refill them. Any exception ends the load
		// silently, keeping whatever entries were added before it.
		if (NameUtils.isEmpty(input)) return;

		inputs = new Vector();
		outputs = new Vector();
		attributes = new Vector();

		try
		{
			parser = new Document2(this,this);
			parser.setValidating(true);
			parser.parse(input);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * The argument is tried first as a file path and, failing that, as the definition text itself.
	 * The same list resets as loadFromString apply.
	 */
	public void loadFromFile(String input)
	{
		if (NameUtils.isEmpty(input)) return;

		inputs = new Vector();
		outputs = new Vector();
		attributes = new Vector();

		try
		{
			parser = new Document2(this,this);
			parser.setValidating(true);

			try 
			{
				File f = new File(input);
				// Returns right after a file parse so the path string is not also parsed as text.
				// If the existence check or the file parse throws, control falls through to the
				// text parse.
				if (f.exists())
				{
					parser.parseFile(input);
					return;
				}
			}
			catch (Exception e)
			{
			}

			//Not a readable file: treat the input as the info text itself
			parser.parse(input);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Chooses an output by session.options.format. Each named format writes its rendering to the
	 * output stream and returns. Any other format, or none, emits metadata as records through the
	 * current output and session items.
	 */
	public void respond(RequestContext session) throws FunctionException
	{
		if (session.options.format != null && session.options.format.equals("infocon"))
		{
			String usage = buildUsageInfo();
			session.options.output = StringUtil4.toStream(usage);

			return;
		}
		else if (session.options.format != null && session.options.format.equals("wsdl"))
		{
			// The WSDL generator receives this object and the current request input, so it reads
			// the same lists that the other renderers use.
			String wsdl = new WsdlGenerator().generateWsdl(this,session.currentInput());
			session.options.output = StringUtil4.toStream(wsdl);

			return;
		}
		else if (session.options.format != null && session.options.format.equals("googlegadgetinfo"))
		{
			String xml = buildGadgetXml();

			// The content type is set only when the request has an _httpheaders item; otherwise
			// the XML is still written, just without the header.
			if (session.getItem("_httpheaders") != null)
				session.getItem("_httpheaders").setValue("Content-Type","application/xml");

			session.options.output = StringUtil4.toStream(xml);

			return;
		}
		else if (session.options.format != null && session.options.format.equals("iqy"))
		{
			// "@html" is the default result format for the workbook's web query; the ex_non_rss
			// option switches it to "@html-x".
			String option = "@html";
			if(NameUtils.hasOption("ex_non_rss", session.options))
			{
				option = "@html-x";
			}
			
			String xml = buildExcelWorkbook(session.currentInput(), option);

			if (session.getItem("_httpheaders") != null)
			{
				session.getItem("_httpheaders").setValue("Content-Type","application/vnd.ms-excel");
				// The download name is the display name plus ".xml", so the browser saves the
				// workbook as an attachment.
				session.getItem("_httpheaders").setValue("Content-Disposition","attachment; filename=" + getDisplayName() + ".xml");
			}

			session.options.output = StringUtil4.toStream(xml);
			return;
		}
		else if (session.options.format != null && session.options.format.equals("infoxml"))
		{
			String xml = toInfoXml();
			session.options.output = StringUtil4.toStream(xml);

			return;
		}
		else if (session.options.format != null && session.options.format.equals("info-j"))
		{
			session.getItem("_httpheaders")
			.setValue("Content-Type","application/json;charset=utf-8");

			String json = toInfoJson();
			session.options.output = StringUtil4.toStream(json);

			return;
		}
		else if (session.options.format != null && session.options.format.equals("phoneinfo"))
		{
			String phonepage = buildPhonePage();
			session.options.output = StringUtil4.toStream(phonepage);

			return;
		}

		// The record path. Title and description fall back to generated text when empty, and these
		// values go both to the output item and to the summary record.
		String infotitle = "";
		String infodescription = "";
		if (title != null && !title.equals(""))
		{
			infotitle = title;
		}
		else
		{
			infotitle = getDisplayName();
		}

		if (description != null && !description.equals(""))
		{
			infodescription = description;
		}
		else
		{
			infodescription = "Usage information for the operation " + getDisplayName() + ".";
		}

		// When set, this replaces the description resolved above, even a non-empty one, with the
		// help sentences.
		if (useDefaultNotes)
		{
			infodescription = "";

			for (int i = 0; i < HELP_TEXT.length; i++)
			{
				infodescription += HELP_TEXT[i] + " ";
			}
		}

		// These output-item values are set for every type, before any records are emitted.
		ODataAnnotations info = session.currentOutput();
		info.setValue("rss:title",infotitle);
		info.setValue("rss:description",infodescription);
		info.setValue("info:methods",methods);
		info.setValue("info:keywords",keywords);
		info.setValue("info:url",url);
		info.setValue("info:treatas",treatAs);
		info.setValue("info:properties",properties);
		info.setValue("info:connection",connection);
		info.setValue("info:restrictuser",restrictUser);
		info.setValue("info:restrictrole",restrictRole);

		// irec is one shared session record. It is refilled and passed to notifyCurrent once per
		// emitted entry, and it carries the info namespace declaration for all of them.
		ODataAnnotations irec = session.currentSession();
		irec.declareNamespace("info","http://www.rssbus.com/ns?RsbOps/v2/info");

		if (type == TYPE_SUMMARY)
		{
			// The summary record is filled without a prior clear, so it also carries whatever irec
			// already held when respond was called.
			irec.setValue("info:type","summary");
			irec.setValue("info:name",infotitle);
			irec.setValue("info:title",infotitle);
			irec.setValue("info:description",infodescription);
			irec.setValue("info:methods",methods);
			irec.setValue("info:keywords",keywords);
			irec.setValue("info:url",url);
			irec.setValue("info:treatas",treatAs);
			irec.setValue("info:properties",properties);

			irec.setValue("info:connection",connection);
			irec.setValue("info:restrictuser",restrictUser);
			irec.setValue("info:restrictrole",restrictRole);

			String key = "";
			String value = "";
			for (Enumeration iter = otherProperties.keys(); iter.hasMoreElements(); )
			{
				key = (String) iter.nextElement();
				value = (String) otherProperties.get(key);
				irec.setValue("other:" + key,value);
			}

			session.notifyCurrent(irec);
		}

		ColumnInfo4 Ac = null;
		// Names emitted as data attributes are remembered so that the input loop below skips
		// inputs of the same name.
		Vector attrsAdded = new Vector();
		if (attributes.size() != 0)
		{
			for (int i = 0; i < attributes.size(); i++)
			{
				// The record is cleared before each entry so that fields from the previous entry,
				// such as info:value or other:* keys, are not carried into this one.
				irec.clearMatching("*");
				Ac = (ColumnInfo4) attributes.elementAt(i);

				if (NameUtils.matchesMask(Ac.name,namePattern))
				{
					irec.setValue("info:type","data");
					irec.setValue("info:name",Ac.name);
					attrsAdded.add(Ac.name);
					irec.setValue("info:datatype",Ac.dataType);
					irec.setValue("info:description",Ac.description);
					irec.setValue("info:required",(Ac.required ? "true" : "false") + "");
					irec.setValue("info:iskey",(Ac.key) + "");
					irec.setValue("info:isreadonly",(Ac.readOnly) + "");

					irec.setValue("info:normalized",(Ac.normalized) + "");
					irec.setValue("info:isnullable",(Ac.nullable) + "");
					irec.setValue("info:properties",Ac.properties);
					irec.setValue("info:columnsize",Ac.columnSize);
					irec.setValue("info:other",Ac.other);
					irec.setValue("info:alias",Ac.alias);
					irec.setValue("info:scale",Ac.scale);
					irec.setValue("info:references",Ac.references);

					if (Ac.values != null && Ac.values.size() > 0)
					{
						irec.setValues("info:value",Ac.values);
					}

					// info:default is always written, as null when there is no default, so every
					// attribute record has the key.
					if (Ac.defaultValue != null)
					{
						irec.setValue("info:default",Ac.defaultValue);
					}
					else
					{
						irec.setValue("info:default",(String) null);
					}

					String key = "";
					String value = "";
					for (Enumeration iter = Ac.otherProperties.keys(); iter.hasMoreElements(); )
					{
						key = (String) iter.nextElement();
						value = (String) Ac.otherProperties.get(key);
						irec.setValue("other:" + key,value);
					}

					session.notifyCurrent(irec);
				}
			}
		}

		if (type == TYPE_SUMMARY || type == TYPE_INPUT)
		{
			for (int i = 0; i < inputs.size(); i++)
			{
				irec.clearMatching("*");
				Ac = (ColumnInfo4) inputs.elementAt(i);

				// An input is emitted only if it matches the mask and was not already emitted as
				// an attribute.
				boolean isColumnAdded = attrsAdded.contains(Ac.name);
				if (NameUtils.matchesMask(Ac.name,namePattern) && !isColumnAdded)
				{
					irec.setValue("info:type","input");
					irec.setValue("info:name",Ac.name);
					irec.setValue("info:datatype",Ac.dataType);
					irec.setValue("info:description",Ac.description);
					irec.setValue("info:required",(Ac.required ? "true" : "false") + "");
					irec.setValue("info:group",Ac.group + "");

					irec.setValue("info:source",Ac.source);
					irec.setValue("info:style",Ac.style);
					irec.setValue("info:other",Ac.other);
					irec.setValue("info:alias",Ac.alias);

					if (Ac.values != null && Ac.values.size() > 0)
					{
						irec.setValues("info:value",Ac.values);
					}

					if (Ac.defaultValue != null)
					{
						irec.setValue("info:default",Ac.defaultValue);
					}
					else
					{
						irec.setValue("info:default",(String) null);
					}

					String key = "";
					String value = "";
					for (Enumeration iter = Ac.otherProperties.keys(); iter.hasMoreElements(); )
					{
						key = (String) iter.nextElement();
						value = (String) Ac.otherProperties.get(key);
						irec.setValue("other:" + key,value);
					}

					session.notifyCurrent(irec);
				}
			}
		}

		// Namespace and output records are emitted only in operation mode, that is, with no data
		// attributes.
		if (attributes.size() == 0)
		{
			if (type == TYPE_SUMMARY || type == TYPE_NAMESPACE)
			{
				for (int i = 0; i < namespacePrefixes.size(); i++)
				{
					irec.clearMatching("*");

					String prefix = (String) namespacePrefixes.elementAt(i);
					String uri = (String) namespaceUris.elementAt(i);

					irec.setValue("info:prefix",prefix);
					irec.setValue("info:namespace",uri);
					irec.setValue("info:type","namespace");

					session.notifyCurrent(irec);
				}
			}

			int p = 0;
			int n = 0;
			if (type == TYPE_SUMMARY || type == TYPE_OUTPUT)
			{
				for (int i = 0; i < outputs.size(); i++)
				{
					n = 0;
					irec.clearMatching("*");
					Ac = (ColumnInfo4) outputs.elementAt(i);

					if (NameUtils.matchesMask(Ac.name,namePattern))
					{
						String prefix = "";
						String name = Ac.name;

						// A name with a colon is split at the first colon: "ns1:item" gives prefix
						// "ns1" and name "item". A name without one takes the first declared
						// prefix, if any, and is emitted as "prefix:name".
						if ((p = name.indexOf(':')) != -1)
						{
							prefix = name.substring(0,p);
							name = name.substring(p + 1);
						}
						else if (namespacePrefixes.size() > 0)
						{
							prefix = (String) namespacePrefixes.elementAt(0);
						}

						irec.setValue("info:type","output");
						irec.setValue("info:name",(prefix.length() == 0 ? "" : prefix + ":") + name);
						irec.setValue("info:datatype",Ac.dataType);
						irec.setValue("info:description",Ac.description);
						irec.setValue("info:columnsize", Ac.columnSize);
						irec.setValue("info:other", Ac.other);
						irec.setValue("info:alias", Ac.alias);

						// The prefix is looked up in the declared pairs. If the loop ends without
						// a break, n equals the list size, and the fixed anonymous namespace is
						// written instead. An empty prefix writes no info:ns at all.
						if (!NameUtils.isEmpty(prefix))
						{
							for (n = 0; n < namespacePrefixes.size(); n++)
							{
								String entry = (String) namespacePrefixes.elementAt(n);
								if (prefix.equals(entry))
								{
									irec.setValue("info:ns",(String) namespaceUris.elementAt(n));
									break;
								}
							}

							if (n == namespacePrefixes.size())
							{
								irec.setValue("info:ns","http://www.rssbus.com/ns?RsbOps/v2/anonymous/");
							}
						}

						String key = "";
						String value = "";
						for (Enumeration iter = Ac.otherProperties.keys(); iter.hasMoreElements(); )
						{
							key = (String) iter.nextElement();
							value = (String) Ac.otherProperties.get(key);
							irec.setValue("other:" + key,value);
						}

						session.notifyCurrent(irec);
					}
				}
			}
		}
	}

	/**
	 * Build an XML document conforming to Google Gadget specification from the input schema.
	 */
	private String buildGadgetXml()
	{
		// Builds gadget module XML. The header carries fixed size, author and icon values, then
		// one user preference per input, then a content element that points at the service with
		// the @igoogle option.
		String height = "600";
		String width = "800";
		String author = "ExampleCo Gadget Generator";
		String authorEmail = "info@exampleco.example";
		String scrolling = "true";
		String icon = "http://exampleco.example/favicon.ico";
		String titleUrl = "http://www.exampleco.example";

		String data = "";
		String urlPrefix = NameUtils.baseUrl();
		String dataUrl = urlPrefix + "?@igoogle";

		data += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
		data += "\n\t<Module>";
		data += "\n\t\t<ModulePrefs title=\"" + title + "\"";
		data += "\n\t\t\t title_url=\"" + titleUrl + "\"";
		data += "\n\t\t\t height=\"" + height + "\"";
		data += "\n\t\t\t width=\"" + width + "\"";
		data += "\n\t\t\t author=\"" + author + "\"";
		data += "\n\t\t\t author_email=\"" + authorEmail + "\"";
		data += "\n\t\t\t scrolling=\"" + scrolling + "\">";

		data += "\n\t\t\t<Icon>" + icon + "</Icon>";
		data += "\n\t\t</ModulePrefs>";

		for (int i = 0; i < inputs.size(); i++)
		{
			ColumnInfo4 Attr = (ColumnInfo4) inputs.elementAt(i);

			String eValue = null;
			String dataType = "string";
			String required = "false";
			String enums = "";

			if (Attr.required) required = "true";
			// An input with allowed values becomes an enum preference with one EnumValue child per
			// value. Any other input is a plain string preference closed as an empty element.
			if (Attr.values != null && Attr.values.size() > 0)
			{
				for (int e = 0; e < Attr.values.size(); e++)
				{
					enums += "\n\t\t\t<EnumValue value=\"" + Attr.values.elementAt(e) + "\"/>";
				}

				dataType = "enum";
			}

			data += "\n\t\t<UserPref name=\"" + Attr.name + "\" display_name=\"" + Attr.description + "\"";
			data += " datatype=\"" + dataType + "\"";
			data += " default_value=\"" + Attr.defaultValue + "\"";
			data += " required=\"" + required;

			if (enums.length() > 0)
			{
				data += "\">" + enums + "\n\t\t</UserPref>";
			}
			else
			{
				data += "\"/>";
			}
		}

		data += "\n\t\t<Content preferred_width=\"" + width + "\" preferred_height=\"" + height + "\" type=\"url\" href=\"" + dataUrl + "\"/>";

		data += "\n\t</Module>";

		return data;
	}

	/**
	 * Only element starts carry data for this handler; this callback and the other document
	 * callbacks below do nothing.
	 */
	@Override
	public void onCdata(String cdata)
	{
	}

	@Override
	public void onDoctype(String cdata)
	{
	}

	@Override
	public void onElementStart(String namespace, String name, String prefix, boolean attrsAvailable)
	{
		// Reads the current element's attributes from the parser context and dispatches on the
		// element name: info, input, attr, ns and output. Any other element is ignored.
		XmlNode2 session = parser.context;
		Attribute4 attr = null;
		ColumnInfo4 info = null;
		String key = "";
		String kss = "";
		String vss = "";

		if (name.equals("info"))
		{
			// Keys are lower-cased, and several branches match by prefix: "desc" accepts
			// "description", "prop" accepts "properties". The first branch that matches wins, so
			// branch order decides which field a key sets.
			for (int i = 0; i < session.extras.size(); i++)
			{
				attr = (Attribute4) session.extras.elementAt(i);
				key = attr.getName().toLowerCase();
				vss = attr.getValue();

				if (key.startsWith("desc"))
				{
					this.description = vss;
				}
				else if (key.startsWith("url"))
				{
					this.url = vss;
				}
				else if (key.startsWith("title"))
				{
					this.title = vss;
				}
				else if (key.startsWith("style"))
				{
					this.style = vss;
				}
				else if (key.equals("link"))
				{
					this.link = vss;
				}
				else if (key.equalsIgnoreCase("strict"))
				{
					this.strict = vss.toLowerCase().equals("true");
				}
				else if (key.equalsIgnoreCase("treatas"))
				{
					this.treatAs = vss;
				}
				else if (key.equalsIgnoreCase("keywords"))
				{
					this.keywords = vss;
				}
				else if (key.startsWith("prop"))
				{
					this.properties = vss;
				}
				else if (key.equalsIgnoreCase("validate"))
				{
					// Stores 1 for "true" in any case and 0 otherwise, which overrides the
					// validate flag in resolveValidate.
					validateMode = vss.toLowerCase().equals("true") ? 1 : 0;
				}
				else if (key.equalsIgnoreCase("compileoptions"))
				{
					compileOptions = parseCompileOptions(vss);
				}
				else if (key.equalsIgnoreCase("connection"))
				{
					connection = vss;
				}
				else if (key.equalsIgnoreCase("restrictuser"))
				{
					this.restrictUser = vss;
				}
				else if (key.equalsIgnoreCase("restrictrole"))
				{
					this.restrictRole = vss;
				}
				else if (attr.getPrefix().equals("other"))
				{
					// Reached only when the local name matched none of the branches above, so an
					// other-prefixed attribute whose local name matches one of them sets that
					// field instead.
					otherProperties.put(key,vss);
				}
			}
		}
		else if (name.equals("input"))
		{
			// For inputs, the other prefix is tested first, so other:* attributes go to
			// otherProperties whatever their local name.
			info = new ColumnInfo4();

			for (int i = 0; i < session.extras.size(); i++)
			{
				attr = (Attribute4) session.extras.elementAt(i);

				key = attr.getName().toLowerCase();
				kss = attr.getPrefix().toLowerCase();
				vss = attr.getValue();

				if (kss.toLowerCase().equals("other"))
				{
					info.otherProperties.put(key,vss);
				}
				else if (key.startsWith("desc"))
				{
					info.description = vss;
				}
				else if (key.startsWith("nam"))
				{
					info.name = vss;
				}
				else if (key.startsWith("req"))
				{
					info.required = vss.toLowerCase().equals("true");
				}
				else if (key.startsWith("def"))
				{
					info.defaultValue = vss;
				}
				else if (key.startsWith("type"))
				{
					info.dataType = vss;
				}
				else if (key.startsWith("value"))
				{
					info.values = NameUtils.splitValues(vss,",");

					for (int j = 0; j < info.values.size(); j++)
					{
						String value = (String) info.values.elementAt(j);
						info.values.setElementAt(value.trim(),j);
					}
				}
				else if (key.startsWith("style"))
				{
					info.style = vss;
				}

				else if (key.equals("source") || key.equals("src"))
				{
					// The raw source is resolved to a column. It becomes that column's
					// description, or null when no column is found or the column is required or
					// read-only.
					info.source = vss;
					ColumnInfo3 Attr = NameUtils.findColumn(info.source);

					if (Attr == null || Attr.required || Attr.readOnly)
					{
						info.source = null;
					}
					else
					{
						info.source = Attr.description;
					}
				}
				else if (key.equals("group"))
				{
					info.group = vss;
				}
				else if (key.startsWith("key"))
				{
					info.key = vss.toLowerCase().equals("true");
				}
				else if (key.startsWith("prop"))
				{
					info.properties = vss;
				}

				else if (key.startsWith("other"))
				{
					info.other = vss;
				}
				else if (key.startsWith("alias"))
				{
					info.alias = vss;
				}
				else if (key.startsWith("validate"))
				{
					info.validate = vss.toLowerCase().equals("true") ? 1 : 0;
				}

			}

			// Each element is appended once all of its attributes are read, so list order follows
			// document order.
			inputs.addElement(info);
		}
		else if (name.equals("attr"))
		{
			// Data attribute elements accept more keys than inputs: read-only, normalized,
			// nullable, column size, scale and references.
			info = new ColumnInfo4();

			for (int i = 0; i < session.extras.size(); i++)
			{
				attr = (Attribute4) session.extras.elementAt(i);

				key = attr.getName().toLowerCase();
				kss = attr.getPrefix().toLowerCase();
				vss = attr.getValue();

				if (kss.equals("other"))
				{
					info.otherProperties.put(key,vss);
				}
				else if (key.startsWith("desc"))
				{
					info.description = vss;
				}
				else if (key.startsWith("nam"))
				{
					info.name = vss;
				}
				else if (key.startsWith("style"))
				{
					info.style = vss;
				}
				else if (key.startsWith("req"))
				{
					info.required = vss.toLowerCase().equals("true");
				}
				else if (key.startsWith("def"))
				{
					info.defaultValue = vss;
				}
				else if (key.startsWith("type"))
				{
					info.dataType = vss;
				}
				else if (key.startsWith("value"))
				{
					info.values = NameUtils.splitValues(vss,",");

					for (int j = 0; j < info.values.size(); j++)
					{
						String value = (String) info.values.elementAt(j);
						info.values.setElementAt(value.trim(),j);
					}
				}
				else if (key.startsWith("key"))
				{
					info.key = vss.toLowerCase().equals("true");
				}
				else if (key.startsWith("readonly"))
				{
					info.readOnly = vss.toLowerCase().equals("true");
				}
				else if (key.startsWith("normalized"))
				{
					info.normalized = vss.toLowerCase().equals("true");
				}
				else if (key.startsWith("isnullable"))
				{
					info.nullable = vss.toLowerCase().equals("true");
				}
				else if (key.startsWith("prop"))
				{
					info.properties = vss;
				}
				else if (key.equalsIgnoreCase("columnsize"))
				{
					info.columnSize = vss;
				}
				else if (key.equalsIgnoreCase("decimaldigits") ||
						key.equalsIgnoreCase("numericscale") ||
						key.equalsIgnoreCase("scale"))
				{
					// Any of the three names sets the same scale field; if more than one appears,
					// the last one read wins.
					info.scale = vss;
				}

				else if (key.startsWith("other"))
				{
					info.other = vss;
				}

				else if (key.startsWith("alias"))
				{
					info.alias = vss;
				}
				else if (key.startsWith("reference"))
				{
					info.references = vss;
				}
				else if (key.startsWith("validate"))
				{
					info.validate = vss.toLowerCase().equals("true") ? 1 : 0;
				}

			}

			attributes.addElement(info);
		}
		else if (name.equals("ns"))
		{
			// Reads the prefix from an attribute starting with "pref" and the URI from one
			// starting with "name".
			XmlNamespace2 ns = new XmlNamespace2();

			for (int i = 0; i < session.extras.size(); i++)
			{
				attr = (Attribute4) session.extras.elementAt(i);

				key = attr.getName().toLowerCase();
				vss = attr.getValue();

				if (key.startsWith("pref"))
				{
					ns.prefix = vss;
				}
				else if (key.startsWith("name"))
				{
					ns.uri = vss;
				}
			}

			ns.define(ns.prefix,ns.uri);

			// A pair is recorded only when a prefix was given; the URI may still be null. Both
			// lists are appended together to keep their indexes paired.
			if (ns.prefix != null)
			{
				namespacePrefixes.addElement(ns.prefix);
				namespaceUris.addElement(ns.uri);
			}
		}
		else if (name.equals("output"))
		{
			// Output elements take the name only from the exact key "name", unlike inputs and
			// attributes, which accept any key starting with "nam".
			info = new ColumnInfo4();

			for (int i = 0; i < session.extras.size(); i++)
			{
				attr = (Attribute4) session.extras.elementAt(i);

				key = attr.getName().toLowerCase();
				kss = attr.getPrefix().toLowerCase();
				vss = attr.getValue();

				if (kss.equals("other"))
				{
					info.otherProperties.put(key,vss);
				}
				else if (key.startsWith("desc"))
				{
					info.description = vss;
				}
				else if (key.equals("name"))
				{
					info.name = vss;
				}
				else if (key.startsWith("type"))
				{
					info.dataType = vss;
				}
				else if (key.equals("group"))
				{
					info.group = vss;
				}
				else if (key.equalsIgnoreCase("columnsize"))
				{
					info.columnSize = vss;
				}

				else if (key.startsWith("other"))
				{
					info.other = vss;
				}
				else if (key.startsWith("alias"))
				{
					info.alias = vss;
				}

			}

			outputs.addElement(info);
		}

	}

	@Override
	public void onElementEnd(String name)
	{
	}

	@Override
	public void onError(int level, String info)
	{
	}

	@Override
	public void onAttributes(String element, String[] attributes)
	{
	}

	@Override
	public void onEntity(String entity)
	{
	}

	@Override
	public void onNotation(String notation)
	{
	}

	@Override
	public void onNamespace(String text)
	{
	}

	@Override
	public void onPair(String key, String value)
	{
	}

	@Override
	public void onEmptyElement(String namespace, String name, String prefix, boolean attrsAvailable)
	{
	}

	@Override
	public void onPrefixMapping(String prefix, String uri)
	{
	}

	/**
	 * Formats one entry as an indented line, plus optional allowed-value and default lines. For
	 * example, name "id" with values a and b gives " id : desc" and "  :  Allowed Values : a, b".
	 */
	private String formatParameter(ColumnInfo4 Attr)
	{
		String pData = "";
		pData += "";
		pData += " " + label(Attr.name) + Attr.description + "\n";

		//Allowed values
		if (Attr.values != null && Attr.values.size() > 0)
		{
			pData += " " + label("") + " Allowed Values : ";

			for (int i = 0; i < Attr.values.size(); i++)
			{
				if (i != 0) pData += ", ";
				pData += (String) Attr.values.elementAt(i);
			}

			pData += "\n";
		}

		//Default value
		if (Attr.defaultValue != null)
		{
			pData += " " + label("") + " Default : " + Attr.defaultValue + "\n";
		}

		return pData;
	}

	/**
	 * All labels end in " : ". label("") is used to indent the continuation lines under an entry.
	 */
	private String label(String value)
	{
		return value + " : ";
	}

	/**
	 * Stays "" until buildInfoItem records the first declared prefix.
	 */
	public String getDefaultPrefix() { return defaultPrefix; }
	public String getDescription() { return description; }
	/**
	 * These getters return the lists held by this object, so changes made through them change what
	 * every renderer sees.
	 */
	public Vector getInputs() { return inputs; }

	public Vector getNamespaceUris() { return namespaceUris; }
	public Vector getOutputs() { return outputs; }

	public Vector getNamespacePrefixes() { return namespacePrefixes; }
	/**
	 * Joins the non-empty input sources, each preceded by one space. Sources "a", null and "b"
	 * give " a b", and no sources give "".
	 */
	public String getSources()
	{
		String source = "";
		String s = "";
		for (int i = 0; i < inputs.size(); i++)
		{
			s = ((ColumnInfo4) getInputs().get(i)).source;
			// Inputs with no source are skipped, and each kept source is prefixed by a space: " a b".
			if (s != null && !s.equals("")) source += " " + s;
		}
		return source;
	}

	/**
	 * Prepare the request. Create an Info item from the specified inputs.
	 * @param params
	 * @return the info item
	 * @throws FunctionException 
	 */
	public ODataAnnotations prepareRequest(ODataAnnotations params, RequestContext session) throws FunctionException
	{
		// Gathers the values for a data-attribute request into a new item. Post data, path values
		// and request parameters are checked against each attribute, inputs are then applied, and
		// output metadata is set last.
		ODataAnnotations edata = session.currentOutput();

		ODataAnnotations post_data = session.getDataItem("_postdata");
		// The _postdata item is enabled up front so the later lookups and applyPostData work on it
		// even when the request carries no post data.
		post_data.setEnabled(true);

		ODataAnnotations pathinfo = new ODataAnnotations("pathinfo_item");

		// Path values parsed from odata:path go into a local item; when applyPath returns true,
		// the response is formatted as a single entry.
		if(NameUtils.applyPath(edata.getString("odata:path",false),pathinfo))
		{
			NameUtils.applyOption("FormatAsEntry",session.options);
		}

		// Post data is looked up under odata, then atom, then json keys. feed becomes true only
		// when the json key supplied it.
		boolean feed = false;
		String data_pd = edata.getString("odata:postdata",false);

		if (data_pd == null)
		{
			data_pd = edata.getString("atom:postdata",false);
		}

		//Extract post data from input and add it to the _postdata section
		if (data_pd == null)
		{
			data_pd = edata.getString("json:postdata",false);
			feed = data_pd != null;
		}

		if (data_pd != null)
		{
			NameUtils.applyPostData(session,post_data,data_pd, feed);
			NameUtils.normalizePostData(post_data);

			NameUtils.applyOption("FormatAsEntry",session.options);
		}

		//Create a column item with the default values filled in.
		ODataAnnotations item = new ODataAnnotations("info_item");

		Vector keySources = new Vector();
		for (int i = 0; i < attributes.size(); i++)
		{
			ColumnInfo4 Ac = (ColumnInfo4) attributes.elementAt(i);
			// Spaces are removed from the attribute name before the column lookup, and an unknown
			// column stops the whole request.
			ColumnInfo3 Attr = NameUtils.findColumn(Ac.name.replace(" ",""));

			if (Attr == null)
			{
				throw new FunctionException("rsb:info_check","Info could not be processed. An invalid attribute name '" + Ac.name
						+ "' was used.");
			}

			// Key attributes record their column description so that the single-key fallback below
			// can check whether a key value arrived.
			if (Ac.key)
			{
				keySources.add(Attr.description);
			}

			//Multi-valued attributes: collect all incoming values
			if (Attr.required || Attr.readOnly)
			{
				// A column that is read-only but not required is rejected here. A required column
				// takes every request value under its alias.
				if (!Attr.required) throw new FunctionException("rsb:info_check",
						"Info could not be processed. An invalid attribute name '" + Ac.name + "' was used.");

				//Match ALL incoming values
				Vector parameters = params.getValues(Attr.alias,true);
				String paramValue = "";

				// Every value is checked against the allowed values, and validated when enabled,
				// before any is stored in the item.
				if (parameters != null)
				{
					for (int v = 0; v < parameters.size(); v++)
					{
						paramValue = (String) parameters.get(v);

						//If restricted, make sure the value is allowed
						if (Ac.values != null && Ac.values.size() > 0)
						{
							String elValues = "";
							int z = 0;

							// The loop builds the list for the error message and stops at the
							// first match. If it runs to the end, no value matched. For example,
							// allowed [a, b] and value "b" break at index 1, so no error.
							for (z = 0; z < Ac.values.size(); z++)
							{
								if (z != 0) elValues += ", ";
								elValues += (String) Ac.values.elementAt(z);

								if (paramValue.equals((String) Ac.values.elementAt(z))) break;
							}

							if (z == Ac.values.size())
							{
								throw new FunctionException("rsb:info_check","The operation " + getDisplayName()
										+ " expects one of the following as a value for the attribute '" + Ac.name + "'. The eligible values are: "
										+ elValues);
							}
						}

						//Validate
						if (resolveValidate(validateMode) || resolveValidate(Ac.validate))
						{
							// Validation runs when either the operation-level mode or the
							// attribute's own mode resolves to true. For example, mode -1 with
							// validate false still checks when the attribute's mode is 1.
							if(!isSafeText(paramValue)) throw MessageCatalog2.createException("rsb:info_check", "Invalid input for attribute {0} to operation {1}.", 
									new Object[]{Ac.name, getDisplayName()});
						}

					}
				}

				//Set them
				item.setValues(Attr.alias,parameters);
			}

			//Single-valued attributes. Look up post data, path params and inputs
			else
			{
				// A single value is taken from the first non-null of: post data under the alias
				// (or the name when there is no alias), post data under the column description,
				// post data under the column alias, request values under the description, and
				// request values under the alias.
				String value = post_data.getString(NameUtils.isEmpty(Ac.alias) ? Ac.name : Ac.alias, false);
				if(value == null) value = post_data.getString(Attr.description, false);
				if(value == null) value = post_data.getString(Attr.alias, false);
				
				// A path value is copied to the output item under an odatapath: key for later
				// steps; it does not fill the value.
				if (pathinfo.getFirstValue(Attr.description) != null)
				{
					edata.putValue("odatapath:" + Attr.description,pathinfo.getFirstValue(Attr.description));
				}

				// More than one request value under the description is rejected, even when post
				// data already supplied the value.
				if (params.countValues(Attr.description,true) > 1)
				{
					throw new FunctionException("rsb:info_check",
							"The data table " + getDisplayName() + " expects a single value for the attribute '" + Ac.name
							+ "'. More than one value was provided.");
				}


				if(value == null) value = params.getFirstValue(Attr.description);
				if(value == null) value = params.getFirstValue(Attr.alias);
				
				if (value != null)
				{
					//If restricted, make sure the value is allowed
					if (Ac.values != null && Ac.values.size() > 0)
					{
						String validValues = "";
						int v = 0;

						for (v = 0; v < Ac.values.size(); v++)
						{
							if (v != 0) validValues += ", ";
							validValues += (String) Ac.values.elementAt(v);

							if (value.equals((String) Ac.values.elementAt(v))) break;
						}

						if (v == Ac.values.size())
						{
							throw new FunctionException("rsb:info_check","The data table " + getDisplayName()
									+ " expects one of the following as a value for the attribute '" + Ac.name + "'. The eligible values are: "
									+ validValues);
						}
					}

					//Validate
					if (resolveValidate(validateMode) || resolveValidate(Ac.validate))
					{
						if(!isSafeText(value)) throw MessageCatalog2.createException("rsb:info_check", "Invalid input for attribute {0} to operation {1}.", 
								new Object[]{Ac.name, getDisplayName()});
					}
				}

				//Set it
				item.putValue(Attr.description,value);
			}
		}

		//If a single key is used and not set, fill it with the key alias
		if (keySources.size() == 1 && item.getFirstValue((String) keySources.elementAt(0)) == null)
		{
			String keyAlias = pathinfo.getString("_defaultVALUE",false);
			if (keyAlias != null)
			{
				edata.putValue("odatapath:" + keySources.elementAt(0),keyAlias);
			}
		}
		
		// The new item is the destination and params is the source here. The null file name means
		// inputs with a source fall straight through to their defaults.
		applyInputs(session, item, params, null);

		//Carry over the next-rows marker
		String noneKey = "rows@next";
		// The next-rows marker and the iterator key are copied from the request only when the item
		// does not already hold them.
		String noneValue = params.getString(noneKey,true);
		if(noneValue != null && item.getString(noneKey, false) == null)
		{
			item.putValue(noneKey,noneValue);
		}
		
		//Look for iterator key
		String iterKey = "iterator@key";
		String iterValue = params.getString(iterKey,true);
		if(iterValue != null && item.getString(iterKey,false) == null)
		{
			item.putValue(iterKey,iterValue);
		}
		
		//Set metadata
		edata.putValue("_opname",getDisplayName());

		// The title is used when non-empty and the display name otherwise. The description is
		// always overwritten.
		if (title.length() > 0)
		{
			edata.setValue("rss:title",title);
		}
		else
		{
			edata.setValue("rss:title",getDisplayName());
		}

		edata.setValue("rss:description",description);

		// A link is added only when none exists: the configured link first, then the base URL with
		// the @html option.
		if (edata.countValues("rss:link") == 0)
		{
			if (link.length() > 0)
			{
				edata.setValue("rss:link",link);
			}
			else
			{
				String l = NameUtils.baseUrl() + "?@html";
				if (l.length() > 0)
					edata.setValue("rss:link",l);
			}
		}

		return item;
	}

	/**
	 * Applies the declared inputs. It reads request values from the third argument, writes
	 * resolved values into the second, and uses fileName only to look up source properties. It
	 * throws on the first unknown, missing, ambiguous or rejected value.
	 */
	private void applyInputs(RequestContext session, ODataAnnotations params, ODataAnnotations inputs, String fileName) throws FunctionException
	{
		for (int i = 0; i < this.inputs.size(); i++)
		{
			ColumnInfo4 Ac = (ColumnInfo4) this.inputs.elementAt(i);
			ColumnInfo3 Attr = NameUtils.findColumn(Ac.name.replace(" ",""));

			// Every input must name a known column (spaces removed); one unknown input stops
			// processing.
			if (Attr == null)
			{
				throw MessageCatalog2.createException("rsb:info_check","The inputs could not be processed. An invalid attribute name '{0}' was used.",
						new Object[]{Ac.name});
			}
			//Multi-valued or pattern-matched attributes
			if (Attr.required || Attr.readOnly)
			{
				// The column's flags choose how values are gathered, while the input's own
				// required flag decides whether an absence is an error.
				if (Attr.required)
				{
					Vector parameters = inputs.getValues(Attr.alias, true);
					String paramValue = "";

					// A required input needs at least one value under the column alias.
					if(Ac.required && (parameters == null || parameters.size() == 0))
					{
						throw MessageCatalog2.createException("rsb:info_check","The attribute {0} is required by {1}.",
								new Object[]{Ac.name, getDisplayName()});
					}
					if (parameters != null)
					{
						for (int v = 0; v < parameters.size(); v++)
						{
							paramValue = (String) parameters.get(v);

							//If restricted, make sure the value is allowed
							if (Ac.values != null && Ac.values.size() > 0)
							{
								String elValues = "";
								int z = 0;

								for (z = 0; z < Ac.values.size(); z++)
								{
									if (z != 0) elValues += ", ";
									elValues += (String) Ac.values.elementAt(z);

									if (paramValue.equals((String) Ac.values.elementAt(z))) break;
								}

								if (z == Ac.values.size())
								{
									throw MessageCatalog2.createException("rsb:info_check","The operation {0} expects one of the following as a value for the attribute {1}. The eligible values are: {2}.",
											new Object[]{getDisplayName(), Ac.name,elValues});
								}
							}

							//Validate
							if (resolveValidate(validateMode) || resolveValidate(Ac.validate))
							{
								if(!isSafeText(paramValue)) throw MessageCatalog2.createException("rsb:info_check", "Invalid input for attribute {0} to operation {1}.", 
										new Object[]{Ac.name, getDisplayName()});
							}
						}
					}

					//Set them
					params.setValues(Attr.alias,parameters);
				}
				else
				{
					//Collect every input whose name matches the attribute pattern
					Vector matchingNames = inputs.listMatches(Ac.name, true);

					// The input name is used as a pattern. Every matching request name is checked
					// and copied, and a required input needs at least one match.
					if (Ac.required && matchingNames.size() == 0)
					{
						throw MessageCatalog2.createException("rsb:info_check","At least one attribute matching {0} is required to call the operation {1}.",
								new Object[]{Ac.name, getDisplayName()});
					}

					for (int m = 0; m < matchingNames.size(); m++)
					{
						String matchingName = (String) matchingNames.elementAt(m);
						Vector parameters = inputs.getValues(matchingName, true);

						if (parameters != null)
						{
							for (int v = 0; v < parameters.size(); v++)
							{
								String paramValue = (String) parameters.get(v);

								//If restricted, make sure the value is allowed
								if (Ac.values != null && Ac.values.size() > 0)
								{
									String elValues = "";
									int z = 0;

									for (z = 0; z < Ac.values.size(); z++)
									{
										// In this branch the eligible list in the error message is
										// newline-separated, not comma-separated.
										elValues += (String) Ac.values.elementAt(z) + "\n";

										if (paramValue.equals((String) Ac.values.elementAt(z))) break;
									}

									if (z == Ac.values.size())
									{
										throw MessageCatalog2.createException("rsb:info_check","The operation {0} expects one of the following as a value for the attribute {1}. The eligible values are: {2}.",
												new Object[]{getDisplayName(), Ac.name,elValues});
									}
								}

								//Validate
								if (resolveValidate(validateMode) || resolveValidate(Ac.validate))
								{
									if(!isSafeText(paramValue)) throw MessageCatalog2.createException("rsb:info_check", "Invalid input for attribute {0} to operation {1}.", 
											new Object[]{matchingName, getDisplayName()});
								}
							}
						}

						//Set them
						params.setValues(matchingName,parameters);
					}
				}
			}
			else
			{
				String value = null;
				boolean valueExists = false;

				if (value == null)
				{
					// Exactly one value under the alias is taken and checked. Two or more are
					// rejected. None falls through to the source and default steps.
					int valuesCount = inputs.countValues(Attr.alias,true);

					if (valuesCount == 1)
					{
						valueExists = true;
						value = inputs.getFirstValue(Attr.alias);

						//If restricted, make sure the value is allowed
						if (Ac.values != null && Ac.values.size() > 0)
						{
							String validValues = "";
							int v = 0;

							for (v = 0; v < Ac.values.size(); v++)
							{
								if (v != 0) validValues += ", ";
								validValues += (String) Ac.values.elementAt(v);

								if (value.equals((String) Ac.values.elementAt(v))) break;
							}

							if (v == Ac.values.size())
							{
								throw MessageCatalog2.createException("rsb:info_check","The operation {0} expects one of the following as a value for the attribute {1}'. The eligible values are: {2}.",
										new Object[]{getDisplayName(), Ac.name,validValues});
							}
						}

						//Validate
						if (resolveValidate(validateMode) || resolveValidate(Ac.validate))
						{
							if(!isSafeText(value)) throw MessageCatalog2.createException("rsb:info_check", "Invalid input for attribute {0} to operation {1}.", 
									new Object[]{Ac.name, getDisplayName()});
						}

					}
					else if (valuesCount > 1)
					{
						throw MessageCatalog2.createException("rsb:info_check","The operation {0} expects a single value for the attribute {1}. More than one value was provided.",
								new Object[]{getDisplayName(), Ac.name});
					}
				}

				//Look for a source value if available
				if (!valueExists && !NameUtils.isEmpty(Ac.source))
				{
					String sourceValue = null;

					// A source value is read from the profile at fileName, and only when a file
					// name was given.
					if (sourceValue == null && fileName != null)
					{
						sourceValue = (new ProfileStore(fileName)).getProperty(Ac.source);
					}

					if (sourceValue != null)
					{
						valueExists = true;
						value = sourceValue;
					}
				}

				//Look for a default value
				if (!valueExists)
				{
					// The default applies only when neither a request value nor a source value was
					// found.
					if (Ac.defaultValue != null)
					{
						valueExists = true;
						value = Ac.defaultValue;
					}
				}

				//Throw an exception;
				if (Ac.required && !valueExists)
				{
					// A required input must end with a value from the request, its source or its
					// default.
					throw MessageCatalog2.createException("rsb:info_check","The attribute {0} is required by {1}.",
							new Object[]{Ac.name, getDisplayName()});
				}

				//Set it
				if (valueExists)
				{
					// Nothing is written when no value was found, so an absent optional input
					// leaves the destination unchanged.
					params.putValue(Attr.alias,value);
				}
			}
		}
	}

	/**
	 * Build the info item from the specified inputs and set the output metadata.
	 * @param params
	 * @return the info item
	 * @throws FunctionException 
	 */
	public ODataAnnotations buildInfoItem(ODataAnnotations params, RequestContext session) throws FunctionException
	{
		// Applies the inputs from params into a new item, using the session's file path for source
		// lookups. It then sets output metadata and declares the namespaces on the session record.
		ODataAnnotations irec = session.currentSession();

		ODataAnnotations edata = session.currentOutput();
		String path = session.options.filePath;

		ODataAnnotations item = new ODataAnnotations("info_item");
		applyInputs(session, item, params, path);

		edata.putValue("_opname",getDisplayName());

		if (title.length() > 0)
		{
			edata.setValue("rss:title",title);
		}
		else
		{
			edata.setValue("rss:title",getDisplayName());
		}

		edata.setValue("rss:description",description);

		if (edata.countValues("rss:link") == 0)
		{
			if (link.length() > 0)
			{
				edata.setValue("rss:link",link);
			}
			else
			{
				String l = NameUtils.baseUrl() + "?@html";
				if (l.length() > 0)
					edata.setValue("rss:link",l);
			}
		}

		// treatas is added only when the output does not already have one and a value was
		// configured.
		if (edata.countValues("rss:treatas") == 0 && treatAs != null)
		{
			edata.setValue("rss:treatas",treatAs);
		}

		new XmlNamespace2();
		String prefix = "";
		for (int i = 0; i >= 0 && i < namespacePrefixes.size(); i++)
		{
			// Every prefix/URI pair is declared on the session record; the first one becomes the
			// default prefix.
			prefix = (String) namespacePrefixes.elementAt(i);
			// Each pair is declared on the session record in list order. The first prefix also
			// becomes the record's default and this object's defaultPrefix.
			irec.declareNamespace(prefix,(String) namespaceUris.elementAt(i));

			if (i == 0)
			{
				irec.setDefaultPrefix(prefix);
				defaultPrefix = prefix;
			}
		}

		return item;
	}

	public void writeOperationInfo(ODataAnnotations item) throws FunctionException
	{
		// Writes the metadata as info:* values in the layout that the item constructor and
		// loadAttributes read back. The operation name, title, description and methods come first.
		item.putValue("info:operation",name);
		item.putValue("info:operation@title",title);
		item.putValue("info:operation@description",description);
		item.putValue("info:operation@methods",methods);

		ColumnInfo4 Ac = null;
		// Operation mode writes namespace pairs, inputs and outputs; data-attribute mode writes
		// only the attributes.
		if (attributes.size() == 0)
		{
			Vector prefix = new Vector();
			Vector namespace = new Vector();

			for (int i = 0; i < namespacePrefixes.size(); i++)
			{
				String px = (String) namespacePrefixes.elementAt(i);
				String np = (String) namespaceUris.elementAt(i);

				prefix.add(px);
				namespace.add(np);
			}

			item.setValues("info:prefix",prefix);
			item.setValues("info:prefix@ns",namespace);

			Vector attrName = new Vector();
			Vector attrDescription = new Vector();
			Vector attrDefault = new Vector();
			Vector attrSource = new Vector();
			Vector attrStyle = new Vector();
			Vector attrGroup = new Vector();
			Vector attrDataType = new Vector();
			Vector attrOther = new Vector();
			Vector attrAlias = new Vector();
			Vector attrKey = new Vector();
			Vector attrRequired = new Vector();
			Vector attrNullDefault = new Vector();
			Vector attrValue = new Vector();

			//Inputs value
			for (int i = 0; i < inputs.size(); i++)
			{
				Ac = (ColumnInfo4) inputs.elementAt(i);

				attrName.add(Ac.name);
				attrDescription.add(Ac.description);

				// A null default is written as "" plus nulldefault "true", so loadAttributes can
				// tell it apart from an empty default.
				if (Ac.defaultValue == null)
				{
					attrDefault.add("");
					attrNullDefault.add("true");
				}
				else
				{
					attrDefault.add(Ac.defaultValue);
					attrNullDefault.add("false");
				}

				attrSource.add(Ac.source);
				attrStyle.add(Ac.style);
				attrGroup.add(Ac.group);
				attrDataType.add(Ac.dataType);
				attrOther.add(Ac.other);
				attrAlias.add(Ac.alias);
				attrKey.add(Ac.key ? "true" : "false");

				// Allowed values are joined with commas and no spaces, the form that
				// loadAttributes splits and trims.
				String vs = "";
				if (Ac.values != null && Ac.values.size() > 0)
				{
					for (int z = 0; z < Ac.values.size(); z++)
					{
						if (z != 0) vs += ",";
						vs += (String) Ac.values.elementAt(z);
					}
				}
				attrValue.add(vs);
				// The boolean becomes the string "true" or "false", which loadAttributes compares
				// in any case.
				attrRequired.add(Ac.required + "");
			}

			item.setValues("info:input",attrName);
			item.setValues("info:input@description",attrDescription);
			item.setValues("info:input@default",attrDefault);
			item.setValues("info:input@nulldefault",attrNullDefault);
			item.setValues("info:input@source",attrSource);
			item.setValues("info:input@style",attrStyle);
			item.setValues("info:input@group",attrGroup);
			item.setValues("info:input@datatype",attrDataType);
			item.setValues("info:input@other",attrOther);
			item.setValues("info:input@alias",attrAlias);
			item.setValues("info:input@key",attrKey);
			item.setValues("info:input@required",attrRequired);
			item.setValues("info:input@value",attrValue);

			Vector outputName = new Vector();
			Vector outputDatatype = new Vector();
			Vector outputDescription = new Vector();
			Vector outputOther = new Vector();
			Vector outputAlias = new Vector();

			for (int i = 0; i < outputs.size(); i++)
			{
				Ac = (ColumnInfo4) outputs.elementAt(i);

				outputName.add(Ac.name);
				outputDescription.add(Ac.description);
				outputDatatype.add(Ac.dataType);
				outputOther.add(Ac.other);
				outputAlias.add(Ac.alias);
			}

			item.setValues("info:output",outputName);
			item.setValues("info:output@description",outputDescription);
			item.setValues("info:output@datatype",outputDatatype);
			item.setValues("info:output@other",outputOther);
			item.setValues("info:output@alias",outputAlias);
		}
		else
		{
			Vector attrName = new Vector();
			Vector attrDescription = new Vector();
			Vector attrStyle = new Vector();
			Vector attrDataType = new Vector();
			Vector attrOther = new Vector();
			Vector attrAlias = new Vector();
			Vector attrKey = new Vector();
			Vector attrValue = new Vector();
			Vector attrReadOnly = new Vector();

			for (int i = 0; i < attributes.size(); i++)
			{
				Ac = (ColumnInfo4) attributes.elementAt(i);

				attrName.add(Ac.name);
				attrDescription.add(Ac.description);
				attrStyle.add(Ac.style);
				attrDataType.add(Ac.dataType);
				attrOther.add(Ac.other);
				attrAlias.add(Ac.alias);
				attrKey.add(Ac.key ? "true" : "false");
				attrReadOnly.add(Ac.readOnly ? "true" : "false");

				String vs = "";
				if (Ac.values != null && Ac.values.size() > 0)
				{
					for (int z = 0; z < Ac.values.size(); z++)
					{
						if (z != 0) vs += ",";
						vs += (String) Ac.values.elementAt(z);
					}
				}

				attrValue.add(vs);
			}

			item.setValues("info:attr",attrName);
			item.setValues("info:attr@description",attrDescription);
			item.setValues("info:attr@style",attrStyle);
			item.setValues("info:attr@datatype",attrDataType);
			item.setValues("info:attr@other",attrOther);
			item.setValues("info:attr@alias",attrAlias);
			item.setValues("info:attr@key",attrKey);
			item.setValues("info:attr@readonly",attrReadOnly);
		}
	}

	/**
	 * @return the info definition as XML
	 */
	public String toInfoXml()
	{
		// Builds an info XML document. Title, methods and description go on the root element,
		// followed by ns, input and output elements in operation mode, or attr elements in
		// data-attribute mode.
		String xml = "";
		String eol = "\n";

		String tag = "<info xmlns:rsb=\"http://www.rssbus.com/ns?RsbOps/v2/\" " + "xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\" ";
		tag += "title=\"" + title + "\"";
		tag += " methods=\"" + methods + "\"";
		tag += " description=\"" + getDescription() + "\">" + eol;

		xml += tag;

		ColumnInfo4 Ac = null;
		if (attributes.size() == 0)
		{
			for (int i = 0; i < namespacePrefixes.size(); i++)
			{
				String prefix = (String) namespacePrefixes.elementAt(i);
				String uri = (String) namespaceUris.elementAt(i);

				xml += "<ns prefix=\"" + prefix + "\" name=\"" + uri + "\"/>" + eol;
			}

			//inputs value
			for (int i = 0; i < inputs.size(); i++)
			{
				Ac = (ColumnInfo4) inputs.elementAt(i);

				tag = "<input name=\"" + Ac.name + "\" ";
				tag += "description=\"" + NameUtils.escapeValue(Ac.description) + "\" ";

				// Optional attributes are written only when non-empty, so an input with a ""
				// default has no default attribute.
				if (!NameUtils.isEmpty(Ac.defaultValue))
				{
					tag += "default=\"" + NameUtils.escapeValue(Ac.defaultValue) + "\" ";
				}
				if (!NameUtils.isEmpty(Ac.source))
				{
					tag += "source=\"" + Ac.source + "\" ";
				}
				if (!NameUtils.isEmpty(Ac.style))
				{
					tag += "style=\"" + Ac.style + "\" ";
				}
				if (!NameUtils.isEmpty(Ac.group))
				{
					tag += "group=\"" + Ac.group + "\" ";
				}
				if (!NameUtils.isEmpty(Ac.dataType))
				{
					tag += "xs:type=\"" + Ac.dataType + "\" ";
				}

				if (!NameUtils.isEmpty(Ac.other))
				{
					tag += "other=\"" + Ac.other + "\" ";
				}

				if (!NameUtils.isEmpty(Ac.alias))
				{
					tag += "alias=\"" + Ac.alias + "\" ";
				}

				//Optional
				if (Ac.key)
				{
					tag += "key=\"true\" ";
				}

				if (Ac.values != null && Ac.values.size() > 0)
				{
					tag += "values=\"";

					for (int z = 0; z < Ac.values.size(); z++)
					{
						if (z != 0) tag += ",";
						tag += (String) Ac.values.elementAt(z);
					}

					tag += "\" ";
				}

				// required is always written, as "True" or "False".
				tag += "required=\"" + (Ac.required ? "True" : "False") + "\" ";
				tag += "/>" + eol;

				xml += tag;
			}

			//output value
			for (int i = 0; i < outputs.size(); i++)
			{
				Ac = (ColumnInfo4) outputs.elementAt(i);

				tag = "<output name=\"" + Ac.name + "\" ";

				if (!NameUtils.isEmpty(Ac.dataType))
				{
					tag += "xs:type=\"" + Ac.dataType + "\" ";
				}
				if (!NameUtils.isEmpty(Ac.other))
				{
					tag += "other=\"" + Ac.other + "\" ";
				}

				if (!NameUtils.isEmpty(Ac.alias))
				{
					tag += "alias=\"" + Ac.alias + "\" ";
				}

				tag += "description=\"" + Ac.description + "\"/>" + eol;

				xml += tag;
			}
		}
		else
		{
			for (int i = 0; i < attributes.size(); i++)
			{
				Ac = (ColumnInfo4) attributes.elementAt(i);

				tag = "<attr name=\"" + NameUtils.escapeValue(Ac.name) + "\" ";
				tag += "description=\"" + NameUtils.escapeValue(Ac.description) + "\" ";

				if (!NameUtils.isEmpty(Ac.style))
				{
					tag += "style=\"" + Ac.style + "\" ";
				}

				if (!NameUtils.isEmpty(Ac.dataType))
				{
					tag += "xs:type=\"" + Ac.dataType + "\" ";
				}
				if (!NameUtils.isEmpty(Ac.columnSize))
				{
					tag += "columnsize=\"" + Ac.columnSize + "\" ";
				}
				if (!NameUtils.isEmpty(Ac.other))
				{
					tag += "other=\"" + Ac.other + "\" ";
				}

				if (!NameUtils.isEmpty(Ac.alias))
				{
					tag += "alias=\"" + Ac.alias + "\" ";
				}

				if (Ac.key)
				{
					tag += "key=\"true\" ";
				}

				if (Ac.values != null && Ac.values.size() > 0)
				{
					tag += "values=\"";

					for (int z = 0; z < Ac.values.size(); z++)
					{
						if (z != 0) tag += ",";
						tag += NameUtils.escapeValue((String) Ac.values.elementAt(z));
					}

					tag += "\" ";
				}

				tag += "/>" + eol;

				xml += tag;
			}
		}

		xml += "</info>";
		return xml;
	}

	/**
	 * Converts the input Attrs and Outputs 
	 * to a JSON formatted string.
	 * 
	 * @return the JSON text
	 */
	public String toInfoJson()
	{
		// Builds a JSON object with name (the title), description, a methods array and three
		// arrays for attributes, inputs and outputs. Unlike the XML and usage text, all three
		// lists are always included.
		StringBuffer json = new StringBuffer();

		//build json object
		json.append("{");
		json.append("\"name\":\"").append(JsonEscaper.escape(this.title)).append("\",");
		json.append("\"description\":\"").append(JsonEscaper.escape(this.getDescription())).append("\",");
		json.append("\"methods\":[");
		// The methods string is split on commas, so "GET,POST" becomes ["GET","POST"].
		String[] mList = StringUtil4.splitTokens(this.methods, ",", true, false);
		for(int i = 0; i < mList.length; i++){            
			if(i > 0){
				json.append(",");
			}
			json.append("\"").append(JsonEscaper.escape(mList[i])).append("\"");
		}
		json.append("],");
		json.append("\"attrs\": [");
		for(int i = 0; i < this.attributes.size(); i++){
			if(i > 0){
				json.append(",");
			}
			ColumnInfo4 column = (ColumnInfo4) this.attributes.elementAt(i);
			json.append("{");
			json.append("\"name\":\"").append(JsonEscaper.escape(column.name)).append("\"");
			json.append(",\"description\":\"").append(JsonEscaper.escape(column.description)).append("\"");
			json.append(",\"alias\":\"").append(JsonEscaper.escape(column.alias)).append("\"");
			json.append(",\"key\":").append(column.key ? "true" : "false");
			json.append(",\"type\":\"").append(JsonEscaper.escape(column.dataType)).append("\"");
			if(column.values != null && column.values.size() > 0){
				json.append(",\"values\": [");
				for(int iv = 0; iv < column.values.size(); iv++){
					if(iv != 0) json.append(",");
					json.append("\"").append(JsonEscaper.escape((String) column.values.elementAt(iv))).append("\"");
				}
				json.append("]");
			}
			json.append("}"); //attr obj
		}
		json.append("],"); //attrs array 
		json.append("\"inputs\": [");
		for(int i = 0; i < this.inputs.size(); i++){
			if(i > 0){
				json.append(",");
			}
			ColumnInfo4 column = (ColumnInfo4) this.inputs.elementAt(i);
			json.append("{");
			json.append("\"name\":\"").append(JsonEscaper.escape(column.name)).append("\"");
			json.append(",\"description\":\"").append(JsonEscaper.escape(column.description)).append("\"");
			json.append(",\"default\":\"").append(JsonEscaper.escape(column.defaultValue)).append("\"");
			json.append(",\"source\":\"").append(JsonEscaper.escape(column.source)).append("\"");
			json.append(",\"alias\":\"").append(JsonEscaper.escape(column.alias)).append("\"");
			json.append(",\"key\":").append(column.key ? "true" : "false");
			// required is written as a quoted string, while key is a bare boolean.
			json.append(",\"required\":\"").append(column.required ? "true" : "false").append("\"");
			json.append(",\"type\":\"").append(JsonEscaper.escape(column.dataType)).append("\"");
			if(column.values != null && column.values.size() > 0){
				json.append(",\"values\": [");
				for(int v = 0; v < column.values.size(); v++){
					if(v != 0) json.append(",");
					json.append("\"").append(JsonEscaper.escape((String) column.values.elementAt(v))).append("\"");
				}
				json.append("]");
			}

			json.append("}"); //attr obj
		}
		json.append("],"); //inputs array
		json.append("\"outputs\": [");
		for(int i = 0; i < this.outputs.size(); i++){
			if(i > 0){
				json.append(",");
			}
			ColumnInfo4 column = (ColumnInfo4) this.outputs.elementAt(i);
			json.append("{");
			json.append("\"name\":\"").append(JsonEscaper.escape(column.name)).append("\"");
			json.append(",\"description\":\"").append(JsonEscaper.escape(column.description)).append("\"");
			json.append(",\"alias\":\"").append(JsonEscaper.escape(column.alias)).append("\"");
			json.append(",\"type\":\"").append(JsonEscaper.escape(column.dataType)).append("\"");
			json.append("}"); //attr obj
		}
		json.append("]"); //outputs array
		json.append("}"); //info obj

		return json.toString();
	}

	//===========================================
	//HELPERS
	//===========================================

	/**
	 * Parse the compile options string into a map for easier consumption
	 * 
	 * @param compileOptionsText
	 * @return the options keyed by lower-case name, or null when empty
	 */
	private HashMap<String, String> parseCompileOptions(String compileOptionsText)
	{
		// Splits the text on semicolons into name=value pairs, trimming both sides and
		// lower-casing names. "Timeout = 30;;Mode=" gives {timeout=30, mode=""}. Empty parts and
		// parts without '=' are skipped, and a repeated name keeps its last value.
		if (NameUtils.isEmpty(compileOptionsText)) return null;

		HashMap<String, String> options = new HashMap<String, String>();

		String name = "";
		String value = "";
		String[] optionTexts = compileOptionsText.split(";");
		for (String optionText : optionTexts)
		{
			if (NameUtils.isEmpty(optionText)) continue;
			else
			{
				name = "";
				value = "";

				int index = optionText.indexOf('=');
				if (index > -1)
				{
					name = optionText.substring(0, index).trim();
					// A part ending in '=' keeps the empty value instead of failing on substring.
					if (index + 1 < optionText.length())
					{
						value = optionText.substring(index + 1).trim();
					}

					options.put(name.toLowerCase(),value);
				}
			}
		}

		return options;
	}

	/**
	 * Given an option, return its value if any
	 * 
	 * @param name
	 * @return the option value or null
	 */
	public String getCompileOption(String name)
	{
		// The name is lower-cased to match the stored keys, so lookups ignore case. The result is
		// null when there are no options, the name is empty, or the key is absent.
		if (compileOptions == null) return null;
		else if (NameUtils.isEmpty(name)) return null;
		else if (!compileOptions.containsKey(name.toLowerCase())) return null;
		else
		{
			return compileOptions.get(name.toLowerCase());
		}
	}

	/**
	 * Given an option, return its value if any or return the default
	 * 
	 * @param name
	 * @return the option value or the default
	 */
	public String getCompileOptionOrDefault(String name ,String defaultValue)
	{
		String result = getCompileOption(name);
		// Only a missing option is replaced by the default; an option set to "" is returned as "".
		if (result == null)
		{
			return defaultValue;
		}
		return result;
	}

	//=====================
	//== ATTRIBUTES
	//=====================
	public void setType(int type) { this.type = type; }
	/**
	 * Sets the mask used by respond to filter emitted records.
	 */
	public void setNamePattern(String pattern) { this.namePattern = pattern; }
	public void setMethods(String methods)
	{
		// Null or empty methods are ignored, so the previous value stays.
		if (methods != null && !methods.equals(""))
		{
			this.methods = methods;
		}
	}

	public String getMethods()
	{
		return methods;
	}

	/**
	 * Input shorter than seven characters is accepted without calling sanitize; both markers
	 * searched for are seven characters long. Longer input is rejected only if its sanitized form
	 * contains either marker.
	 */
	private static boolean isSafeText(String input)
	{
		if(input == null || input.length() < 7) return true;
		String sanitizedInput = NameUtils.sanitize(input);
		if(sanitizedInput.contains("<script") || sanitizedInput.contains("<iframe")) return false;
		return true;
	}
}
