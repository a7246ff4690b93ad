/*
 * Reads one relationship end from XML: its role, type, entity set, multiplicity and on-delete
 * action, each taken from attributes of the current element.
 */
package GardeZa;

class RelationRoleInfo extends NamedDocumentedItem
{
    public String getRole()
    {
        return role;
    }

    public String getEndName() { return getRole(); }

    /** The entity set of this end (its EntitySet attribute). */
    public String getEndRole()
    {
        return entitySet;
    }

    public String getType()
    {
        // The stored type is passed through stripPrefix before it is returned.
        return stripPrefix(type);
    }

    public int getMultiplicity()
    {
        return multiplicity;
    }

    public int getOnDeleteAction()
    {
        return onDelete;
    }

    public RelationRoleInfo(String parent, XmlParser src)
    {
        super(parent, src, 1);
        String key = src.getCurrentXPath();

        role = src.findAttributeValue("Role");
        type = src.findAttributeValue("Type");
        entitySet = src.findAttributeValue("EntitySet");

        String mult = src.findAttributeValue("Multiplicity");
        // "1" maps to 1, "*" maps to 2, and any other value maps to 0.
        if (StringUtil.equalsIgnoreCase(mult, "1"))
        {
            multiplicity = 1;
        }
        else if (StringUtil.equalsIgnoreCase(mult, "*"))
        {
            multiplicity = 2;
        }
        else
            {
            multiplicity = 0;
        }

        // onDelete stays 0 when there is no OnDelete child; only an Action of "Cascade", in any
        // letter case, gives 1.
        if (src.selectNode(src.getCurrentXPath() + "/OnDelete"))
        {
            mult = src.findAttributeValue("Action");
            if (StringUtil.equalsIgnoreCase(mult, "Cascade"))
            {
                onDelete = 1;
            }
            else
            {
                onDelete = 0;
            }
        }

        // Called with the path recorded on entry, since selecting the OnDelete child may have
        // moved the current node.
        src.requireXPath(key);
    }

    private String role = "";
    private String type = "";
    private int multiplicity = 0;
    private int onDelete = 0;
    private String entitySet = "";
}
