/*
 * Sums the numbers that a path expression selects from a JSON document. evaluate turns each
 * argument into text and passes them to evaluatePath. evaluatePath rewrites the path into a
 * slash-separated lookup under "/json/", parses the document with JsonProcessor and collects the
 * value of each selected child. evaluate then adds the non-null values as doubles. It returns null
 * rather than 0 when nothing non-null was selected, which includes an empty document.
 */
package LanneTro;

import java.util.Vector;

public class JsonSumFunction extends AbstractFunction {
    public JsonSumFunction() {
        super("JSON_SUM", 8, 1, 2);
    }

    @Override
    public Object evaluate(Object[] inputArgs) throws Exception {
        checkArgCount(inputArgs);
        String[] params = new String[inputArgs.length];
        for (int i = 0; i < inputArgs.length; i++) {
            params[i] = sharedRegistry.toText(inputArgs[i], (String) null);
        }
        Vector resultValues = evaluatePath(params);
        double sum = 0;
        java.lang.Double result = null;
        for (Object val: resultValues) {
            // Null entries come from children where the suffix path found no node, and they are
            // skipped.
            if (val != null) {
                String sval = (String)val;
                try {
                    sum += StringUtil.parseDoubleOr(sval, 0.0);
                }
                catch (Exception ex) {
                    throw ErrorMessages.createError("Function", ErrorMessages.format(
                        "The value {0} is not a numeric.", new Object[] {sval}), new Object[0]);
                }
                result = sum;
            }
        }
        return result;
    }

    /**
     * Only the first "[" and the first "]" in the path are used. Text after "]" becomes a suffix
     * that is applied under each selected child.
     */
    public static Vector evaluatePath(String[] stackArgs) throws FunctionException {
        try {
            String inputDoc = stackArgs[0];
            if (StringUtil.isNullOrEmpty(inputDoc)) {
                return new Vector();
            }
            String path = "";
            if (stackArgs.length >= 2) {
                path = stackArgs[1];
            }

            // Paths that do not start with "/" use zero-based indices.
            boolean allowIndex = false;
            // A path starting with "/" switches to one-based child numbers, and mIx is shifted by
            // one further down to match.
            if (!path.startsWith("/")) {
                allowIndex = true;
            }

            // A leading $ is removed.
            if (path.startsWith("$")) {
                path = path.substring(1);
            }

            // This is the path we'll use, and we'll update it if needed.
            StringBuffer buf = new StringBuffer();
            StringBuffer buf2 = new StringBuffer();
            String buf3 = "";
            buf.append("/json/");

            // Index syntax: $.path.to.array[2].name; the part before the brackets
            // becomes the base path and the part after them the suffix.
            int ix = path.indexOf("[");
            int ix2 = path.indexOf("]");
            // For example, "store.items[1..3].price" gives buf "/json/store/items/", buf2 "/price"
            // and buf3 "1..3".
            if (ix != -1 && ix2 != -1) {
                // Nested index. Rewrite the path to be able to access it.
                // We keep the index expression and add it later when we
                // iterate over the list.
                String pre = path.substring(0, ix).replace('.', '/');
                buf.append(pre);
                if (!pre.endsWith("/") && pre.length() > 0) buf.append("/");
                pre = path.substring(ix2 + 1).replace('.', '/');
                if (!pre.startsWith("/") && pre.length() > 0) buf2.append("/");
                buf2.append(pre);
                // this is the index expression.
                buf3 = path.substring(ix + 1, ix2);
            }
            else {
                String pre = path.replace('.', '/');
                buf.append(pre);
                if (!pre.endsWith("/") && pre.length() > 0) buf.append("/");
            }

            // buf3 picks the selection: "a..b" selects a range, "x" or no brackets selects every
            // child, and anything else is a single index. An end index of -1 means the range has
            // no upper bound. Child numbers are never negative, so a single index of -1 matches
            // nothing.
            boolean isAnyIx = false;
            boolean isRangeIx = false;
            int startIx = -1;
            int endIx = -1;
            try {
                if (buf3.length() > 0) {
                    ix = buf3.indexOf("..");
                    if (ix > -1) {
                        isRangeIx = true;
                        startIx = StringUtil.toInt(buf3.substring(0, ix), -1, StringUtil.INVARIANT);
                        endIx = StringUtil.toInt(buf3.substring(ix + 2), -1, StringUtil.INVARIANT);
                    }
                    else if (buf3.equalsIgnoreCase("x")) {
                        isAnyIx = true;
                    }
                    else {
                        startIx = StringUtil.toInt(buf3, -1, StringUtil.INVARIANT);
                    }
                }
                else {
                    isAnyIx = true;
                }
            }
            catch (FunctionException fe) {
                throw ErrorMessages.createError("Function", ErrorMessages.format(
                    "Invalid path :{0}, {1}.", new Object[] {path, ServiceException.messageOf(fe)}), new Object[0]);
            }

            JsonProcessor n = new JsonProcessor(null, new Object());
            n.setStrict(true);
            n.setSource(inputDoc);
            // Receives the same flag that decides whether mIx is shifted below.
            n.setZeroBased(allowIndex);
            Vector vt = new Vector();
            JsonPathNode dn = n.findNode(buf.toString());
            if (dn != null) {
                int sz2 = dn.getChildCount();
                // Each child of the base node gets a number. In the example above, children 1, 2
                // and 3 are looked up as "/json/store/items/[1]/price",
                // "/json/store/items/[2]/price" and "/json/store/items/[3]/price".
                for (int m = 0; m < sz2; m++) {
                    int mIx = m;
                    if (!allowIndex) {
                        mIx++;
                    }
                    boolean add = false;
                    if (isRangeIx) {
                        if (mIx >= startIx && (mIx <= endIx || endIx == -1)) {
                            add = true;
                        }
                    }
                    else if (isAnyIx) {
                        add = true;
                    }
                    else if (mIx == startIx) {
                        add = true;
                    }
                    if (add) {
                        String val = null; 
                        JsonPathNode nili = n.findNode(buf.toString() + "[" + mIx + "]" + buf2.toString());
                        if (nili != null) {
                            val = nili.getValue();
                        }
                        // A missing node still adds null, which keeps one entry for each selected
                        // child.
                        vt.add(val);
                    }
                }
            }
            return vt;
        }
        catch (Exception ex) {
            // Every exception, including the invalid-path error above, is rethrown as a new
            // Function error that carries only its message.
            throw ErrorMessages.createError("Function", ServiceException.messageOf(ex), new Object[0]);
        }
    }
}
