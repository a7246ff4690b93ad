package GardeZa;

/**
 * WebDAV property of a multistatus response: its name and namespace (which defaults to "DAV:"),
 * the attributes of its element, the inner content of the element as its value, and its status.
 */
public class OutputWindow
{
    private String name = "";
    private String namespace = "DAV:";
    private String attributes = "";
    private String value = "";
    private String status = "";

    public void setName(String name)
    {
        this.name = name;
    }

    public void setNamespace(String namespace)
    {
        this.namespace = namespace;
    }

    public void setAttributes(String attributes)
    {
        this.attributes = attributes;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * The status line's message of the propstat the property came in, such as "OK".
     */
    public void setStatus(String status)
    {
        this.status = status;
    }
}
