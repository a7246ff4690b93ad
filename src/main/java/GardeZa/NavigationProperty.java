package GardeZa;

/**
 * A navigation property of an OData entity type. Before v4 it names a relationship and its two
 * roles, and the ends of that relationship (type, multiplicity, OnDelete action) are filled in
 * from the association once the metadata has been read.
 */
class NavigationProperty
{
    protected String relationship = "";
    protected String fromRole = "";
    protected String toRole = "";
    protected RelationRoleInfo firstEnd = null;
    protected RelationRoleInfo secondEnd = null;
    protected String fromEndName = "";
    protected String fromType = "";
    protected int fromMultiplicity = 0;
    protected String fromEndRole = "";
    protected String toEndName = "";
    protected String toType = "";
    protected int toMultiplicity = 0;
    protected String toEndRole = "";
    protected int onDeleteAction = 0;

    /**
     * Reads the Relationship, FromRole and ToRole attributes of the NavigationProperty node the
     * parser is on; the ends are set later from the association.
     */
    public NavigationProperty(String namespace, XmlParser parser, int parsedIteration) throws ProtocolException
    {
        relationship = parser.findAttributeValue("Relationship");
        fromRole = parser.findAttributeValue("FromRole");
        toRole = parser.findAttributeValue("ToRole");
    }

    public String getRelationship()
    {
        return relationship;
    }

    public String getFromRole()
    {
        return fromRole;
    }

    public String getToRole()
    {
        return toRole;
    }

    public void setFirstEnd(RelationRoleInfo value)
    {
        firstEnd = value;
    }

    public void setSecondEnd(RelationRoleInfo value)
    {
        secondEnd = value;
    }

    public void setFromEndName(String value)
    {
        fromEndName = value;
    }

    public void setFromType(String value)
    {
        fromType = value;
    }

    public void setFromMultiplicity(int value)
    {
        fromMultiplicity = value;
    }

    public void setFromEndRole(String value)
    {
        fromEndRole = value;
    }

    public void setToEndName(String value)
    {
        toEndName = value;
    }

    public void setToType(String value)
    {
        toType = value;
    }

    public void setToMultiplicity(int value)
    {
        toMultiplicity = value;
    }

    public void setToEndRole(String value)
    {
        toEndRole = value;
    }

    public void setOnDeleteAction(int value)
    {
        onDeleteAction = value;
    }
}
