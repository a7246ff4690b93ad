package GardeZa;

import java.io.InputStream;

/**
 * A MIME part of a message, named by the file it carries and read from a stream.
 */
public class MessagePart extends MimePart
{
    public MessagePart()
    {
        super();
    }

    /** The part's name, the file name given in its Content-Disposition. */
    public String getName()
    {
        return fileName;
    }

    public void setName(String value)
    {
        fileName = value;
    }

    public void setInputStream(InputStream stream)
    {
        inputStream = stream;
    }

    /** Sets the Content-Type of the part: the type and its parameters. */
    protected void applyContentType(String contentType)
    {
        super.setContentType(contentType);
    }

    /** Sets the Content-Description header of the part, in place of one set before. */
    public void setDescription(String description)
    {
        for (int i = otherHeaders.size() - 1; i >= 0; i--)
        {
            if (((PrefixedText)otherHeaders.elementAt(i)).hasPrefix("Content-Description"))
                otherHeaders.removeElementAt(i);
        }
        otherHeaders.addElement(new PrefixedText("Content-Description", description));
    }
}
