/*
 * Writes table data into the inherited buffer as OData JSON, in the layout that protocolVersion
 * selects. Below 3.0 it uses "d" wrappers with per-row "__metadata", at 3.0 it uses
 * "odata.metadata", and from 4.0 it uses "@odata.context". afterCall first derives the entity type
 * and URI. writeFeedHeader then opens the JSON and an optional JSONP callback, writeRow appends
 * each row as an object, and writeFeedFooter closes everything and flushes. entryCount puts commas
 * between rows. finished, which writeErrorBody sets, makes the footer do nothing. When
 * formatAsEntry is set, the row writes its own callback and wrapper, and the footer writes no feed
 * brackets.
 */
package GardeZa;

import java.util.Enumeration;

/**
 * Writes table data to an HTTP client in the OData JSON format, either as a feed or as a single entry.
 */
class NamedValueBase extends ODataAtomWriter {
    /**
     * These are the property names of the per-row metadata object that buildNextUrl writes for
     * versions below 3.0.
     */
    public static String METADATA_NAME = "__metadata";

    public static String URI_KEY = "uri";

    public static String TYPE_KEY = "type";

    /**
     * This counts the rows this writer has written. writeRow writes ", " before every row except
     * the first.
     */
    private int entryCount = 0;

    private String entityType = null;

    private String entityUri = null;

    /**
     * writeErrorBody sets this to true. writeFeedFooter then returns at once, so nothing is
     * appended or flushed after an error body.
     */
    private boolean finished = false;

    /**
     * Builds the entity type and entity URI after the base class has processed the request.
     * 
     * @param requestContext
     *            The APIs request context.
     */
    @Override
    public void afterCall(RequestContext requestContext) throws ApiException2 {
        // This runs after super.afterCall, and the values it combines are the base fields
        // namespacePrefix, entityName, baseUrl and feedTitle.
        super.afterCall(requestContext);

        // For example, a prefix of "Data" and an entity name of "Orders" give the type
        // "Data.Orders". A baseUrl of "base/" with feedTitle "Orders" gives the URI "base/Orders".
        entityType = namespacePrefix + "." + entityName;
        entityUri = baseUrl + feedTitle;
    }

    @Override
    protected boolean columnsOnly() {
        return true;
    }

    @Override
    protected void writeErrorBody(RequestContext requestContext, ApiException2 e) throws ApiException2 {
        super.writeErrorBody(requestContext, e);

        finished = true;
    }

    /**
     * The writeFeedHeader method is called before any data rows are sent.
     * 
     * @param requestContext
     *            The APIs request context.
     * @param bundle
     *            The initial bundle to send.
     */
    @Override
    protected void writeFeedHeader(RequestContext requestContext, RsbItem bundle) throws ApiException2 {
        // If the odata:callback setting is not empty, the whole output is wrapped as
        // callback(...). writeFeedFooter appends the closing ");".
        String callback = settings.getSetting("odata:callback", true);
        if (!StringUtil3.isEmpty(callback)) {
            buffer.append(callback).append("(");
        }

        // From 3.0 up the feed is a flat object: a context URL, an optional count, then the
        // "value" array. For example, at 4.0 with odata:count true and return_count 42, the header
        // is {"@odata.context":"base/$metadata#Orders","@odata.count":42,"value":[.
        if (protocolVersion >= 3.0) {
            if (protocolVersion >= 4.0) {
                buffer.append("{\"@odata.context\":\"");
            } else {
                buffer.append("{\"odata.metadata\":\"");
            }
            buffer.append(baseUrl).append("$metadata#").append(feedTitle).append("\",");
            String count = "";
            String countNumber = settings.getSetting("odata:return_count", true);
            // Below 4.0 the count is written only when inlinecount is "allpages". At 4.0 and above
            // the odata:count setting must read as true. In both cases a missing count number is
            // written as 0.
            if (protocolVersion < 4.0) {
                String inlineCount = settings.getSetting("odata:inlinecount", true);
                if (StringUtil.equalsIgnoreCase(inlineCount, "allpages")) {
                    count = "\"odata.count\":" + (countNumber == null ? "0" : countNumber) + ",";
                }
            } else {
                String countConfig = settings.getSetting("odata:count", true);
                if (StringUtil.toBoolean(countConfig, false)) {
                    count = "\"@odata.count\":" + (countNumber == null ? "0" : countNumber) + ",";
                }
            }
            if (!StringUtil.isEmpty(count)) {
                buffer.append(count);
            }
            buffer.append("\"value\":[");
        } else {
            // At exactly 1.0 the "d" value is the array itself. Other versions below 3.0 nest the
            // array as "d" : { "results": [. The footer closes the matching number of objects.
            if (protocolVersion == 1.0) {
                buffer.append("{\r\n");
                buffer.append("\"d\" : ");
            } else {
                buffer.append("{\r\n");
                buffer.append("\"d\" : {\r\n");
                buffer.append("\"results\": ");
            }
            buffer.append("[");
        }
    }

    /**
     * The writeRow method sends a single row of table data bundle to the client.
     * 
     * @param requestContext
     *            The APIs request context.
     * @param bundle
     *            The bundle with data to send.
     */
    @Override
    protected void writeRow(RequestContext requestContext, RsbItem bundle) throws ApiException2 {
        entryIndex++;

        // This fills keyPredicate, which buildNextUrl appends to the entity URI for versions below
        // 3.0.
        buildKeyPredicate(bundle);

        if (formatAsEntry) {
            String callback = settings.getSetting("odata:callback", true);
            if (!StringUtil3.isEmpty(callback)) {
                buffer.append(callback).append("(");
            }
        }

        if (entryCount > 0) {
            buffer.append(", ");
        }
        buffer.append("{");

        // A single entry carries its own context line at 3.0 and above, or a "d" object below 3.0,
        // which the check at 1333 closes.
        if (formatAsEntry) {
            if (protocolVersion >= 3.0) {
                if (protocolVersion >= 4.0) {
                    buffer.append("\"@odata.context\":\"").append(baseUrl).append("$metadata#").append(feedTitle)
                            .append("/$entity\"");
                } else {
                    buffer.append("\"odata.metadata\":\"").append(baseUrl).append("$metadata#").append(feedTitle)
                            .append("/@Element\"");
                }
                appendSeparator();
            } else {
                buffer.append("\"d\" : {\r\n");
            }
        }

        // Below 3.0 every row begins with its "__metadata" object, so each property after it needs
        // a leading separator.
        if (protocolVersion < 3.0) {
            buildNextUrl(entityUri, entityType);
        }

        boolean first = true;
        Enumeration e;
        // With selectAll, every attribute name in the bundle is enumerated. Otherwise only the
        // keys of columnMap are enumerated.
        if (selectAll) {
            e = bundle.listMatches((String) null, false).elements();
        } else {
            e = columnMap.keys();
        }
        while (e.hasMoreElements()) {
            String columnNumber = (String) e.nextElement();
            String columnName = getColumnName(columnNumber).toLowerCase();

            // This is the select filter. A property is kept when no columns are selected, when "*"
            // is selected, or when the lowercased column name is selected. For example, selecting
            // "name" skips "Id" but keeps "Name".
            if (selectedColumns.size() > 0 && !selectedColumns.containsKey("*")
                    && !selectedColumns.containsKey(columnName)) {
                continue;
            }

            // The value is looked up by key first, then by the lowercased column name.
            String value = bundle.getAttribute(columnNumber);
            if (value == null) {
                value = bundle.getAttribute(columnName);
            }
            // At 3.0 and above no separator goes before the first property. Below 3.0 one always
            // does, because "__metadata" comes first.
            if (protocolVersion < 3.0 || !first) {
                appendSeparator();
            }

            String type = getColumnType(columnNumber);
            // Without selectAll, the property is written under the mapped column name rather than
            // the columnMap key. With selectAll, the attribute name is written as it is.
            if (!selectAll) {
                columnNumber = getColumnName(columnNumber);
            }
            writeProperty(columnNumber, type, value);
            first = false;
        }

        if (formatAsEntry && protocolVersion <= 2.0) {
            buffer.append("}");
        }

        buffer.append("}");
        // rowsInPage is checked after it is incremented, so the buffer is flushed after rows 151,
        // 302 and so on, and the counter then restarts at 0.
        rowsInPage++;
        // Flush the current buffer if necessary.
        if (rowsInPage > 150) {
            flushBuffer(requestContext);
            rowsInPage = 0;
        }

        entryCount++;
    }

    /**
     * The writeFeedFooter method writes the end of the feed and flushes the buffer.
     * 
     * @param requestContext
     *            The API's request context object.
     */
    @Override
    protected void writeFeedFooter(RequestContext requestContext) throws ApiException2 {
        if (finished) {
            return;
        }

        // A single entry was closed in writeRow, so only a feed needs its array and object closed
        // here.
        if (!formatAsEntry) {
            if (protocolVersion >= 3.0) {
                // At 3.0 and above the array and object are closed directly. When a next link
                // exists, it is written as a property after the array before the object is closed.
                String nextUrl = getNextLink(requestContext);
                if (StringUtil3.isEmpty(nextUrl)) {
                    buffer.append("]}");
                } else {
                    buffer.append("],\r\n");
                    if (protocolVersion >= 4.0) {
                        buffer.append("\"@odata.nextLink\":\"");
                    } else {
                        buffer.append("\"odata.nextLink\":\"");
                    }
                    buffer.append(nextUrl).append("\"\r\n}");
                }
            } else {
                // At 1.0 only the outer object is closed. Other verbose versions add "__next",
                // taken from the item's odata:nexturl attribute or else from getNextLink. They
                // also add "__count", taken from odata:count or else odata:return_count, then
                // close "d" and the outer object.
                buffer.append("\r\n]");

                if (protocolVersion == 1.0) {
                    buffer.append("}");
                } else {
                    String nextUrl = requestContext.getItem().getAttribute("odata:nexturl");

                    if (StringUtil3.isEmpty(nextUrl)) {
                        nextUrl = getNextLink(requestContext);
                    }

                    if (!StringUtil3.isEmpty(nextUrl)) {
                        buffer.append(",\r\n\"__next\": \"").append(nextUrl).append("\"");
                    }

                    String count = settings.getSetting("odata:count", true);
                    if (StringUtil3.isEmpty(count)) {
                        count = settings.getSetting("odata:return_count", true);
                    }

                    if (!StringUtil3.isEmpty(count)) {
                        buffer.append(",\r\n\"__count\": \"").append(count).append("\"");
                    }

                    buffer.append("\r\n}\r\n");
                    buffer.append("}");
                }
            }
        }

        // This closes the JSONP call that writeFeedHeader or writeRow opened.
        if (!StringUtil3.isEmpty(settings.getSetting("odata:callback", true))) {
            buffer.append(");");
        }
        flushBuffer(requestContext);
    }

    /**
     * This writes the "__metadata" object: "uri" as the entity URI followed by keyPredicate, and
     * "type", with a separator only when both are present.
     */
    private void buildNextUrl(String uri, String type) {
        buffer.append("\r\n\"").append(METADATA_NAME).append("\": {\r\n");
        if (uri != null) {
            buffer.append("\"").append(URI_KEY).append("\": \"").append(uri).append(keyPredicate.toString())
                    .append("\"");
        }
        if (type != null) {
            if (uri != null) {
                appendSeparator();
            }

            buffer.append("\"").append(TYPE_KEY).append("\": \"").append(type).append("\"\r\n");
        }
        buffer.append("}");
    }
}
