package LanneTro;

import java.util.Hashtable;

/**
 * Describes one column of an index of a table.
 */
public class IndexInfo {
    private String catalogName;
    private String schemaName;
    private String tableName;
    private String indexName;
    private String columnName;
    private boolean unique;
    private boolean primaryKey;
    private int type;
    private String sortOrder;
    private int ordinalPosition;
    private Hashtable properties;

    public IndexInfo(String catalogName, String schemaName, String tableName, String indexName, String columnName,
            boolean unique, boolean primaryKey, int type, String sortOrder, int ordinalPosition, Hashtable properties) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.indexName = indexName;
        this.columnName = columnName;
        this.unique = unique;
        this.primaryKey = primaryKey;
        this.type = type;
        this.sortOrder = sortOrder;
        this.ordinalPosition = ordinalPosition;
        this.properties = properties;
    }

    public String getCatalogName() { return this.catalogName; }

    public String getCatalog() { return getCatalogName(); }

    public String getSchemaName() { return this.schemaName; }

    public String getSchema() { return getSchemaName(); }

    public String getTableName() { return this.tableName; }

    public String getTable() { return getTableName(); }

    public String getIndexName() { return this.indexName; }

    public String getColumnName() { return this.columnName; }

    public boolean isUnique() { return this.unique; }

    public boolean isPrimaryKey() { return this.primaryKey; }

    public boolean isPrimary() { return isPrimaryKey(); }

    public int getType() { return this.type; }

    public String getSortOrder() { return this.sortOrder; }

    /**
     * The sort order, or the given value when none is set.
     */
    public String getSortOrder(String defaultValue) { return this.sortOrder == null ? defaultValue : this.sortOrder; }

    public int getOrdinalPosition() { return this.ordinalPosition; }

    public int getOrdinal() { return getOrdinalPosition(); }

    /** A copy of the index entry; the properties table is shared. */
    @Override
    public IndexInfo clone() {
        return new IndexInfo(catalogName, schemaName, tableName, indexName, columnName, unique, primaryKey, type,
                sortOrder, ordinalPosition, properties);
    }
}
