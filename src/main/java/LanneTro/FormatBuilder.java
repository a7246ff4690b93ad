/*
 * Builds a string by running FormatItem parts in order. The first part formats data chosen by mode
 * and by the optional prefix and item expressions. Each later part receives the previous result
 * through formatNext, so the last part's output is returned, and with no parts the result is the
 * empty string.
 */
package LanneTro;

import java.util.Vector;

class FormatBuilder {
    static final int MODE_DEFAULT = 0;
    static final int MODE_ALTERNATE = 1;
    int mode;
    Expression2 prefixExpr;
    Expression2 itemExpr;
    Vector parts;

    public FormatBuilder() {
        mode = 0;
        parts = new Vector();
    }

    public String format(RequestContext context, XmlNode2 parent) throws FunctionException {
        String temp = "";
        for (int x = 0; x < parts.size(); x++) {
            FormatItem part = (FormatItem) parts.elementAt(x);
            // Only the first part reads the expressions; a null prefixExpr makes prefix null.
            if (x == 0) {
                String prefix = prefixExpr == null ? null : prefixExpr.evaluate(context);
                if (mode == 0) {
                    ODataAnnotations annotations = null;
                    int formatType = 2;
                    boolean serverItem = false;
                    if (itemExpr == null) {
                        serverItem = true;
                        annotations = context.currentInput();
                        // Without an item expression the current input is used, unless the prefix
                        // starts with '@'. In that case the "_feeds" item is used with format type
                        // 4 and the '@' is dropped, so "@rows" is passed as "rows".
                        if (prefix != null && prefix.length() > 0 && prefix.charAt(0) == '@') {
                            annotations = context.getOrCreateItemRaw("_feeds");
                            formatType = 4;
                        }
                    } else {
                        // Item names starting with an underscore count as server items. A name
                        // that resolves to nothing raises SourceError against the parent node.
                        if (itemExpr.evaluate(context).startsWith("_"))
                            serverItem = true;

                        annotations = context.findItemSafe(itemExpr.evaluate(context));
                        if (annotations == null)
                            throw new SourceError("rsb:format",
                                    "Item " + itemExpr.evaluate(context) + " specified in the formatter, does not exist.", parent);
                    }
                    if (formatType == 4) {
                        temp = part.formatItem(context, annotations, serverItem, prefix.substring(1), formatType);
                    } else
                        temp = part.formatItem(context, annotations, serverItem, prefix, formatType);
                } else {
                    if (mode == 1) {
                        String item = null;
                        if (itemExpr != null)
                            item = itemExpr.evaluate(context);
                        temp = part.formatByName(context, item, prefix);
                    }
                }
            } else {
                temp = part.formatNext(context, temp);
            }
        }

        return temp;
    }
}
