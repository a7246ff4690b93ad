package GardeZa;

import java.util.Vector;

/**
 * One bracketed section of an Expression: the item and attribute it reads, and the chain of
 * formatters applied to the value.
 */
class FormatBuilder {
    int mode;
    Expression prefixExpr;
    Expression itemExpr;
    /**
     * Ordered FormatItem entries: the first formats the attribute, and each later one reworks the
     * previous result.
     */
    Vector parts;

    public FormatBuilder() {
        mode = 0;
        parts = new Vector();
    }

    public String format(RequestContext context, Element parent) throws ApiException2 {
        String temp = "";
        for (int x = 0; x < parts.size(); x++) {
            FormatItem part = (FormatItem) parts.elementAt(x);
            // Only the first part resolves an item; later parts work on temp alone.
            if (x == 0) {
                // A section written as a call, [class.function(...)], names a function, and no
                // function table is kept for expressions.
                if (mode != 0)
                    throw new LocatedException("rsb:format", "Function calls are not available in formatters. Evaluating " + prefixExpr, parent);
                String prefix = prefixExpr == null ? null : prefixExpr.evaluate(context);
                RsbItem item;
                // With no item expression the current item is used.
                if (itemExpr == null) {
                    item = context.getCurrentItem();
                } else {
                    String name = itemExpr.evaluate(context);
                    item = context.getItem(name);
                    if (item == null)
                        throw new LocatedException("rsb:format",
                                "Item " + name + " specified in the formatter, does not exist.", parent);
                }
                temp = part.formatItem(context, item, prefix);
            } else {
                temp = part.formatNext(context, temp);
            }
        }

        return temp;
    }
}
