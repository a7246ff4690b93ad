package GardeZa;

/**
 * A field of a multipart form request, under the names that request uses; a field whose content
 * comes from a file is a file field.
 */
public class FormVar extends FormVariable
{
    public FormVar()
    {
        super();
    }

    public FormVar(String name, String value)
    {
        super(name, value);
    }

    public boolean isFile()
    {
        return getFileName().length() > 0;
    }

    public void setContent(String text)
    {
        data = ByteUtil2.toBytes(text);
    }

    public void setTransferMode(int mode)
    {
        setKind(mode);
    }
}
