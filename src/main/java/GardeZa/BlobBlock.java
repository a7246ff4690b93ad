package GardeZa;

/**
 * One block of a block blob: its ID as the caller gave it, its state (0 Committed, 1 Uncommitted,
 * 2 Latest) and its size in bytes.
 */
public class BlobBlock
{
    private TextBuffer id = new TextBuffer();
    private int type;
    private int size;

    public String getId()
    {
        return id.getValue();
    }

    public void setId(String value)
    {
        id.setValue(value);
    }

    /**
     * The ID in wire form: the Base64 text of the ID's bytes.
     */
    public String getEncodedId()
    {
        TextBuffer encoded = new TextBuffer();
        encoded.encodeToBase64(id.getValue(), id.length());
        return encoded.getValue();
    }

    public int getType()
    {
        return type;
    }

    public void setType(int value)
    {
        type = value;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int value)
    {
        size = value;
    }
}
