package LanneTro;

/**
 * A <code>BinaryTextPair</code> is a temporary structure for returning a
 * text description together with a binary data object.
 */
public class BinaryTextPair
{
    /**
     * Get the data.
     *
     * @return The data.
     */
    public byte[] getData()
    {
        // The array is returned as stored, so changes by the caller are seen here.
        return data;
    }

    /**
     * Set the data.
     *
     * @param data The data to set.
     */
    public void setData(byte[] data)
    {
        // The array is kept by reference and is not copied.
        this.data = data;
    }

    /**
     * Get the label for the data.
     *
     * @return The label.
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * Set the label for the data.
     *
     * @param label The label to set.
     */
    public void setLabel(String label)
    {
        // A null label is allowed; nothing checks it.
        this.label = label;
    }

    // The data.
    private byte[] data;

    // The label or description of the data.
    private String label;
}
