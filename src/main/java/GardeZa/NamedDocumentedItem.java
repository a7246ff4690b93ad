package GardeZa;

/**
 * Base of the named items of an OData schema read from XML: the namespace that prefixes them and
 * the value of their Name attribute.
 */
abstract class NamedDocumentedItem {

    private String prefix = "";
    private String name = "";

    /**
     * Reads the Name attribute at the parser's current node; level tells the schema version the
     * item was read from.
     */
    public NamedDocumentedItem(String prefix, XmlParser xml, int level) throws ProtocolException {
        this.prefix = prefix;
        this.name = xml.findAttributeValue("Name");
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    /**
     * When the id starts with the prefix, drops the prefix plus one separator character, so
     * "Model.Order" with prefix "Model" becomes "Order".
     */
    protected String stripPrefix(String id) {
        if (!StringUtil.isNullOrEmpty(id) && id.startsWith(prefix + ".")) {
            id = id.substring(prefix.length() + 1);
        }
        return id;
    }
}
