/*
 * Mutable text holder backed by a TextBuffer; the id is the same text, so setId replaces it and
 * getId reads it.
 */
package GardeZa;

public class ParentRef implements Cloneable
{


    private TextBuffer buffer;

    public ParentRef()
    {


        buffer = new TextBuffer();

        reset();

    }

    public void reset()
    {

        buffer.clear();

    }

    public String getText()
    {

        return buffer.getText();

    }

    public void append(String str)
    {

        buffer.append(str);

    }

    public String getId() { return getText(); }

    /**
     * The id replaces the text held so far.
     */
    public void setId(String id) { reset(); append(id); }

    /**
     * Object.clone is shallow, so a clone shares the same TextBuffer, and appending through one
     * shows in the other.
     */
    @Override
    public Object clone()
        throws CloneNotSupportedException

    {

        return super.clone();

    }

}
