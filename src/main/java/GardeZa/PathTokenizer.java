/*
 * Splits dot-and-bracket path expressions into tokens and hands them out in order: setPath
 * tokenizes and rewinds, and nextToken returns one token at a time. isPathExpression tells such
 * expressions apart from slash paths.
 */
package GardeZa;

import java.util.Vector;

class PathTokenizer {
    private Vector<String> tokens = null;
    private int tokenIndex = 0;

    public void setPath(String str) {
        this.tokens = tokenize(str);
        this.tokenIndex = 0;
    }

    /**
     * Returns null before any setPath call and once every token has been returned.
     */
    public String nextToken() {
        if (this.tokens == null || !hasNext()) {
            return null;
        }
        Vector<String> vector = this.tokens;
        int i = this.tokenIndex;
        this.tokenIndex = i + 1;
        return vector.get(i);
    }

    public boolean hasNext() {
        return this.tokens != null && this.tokenIndex < this.tokens.size();
    }

    /**
     * Examples: "$.a", "a['b']" and "a.b" give true, while "/a", "a..b", "a." and ".a" give false,
     * as does a null or empty string.
     */
    public static boolean isPathExpression(String str) {
        if (StringUtil4.isNullOrEmpty(str)) {
            return false;
        }
        if (str.charAt(0) == '$') {
            return true;
        }
        if (str.charAt(0) == '/') {
            return false;
        }
        if (str.indexOf("['") >= 0 && str.indexOf("']") > 0) {
            return true;
        }
        int dotIndex = str.indexOf(46);
        if (dotIndex > 0 && str.length() > dotIndex + 1 && str.charAt(dotIndex + 1) != '.' && str.charAt(dotIndex + 1) != '/') {
            return true;
        }
        return false;
    }

    // Splits on '.', keeps ".." and bracketed parts; a quoted ['name'] yields just the name.
    private static Vector<String> tokenize(String str) {
        Vector<String> vector = new Vector<>();
        int i = 0;
        int length = str.length();
        // c holds the previous character, and its starting value only has to differ from '.'; an
        // empty segment between single dots is dropped.
        char c = '0';
        if (length <= 0) {
            return vector;
        }
        for (int i2 = 0; i2 < length; i2++) {
            char ch = str.charAt(i2);
            switch (ch) {
                case '.':
                    if (c == '.') {
                        vector.add("..");
                    } else if (i2 - i > 0) {
                        vector.add(StringUtil4.substring(str, i, i2));
                    }
                    i = i2 + 1;
                    break;
                case '[':
                    if (i2 - i > 0) {
                        vector.add(StringUtil4.substring(str, i, i2));
                    }
                    i = i2;
                    break;
                case ']':
                    if (c == '\'') {
                        vector.add(StringUtil4.substring(str, i + 2, i2 - 1));
                    } else {
                        vector.add(StringUtil4.substring(str, i, i2 + 1));
                    }
                    i = i2 + 1;
                    break;
            }
            c = ch;
        }
        if (i < length) {
            vector.add(StringUtil4.substring(str, i));
        }
        return vector;
    }
}
