package GardeZa;

import java.util.Hashtable;

/**
 * Describes one stored procedure or function of the data source.
 */
public class IndexInfo {
    private String catalogName;
    private String schemaName;
    private String procedureName;
    private String procedureType;
    private String description;
    private Hashtable extraInfo;

    public IndexInfo(String catalogName, String schemaName, String procedureName, String procedureType,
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

    public String getProcedureName() { return this.procedureName; }

    public String getName() { return getProcedureName(); }

    public String getProcedureType() { return this.procedureType; }

    public String getType() { return getProcedureType(); }

    public String getDescription() { return this.description; }

    public String getRemarks() { return getDescription(); }

    public Hashtable getExtraInfo() { return this.extraInfo; }

    public Hashtable getSpecificName() { return getExtraInfo(); }
}
