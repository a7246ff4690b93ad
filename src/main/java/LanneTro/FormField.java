package LanneTro;

/**
 * A field of a form request: its name and value, and the part it becomes in a multipart body.
 */
public class FormField extends MimePart2
{
    private String value = "";

    public FormField()
    {
        this("", "");
    }

    public FormField(String name, String value)
    {
        setName(name);
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /** The content of the field's part: its value encoded as it is sent. */
    public void setValue(byte[] encoded)
    {
        setData(encoded);
    }

    /** The transfer encoding of the part, by index (0 is 7bit). */
    public void setEncoding(int mode)
    {
        setTransferMode(mode);
    }

    /** The headers of the field's part, as "Name: value" lines. */
    public void setHeaders(String text)
    {
        setHeaderText(text);
    }
}
