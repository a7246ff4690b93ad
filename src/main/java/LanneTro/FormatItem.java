package LanneTro;

import java.util.Vector;

/**
 * One step of a formatter section: a formatter name with its argument expressions, or no name for
 * the plain value of the attribute. Formatters are found in FormatterRegistry.
 */
class FormatItem {
    private static final String FORMATTER_PREFIX = "RSSBUS.FORMATTERS.";
    private String name;
    private Vector params;
    private String source;
    private XmlNode2 context;

    public FormatItem(String name, Vector params, String source, XmlNode2 context) {
        this.name = name;
        this.params = params;
        this.source = source;
        this.context = context;
    }

    public FormatItem(XmlNode2 context, String source) {
        this("", new Vector(), source, context);
    }

    /**
     * The value of the attribute on the item; with a formatter, all its values run through it.
     */
    public String formatItem(RequestContext ctx, ODataAnnotations item, boolean serverItem, String attr, int formatType) throws FunctionException {
        if (name.length() == 0)
            return item.getAttribute(attr);

        String[] values;
        Vector found = item.lookupValues(attr, true);
        if (found != null) {
            values = (String[]) found.toArray(new String[found.size()]);
        } else {
            String value = item.getAttribute(attr);
            values = value == null ? new String[0] : new String[] { value };
        }
        return apply(ctx, values);
    }

    /**
     * A section written as a call, [class.function(...)]: no function table is kept for
     * expressions, so the call is reported as unknown.
     */
    public String formatByName(RequestContext ctx, String item, String function) throws FunctionException {
        throw new SourceError("rsb:format", "Function calls are not available in formatters. Evaluating " + source, context);
    }

    /**
     * Runs the result of the previous step through this formatter.
     */
    public String formatNext(RequestContext ctx, String value) throws FunctionException {
        return apply(ctx, value == null ? new String[0] : new String[] { value });
    }

    private String apply(RequestContext ctx, String[] values) throws FunctionException {
        Class type = FormatterRegistry.findFormatter(FORMATTER_PREFIX + name.toUpperCase());
        if (type == null)
            throw new SourceError("rsb:format", "Unknown formatter '" + name + "'. Evaluating " + source, context);

        String[] args = new String[params.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = ((Expression2) params.elementAt(i)).evaluate(ctx);
        }

        AttributeFormatter formatter;
        try {
            formatter = (AttributeFormatter) type.newInstance();
        } catch (Exception e) {
            throw new SourceError("rsb:format", "The formatter '" + name + "' could not be created: " + e.getMessage(), context);
        }
        return formatter.evaluate4(values, args);
    }
}
