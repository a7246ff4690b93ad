package GardeZa;

/**
 * Holds one immutable string; each setter returns 0. getText, getString and getContents all give
 * the same value.
 */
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

    public int setText(String text)
    {
        // A null becomes an empty string, so the text is never null here.
        this.text = text == null ? "" : text;
        return 0;
    }

    public int assign(TextBuffer2 source)
    {
        text = source.getContents();
        return 0;
    }

    public int append(String text)
    {
        // A null argument appends the characters "null".
        this.text += text;
        return 0;
    }

}
