package GardeZa;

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
    private Element context;

    public FormatItem(String name, Vector params, String source, Element context) {
        this.name = name;
        this.params = params;
        this.source = source;
        this.context = context;
    }

    public FormatItem(Element context, String source) {
        this("", new Vector(), source, context);
    }

    /**
     * The value of the attribute on the item; with a formatter, all its values run through it.
     */
    public String formatItem(RequestContext ctx, RsbItem item, String attr) throws ApiException2 {
        if (name.length() == 0)
            return item.getAttribute(attr);

        String[] values;
        Vector found = item.lookupValues(attr, true);
        if (found != null) {
            values = (String[]) found.toArray(new String[found.size()]);
        } else {
            // Names such as attr#2 are resolved by getAttribute.
            String value = item.getAttribute(attr);
            values = value == null ? new String[0] : new String[] { value };
        }
        return apply(ctx, values);
    }

    /**
     * Runs the result of the previous step through this formatter.
     */
    public String formatNext(RequestContext ctx, String value) throws ApiException2 {
        return apply(ctx, value == null ? new String[0] : new String[] { value });
    }

    private String apply(RequestContext ctx, String[] values) throws ApiException2 {
        Class type = FormatterRegistry.getFormatterClass(FORMATTER_PREFIX + name.toUpperCase());
        if (type == null)
            throw new LocatedException("rsb:format", "Unknown formatter '" + name + "'. Evaluating " + source, context);

        String[] args = new String[params.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = ((Expression) params.elementAt(i)).evaluate(ctx);
        }

        BaseFormatter formatter;
        try {
            formatter = (BaseFormatter) type.newInstance();
        } catch (Exception e) {
            throw new LocatedException("rsb:format", "The formatter '" + name + "' could not be created: " + e.getMessage(), context);
        }
        return formatter.format(values, args);
    }
}
