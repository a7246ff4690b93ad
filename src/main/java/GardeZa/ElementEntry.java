package GardeZa;

/**
 * A child element that ElementNode2 records while a document is parsed: its local name and
 * namespace prefix.
 */
public class ElementEntry
{
    public String localName;
    public String prefix;

    public ElementEntry(String localName, String prefix)
    {
        this.localName = localName;
        this.prefix = prefix;
    }

    public String getQualifiedName()
    {
        // As ElementNode2.qualifiedName: the prefix and colon only when there is a prefix.
        if (prefix.length() > 0) {
            return prefix + ":" + localName;
        }
        return localName;
    }
}
