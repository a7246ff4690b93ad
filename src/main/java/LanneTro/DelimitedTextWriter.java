/*
 * Writes feed items as comma- or tab-separated text into the response. handleResponse runs first:
 * it picks the delimiter from the output type, sets the download file name header and reads the
 * wanted column list from an output attribute or the options. Each process call then adds a line
 * break between rows, builds the header line on the first call only, appends one row of escaped
 * values and flushes the buffer to the response stream. Errors become a row holding the escaped
 * code and message.
 */
package LanneTro;

import java.util.Vector;

public class DelimitedTextWriter extends ODataFeedWriter implements RequestHandler {
    public static final String TSV_MIME_TYPE = "text/tsv";
    public static final String EXCEL_MIME_TYPE = "application/vnd.ms-excel";
    /**
     * Set by the ex_non_rss option; while true, columns titled "rss" are left out of both the
     * header and the rows.
     */
    private boolean excludeNonRss = false;
    private char delimiter = ',';
    private String lineEnd = "\r\n";
    /**
     * Collects text until flushOutput writes it and replaces it with an empty buffer.
     */
    private StringBuffer buffer10 = new StringBuffer();
    /**
     * Counts the rows processed; any non-zero value means a line break goes before the next row or
     * error row.
     */
    private int rowCount = 0;
    private String headerLine = "";

    /**
     * Lowercased names from handleResponse; when this is still null at the first row, the feed's
     * own column list is used instead.
     */
    private Vector columnNames;

    /**
     * Stays null until the first row. After that it fixes the columns, so every later row writes
     * the same columns in the same order.
     */
    private Vector headerNames = null;


    /**
     * On the first call only, builds the header line and appends it with its line end. Every call
     * then writes one row holding the value of each header column, separated by the delimiter.
     */
    private void appendHeader(ODataAnnotations feeds) throws FunctionException {
        if (headerNames == null) {
            headerNames = new Vector();

            if (columnNames == null) {
                // No column names were given; fall back to the feed's own columns
                columnNames = feeds.listMatches((String) null, false);
            }


            boolean firstRow = true;
            for (int i = 0; i < columnNames.size(); i++) {
                String columnWithAlias = (String) columnNames.elementAt(i);
                ColumnInfo3 columnInfo = NameUtils.findColumn(columnWithAlias);
                // Columns that NameUtils.findColumn cannot resolve get neither a header nor a
                // value.
                if (columnInfo == null) {
                    continue;
                }

                if (columnInfo.title != null && columnInfo.title.equals("rss") && (excludeNonRss == true)) {
                    continue;
                }

                // A flag rather than i decides where delimiters go, because skipped columns would
                // otherwise leave a leading delimiter.
                if (firstRow == false) {
                    headerLine = headerLine + delimiter;
                } else {
                    firstRow = false;
                }

                // pass the alias instead
                this.headerNames.add(columnWithAlias);

                String strname = getColumnName(columnInfo.description);
                // A leading ID column header is written in lowercase
                if (i == 0 && (strname.equals("ID") || strname.startsWith("ID_"))) {
                    strname = strname.toLowerCase();
                }
                headerLine = headerLine + escapeField(strname);
            }

            this.buffer10.append(this.headerLine);
            this.buffer10.append(lineEnd);
        }

        for (int i = 0; i < headerNames.size(); i++) {
            if (i != 0) {
                buffer10.append(delimiter);
            }

            String colValue = writeProperty(feeds, (String) headerNames.elementAt(i));
            buffer10.append(colValue);
        }


    }

    /**
     * Joins the looked-up values with spaces, formats them by the column's EDM type when both the
     * type and the value are non-empty, then escapes the result.
     */
    private String writeProperty(ODataAnnotations di, String strname)
            throws FunctionException {
        String strColumnType = edmTypeOf(strname);
        String strValue = joinStrings(di.lookupValues(strname, true));

        if (!NameUtils.isEmpty(strColumnType) && !NameUtils.isEmpty(strValue)) {
            strValue = formatValue3(strValue, strColumnType, version);
        }

        // Escape the value for the delimited output
        strValue = escapeField(strValue);

        return strValue;

    }

    /**
     * Quotes the value when it holds the delimiter or a double quote, doubles each inner double
     * quote and drops carriage returns and line feeds. For example, with a comma delimiter, a"b,c
     * becomes "a""b,c", and a line break inside a value simply disappears.
     */
    private String escapeField(String value) {
        String result = "";

        boolean wrapStr = false;
        if (value.indexOf(delimiter) != -1) // Found the delimiter char, must wrap it in a string so the csv will parse correctly
        {
            wrapStr = true;
        }

        if (value.indexOf('"') != -1) // Found a double quote in the string
        {
            wrapStr = true; // Strings with double quotes must be wrapped
        }

        if (wrapStr) {
            result += "\"";
        }

        char c;

        for (int pos = 0; pos < value.length(); pos++) {
            c = value.charAt(pos);

            if (c == '"') {
                result += "\"\"";
            }
            else if (c != '\r' && c != '\n') {
                result += c;
            }
        }

        if (wrapStr) {
            result += "\"";
        }

        return result;
    }

    /**
     * The line break is appended before each row except the first, not after it, so the rows do
     * not end with an empty line.
     */
    @Override
    public void process(RequestContext context, ODataAnnotations feeds) throws FunctionException {
        if (rowCount != 0) {
            this.buffer10.append(lineEnd);
        }

        appendHeader(feeds);

        this.rowCount++;

        flushOutput(context);
    }

    @Override
    public void handleRequest(RequestContext context) throws FunctionException {
    }

    /**
     * The buffer is replaced even when the context has no response stream, so that text is
     * dropped; write failures become a FunctionException.
     */
    @Override
    protected void flushOutput(RequestContext context)
            throws FunctionException {
        try {
            byte[] bytes = StringUtil4.toBytes(this.buffer10.toString());

            if (context.responseStream != null) {
                context.responseStream.write(bytes);
                context.responseStream.flush();
            }
            this.buffer10 = new StringBuffer();
        } catch (Exception e) {
            throw new FunctionException("rsb:console_repsonse", "Unable to write csv/tsv to the response." + "The write failed because of the following error." + ServiceException.messageOf(e));
        }

    }

    /**
     * A null vector gives an empty string, a single element is returned as is, and more elements
     * are joined by single spaces, so a and b give "a b".
     */
    private String joinStrings(Vector v) {
        String result = "";

        if (v != null) {
            if (v.size() == 1) {
                result = (String) v.elementAt(0);
            } else {
                for (int i = 0; i < v.size(); i++) {
                    if (i != 0) {
                        result += " ";
                    }

                    result += (String) v.elementAt(i);
                }
            }
        }

        return result;
    }


    @Override
    public void handleRequestError(RequestContext context, FunctionException e)
            throws FunctionException {
        // Separate the error row from any rows already written
        if (this.rowCount != 0) {
            this.buffer10.append(this.lineEnd);
        }

        // The code and the message are escaped separately, placed in one row joined by the
        // delimiter, and sent at once.
        this.buffer10.append(escapeField("rsb:ecode:: " + e.getCode()));
        this.buffer10.append(delimiter);
        this.buffer10.append(escapeField("rsb:emessage:: " + e.getMessage()));

        flushOutput(context);
    }

    @Override
    public void handleResponse(RequestContext context) throws FunctionException {
        super.handleResponse(context);

        String strtype = context.options.h;

        // The ex_non_rss option turns on column exclusion for the header
        if (NameUtils.hasOption("ex_non_rss", context.options)) {
            excludeNonRss = true;
        }

        String outputFileName = null;
        String title = null;

        if (NameUtils.hasOption("filename", context.options)) {
            String options10 = context.options.j;
            // Skips the eight letters of filename plus the one character after them; the name runs
            // to the next tab (char 9) or to the end. For example, filename=r.csv followed by a
            // tab and more options yields r.csv.
            int pos = options10.indexOf("filename") + 9;
            int pos2 = options10.indexOf(9, pos);

            if (pos2 > pos) {
                outputFileName = options10.substring(pos, pos2);
            } else {
                outputFileName = options10.substring(pos);
            }
        } else {
            // Use the title tag to come up with a file name
            title = context.getRootItem().getAttribute("rss:title");
            // Control characters, double quotes, semicolons and backslashes become underscores,
            // because the name goes inside a quoted Content-Disposition value.
            if (title != null)
                title = title.replaceAll("[\\p{Cntrl}\";\\\\]", "_");

        }

        // Any type other than csv gives tab-separated output with a .tsv name. An explicit
        // filename option wins over the title, and the title wins over the default name.
        if (strtype.equals("csv")) {
            String filename = "feedexport.csv";

            if (outputFileName != null) {
                filename = outputFileName;
            } else if (title != null) {
                filename = title + ".csv";
            }

            // The header is set only when the context holds an _httpheaders item.
            if (context.getItem("_httpheaders") != null) {
                context.getItem("_httpheaders").setValue("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            }
            this.delimiter = ',';
        } else {
            String filename = "feedexport.tsv";

            if (outputFileName != null) {
                filename = outputFileName;
            } else if (title != null) {
                filename = title + ".tsv";
            }

            if (context.getItem("_httpheaders") != null) {
                context.getItem("_httpheaders").setValue("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            }
            this.delimiter = '\t';
        }

        // The prov:columnnames attribute wins; the columnnames option is read only when the
        // attribute is null or empty, using the same tab-ended layout as filename.
        String strColumns = context.currentOutput().getAttribute("prov:columnnames");

        if (FunctionUtil.isNullOrEmpty(strColumns)) {
            // Check Options
            if (NameUtils.hasOption("columnnames", context.options)) {
                String options10 = context.options.j;
                int pos = options10.indexOf(("columnnames")) + "columnnames".length() + 1;
                int pos2 = options10.indexOf(9, pos);
                if (pos2 > pos) {
                    strColumns = options10.substring(pos, pos2);
                } else {
                    strColumns = options10.substring(pos);
                }
            }
        }

        if (!FunctionUtil.isNullOrEmpty(strColumns)) {
            columnNames = new Vector();

            // Names are split on commas and lowercased. When no list is found, columnNames keeps
            // its earlier value and the header falls back to the feed's columns if that is null.
            for (String columnName : FunctionUtil.split(strColumns, true, ',')) {
                columnNames.add(columnName.toLowerCase());
            }
        }
    }
}
