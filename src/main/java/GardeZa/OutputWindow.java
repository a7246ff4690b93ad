package GardeZa;

/**
 * WebDAV property of a multistatus response: its name and namespace (which defaults to "DAV:"),
 * the attributes of its element and the inner content of the element as its value.
 */
public class OutputWindow
{
    private String name = "";
    private String namespace = "DAV:";
    private String attributes = "";
    private String value = "";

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
}
