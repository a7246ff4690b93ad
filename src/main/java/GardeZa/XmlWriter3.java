/*
 * Appends simple XML markup to the inherited text buffer: opening tags, closing tags and whole
 * one-line elements, each ending in CRLF. When indent is true, element names and values go through
 * appendEncoded; otherwise they are appended raw. Opening tags always use the raw name. Every
 * write method returns 0.
 */
package GardeZa;

public class XmlWriter3 extends TextBuffer {
    /**
     * The default is true, so names and values are encoded unless this is turned off.
     */
    private boolean indent = true;

    public void setIndent(boolean indent) {
        this.indent = indent;
    }

    public int writeOpenTagLine(String name) {
        return writeOpenTag(name,true);
    }

    public int writeOpenTag(String name,boolean newline) {
        int result = 0;
        append('<');
        append(name);
        append('>');

        if(newline){
            append("\r\n");
        }
        return result;
    }

    public int writeCloseTag(String name) {
        int result = 0;
        append("</");
        if(indent)
            appendEncoded(name);
        else
            append(name);
        append(">\r\n");
        return result;
    }

    public int writeElement(String name,String value,boolean ignoreEmpty) {
        int result = 0;

        // An element is skipped only when ignoreEmpty is false and the value is null or empty;
        // with ignoreEmpty set to true, an empty element such as <a></a> is written.
        if((!ignoreEmpty)&&((value==null)||(XmlWriter3.lengthOf(value) == 0)))
            return 0;

        append('<');
        if(indent)
            appendEncoded(name);
        else
            append(name);
        append('>');

        if(indent)
            appendEncoded(value);
        else
            append(value);
            
        append("</");
        if(indent)
            appendEncoded(name);
        else
            append(name);
        append(">\r\n");
        return result;
    }

    public int writeIntElement(String name,int value,boolean ignoreEmpty) {
        return writeElement(name,""+value,ignoreEmpty);
    }

    public int writeStringElement(String name,String value) {
        return writeElement(name,value,false);
    }

    public int writeIntElementSimple(String name,int value) {
        return writeIntElement(name,value,false);
    }

    private static int lengthOf(String s) {
        if(s == null) return 0;
        else return s.length();
    }
}
