package GardeZa;

/**
 * An EntitySet of an OData entity container: its name and the qualified name of its entity type.
 */
class EntitySet extends NamedDocumentedItem {

    private String entityTypeName;

    public EntitySet(String prefix, XmlParser xml, int version) throws ProtocolException {
        super(prefix, xml, version);
        this.entityTypeName = xml.findAttributeValue("EntityType");
    }

    public String getEntityTypeName() {
        return entityTypeName;
    }
}
