/*
 * Writes a feed as JSON into a shared buffer. afterCall sets the options, the download file name
 * and the opening {"items":[ text, which stays buffered until the next write. Then process adds
 * one object per item and onError adds one error object, each flushed right away. beforeCall
 * writes the closing ]} text, so it has to come last. With the addparen option the whole output is
 * also wrapped in parentheses.
 */
package GardeZa;

import java.util.Vector;

public class ReservedNames implements RequestHandler {
    private boolean exNonRssMode = false;

    /**
     * Starts empty so the first object gets no leading comma, and is set to ",\n" after each item
     * or error object.
     */
    private String separator = "";
    protected StringBuffer buffer = new StringBuffer();
    public static final String JSON_CONTENT_TYPE = "application/json;charset=utf-8";

    private void appendItems(RsbItem r) {
        // Skips names that StringUtil3.parseAttributeName cannot parse, and names whose token is
        // "rss" once afterCall has set exNonRssMode from the ex_non_rss option.
        Vector attrs = r.listMatches(null, false);

        if (attrs.size() > 0);
        boolean first = true;
        for (int i = 0; i < attrs.size(); i++) {
            String name = (String) attrs.elementAt(i);
            ErrorResponse attr = StringUtil3.parseAttributeName(name);
            if (attr == null
                    || (attr.token != null && attr.token.equals("rss") && exNonRssMode)) {
                continue;
            }

            if (!first) {
                buffer.append(",");
            }
            first = false;

            buffer.append("\"" + escapeJson(name) + "\":");

            Vector vVals = r.lookupValues(name, true);
            // Exactly one value is written as a JSON string; zero values give [] and two or more
            // give an array of strings.
            if (vVals.size() == 1) {
                buffer.append("\"" + escapeJson((String) vVals.elementAt(0)) + "\"");
            } else {
                buffer.append("[");
                for (int j = 0; j < vVals.size(); j++) {
                    if (j != 0) {
                        buffer.append(",");
                    }
                    String val = (String) vVals.elementAt(j);
                    buffer.append("\"" + escapeJson(val) + "\"");
                }
                buffer.append("]");
            }
        }
    }

    @Override
    public void process(RequestContext ec, RsbItem r) throws ApiException2 {
        // The separator goes before the brace, so items written in separate calls still form one
        // comma-separated array.
        buffer.append(separator + "{");
        appendItems(r);
        buffer.append("}");
        separator = ",\n";

        writeBuffer(ec);
    }

    @Override
    public void beforeCall(RequestContext ec) throws ApiException2 {
        // Closes the items array and the outer object, adding ")" when afterCall opened with "("
        // for the same option.
        if (StringUtil3.hasFlag("addparen", ec.options)) {
            buffer.append("]})");
        } else {
            buffer.append("]}");
        }

        writeBuffer(ec);
    }

    protected void writeBuffer(RequestContext ec) throws ApiException2 {
        try {
            byte[] vRes = ByteUtil.getBytes(buffer.toString());

            // With no output stream the text is discarded, since the buffer is cleared anyway
            // after a successful conversion.
            if (ec.output != null) {
                ec.output.write(vRes);
                ec.output.flush();
            }

            buffer.setLength(0);
        } catch (Exception e) {
            //Failed to write to response
            throw new ApiException2("rsb:json_repsonse", "Unable to write JSON to the response." +
                    "The write failed because of the following error." + ErrorUtil.describe(e));
        }
    }

    @Override
    public void onError(RequestContext ec, ApiException2 e) throws ApiException2 {
        // Error entries share the items array and separator, so an error between items keeps the
        // array valid; rsb:edetails is added only when the message text is not empty.
        buffer.append(separator + "{");
        buffer.append("\"" + escapeJson("rsb:ecode") + "\":\"" + escapeJson(e.getSource()) + "\",");
        buffer.append("\"" + escapeJson("rsb:emessage") + "\":\"" + escapeJson(e.getMessage()) + "\"");

        if (!StringUtil3.isEmpty(e.getMessageText())) {
            buffer.append(",\"" + escapeJson("rsb:edetails") + "\":\"" + escapeJson(e.getMessageText()) + "\"");
        }
        buffer.append("}");
        separator = ",\n";

        writeBuffer(ec);
    }

    /**
     * Null or empty input gives "". Quotes and backslashes get a backslash, the named control
     * characters get their short escapes, and "/" is escaped only after "<", so "</" becomes
     * "<\/".
     */
    protected String escapeJson(String s) {
        if (s == null || s.length() <= 0) {
            return "";
        }
        char c = 0;
        StringBuffer b = new StringBuffer();

        for (int i = 0; i < s.length(); i++) {
            char l_c = c;
            c = s.charAt(i);
            switch (c) {
                case'/':
                    if (l_c == '<')
                        b.append('\\');
                    b.append(c);
                    break;
                case'\\':
                case'"':
                    b.append('\\').append(c);
                    break;
                case'\b':
                    b.append("\\b");
                    break;
                case'\t':
                    b.append("\\t");
                    break;
                case'\n':
                    b.append("\\n");
                    break;
                case'\f':
                    b.append("\\f");
                    break;
                case'\r':
                    b.append("\\r");
                    break;
                default:

                    if (c < ' ' || (c >= '\u0080' && c < '\u00a0') ||
                            (c >= '\u2000' && c < '\u2100')) {
                        String hex = "000" + ByteUtil.formatChar(c, 4);
                        b.append("\\u" + hex.substring(hex.length() - 4));
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.toString();
    }

    @Override
    public void afterCall(RequestContext ec) throws ApiException2 {
        if(StringUtil3.hasFlag("ex_non_rss", ec.options)) {
            exNonRssMode = true;
        }
        // The title becomes the download name with control characters, quotes, semicolons and
        // backslashes changed to "_", so My "feed"; gives My _feed__.json; with no title the name
        // is datafeed.json.
        String cd = "datafeed.json";
        String tn = ec.getRootItem().getValue("rss:title");
        if (tn != null) {
            cd = tn.replaceAll("[\\p{Cntrl}\";\\\\]", "_") + ".json";
        }

        if (ec.getItem("_httpheaders") != null) {
            ec.getItem("_httpheaders").set("Content-Disposition", "attachment; filename=\"" + cd + "\"");
        }

        // This opening text is only buffered here and goes out together with the first item, error
        // or closing write.
        if (StringUtil3.hasFlag("addparen", ec.options)) {
            buffer.append("({\"items\":[");
        } else {
            buffer.append("{\"items\":[");
        }
    }
}
