package GardeZa;

/**
 * A field of a form request: its name and value, and the part it becomes in a multipart body.
 */
public class FormVariable extends MultipartPart
{
    private String value = "";

    public FormVariable()
    {
        this("", "");
    }

    public FormVariable(String name, String value)
    {
        setFieldName(name);
        this.value = value;
    }

    public String getName()
    {
        return fieldName;
    }

    public String getValue()
    {
        return value;
    }

    /** The content of the field's part: its value encoded as it is sent. */
    public void setValue(byte[] encoded)
    {
        data = encoded;
    }

    /** The transfer encoding of the part, by index (0 is 7bit). */
    public void setKind(int kind)
    {
        setEncodingIndex(kind);
    }

    public void setHeader(String text)
    {
        setHeaders(text);
    }
}
