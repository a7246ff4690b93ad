package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Describes one stored procedure or function of the data source.
 */
public class ProcedureInfo {
    private String catalogName;
    private String schemaName;
    private String procedureName;
    private String procedureType;
    private String description;
    private Hashtable extraInfo;

    public ProcedureInfo(String catalogName, String schemaName, String procedureName, String procedureType,
            String description, Hashtable extraInfo) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.procedureName = procedureName;
        this.procedureType = procedureType;
        this.description = description;
        this.extraInfo = extraInfo;
    }

    public String getCatalogName() { return this.catalogName; }

    public String getCatalog() { return getCatalogName(); }

    public String getSchemaName() { return this.schemaName; }

    public String getSchema() { return getSchemaName(); }

    public String getTableName() { return getSchemaName(); }

    public String getProcedureName() { return this.procedureName; }

    public String getName() { return getProcedureName(); }

    /**
     * The kind of procedure, which is what the metadata reports as its return type.
     */
    public String getProcedureType() { return this.procedureType; }

    public String getType() { return getProcedureType(); }

    public String getReturnType() { return getProcedureType(); }

    public String getDescription() { return this.description; }

    public String getRemarks() { return getDescription(); }

    public Hashtable getExtraInfo() { return this.extraInfo; }

    public Hashtable getSpecificName() { return getExtraInfo(); }

    public String getExtraInfo(String key) {
        if (extraInfo == null || key == null)
            return null;
        Object value = extraInfo.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * The names of the extra information.
     */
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
