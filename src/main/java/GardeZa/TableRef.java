/*
 * Describes one table source in a SQL statement. It can be a named table with optional catalog,
 * schema and alias, a nested query, a nested join chained to a parent reference, or a table-valued
 * function. Every constructor funnels into the eight-argument one, and all fields except extraInfo
 * are fixed there. Many short getters are extra names for the same few fields. The name helpers
 * build qualified names with optional delimiters, while findRoot, rootName and effectiveAlias walk
 * up the parent chain.
 */
package GardeZa;

public final class TableRef implements Copyable, SourceVisitor
{
    private final String catalog;
    private final String schema;
    private final String name;
    private final String alias;
    private final JoinRef rowSource;
    private final TableRef parent;
    private final AbstractRowSource nestedRef;
    private final FunctionSymbol owner;
    /**
     * The only field not fixed at construction; clone carries it over and shares the same
     * ColumnSpec.
     */
    private ColumnSpec extraInfo;
    
    public TableRef(final FunctionSymbol owner) {
        // A function source uses the function's name as both table name and alias.
        this(null, null, owner.getName(), owner.getName(), null, null, null, owner);
    }
    
    public TableRef(final String name) {
        this(null, null, name, name, null, null, null, null);
    }
    
    public TableRef(final String name, final String alias) {
        this(null, null, name, alias, null, null, null, null);
    }
    
    public TableRef(final String catalog, final String schema, final String name) {
        this(catalog, schema, name, name, null, null, null, null);
    }
    
    public TableRef(final String catalog, final String schema, final String name, final String alias) {
        this(catalog, schema, name, alias, null, null, null, null);
    }
    
    public TableRef(final AbstractRowSource nestedRef, final String name, final String alias) {
        this(null, null, name, alias, null, null, nestedRef, null);
    }
    
    public TableRef(final AbstractRowSource nestedRef, final String alias) {
        // A nested query given only an alias gets the fixed name NESTED_QUERY.
        this(null, null, "NESTED_QUERY", alias, null, null, nestedRef, null);
    }
    
    public TableRef(final String catalog, final String schema, final String name, final String alias, final JoinRef rowSource) {
        this(catalog, schema, name, alias, rowSource, null, null, null);
    }
    
    public TableRef(final String s, final TableRef tableRef) {
        // A nested join gets the fixed name NESTED_JOIN and is chained to the given parent.
        this(null, null, "NESTED_JOIN", s, null, tableRef, null, null);
    }
    
    public TableRef(final String s, final String s2, final String s3, final String s4, final TableRef tableRef) {
        this(s, s2, s3, s4, null, tableRef, null, null);
    }
    
    public TableRef(final String catalog, final String schema, final String name, final String alias, final JoinRef rowSource, final TableRef parent, final AbstractRowSource nestedRef, final FunctionSymbol owner) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.alias = alias;
        this.rowSource = rowSource;
        this.parent = parent;
        this.nestedRef = nestedRef;
        this.owner = owner;
    }
    
    @Override
    public Object clone() {
        // The copy is shallow: its row source, parent, nested query and owner are the same objects
        // as this reference's.
        final TableRef tableRef = new TableRef(this.catalog, this.schema, this.name, this.alias, this.rowSource, this.parent, this.nestedRef, this.owner);
        tableRef.extraInfo = this.extraInfo;
        return tableRef;
    }
    
    public String getCatalog() {
        return this.catalog;
    }
    
    public String getSchema() {
        return this.schema;
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getAlias() {
        return this.alias;
    }
    
    public JoinRef getRowSource() {
        return this.rowSource;
    }
    
    public TableRef getParent() {
        return this.parent;
    }
    
    public AbstractRowSource getNestedRef() {
        return this.nestedRef;
    }
    
    public FunctionSymbol getOwner() {
        return this.owner;
    }
    
    public String plainName() {
        // A zero char means no delimiter, so catalog c and name t give c.t.
        return this.quotedName('\0');
    }
    
    public String quotedName(final char c) {
        return this.delimitedName(c, c);
    }
    
    /**
     * Each non-null part among catalog, schema and name is wrapped in the delimiters and joined
     * with dots. Null parts are skipped without leaving an empty segment. With '[' and ']',
     * catalog c, no schema and name t give [c].[t].
     */
    public String delimitedName(final char c, final char c2) {
        final StringBuffer sb = new StringBuffer();
        if (this.catalog != null) {
            if (c != '\0') {
                sb.append(c);
            }
            sb.append(this.catalog);
            if (c2 != '\0') {
                sb.append(c2);
            }
        }
        if (this.schema != null) {
            if (sb.length() > 0) {
                sb.append(".");
            }
            if (c != '\0') {
                sb.append(c);
            }
            sb.append(this.schema);
            if (c2 != '\0') {
                sb.append(c2);
            }
        }
        if (this.name != null) {
            if (sb.length() > 0) {
                sb.append(".");
            }
            if (c != '\0') {
                sb.append(c);
            }
            sb.append(this.name);
            if (c2 != '\0') {
                sb.append(c2);
            }
        }
        return sb.toString();
    }
    
    public String displayName() {
        String alias = this.getName();
        // The alias is used only when the name fails SourceUtil.isValid and an alias exists.
        // Otherwise the name is returned, even if it is null.
        if (!SourceUtil.isValid(alias) && this.alias != null) {
            alias = this.alias;
        }
        return alias;
    }
    
    public ColumnSpec getExtraInfo() {
        return this.extraInfo;
    }
    
    /**
     * Follows parent links first. With no parent, a nested query's own table reference is followed
     * instead, and the first reference with neither is the root.
     */
    public TableRef findRoot() {
        if (this.parent != null) {
            return this.parent.findRoot();
        }
        if (this.nestedRef != null) {
            final TableRef tableRef = this.nestedRef.getTableRef();
            if (tableRef != null) {
                return tableRef.findRoot();
            }
        }
        return this;
    }
    
    public String rootName() {
        // Unlike findRoot, this follows only parent links, never nested queries.
        if (this.parent != null) {
            return this.parent.rootName();
        }
        return this.getName();
    }
    
    public String effectiveAlias() {
        // A reference whose alias only repeats its name, ignoring case, takes its parent's alias.
        // For example, name t with alias T under a parent aliased x gives x.
        if (this.parent != null && StringUtil.equalsIgnoreCase(this.getName(), this.getAlias())) {
            return this.parent.effectiveAlias();
        }
        return this.getAlias();
    }
    
    @Override
    public void visit(final ExpressionVisitor expressionVisitor) throws Exception {
        expressionVisitor.visit(this);
    }
    
    public boolean hasNestedRef() {
        return this.nestedRef != null;
    }
    
    public boolean hasParent() {
        return this.parent != null;
    }
    
    public boolean hasOwner() {
        return this.owner != null;
    }
    
    public boolean hasRowSource() {
        return this.rowSource != null;
    }
    
    /**
     * These getters are extra names for the accessors above and add no behaviour of their own.
     */
    public String getTableName() { return getName(); }

    public String getTable() { return getName(); }

    public String getPrimaryName() { return getName(); }

    public String getFullName() { return plainName(); }

    public String getQuotedName(final char c, final char c2) { return delimitedName(c, c2); }

    public String getDisplayName() { return displayName(); }

    /** The name the table goes by in its statement: its alias, or its name when it has none. */
    public String getIdentifier() { return effectiveAlias() != null ? effectiveAlias() : getName(); }

    public AbstractRowSource getSubquery() { return getNestedRef(); }

    public AbstractRowSource getQuery() { return getNestedRef(); }

    public boolean isQuery() { return hasNestedRef(); }

    public JoinRef getJoin() { return getRowSource(); }

    public TableRef getNextTable() { return getParent(); }

    public TableRef getNested() { return getParent(); }

    public boolean isNested() { return hasParent(); }

    /** What the table stands for when it is not a named table: its query or its function. */
    public Object getExpression() { return this.nestedRef != null ? this.nestedRef : this.owner; }

    public boolean isAliased() {
        // True when there is an alias but no name, or when both exist and StringUtil.namesMatch
        // says they don't match. A null alias always gives false.
        return (this.getName() == null && this.getAlias() != null) || (this.getName() != null && this.getAlias() != null && !StringUtil.namesMatch(this.getName(), this.getAlias()));
    }
}
