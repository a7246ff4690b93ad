package LanneTro;

import java.util.Hashtable;

/**
 * Describes one schema of the data source: its catalog, its name and a table of further
 * properties.
 */
public class TableInfo {
    private final String catalog;
    private final String schema;
    private final Hashtable properties;

    public TableInfo(String catalog, String schema, Hashtable properties) {
        this.catalog = catalog;
        this.schema = schema;
        // A copy, so later changes to the caller's table are not seen here.
        this.properties = properties == null ? new Hashtable() : new Hashtable(properties);
    }

    public String getCatalog() { return this.catalog; }

    public String getCatalogName() { return getCatalog(); }

    public String getSchema() { return this.schema; }

    public String getSchemaName() { return getSchema(); }

    public String getName() { return getSchema(); }

    public String getTableName() { return getSchema(); }

    /** A copy of the further properties. */
    public Hashtable getDescription() { return new Hashtable(this.properties); }

    /** A copy of the schema entry. */
    @Override
    public TableInfo clone() { return new TableInfo(this.catalog, this.schema, this.properties); }
}
