/*
 * Writes query results as an OData Atom XML feed, or as one standalone entry when the
 * FormatAsEntry option is set. afterCall reads request attributes to set the title, base URL,
 * $select columns, key columns and $top. process writes the feed header once and then one entry
 * per item through writeRow, and beforeCall closes the document and flushes it. Entries build up
 * in the inherited buffer, which is flushed once it holds more than 150 rows. The first flush sets
 * the HTTP status from the request method. The key columns and column map drive each entry's key
 * predicate and decide which properties it writes.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ODataAtomWriter
    extends ODataResponseWriter {
  private static final String LINK_TAG = "odata:link";
  /**
   * Set once the single entry is built; in entry mode a second row is an error.
   */
  private boolean singleEntryDone = false;
  protected RsbItem requestContext = null;
  /**
   * In entry mode the whole document waits here until writeFeedFooter appends it to the buffer.
   */
  private String pendingXml = "";
  protected String baseUrl = "";
  protected String feedTitle = "";
  protected boolean formatAsEntry = false;
  private String httpMethod = null;
  /**
   * Maps a lower-cased column name to the $select field as it was requested; an empty table means
   * every column is written.
   */
  protected Hashtable selectedColumns = new Hashtable();
  private StringBuffer entryBuffer = new StringBuffer();
  private StringBuffer entryNamespaces = new StringBuffer();
  protected StringBuffer keyPredicate = new StringBuffer();
  /**
   * The current entry's key values joined by commas, used as the entry title.
   */
  String keyValues = "";
  /**
   * Maps each lower-cased attribute name of the current operation to a ColumnInfo that holds its
   * alias and data type.
   */
  protected Hashtable columnMap = new Hashtable();
  private Vector<String> keyColumns = new Vector();
  /**
   * Rows appended since the last flush.
   */
  protected int rowsInPage = 0;
  protected int entryIndex = 0;
  /**
   * -1 when no usable odata:top is given; only 0 has an effect, which is to suppress every row.
   */
  protected int topLimit = -1;
  /**
   * Makes sure the status code is set only once, on the first flush or on an error.
   */
  protected boolean headerWritten = false;
  /**
   * True when there is no $select and the resource selects a wildcard, so each item's own
   * attributes are written.
   */
  protected boolean selectAll = false;

  @Override
  public void beforeCall(RequestContext context)
      throws ApiException2 {
    // When no row was processed the header is still written here, so an empty feed is well formed.
    if (!super.headersWritten && !formatAsEntry) {
      writeFeed(context, null);
    }
    writeFeedFooter(context);
  }

  @Override
  public void afterCall(RequestContext context)
      throws ApiException2 {
    super.afterCall(context);
    if (TextUtil.hasOption("FormatAsEntry",
        context.options)) {
      formatAsEntry = true;
    }
    // A request item that is already set is kept, so later calls keep the first one.
    if (requestContext == null) {
      requestContext = context.getInput();
    }
    this.httpMethod = requestContext.getAttribute("data:httpmethod");
    // The resource comes from the innermost open script tag, or else from the operation named by
    // _opname.
    if (context.options.tagStack.size() > 0) {
      ScriptTag t = (ScriptTag) context.options.tagStack.peek();
      if (t != null) {
        super.currentResource = t.getOperation();
      }
    } else {
      String opname = requestContext.lookupFirstValue("_opname", false);
      if (opname != null) {
        super.currentResource = (OperationInfo) context.options.operations.get(
            opname);
      }
    }
    if ((requestContext != null) &&
        (requestContext.getAttribute("odata:title") != null)) {
      feedTitle = requestContext.getAttribute("odata:title");
      baseUrl = requestContext.getAttribute("odata:link");
      if (baseUrl == null) {
        baseUrl = "";
      }
      // Cuts the link after ".rsc" and adds a slash: "/api.rsc/Orders?x" becomes "/api.rsc/".
      int iRsc = baseUrl.indexOf(".rsc");
      if (iRsc > -1) {
        baseUrl = (baseUrl.substring(0, iRsc + 4) + "/");
      }
      String alias = RestrictKeyword.findPathAlias(RequestContext2.current());
      // A path alias adds a segment, giving for example "/api.rsc/@alias/".
      if (!StringUtil.isNullOrEmpty(alias)) {
        baseUrl = (baseUrl + "@" + alias + "/");
      }
    }
    // A standalone entry must declare its own namespaces and base URL, because no feed element
    // carries them.
    if ((formatAsEntry) && (entryNamespaces != null)) {
      entryNamespaces.append(" xmlns:d=\"").append(getDataNamespace()).append(
          "\"");
      entryNamespaces.append(" xmlns=\"").append("http://www.w3.org/2005/Atom").append("\"");
      entryNamespaces.append(" xmlns:m=\"").append(getMetadataNamespace()).append(
          "\"");
      entryNamespaces.append(" xmlns:info=\"").append("http://www.vendor.example/ns?RsbOps/v2/").append("\"");
      entryNamespaces.append(" xml:base=\"").append(StringUtil.xmlEncode(baseUrl, true)).append("\"");
    }
    // Keys are lower-cased column names, taken from columnMap when the field is listed there and
    // otherwise the field itself; values keep the field as it was written.
    String sf = requestContext.lookupFirstValue("odata:select", true);
    if (!TextUtil.isEmpty(sf)) {
      String[] fields = StringUtil.splitList(sf, true);
      for (int i = 0; i < fields.length; i++) {
        String name = fields[i].toLowerCase();
        String colName = getColumnName(name);
        if (TextUtil.isEmpty(colName)) {
          colName = fields[i];
        }
        selectedColumns.put(colName.toLowerCase(), fields[i]);
      }
    }
    // With selectAll, keys come from odata:key attributes; otherwise they come from the resource
    // parameters marked as keys.
    selectAll = ((selectedColumns.size() <= 0) &&
        (hasWildcardSelect(super.currentResource)));
    if ((super.currentResource == null) || (selectAll)) {
      if (requestContext.getAttributeCount("odata:key") > 0) {
        int nk = requestContext.getAttributeCount("odata:key");
        // odata:key values are read with indexes starting at 1.
        for (int i = 1; i <= nk; i++) {
          keyColumns.add(requestContext.getAttributeValue("odata:key", i));
        }
      }
    } else {
      for (int i = 0; i < super.currentResource.attrs.size(); i++) {
        ParamInfo p = (ParamInfo) super.currentResource.attrs.get(i);
        String name = p.name;
        String alias = p.alias;
        if (StringUtil.isNullOrEmpty(alias)) {
          alias = name;
        }
        String type = p.dataType;
        // Keys are lower-cased so that getColumnName and getColumnType can look them up without
        // regard to case.
        columnMap.put(name.toLowerCase(), new ColumnInfo(alias, type));
        if (p.key) {
          keyColumns.add(name);
        }
      }
    }
    // strip any namespace prefix from the key column names
    for (int i = 0; i < keyColumns.size(); i++) {
      String key = keyColumns.get(i);
      if ((key != null) && (key.indexOf(':') > -1)) {
        // For example "d:OrderID" becomes "OrderID".
        key = key.substring(key.indexOf(':') + 1);
        keyColumns.setElementAt(key, i);
      }
    }
    String top = requestContext.getAttribute("odata:top");
    // -1 is the default passed to toInt; process checks only for 0.
    topLimit = StringUtil.toInt(top, -1);
  }

  @Override
  public void process(RequestContext context,
      RsbItem item)
      throws ApiException2 {
    if (!super.headersWritten && !formatAsEntry) {
      writeFeed(context, item);
    }
    boolean doWrite = true;
    // A $top of 0 writes the header but no entries; other values are not enforced here.
    if (topLimit == 0) {
      doWrite = false;
    }
    if (doWrite) {
      writeRow(context, item);
    }
  }

  /**
   * Fills keyPredicate with "(...)" and keyValues with the comma-joined values for the item. One
   * key gives (value) and several give (K1=v1,K2=v2); string or untyped keys are quoted. For
   * example, int OrderID 5 and string Region "EU" give (OrderID=5,Region='EU') and the title
   * "5,EU".
   */
  protected void buildKeyPredicate(RsbItem item)
      throws ApiException2 {
    keyPredicate.setLength(0);
    keyPredicate.append("(");
    keyValues = "";
    int validKeyCount = 0;
    for (int j = 0; j < keyColumns.size(); j++) {
      if (keyColumns.get(j) != null) {
        validKeyCount++;
      }
    }
    if (validKeyCount > 0) {
      for (int i = 0; i < keyColumns.size(); i++) {
        String key = keyColumns.get(i);
        if (key != null) {
          String val = item.getAttribute(key);
          // A missing key value falls back to the row number entryIndex.
          if (val == null) {
            val = entryIndex + "";
          }
          if (!TextUtil.isEmpty(keyValues)) {
              keyValues += ",";
              keyPredicate.append(",");
          }
          keyValues += val;
          String type = getColumnType(key.toLowerCase());
          if ((TextUtil.isEmpty(type)) || (type.toLowerCase().equals("string"))) {
            if (validKeyCount > 1) {
              keyPredicate.append(key).append("=");
            }
            keyPredicate.append("'" + TextUtil.xmlEncode(val) + "'");
          } else {
            if (validKeyCount > 1) {
              keyPredicate.append(key).append("=");
            }
            keyPredicate.append(val);
          }
        }
      }
    } else {
      // With no key columns the row number alone is the key, for example (3).
      keyValues = (entryIndex + "");
      keyPredicate.append(keyValues);
    }
    keyPredicate.append(")");
  }

  /**
   * Maps a column's declared type to an OData type constant, using the V4 set when maxVersion is 4
   * or above. Unknown, missing or unlisted types become string.
   */
  protected String getODataType(String col) {
    String type = getColumnType(col);
    if ((type == null) || (type.toLowerCase().equals("string"))) {
      return super.maxVersion < 4.0D ? TYPE_STRING : TYPE_STRING_V4;
    }
    type = type.toLowerCase();
    // "date" keeps its own type only in V4; below V4 it falls through to datetime.
    if (super.maxVersion >= 4.0D) {
      if (type.equals("date")) {
        return TYPE_DATE_V4;
      }
    }
    if ((type.equals("datetime")) || (type.equals("date"))) {
      return super.maxVersion < 4.0D ? TYPE_DATETIME : TYPE_DATETIME_V4;
    }
    if ((type.equals("int")) ||
        (type.equals("integer"))) {
      return super.maxVersion < 4.0D ? TYPE_INT : TYPE_INT_V4;
    }
    if ((type.equals("bool")) ||
        (type.equals("boolean"))) {
      return super.maxVersion < 4.0D ? TYPE_BOOLEAN : TYPE_BOOLEAN_V4;
    }
    if (type.equals("double")) {
      return super.maxVersion < 4.0D ? TYPE_DOUBLE : TYPE_DOUBLE_V4;
    }
    if (type.equals("decimal")) {
      return super.maxVersion < 4.0D ? TYPE_DECIMAL : TYPE_DECIMAL_V4;
    }
    if ((type.equals("binary")) ||
        (type.equals("base64binary")) ||
        (type.equals("hexbinary"))) {
      return super.maxVersion < 4.0D ? TYPE_BINARY : TYPE_BINARY_V4;
    }
    if (type.equals("guid")) {
      return super.maxVersion < 4.0D ? TYPE_GUID : TYPE_GUID_V4;
    }
    return super.maxVersion < 4.0D ? TYPE_STRING : TYPE_STRING_V4;
  }

  @Override
  protected void flushBuffer(RequestContext context)
      throws ApiException2 {
    // The status is applied once, before super.flushBuffer sends the first part of the body.
    if (!headerWritten) {
      applyStatus(context);
      headerWritten = true;
    }
    super.flushBuffer(context);
  }

  protected void applyStatus(RequestContext context)
      throws ApiException2 {
    setStatusCode(context, false);
  }

  @Override
  protected void writeErrorBody(RequestContext context,
      ApiException2 error)
      throws ApiException2 {
    // Failures while setting the status are ignored so the error body is still written.
    try {
      if (!headerWritten) {
        setStatusCode(context, true);
        headerWritten = true;
      }
    } catch (Exception exception) {}
    super.writeErrorBody(context, error);
    // Entry mode stops writeFeedFooter from adding </feed> after the error body; pendingXml is
    // appended only if an entry was built before the error.
    formatAsEntry = true;
  }

  /**
   * For an error, an existing status of 400 or above is kept and any other status becomes 400.
   * When a _httpheaders item exists, POST gives 201 with a Location made of the base URL, the
   * title and the last key predicate. PUT, PATCH and MERGE give 204 for an empty buffer and 200
   * otherwise, but only when maxVersion is exactly 4. DELETE gives 204.
   */
  protected void setStatusCode(RequestContext context, boolean isError)
      throws ApiException2 {
    if (isError) {
      RequestScope req = RequestContext2.current();
      if ((req == null) || (req.getResponse().getStatusCode() < 400)) {
        context.getItem("_response").setAttribute("statuscode", "400");
      }
    } else if (StringUtil.equalsIgnoreCase(httpMethod, "post")) {
      if (context.getItem("_httpheaders") != null) {
        if ((keyPredicate != null) && (keyPredicate.length() > 0)) {
          context.getItem("_httpheaders").setAttribute("Location",
              baseUrl + feedTitle + keyPredicate);
        }
        context.getItem("_response").setAttribute("statuscode", "201");
      }
    } else if ((StringUtil.equalsIgnoreCase(httpMethod, "put")) ||
        (StringUtil.equalsIgnoreCase(httpMethod, "patch")) ||
        (StringUtil.equalsIgnoreCase(httpMethod, "merge"))) {
      if ((context.getItem("_httpheaders") != null) &&
          (super.maxVersion == 4.0D)) {
        if ((buffer == null) || (buffer.length() <= 0)) {
          context.getItem("_response").setAttribute("statuscode", "204");
        } else {
          context.getItem("_response").setAttribute("statuscode", "200");
        }
      }
    } else if ((StringUtil.equalsIgnoreCase(httpMethod, "delete")) &&
        (context.getItem("_httpheaders") != null)) {
      context.getItem("_response").setAttribute("statuscode", "204");
    }
  }

  /**
   * Writes the XML declaration and the feed start tag with its namespaces, then the title, id,
   * update time, resource info XML, a self link and an optional inline count.
   */
  protected void writeFeedHeader(RequestContext context, RsbItem item)
      throws ApiException2 {
    buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
    buffer.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" ");
    buffer.append("xml:base=\"" + StringUtil.xmlEncode(baseUrl, true) + "\" ");
    buffer.append("xmlns:m=\"" + getMetadataNamespace() + "\" ");
    buffer.append("xmlns:info=\"http://www.vendor.example/ns?RsbOps/v2/\" ");
      buffer.append("xmlns:d=\"").append(getDataNamespace()).append("\"");
      buffer.append(">\r\n");

      buffer.append(INDENT + "<title type=\"text\">");
    buffer.append(feedTitle);
    buffer.append("</title>\r\n");

      buffer.append(INDENT + "<id>" + baseUrl + feedTitle + "/</id>\r\n");
    buffer.append(INDENT + "<updated>");
    // An atom:updated value replaces the current timestamp.
    if (requestContext.lookupFirstValue("atom:updated", true) == null) {
      buffer.append(TextUtil.currentTimestamp());
    } else {
      buffer.append(requestContext.lookupFirstValue("atom:updated", true));
    }
    buffer.append("</updated>\r\n");
    if (super.currentResource != null) {
      buffer.append(super.currentResource.toInfoXml());
    }
    buffer.append(INDENT + "<link rel=\"self\" title=\"" + feedTitle + "\" href=\"" + feedTitle +
        "\" />\r\n");
    String count = "";
    String val = requestContext.lookupFirstValue("odata:return_count", true);
    // Below V4 the count needs inlinecount=allpages, and from V4 it needs a true odata:count; both
    // write odata:return_count, or 0 when it is absent.
    if (super.maxVersion < 4.0D) {
      String inlinecount = requestContext.lookupFirstValue("odata:inlinecount", true);
      if (StringUtil.equalsIgnoreCase(inlinecount, "allpages")) {
        count = "<m:count>" + (val == null ? "0" : val) + "</m:count>";
      }

    } else if (StringUtil.toBoolean(
        requestContext.lookupFirstValue("odata:count", true), false)) {
      count = "<m:count>" + (val == null ? "0" : val) + "</m:count>";
    }
    if (!(StringUtil.isNullOrEmpty(count))) {
      buffer.append(INDENT + count);
    }
  }

  protected void writeRow(RequestContext context, RsbItem item)
      throws ApiException2 {
    // Counted before the entry is built, so a key that falls back to the row number starts at 1.
    entryIndex += 1;
    if (formatAsEntry) {
      // Entry mode accepts one row only; a second row means the key matched several rows, which is
      // reported as a server error.
      if (singleEntryDone) {
        super.forceServerError = true;
        throw new ApiException2("rsb:dataservices", "Multiple entries found for key-based query.");
      }
      // The entry is held back instead of buffered, so nothing is sent until the footer is
      // written.
      pendingXml = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";
      pendingXml += buildEntry(context, item);
      singleEntryDone = true;
    } else {
      buffer.append(buildEntry(context, item));
      rowsInPage += 1;
      // Flushes on the 151st buffered row and then starts counting again from 0.
      if (rowsInPage > 150) {
        flushBuffer(context);
        rowsInPage = 0;
      }
    }
  }

  protected void writeFeedFooter(RequestContext context)
      throws ApiException2 {
    if (!formatAsEntry) {
      String next = getNextLink(context);
      if (next != null) {
        // Ampersands are escaped because the link sits inside an XML attribute.
        buffer.append("<link rel=\"next\" href=\"").append(next.replaceAll("&",
            "&amp;")).append("\" />\r\n");
      }
      buffer.append("</feed>\r\n");
      flushBuffer(context);
    } else if (singleEntryDone) {
      buffer.append(pendingXml);
      flushBuffer(context);
    }
  }

  protected String getNextLink(RequestContext context)
      throws ApiException2 {
    // Server paging is off unless odata:serverpagingsize is positive.
    int maxRows = StringUtil.toInt(
        context.getInput().lookupFirstValue("odata:serverpagingsize", true),
        0);
    if (maxRows > 0) {
      int skip = StringUtil.toInt(context.getInput().lookupFirstValue("odata:skip", true),
          0);
      int count = StringUtil.toInt(
          context.getInput().lookupFirstValue("prov:count", true),
          0);
      // A next link is written only when the page was full: a page size of 100, a skip of 200 and
      // a count of 100 give $skip=300.
      if (count >= maxRows) {
        return buildNextUrl("$skip", skip + count + "");
      }
    }
    return null;
  }

  /**
   * Expects a lower-cased name; an unknown or empty name returns "" rather than null.
   */
  protected String getColumnName(String col) {
    if ((TextUtil.isEmpty(col))
        || (!columnMap.containsKey(col))) {
      return "";
    }
    return ((ODataAtomWriter.ColumnInfo) columnMap.get(col)).name;
  }

  /**
   * Same lookup as getColumnName, but returns the declared data type.
   */
  protected String getColumnType(String col) {
    if ((TextUtil.isEmpty(col))
        || (!columnMap.containsKey(col))) {
      return "";
    }
    return ((ODataAtomWriter.ColumnInfo) columnMap.get(col)).type;
  }

  private void writeFeed(RequestContext context, RsbItem item)
      throws ApiException2 {
    // Set before the header is written, so a failed header is not tried again on the next row; the
    // failure goes to onError.
    super.headersWritten = true;
    try {
      writeFeedHeader(context, item);
    } catch (ApiException2 e) {
      onError(context, e);
    }
  }

  /**
   * Removes any existing key=value pair from the encoded base and title, then appends key=val
   * after "?" or "&;".
   */
  private String buildNextUrl(String key, String val) {
    StringBuilder sb = new StringBuilder();
      String base = TextUtil.xmlEncode(baseUrl) + TextUtil.xmlEncode(feedTitle);
    int i = base.indexOf(key);
    // The character before the key is dropped as its separator: "Orders?$skip=10" with "$skip"
    // gives "Orders", and then "Orders?$skip=300".
    if (i > 0) {
      int end = base.indexOf("&;", i + 1);
      sb.append(base.substring(0, i - 1));
      if (end > i) {
        sb.append(base.substring(end));
      }
    } else {
      sb.append(base);
    }
    if (sb.toString().indexOf('?') > -1) {
      sb.append("&;");
    } else {
      sb.append("?");
    }
    sb.append(key).append("=").append(val);
    return sb.toString();
  }

  private String buildEntry(RequestContext context, RsbItem item)
      throws ApiException2 {
    // entryBuffer is reused for every row, so it is cleared first.
    entryBuffer.setLength(0);

    // Runs first because keyValues and keyPredicate feed the title, id and edit link.
    buildKeyPredicate(item);

    if (formatAsEntry) {
      entryBuffer.append("<entry");
      entryBuffer.append(entryNamespaces.toString());
      entryBuffer.append(">\n");
    } else {
      entryBuffer.append("<entry>\n");
    }
    entryBuffer.append("<title>").append(keyValues).append("</title>");
    entryBuffer.append("<id>").append(TextUtil.xmlEncode(baseUrl) + TextUtil.xmlEncode(feedTitle) + keyPredicate.toString()).append("</id>");
    if ((super.containerName != null) && (super.containerName.length() > 0)) {
      entryBuffer.append("<category term=\"" + super.containerName + "." + feedTitle + "\" scheme=\"").append(getSchemeNamespace()).append("\" />");
    }
    boolean hasKey = false;
    // An edit link is written only when at least one key column has a non-empty value on the item.
    for (int i = 0; (i < keyColumns.size()) && (!hasKey); i++) {
      hasKey = (!TextUtil.isEmpty(keyColumns.get(i))) && (!TextUtil.isEmpty(item.getAttribute(keyColumns.get(i))));
    }
    if (hasKey) {
      entryBuffer.append("<link rel=\"edit\" title=\"").append(feedTitle).append("\" href=\"").append(feedTitle).append(keyPredicate.toString()).append("\"/>");
    }
    entryBuffer.append("<content type=\"application/xml\">\n").append("\t\t<m:properties>\n");
    // With selectAll, the entries of item.findItems(null) are walked; otherwise the lower-cased
    // names in columnMap are walked in Hashtable order.
    for (Enumeration e = selectAll ? item.findItems(null).elements() : columnMap.keys(); e.hasMoreElements();) {
      String t = (String) e.nextElement();
      if (selectedColumns.size() <= 0) {
        writeProperty(item, t);
      } else {
        // $select is matched on the lower-cased alias, and "*" keeps every column.
        String colName = getColumnName(t).toLowerCase();
        if (selectedColumns.containsKey("*")) {
          writeProperty(item, t);
        } else if (selectedColumns.containsKey(colName)) {
          writeProperty(item, t);
        }
      }
    }
    entryBuffer.append("\t\t</m:properties>\n");
    entryBuffer.append("</content>\n");
    entryBuffer.append("</entry>");
    return entryBuffer.toString();
  }

  private void writeProperty(RsbItem item, String t)
      throws ApiException2 {
    // Looks the value up by attribute name first and then by alias.
    String value = item.getAttribute(t);
    if (value == null) {
      value = item.getAttribute(getColumnName(t));
    }
    String type = getODataType(t);
    // Without selectAll the element takes the alias name; with it, the attribute name is used as
    // given.
    if (!selectAll) {
      t = getColumnName(t);
    }
    entryBuffer.append("<d:").append(t);
    if (!TextUtil.isEmpty(type)) {
      // An empty value of a type other than string is written as m:null="true" with a self-closing
      // element.
      if (("".equals(value)) &&
          (!type.equals(super.maxVersion < 4.0D ? TYPE_STRING : TYPE_STRING_V4))) {
        value = null;
      }
      entryBuffer.append(" m:type=\"").append(type).append("\"");
      if (value == null) {
        entryBuffer.append(" m:null=\"true\"");
      } else {
        value = formatValue2(value, type, super.maxVersion);
      }
    }
    if (value == null) {
      entryBuffer.append("/>");
    } else {
      entryBuffer.append(">").append(TextUtil.xmlEncode(value)).append("</d:").append(t).append(">");
    }
  }

  /**
   * Date-times are parsed and written again with the pattern shown, and V4 dates as yyyy-MM-dd.
   * Booleans become "true" or "false", with false used when a value does not parse. Every other
   * type is returned as it is.
   */
  public static String formatValue2(String value, String type, double version)
      throws ApiException2 {
    if ((type.equals(version < 4.0D ? TYPE_DATETIME : TYPE_DATETIME_V4))
        || (type.equals(TYPE_DATE_V4))) {
      CalendarDate dt = CalendarDate.parse(value);
      value = dt.format(type.equals(TYPE_DATE_V4) ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss.ffffzzz");
    } else if (type.equals(version < 4.0D ? TYPE_BOOLEAN : TYPE_BOOLEAN_V4)) {
      boolean b = StringUtil.toBoolean(value, false);
      value = b ? "true" : "false";
    }
    return value;
  }

  /**
   * The alias (held in name) and the declared data type of one resource attribute.
   */
  protected class ColumnInfo {
    public String name;
    public String type;

    public ColumnInfo(String name, String type) {
      this.name = name;
      this.type = type;
    }
  }
}
