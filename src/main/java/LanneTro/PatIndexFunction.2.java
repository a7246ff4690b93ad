/*
 * Returns the 1-based position of the first match of a LIKE-style pattern in the second argument.
 * It returns 0 when nothing matches and null for a null or empty pattern. The pattern needs a '%'
 * at one or both ends: both means the match can be anywhere, a leading one anchors it at the end,
 * and a trailing one anchors it at the start. Without either, the result is 0.
 */
package LanneTro;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatIndexFunction extends AbstractFunction
{
    public PatIndexFunction() {
        super("PATINDEX", 4, 1, 2);
    }
    
    @Override
    public Object evaluate(final Object[] params) throws Exception {
        checkArgCount(params);
        if (params[0] == null || this.sharedRegistry.asString(params[0], (String)null).length() <= 0) {
            return null;
        }
        final String pat = this.sharedRegistry.asString(params[0], (String)null);
        boolean startsWith = false;
        boolean endsWith = false;
        if (pat.startsWith("%")) {
            startsWith = true;
        }
        if (pat.endsWith("%")) {
            endsWith = true;
        }
        String npat;
        if (startsWith && endsWith) {
            // A lone "%" leaves an empty regex, which matches at index 0 and gives 1.
            npat = pat.substring(1, Math.max(1, pat.length() - 1));
        }
        else if (startsWith && !endsWith) {
            npat = pat.substring(1) + "$";
        }
        else if (!startsWith && endsWith) {
            npat = "^" + pat.substring(0, pat.length() - 1);
        }
        else {
            return 0;
        }
        // Translate the SQL wildcard '_' into a regular expression.
        final StringBuffer buf = new StringBuffer();
        for (int i = 0; i < npat.length(); ++i) {
            final char ca = npat.charAt(i);
            if (ca == '_') {
                // Each '_' becomes ".", so "a_c" matches "abc" but not "abbc".
                buf.append(".");
            }
            else if ((ca == '^' && i == 0 && !startsWith && endsWith)
                    || (ca == '$' && i == npat.length() - 1 && startsWith && !endsWith)) {
                // The anchor added above keeps its regex meaning.
                buf.append(ca);
            }
            else {
                // Other characters in the pattern are matched literally.
                buf.append(Pattern.quote(String.valueOf(ca)));
            }
        }
        final Pattern cpat = Pattern.compile(buf.toString());
        final Matcher matcher = cpat.matcher(this.sharedRegistry.asString(params[1], (String)null));
        if (matcher.find()) {
            // E.g. "%b_d%" on "abcd" matches at index 1 and returns 2.
            return matcher.start() + 1;
        }
        return 0;
    }
}
