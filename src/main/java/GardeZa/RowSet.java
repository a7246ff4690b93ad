package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Description of one table, view or procedure: where it stands, its type, remarks and
 * description, whether it is hidden, and its extra information by name.
 */
public class RowSet
{
    private String catalog;
    private String schema;
    private String name;
    private String tableType;
    private String remarks;
    private String description;
    private boolean hidden;
    private Hashtable properties;

    private String typeCatalog;
    private String typeSchema;
    private String typeName;

    public RowSet(String catalog, String schema, String name, String tableType, String remarks,
            String description, boolean hidden, Hashtable properties)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.tableType = tableType;
        this.remarks = remarks;
        this.description = description;
        this.hidden = hidden;
        this.properties = properties;
    }

    /**
     * A table as the JDBC metadata lists it, with the catalog, schema and name of its type.
     */
    public RowSet(String catalog, String schema, String name, String tableType, String remarks,
            String typeCatalog, String typeSchema, String typeName)
    {
        this(catalog, schema, name, tableType, remarks, null, false, null);
        this.typeCatalog = typeCatalog;
        this.typeSchema = typeSchema;
        this.typeName = typeName;
    }

    public String getCatalog() { return catalog; }

    public String getCatalogName() { return getCatalog(); }

    public String getSchema() { return schema; }

    public String getSchemaName() { return getSchema(); }

    public String getName() { return name; }

    public String getTableName() { return getName(); }

    public String getTable() { return getName(); }

    public String getTableType() { return tableType; }

    public String getType() { return getTableType(); }

    public String getRemarks() { return remarks; }

    public String getDescription() { return description; }

    public String getRemark() { return getDescription(); }

    public boolean isHidden() { return hidden; }

    public boolean isVisible() { return !isHidden(); }

    public Hashtable getProperties() { return properties; }

    public Hashtable getExtraInfo() { return getProperties(); }

    public String getTypeCatalog() { return typeCatalog; }

    public String getTypeSchema() { return typeSchema; }

    public String getTypeName() { return typeName; }

    /**
     * The extra information stored under the name; null when there is none.
     */
    public String getValue(String name)
    {
        if (properties == null || name == null)
            return null;
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }

    public String getAttribute(String name) { return getValue(name); }

    public String getOption(String name) { return getValue(name); }

    public String getProperty(String name) { return getValue(name); }

    public String getExtraInfo(String name) { return getValue(name); }

    /**
     * The names of the extra information.
     */
    public String[] getExtraInfoArray()
    {
        if (properties == null)
            return new String[0];
        String[] names = new String[properties.size()];
        int i = 0;
        for (Enumeration e = properties.keys(); e.hasMoreElements() && i < names.length;)
            names[i++] = e.nextElement().toString();
        return names;
    }
}
