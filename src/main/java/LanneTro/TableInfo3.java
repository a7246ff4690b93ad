package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Describes one table or view of the data source: its catalog, schema, name and type, the text of
 * its source (such as its properties), its description, whether it is hidden, and a table of
 * further properties.
 */
public class TableInfo3 {
    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    private final String tableType;
    private final String sourceText;
    private final String description;
    private final boolean hidden;
    private final Hashtable extraInfo;

    public TableInfo3(String catalogName, String schemaName, String tableName, String tableType,
            String sourceText, String description, boolean hidden, Hashtable extraInfo) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.tableType = tableType;
        this.sourceText = sourceText;
        this.description = description;
        this.hidden = hidden;
        this.extraInfo = extraInfo;
    }

    public String getCatalogName() { return this.catalogName; }

    public String getCatalog() { return getCatalogName(); }

    public String getSchemaName() { return this.schemaName; }

    public String getSchema() { return getSchemaName(); }

    public String getTableName() { return this.tableName; }

    public String getName() { return getTableName(); }

    public String getTableType() { return this.tableType; }

    public String getType() { return getTableType(); }

    /** The table of extra properties, as it was given. */
    public Hashtable getDefinition() { return this.extraInfo; }

    public String getSourceText() { return this.sourceText; }

    public String getDescription() { return this.description; }

    public String getRemarks() { return getDescription(); }

    /** A hidden table is left out of the lists of tables, unless the layout is being loaded. */
    public boolean isHidden() { return this.hidden; }

    public boolean isSystemTable() { return isHidden(); }

    /**
     * The text of an extra property. The name is matched without regard to case, and also with
     * the prefix "other:" under which the schema files list their extra properties.
     */
    public String getExtraInfo(String key) {
        if (extraInfo == null || key == null)
            return null;
        for (Enumeration e = extraInfo.keys(); e.hasMoreElements();) {
            Object name = e.nextElement();
            if (key.equalsIgnoreCase(name.toString()) || ("other:" + key).equalsIgnoreCase(name.toString())) {
                Object value = extraInfo.get(name);
                return value == null ? null : value.toString();
            }
        }
        return null;
    }

    public String getProperty(String key) { return getExtraInfo(key); }

    /** The names of the extra properties. */
    public String[] getExtraInfoNames() {
        if (extraInfo == null)
            return new String[0];
        String[] names = new String[extraInfo.size()];
        int i = 0;
        for (Enumeration e = extraInfo.keys(); e.hasMoreElements() && i < names.length;)
            names[i++] = e.nextElement().toString();
        return names;
    }
}
