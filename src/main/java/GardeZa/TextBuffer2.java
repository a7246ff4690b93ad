/*
 * Wraps one mutable String behind many alias accessors. Every reader returns the same text, set
 * and setValue go through setText, and each mutator returns 0.
 */
package GardeZa;

public class TextBuffer2 
{
    private String text = "";
    
    public int length()
    {
        return text.length();        
    }
    
    public int clear()
    {
        text = "";
        return 0;
    }
    
    public String getText()
    {
        return text;
    }

    public String getString()
    {
        return text;
    }

    public String getContents()
    {
        return text;
    }

    public String getValue() { return getText(); }

    public String value() { return getText(); }

    public String text() { return getText(); }

    public String toText() { return getText(); }

    public String getData() { return getText(); }

    public int size() { return length(); }

    /** The text read as a file path, made absolute. */
    public String fullPath()
    {
        // A relative path is resolved against the process working directory.
        return new java.io.File(text).getAbsolutePath();
    }

    public int setText(String text)
    {
        // Null is stored as an empty string, so readers never get null from this setter.
        this.text = text == null ? "" : text;
        return 0;
    }

    public int assign(TextBuffer2 source)
    {
        // Takes the source's current string directly rather than through setText.
        text = source.getContents();
        return 0;
    }

    public int copyFrom(TextBuffer2 source) { return assign(source); }

    public int set(String text) { return setText(text); }

    public int setValue(String text) { return setText(text); }

    public int append(String text)
    {
        // Unlike setText, a null argument is concatenated as the text null.
        this.text += text;
        return 0;
    }

}
