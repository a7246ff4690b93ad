/*
 * Abstract SQL dialect that does almost nothing itself: it holds a SqlTranslator and an
 * IdentifierQuoter handler and forwards nearly every call to the handler. Callers load statement
 * parts through the set and add methods, then read SQL back through getSql or the format methods,
 * so both halves share the handler's state. The static factories return either a clone of a
 * prototype registered in IdentifierQuoter.REGISTRY or a new ConfiguredDialect. Many methods are
 * aliases that call another method with the same argument.
 */
package GardeZa;

public abstract class DialectFactory {

    /**
     * Dialect names; forName uppercases its argument before the registry lookup, so letter case
     * does not matter to callers.
     */
    public static final String SQLITE = "Sqlite";
    public static final String MYSQL = "MySQL";
    public static final String ORACLE = "Oracle";

    /**
     * Translator given at construction and returned by getConfig; nothing else in this class reads
     * it.
     */
    protected SqlTranslator config;
    /**
     * Receives a reference to this dialect while the dialect is still being constructed;
     * setHandler can replace it, and each forwarding method reads the field anew on every call.
     */
    protected IdentifierQuoter handler = new IdentifierQuoter(this);

    /**
     * The quote settings of the dialect: configure and apply set the database type the handler
     * writes names and parameters with.
     */
    protected final Settings settings = new Settings();

    protected final class Settings {
        public void configure(IdentifierQuoting type) {
            setDatabaseType(type);
        }

        public void apply(IdentifierQuoting type) { configure(type); }
    }

    protected DialectFactory(SqlTranslator config) {
        this.config = config;
    }

    /**
     * forName returns the result of this method, so that the registered prototype itself is not
     * handed to callers.
     */
    @Override
    public abstract DialectFactory clone();

    public String getDialectName() {
        // This base implementation always reports "Sqlite"; subclasses may return their own name
        // under either name.
        return getName();
    }

    public String getName() {
        return "Sqlite";
    }

    /**
     * Same as forName("Sqlite"), so it yields a clone of the SQLITE registry entry.
     */
    public static DialectFactory getDefault()
            throws Exception {
        return forName("Sqlite");
    }

    public static DialectFactory forName(String name) throws Exception {
        // A null name is looked up as the empty name instead of throwing.
        String uppercaseName = (name != null) ? name.toUpperCase() : "";

        if (IdentifierQuoter.REGISTRY.containsKey(uppercaseName)) {
            DialectFactory uf = IdentifierQuoter.REGISTRY.get(uppercaseName);
            return uf.clone();
        } else {
            // Unknown names fall back to the SQLITE registry entry, e.g. forName("unknown")
            // returns the same kind of dialect as getDefault().
            return forName("Sqlite");
        }
    }

    public static DialectFactory forConfig(SqlTranslator config) throws Exception {
        if (null == config) {
            // A null translator is replaced with SqlText.defaultMapper(), which is how create()
            // with no argument gets its settings.
            config = SqlText.defaultMapper();
        }
        // Unlike forName, this never consults the registry and always builds a new
        // ConfiguredDialect.
        return new ConfiguredDialect(config);
    }


    /**
     * Swaps the handler for all later calls; state already loaded into the old handler stays with
     * that handler.
     */
    public void setHandler(IdentifierQuoter handler) {
        this.handler = handler;
    }

    public void setTables(CloneableList<TableRef> tables) {
        this.handler.setTables(tables);
    }

    /**
     * node must be an AbstractFieldNode, otherwise the cast throws ClassCastException; render,
     * build, setNode and setQuery all go through here.
     */
    public void setStatement(Statement2 node) throws Exception {
        this.handler.setStatement((AbstractFieldNode) node);
    }

    public void setTableSpec(TableSpec t) throws Exception {
        this.handler.setTableSpec(t);
    }

    public void setAlterStatement(ExpressionBlock t) throws Exception {
        this.handler.setAlterStatement(t);
    }

    public void setNamedEntry(NamedEntry namedEntry) throws Exception {
        this.handler.setNamedEntry(namedEntry);
    }

    public void setProcedureStatement(SqlProcedureStatement spsrc) throws Exception {
        this.handler.setProcedureStatement(spsrc);
    }

    public void setProcedureCall(ProcedureCall p) throws Exception {
        this.handler.setProcedureCall(p);
    }

    public void setSelectFromClause(SelectFromClause fromClause)
            throws Exception {

        this.handler.setSelectFromClause(fromClause);
    }

    public void setSubQuery(SubQuery node)
            throws Exception {

        this.handler.setSubQuery(node);
    }

    public void setParseOption(ParseOption stmt)
            throws Exception {

        this.handler.setParseOption(stmt);
    }

    public void setCreateTable(CreateTableStatement stmt)
            throws Exception {

        this.handler.setCreateTable(stmt);
    }

    public void setUpdate(UpdateQuery stmt)
            throws Exception {

        this.handler.setUpdate(stmt);
    }

    public void setDelete(DeleteStatement stmt)
            throws Exception {

        this.handler.setDelete(stmt);
    }

    public void setInsert(InsertQuery stmt)
            throws Exception {

        this.handler.setInsert(stmt);
    }

    public void addStatement(AbstractFieldNode stmt)
            throws Exception {

        this.handler.addStatement(stmt);
    }

    public void setObjectStatement(ObjectStatement stmt)
            throws Exception {

        this.handler.setObjectStatement(stmt);
    }

    /**
     * Both flags are passed to the handler together; this class offers no way to set one alone.
     */
    public void setFlags(boolean distinct, boolean groupBy) {
        this.handler.setFlags(distinct, groupBy);
    }

    public void setOperands(Node left, Node right) throws Exception {
        this.handler.setOperands(left, right);
    }

    public void addNodes(CloneableList<Node> columns) throws Exception {
        this.handler.addNodes(columns);
    }

    /**
     * Sets the columns of the statement: the select list of a query, the assignments of an UPDATE,
     * the columns of an INSERT, the column definitions of a CREATE or ALTER TABLE.
     */
    public void setColumns(CloneableList columns) throws Exception {
        this.handler.setColumns(columns);
    }

    /**
     * Sets the WHERE condition of the statement; null removes it.
     */
    public void setWhere(BaseExpression where) throws Exception {
        this.handler.setWhere(where);
    }

    /**
     * setCondition and addCondition both pass the expression straight on; how each combines with
     * an existing condition is up to the handler.
     */
    public void setCondition(BaseExpression c) throws Exception {
        this.handler.setCondition(c);
    }

    public void setOrderItems(CloneableList<SourceSpec> items) throws Exception {
        this.handler.setOrderItems(items);
    }

    public void addCondition(BaseExpression c) throws Exception {
        this.handler.addCondition(c);
    }

    public void setNamedEntities(CloneableList<NamedEntity> entities) throws Exception {
        this.handler.setNamedEntities(entities);
    }

    public void addNamedEntities(CloneableList<NamedEntity> entities) throws Exception {
        this.handler.addNamedEntities(entities);
    }

    public void setQueryNodes(CloneableList<QueryNode> queryNodes) throws Exception {
        this.handler.setQueryNodes(queryNodes);
    }

    public void replaceNamedEntities(CloneableList<NamedEntity> entities) throws Exception {
        this.handler.replaceNamedEntities(entities);
    }

    public void setTableRefs(CloneableList<TableRef> refs) throws Exception {
        this.handler.setTableRefs(refs);
    }

    public void setTableRef(TableRef ref) throws Exception {
        this.handler.setTableRef(ref);
    }

    public void setJoinClauses(CloneableList<JoinRef> refs) throws Exception {
        this.handler.setJoinClauses(refs);
    }

    /**
     * setNameSettings, setProperties and Settings.configure and apply all end here.
     */
    public void setDatabaseType(IdentifierQuoting type) {
        this.handler.setDatabaseType(type);
    }

    /**
     * Reads the type back from the current handler, so it reflects any setHandler swap.
     */
    public IdentifierQuoting getDatabaseType() {
        return this.handler.getDatabaseType();
    }



    public String formatEntities(CloneableList<NamedEntity> l)
            throws Exception {

        return this.handler.formatEntities(l);
    }

    public String formatCondition(BaseExpression condition)
            throws Exception {

        return this.handler.formatCondition(condition);
    }

    public String formatNode(Node node)
            throws Exception {

        return this.handler.formatNode(node);
    }


    public String formatTableRef(TableRef ref)
            throws Exception {

        return this.handler.formatTableRef(ref);
    }

    public String formatOrderItems(CloneableList<SourceSpec> items)
            throws Exception {

        return this.handler.formatOrderItems(items);
    }

    public String formatNodes(CloneableList<Node> l)
            throws Exception {

        return this.handler.formatNodes(l);
    }

    /**
     * Returns the handler's SQL for whatever earlier set calls loaded, so call it after
     * setStatement or the other setters.
     */
    public String getSql()
            throws Exception {

        return this.handler.getSql();
    }

    public String formatStatement(AbstractFieldNode node)
            throws Exception {

        return this.handler.formatStatement(node);
    }


    public SqlTranslator getConfig() {
        return config;
    }

    /**
     * forTranslator, forMapper and create(config) are interchangeable names for forConfig.
     */
    public static DialectFactory forTranslator(SqlTranslator config) throws Exception { return forConfig(config); }

    public static DialectFactory forMapper(SqlTranslator config) throws Exception { return forConfig(config); }

    public static DialectFactory create(SqlTranslator config) throws Exception { return forConfig(config); }

    /**
     * Passing null makes forConfig use the default mapper.
     */
    public static DialectFactory create() throws Exception { return forConfig(null); }

    /**
     * The aliases below forward unchanged, so changing a target method changes each alias that
     * calls it.
     */
    public void setTable(TableRef ref) throws Exception { setTableRef(ref); }

    public String quoteTable(TableRef ref) throws Exception { return formatTableRef(ref); }

    public void setNameSettings(IdentifierQuoting type) { setDatabaseType(type); }

    /**
     * Takes the statement and gives its SQL text, which getSql gives again afterwards.
     */
    public String render(Statement2 node) throws Exception {
        // Order matters: the statement must be loaded before getSql reads the handler's SQL.
        setStatement(node);
        return getSql();
    }

    public String renderSql(AbstractFieldNode node) throws Exception { return render(node); }

    public String toSql(AbstractFieldNode node) throws Exception { return render(node); }

    public String generate(AbstractFieldNode node) throws Exception { return render(node); }

    public String format(Statement2 node) throws Exception { return render(node); }

    public String format() throws Exception { return getSql(); }

    public String toSql() throws Exception { return getSql(); }

    public void build(Statement2 node) throws Exception { setStatement(node); }

    public void setNode(AbstractFieldNode node) throws Exception { setStatement(node); }

    public void setQuery(AbstractFieldNode node) throws Exception { setStatement(node); }

    /**
     * The statement written back as this dialect's SQL, so that parsing it again gives the statement
     * in its plain form.
     */
    public String normalize(AbstractFieldNode node) throws Exception { return formatStatement(node); }

    public String translate(AbstractFieldNode node) throws Exception { return formatStatement(node); }

    /**
     * A condition is formatted as a single node, not through formatCondition.
     */
    public String toSql(BaseExpression condition) throws Exception { return formatNode(condition); }

    /**
     * The operand's SQL text, which executeList gives again afterwards.
     */
    public String renderOperand(AbstractItem item) throws Exception { return operandSql = formatNode(item); }

    /**
     * Stays empty until renderOperand succeeds; if formatNode throws, the assignment is skipped
     * and the previous text is kept.
     */
    private String operandSql = "";

    /**
     * Reads the cached text only; it does no formatting and cannot throw.
     */
    public String executeList() { return operandSql; }

    public String formatOperand(AbstractItem item) throws Exception { return formatNode(item); }

    public String formatSource(WrapperNode source) throws Exception { return formatNode(source); }

    /**
     * The raw list goes to formatNodes unchecked, so nothing here checks that its elements are
     * Node instances.
     */
    @SuppressWarnings("unchecked")
    public String renderFunctionList(CloneableList functions) throws Exception { return formatNodes(functions); }

    public String formatColumns(CloneableList<NamedEntity> columns) throws Exception { return formatEntities(columns); }

    public String formatTableName(TableRef ref) throws Exception { return formatTableRef(ref); }

    public String formatName(TableRef ref) throws Exception { return formatTableRef(ref); }

    public String quoteIdentifier(TableRef ref) throws Exception { return formatTableRef(ref); }

    /**
     * setSelectList, setColumnDefinitions and setValues all pass their list through the same
     * setColumns call.
     */
    public void setSelectList(CloneableList columns) throws Exception { setColumns(columns); }

    public void setColumnDefinitions(CloneableList columns) throws Exception { setColumns(columns); }

    /**
     * The columns of an INSERT carry their values, so the values are set with the columns.
     */
    public void setValues(CloneableList columns) throws Exception { setColumns(columns); }

    /**
     * Sets the WHERE condition through setWhere, so null removes it.
     */
    public void setExpression(BaseExpression where) throws Exception { setWhere(where); }

    public void setProperties(IdentifierQuoting type) { setDatabaseType(type); }
}
