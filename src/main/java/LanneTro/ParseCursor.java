/*
 * Mutable holder of parse position state in public fields, with no methods.
 */
package LanneTro;

public class ParseCursor {

    public int offset;
    public char[] buffer;
    public int line;
    public int column;
    public String text;

}
