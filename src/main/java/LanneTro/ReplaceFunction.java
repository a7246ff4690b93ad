/*
 * Evaluates REPLACE over three arguments, returning null when any argument is null or when the
 * source text is null or empty.
 */
package LanneTro;

/**
 * REPLACE(在字符串中用一些字符替换另外一些字符) - REPLACE(sourceText, searchText, replaceText)
 */
public class ReplaceFunction extends AbstractFunction {

    public ReplaceFunction() {
        super("REPLACE", 12, 3, 3);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        checkArgCount(args);

        if (args[0] == null || args[1] == null || args[2] == null)
            return null;

        String text = sharedRegistry.toText(args[0], (String) null);
        if (StringUtil.isNullOrEmpty(text))
            return null;
        String find = sharedRegistry.toText(args[1], (String) null);
        // An empty search string returns the replacement alone, e.g. REPLACE("abc", "", "x") gives
        // "x".
        if ("".equals(find))
            return sharedRegistry.toText(args[2], (String) null);
        return StringUtil.replace(text, find, sharedRegistry.toText(args[2], (String) null));
    }

}
