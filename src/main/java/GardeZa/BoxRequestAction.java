/*
 * Sends one Box API request (GET, POST, PUT or DELETE) built from the accessor's inputs and feeds
 * the JSON reply into a PagedResultReader. apply authorizes the request with a bearer token, adds
 * optional As-User and shared-link headers, and registers this object as the request's event
 * handler. The byte callback writeRecord(int, long, int, byte[]) passes body chunks to the reader.
 * writeRecord(TableAccessor) handles each row: it turns error replies into ApiException2 and, on a
 * page's last row, writes a "rows@next" output with the next page's URL and a running row count.
 * The fields url, rowsRead, resultsSoFar and reader carry that state between apply and the
 * callbacks.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;

public class BoxRequestAction implements Operation, StreamListener, RowConsumer, ExpressionSource {
    /**
     * Stays -1 unless a GET request supplies the "limit" input.
     */
    private int limit = -1;
    /**
     * Counts the rows handled by writeRecord; once it equals the reader's row count, the current
     * row is the page's last.
     */
    private int rowsRead = 0;
    /**
     * Rows returned by earlier pages, read from the "resultsSoFar" input, and added to rowsRead to
     * give the next offset and the count in the rows@next output.
     */
    private int resultsSoFar = 0;
    private PagedResultReader reader;
    /**
     * Set from the "url" input, then rewritten in place with the next stream_position or offset
     * when a page ends.
     */
    private String url = "";
    /**
     * When true, writeRecord throws for the row instead of pushing it, using the row's message if
     * it has one, otherwise errorMessage, together with errorCode.
     */
    private boolean failed = false;
    public static final String JSON_MIME_TYPE = "application/json";
    public static final String JSON_PATCH_MIME_TYPE = "application/json-patch+json";
    private String errorMessage;
    private int errorCode;
    /**
     * The byte callback cannot throw ApiException2, so a failure while feeding the reader is kept
     * here instead.
     */
    private ApiException2 streamError;
    /**
     * Collects response body chunks before they are fed to the reader.
     */
    private ChunkBuffer chunkBuffer = new ChunkBuffer();

    public BoxRequestAction() {
    }

    /**
     * Each row is counted first, so error rows also advance rowsRead; the record is pushed only
     * when no error is raised.
     */
    @Override
    public void writeRecord(TableAccessor row) throws ApiException2 {
        ++this.rowsRead;
        ConnectionSettings4 response = row.getRecord();
        // A record of type "error" aborts with its status. The one exception is a 404 while the
        // "recurring" input is set: it falls through and is handled like a normal row.
        if (!StringUtil.isNullOrEmpty(response.getValue("type"))) {
            if (StringUtil.isEqual(response.getValue("type"), "error")) {
                if (!StringUtil.isEqual(response.getValue("status"), "404") || StringUtil.isNullOrEmpty(row.getInput("recurring"))) {
                    String statusMessage = "";
                    int i;
                    // All context_info_errors_message values are joined with ", ", e.g. "a" and
                    // "b" give "a, b"; when there are none, the top-level "message" is used.
                    if (!StringUtil.isNullOrEmpty(row.getRecord().getValueAt("context_info_errors_message", 0))) {
                        for(i = 0; !StringUtil.isNullOrEmpty(row.getRecord().getValueAt("context_info_errors_message", i)); ++i) {
                            statusMessage = statusMessage + row.getRecord().getValueAt("context_info_errors_message", i);
                            // Stops before adding a separator when there is no next value, so the
                            // message never ends in ", ".
                            if (StringUtil.isNullOrEmpty(row.getRecord().getValueAt("context_info_errors_message", i + 1))) {
                                break;
                            }

                            statusMessage = statusMessage + ", ";
                        }
                    } else {
                        statusMessage = row.getRecord().getValue("message");
                    }

                    ApiException2 e = new ApiException2(row.getRecord().getValue("status"), statusMessage);
                    throw e;
                }
            }
        }

        if (this.failed) {
            String statusMessage = "";
            if (!StringUtil.isNullOrEmpty(row.getRecord().getValue("message"))) {
                statusMessage = row.getRecord().getValue("message");
            } else {
                statusMessage = this.errorMessage;
            }

            ApiException2 e = new ApiException2(this.errorCode + "", statusMessage);
            throw e;
        } else {
            String request;
            // Paging runs only on the row that equals the reader's row count, so at most one
            // rows@next output is set per page.
            if (this.reader.getRows().size() == this.rowsRead) {
                request = "rows@next";
                String nextStreamPosition;
                int streamPosition;
                // A chunk_size field marks stream-position paging: the URL's stream_position value
                // is replaced with next_stream_position, or added as a new parameter.
                if (!StringUtil.isNullOrEmpty(response.getValueAt("chunk_size", 0))) {
                    if (this.url.contains("stream_position=")) {
                        nextStreamPosition = "stream_position=";
                        int index = this.url.indexOf(nextStreamPosition) + nextStreamPosition.length();
                        // Everything after "stream_position=" is parsed, e.g.
                        // "...&stream_position=500" yields 500, which is then replaced by the
                        // reply's next_stream_position.
                        long position = Long.parseLong(this.url.substring(index));
                        this.url = StringUtil.replace(this.url, "stream_position=" + position, "stream_position=" + response.getValueAt("next_stream_position", 0));
                    } else {
                        // The parameter is appended with "&", so the URL is expected to already
                        // carry a query part.
                        this.url = this.url + "&stream_position=" + response.getValueAt("next_stream_position", 0);
                    }

                    streamPosition = Integer.parseInt(response.getValueAt("chunk_size", 0));
                    // Continues only when the page held no more rows than chunk_size, e.g. 100
                    // rows with chunk_size 100 continue, but 120 rows with chunk_size 100 do not.
                    if (this.reader.getRows().size() <= streamPosition) {
                        // The output reads "|<url>|<count>"; for example, 50 rows on this page
                        // with resultsSoFar 100 give a count of 150.
                        row.setOutput(request, "|" + this.url + "|" + (this.rowsRead + this.resultsSoFar));
                    }
                } else if (!StringUtil.isNullOrEmpty(response.getValueAt("total_count", 0))) {
                    if (this.url.contains("offset=")) {
                        nextStreamPosition = "offset=";
                        streamPosition = this.url.indexOf(nextStreamPosition) + nextStreamPosition.length();
                        // Unlike the stream position, the offset is read only up to the next
                        // parameter, so it need not be the URL's last one.
                        int offsetEnd = this.url.indexOf('&', streamPosition);
                        // For "...&offset=100&limit=50", offsetEnd finds the "&" before limit, so
                        // only "100" is parsed.
                        int offset = Integer.parseInt(offsetEnd < 0 ? this.url.substring(streamPosition) : this.url.substring(streamPosition, offsetEnd));
                        // The existing offset, or a new offset parameter, is set to the total rows
                        // returned so far including this reply.
                        this.url = StringUtil.replace(this.url, "offset=" + offset, "offset=" + (this.rowsRead + this.resultsSoFar));
                    } else {
                        this.url = this.url + "&offset=" + (this.rowsRead + this.resultsSoFar);
                    }

                    // More pages are announced only while the running total is below total_count;
                    // e.g. resultsSoFar 100 plus rowsRead 50 against a total_count of 150 sets no
                    // output.
                    if (this.rowsRead + this.resultsSoFar < Integer.parseInt(response.getValueAt("total_count", 0))) {
                        row.setOutput(request, "|" + this.url + "|" + (this.rowsRead + this.resultsSoFar));
                    }
                }
            }

            // Error rows never get here because they throw above.
            row.pushRecord();
        }
    }

    /**
     * A missing access token fails with status 500 before any request is built or sent.
     */
    @Override
    public void apply(TableAccessor dataAccessor) throws ApiException2 {
        if (StringUtil.isNullOrEmpty(dataAccessor.getInput("accesstoken"))) {
            throw ErrorFactory2.createException("500", "You must provide the OAuth access token. Refer to the help documentation to obtain the access token.", new Object[0]);
        } else {
            boolean readData = false;
            String repeatElementXpath = "/json";
            boolean isJsonPatch = false;
            Hashtable elementMap = new Hashtable();
            String sharedLinkPassword = "";
            // Kept in a field because writeRecord later rewrites it to point at the next page.
            this.url = dataAccessor.getInput("url");
            String requestType = dataAccessor.getInput("requesttype");
            String tableName = dataAccessor.getInput("query:table");
            String sharedLink = "";
            this.reader = new PagedResultReader(dataAccessor);
            this.reader.setEnabled(true);
            // keepAliveConnectionId supplies the connectionid input, or null when keep-alive is
            // off.
            HttpRequest request = new HttpRequest(dataAccessor.getContext(), keepAliveConnectionId(dataAccessor));
            request.setCertificate("application/json");
            request.setAuthorization("Bearer " + dataAccessor.getInput("accesstoken"));
            String asuser = dataAccessor.getInput("AsUserId");
            if (!StringUtil.isNullOrEmpty(asuser)) {
                request.addHeader("As-User", asuser);
            }

            request.setUrl(this.url);
            request.setEventHandler(this);
            // These paging fields are mapped for every request type, before any user mappings, so
            // writeRecord can read chunk_size, total_count and next_stream_position from each
            // record.
            elementMap.put("/json/next_stream_position", "next_stream_position");
            elementMap.put("/json/chunk_size", "chunk_size");
            elementMap.put("/json/total_count", "total_count");
            elementMap.put("/json/offset", "offset");
            if (!StringUtil.isNullOrEmpty(dataAccessor.getInput("sharedlinkpassword"))) {
                sharedLinkPassword = dataAccessor.getInput("sharedlinkpassword");
            }

            if (!StringUtil.isNullOrEmpty(dataAccessor.getInput("sharedlink"))) {
                // For example, "shared_link=<link>&shared_link_password=<pw>"; the password is
                // added only when a shared link is also given.
                sharedLink = "shared_link=" + dataAccessor.getInput("sharedlink") + (StringUtil.isNullOrEmpty(sharedLinkPassword) ? "" : "&shared_link_password=" + sharedLinkPassword);
                request.addHeader("BoxApi", sharedLink);
            } else if (StringUtil.isEqual("shareditems", tableName)) {
                ErrorFactory2.checkTableRequirement(tableName);
            }

            if (!StringUtil.isNullOrEmpty(dataAccessor.getInput("isjsonpatch"))) {
                // Only PUT uses this flag, to pick the json-patch content type.
                isJsonPatch = StringUtil.toBoolean(dataAccessor.getInput("isjsonpatch"), true);
            }

            // Only GET registers this object as the reader's listener and adds aggregates, user
            // element mappings and a custom repeat element.
            if (requestType.equals("GET")) {
                if (!StringUtil.isNullOrEmpty(dataAccessor.getInput("limit"))) {
                    this.limit = Integer.parseInt(dataAccessor.getInput("limit"));
                }

                if (!StringUtil.isNullOrEmpty(dataAccessor.getInput("resultsSoFar"))) {
                    this.resultsSoFar = Integer.parseInt(dataAccessor.getInput("resultsSoFar"));
                }

                Hashtable hashtableAggregate = new Hashtable();

                int i;
                // Aggregate paths and names are paired by index and lowercased; the loop count
                // comes from the paths.
                for(i = 0; i < dataAccessor.getInputCount("aggregatexpaths"); ++i) {
                    hashtableAggregate.put(dataAccessor.getInputAt("aggregatexpaths", i).toLowerCase(), dataAccessor.getInputAt("aggregatenames", i).toLowerCase());
                }

                // User mappings are lowercased and added after the defaults, so a user entry with
                // the same path replaces a paging entry.
                for(i = 0; i < dataAccessor.getInputCount("elementmap:path"); ++i) {
                    elementMap.put(dataAccessor.getInputAt("elementmap:path", i).toLowerCase(), dataAccessor.getInputAt("elementmap:name", i).toLowerCase());
                }

                if (!StringUtil.isNullOrEmpty(dataAccessor.getInput("repeatElementXpath"))) {
                    repeatElementXpath = dataAccessor.getInput("repeatElementXpath");
                }

                this.reader.setListener(this);
                this.reader.setEnabled(true);
                this.reader.setValidating(false);
                this.reader.setFormat("json");
                this.reader.setAggregates(hashtableAggregate);
                readData = true;
            } else if (requestType.equals("POST")) {
                request.setProxyUser("application/json");
                // POST and PUT send the "postdata" input as the request body.
                request.setBody(dataAccessor.getInput("postdata"));
                readData = true;
            } else if (requestType.equals("PUT")) {
                if (isJsonPatch) {
                    request.setProxyUser("application/json-patch+json");
                } else {
                    request.setProxyUser("application/json");
                }

                request.setBody(dataAccessor.getInput("postdata"));
                request.setUrl(this.url);
                readData = true;
            } else if (requestType.equals("DELETE")) {
                // DELETE sends no body.
                readData = true;
            }

            // Any other request type leaves readData false, so nothing is sent and apply returns
            // without error.
            if (readData) {
                this.reader.setElementMap(elementMap, repeatElementXpath, true);
                request.sendMethod(requestType);
                // finish runs after sendMethod returns, letting the reader complete its work on
                // the bytes fed during the request.
                reader.finish();
            }

        }
    }

    /**
     * Returns the connectionid input only when usehttpkeepalive is true, with false as the
     * fallback; otherwise it returns null.
     */
    protected static String keepAliveConnectionId(TableAccessor dataAccessor) throws ApiException2 {
        String keepAliveConnectionId = null;
        if (StringUtil.toBoolean(dataAccessor.getInput("usehttpkeepalive"), false)) {
            keepAliveConnectionId = dataAccessor.getInput("connectionid");
        }

        return keepAliveConnectionId;
    }

    /**
     * The remaining interface callbacks are left empty; this action acts only on rows and on body
     * bytes.
     */
    @Override
    public void readRecords(ArrayList<ConnectionSettings4> arrayList) {
    }

    @Override
    public void handle(ConnectionSettings4 propertyBag) {
    }

    @Override
    public void logEntry(int state, String data) {
    }

    @Override
    public void logLine(String data, int temperature, String timestamp) {
    }

    @Override
    public void logWarning(int size, String alignment) {
    }

    @Override
    public void setLevel(int level) {
    }

    @Override
    public void logDebug(int data, String timestamp) {
    }

    @Override
    public void setProperty(String x, String y) {
    }

    @Override
    public void logPair(int key, String value, String timestamp) {
    }

    @Override
    public void setFlags(String data, boolean[] flags) {
    }

    @Override
    public void setOptions(String option1, String option2, String option3, String option4, String option5, boolean flag) {
    }

    @Override
    public void writeBuffer(byte[] data, String err, String isEventStream, String timestamp, boolean[] grid) {
    }

    @Override
    public void writeHeader(String chunk) {
    }

    @Override
    public void setMode(int mode) {
    }

    @Override
    public void logTriple(String a, int b, String c) {
    }

    /**
     * Only events whose first argument is 1 are treated as body data. Each chunk is appended to
     * the buffer, and the buffer's data is fed to the reader, with any parse error stored in
     * streamError.
     */
    @Override
    public void writeRecord(int wrappingError, long depth, int bufSize, byte[] code) {
        if (wrappingError == 1) {
            try {
                this.chunkBuffer.append(code);
                this.reader.feed(this.chunkBuffer.getData());
            } catch (ApiException2 ex) {
                this.streamError = ex;
            }
        }

    }

    /**
     * Returns an rsb:info descriptor whose wildcard input and output entries say the fields depend
     * on the request being executed.
     */
    @Override
    public String getName() {
        StringBuffer description = new StringBuffer();
        description.append("<rsb:info                     desc='Executes a request against Box.'>");
        description.append("<input name='*'               desc='Inputs may vary depending on the request being executed.' />");
        description.append("<output name='*'              desc='Outputs may vary depending on the request being executed.' />");
        description.append("</rsb:info>");
        return description.toString();
    }
}
