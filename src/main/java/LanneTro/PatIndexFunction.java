/*
 * Returns the 1-based position of the first match of the first argument, used as a pattern, in the
 * second argument as text. It returns 0 when nothing matches or when the pattern has no % at
 * either end, and null for a null or empty pattern. The % ends become regex anchors or are
 * dropped, and each _ becomes "." before the pattern is compiled.
 */
package LanneTro;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatIndexFunction extends AbstractFunction {
	public PatIndexFunction() {
		super("PATINDEX", 4, 1, 2);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception {
		checkArgCount(args);

		if (args[0] == null || sharedRegistry.toText(args[0], (String)null).length() <= 0) {
			return null;
		}
		String pattern = sharedRegistry.toText(args[0], (String)null);

		// only a leading and/or trailing % wildcard is supported
		boolean leadP = false;
		boolean endP = false;
		if (pattern.startsWith("%")) {
			leadP = true;
		}
		if (pattern.endsWith("%")) {
			endP = true;
		}
		// Example: "%b_%" on "abc" strips to "b_", becomes a quoted b followed by ".", matches at
		// index 1 and returns 2. A lone "%" becomes the empty pattern, which matches at index 0
		// and returns 1.
		if (leadP && endP) {
			pattern = pattern.substring(1, Math.max(1, pattern.length() - 1));
        }
        else if (leadP && !endP) {
            pattern = pattern.substring(1);
            pattern += "$";
        }
        else if (!leadP && endP) {
            pattern = pattern.substring(0, pattern.length() - 1);
            pattern = "^" + pattern;
        }
        else return 0;
        
        // Each '_' becomes "."; the anchor added above keeps its regex meaning and every other
        // character is matched literally.
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<pattern.length(); i++){
            char cur = pattern.charAt(i);            
            if (cur == '_')
                sb.append(".");            
            else if ((cur == '^' && i == 0 && !leadP && endP)
                    || (cur == '$' && i == pattern.length()-1 && leadP && !endP))
                sb.append(cur);
            else sb.append(Pattern.quote(String.valueOf(cur)));
        }
        pattern = sb.toString();
        Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(sharedRegistry.toText(args[1], (String)null));

		if (m.find()) {
            return m.start() + 1;
        }
        else return 0;
	}
}
