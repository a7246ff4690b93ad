package GardeZa;

/**
 * A REPLICATE statement: the table or tables to copy into the cache, with the tables and columns
 * it includes or leaves out.
 */
public class ReplicateStatement extends AbstractFieldNode {
    private CloneableList<TableRef> includeTables = new CloneableList<TableRef>();
    private CloneableList<TableRef> excludeTables = new CloneableList<TableRef>();
    private CloneableList includeColumns;
    private Statement2 select;
    private boolean replicateAll;
    private boolean keyOnly;
    private String destination;
    private String schemaName;
    private String catalogName;
    private String options;
    private CloneableList<SourceSpec> orderBy;
    private AbstractItem limit;

    public ReplicateStatement(SqlTranslator owner) {
        super(owner);
    }

    public void setTable(TableRef table) { setFieldSpec(table); }

    public CloneableList<TableRef> getIncludeTables() {
        return includeTables;
    }

    public CloneableList<TableRef> getIncluded() { return getIncludeTables(); }

    /** A null list leaves no table included. */
    public void setIncludeTables(CloneableList<TableRef> tables) {
        includeTables = tables == null ? new CloneableList<TableRef>() : tables;
    }

    public CloneableList<TableRef> getExcludeTables() {
        return excludeTables;
    }

    public CloneableList<TableRef> getExcluded() { return getExcludeTables(); }

    /** A null list leaves no table excluded. */
    public void setExcludeTables(CloneableList<TableRef> tables) {
        excludeTables = tables == null ? new CloneableList<TableRef>() : tables;
    }

    public CloneableList getIncludeColumns() {
        return includeColumns;
    }

    public CloneableList<NamedEntity> getIncludeExpressions() { return getIncludeColumns(); }

    public void setIncludeColumns(CloneableList columns) {
        includeColumns = columns;
    }

    public void setSelect(Statement2 select) {
        this.select = select;
    }

    /** The statement whose rows are replicated, or null when the statement names its tables. */
    public Statement2 getSource() { return select; }

    /**
     * The name the cache table is kept under: the name of the statement's table, which is the
     * destination when a select is given and the replicated table otherwise.
     */
    public String getKey() {
        return getTable() == null ? null : getTable().getName();
    }

    /**
     * True when the statement or its select has a WHERE filter, so that only part of the table is
     * replicated.
     */
    public boolean hasFilter() {
        return getFilter() != null || (select != null && select.getFilter() != null);
    }

    public boolean isReplicateAll() {
        return replicateAll;
    }

    public boolean isAll() { return isReplicateAll(); }

    /** Whether the cached rows are kept as they are rather than checked for deleted rows. */
    public boolean isKeyOnly() {
        return keyOnly;
    }

    public void setReplicateAll(boolean all) {
        replicateAll = all;
    }

    /**
     * The destination, schema, catalog, options, ORDER BY and LIMIT the statement names; a
     * per-table copy takes them over.
     */
    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public CloneableList<SourceSpec> getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(CloneableList<SourceSpec> orderBy) {
        this.orderBy = orderBy;
    }

    public AbstractItem getLimit() {
        return limit;
    }

    public void setLimit(AbstractItem limit) {
        this.limit = limit;
    }

    @Override
    public void visit(ExpressionVisitor visitor) throws Exception {
        visitor.visit(this);
        if (select != null) {
            select.visit(visitor);
        }
    }

    @Override
    public Object clone() {
        ReplicateStatement copy = new ReplicateStatement(null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void copyFrom(AbstractFieldNode other) {
        super.copyFrom(other);
        ReplicateStatement from = (ReplicateStatement) other;
        includeTables = (CloneableList<TableRef>) from.includeTables.clone();
        excludeTables = (CloneableList<TableRef>) from.excludeTables.clone();
        includeColumns = from.includeColumns == null ? null : (CloneableList) from.includeColumns.clone();
        select = from.select == null ? null : (Statement2) from.select.clone();
        replicateAll = from.replicateAll;
        keyOnly = from.keyOnly;
        destination = from.destination;
        schemaName = from.schemaName;
        catalogName = from.catalogName;
        options = from.options;
        orderBy = from.orderBy == null ? null : (CloneableList<SourceSpec>) from.orderBy.clone();
        limit = from.limit;
    }
}
