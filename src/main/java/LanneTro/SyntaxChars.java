/*
 * Punctuation constants: brackets, semicolon and hash are Strings, while equals and colon are
 * chars.
 */
package LanneTro;

class SyntaxChars {

    public static final String OPEN_BRACKET = "[";

    public static final String CLOSE_BRACKET = "]";

    public static final String SEMICOLON = ";";

    public static final String HASH = "#";

    public static final char EQUALS = '=';

    public static final char COLON = ':';
}
