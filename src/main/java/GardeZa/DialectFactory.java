package GardeZa;

public abstract class DialectFactory {

    public static final String SQLITE = "Sqlite";
    public static final String MYSQL = "MySQL";
    public static final String ORACLE = "Oracle";

    protected SqlTranslator config;
    /**
     * The handler is built with this instance, so every call below delegates to it, and setHandler
     * can replace it later.
     */
    protected IdentifierQuoter handler = new IdentifierQuoter(this);

    protected DialectFactory(SqlTranslator config) {
        this.config = config;
    }

    /**
     * Clone is abstract so that each registered prototype hands out its own copy, and the registry
     * entry is never shared.
     */
    @Override
    public abstract DialectFactory clone();

    public String getDialectName() {
        // This base implementation always reports "Sqlite"; subclasses may return their own name.
        return "Sqlite";
    }

    public static DialectFactory getDefault()
            throws Exception {
        return forName("Sqlite");
    }

    public static DialectFactory forName(String name) throws Exception {
        // Names are upper-cased for the registry lookup, so the key is case-insensitive and null
        // is treated as empty.
        String uppercaseName = (name != null) ? name.toUpperCase() : "";

        if (IdentifierQuoter.REGISTRY.containsKey(uppercaseName)) {
            DialectFactory uf = IdentifierQuoter.REGISTRY.get(uppercaseName);
            return uf.clone();
        } else {
            // Unknown names fall back to "Sqlite". If "SQLITE" is not in the registry this
            // recursion never ends.
            return forName("Sqlite");
        }
    }

    public static DialectFactory forConfig(SqlTranslator config) throws Exception {
        if (null == config) {
            // A null config is replaced with the default mapper rather than rejected.
            config = SqlText.defaultMapper();
        }
        // This always returns the same concrete type whatever the config holds.
        return new ConfiguredDialect(config);
    }


    public void setHandler(IdentifierQuoter handler) {
        this.handler = handler;
    }

    public void setTables(CloneableList<TableRef> tables) {
        this.handler.setTables(tables);
    }

    public void setStatement(AbstractFieldNode node) throws Exception {
        this.handler.setStatement(node);
    }

    public void setTableSpec(TableSpec t) throws Exception {
        this.handler.setTableSpec(t);
    }

    public void setAlterStatement(AlterStatement t) throws Exception {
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

    public void setFlags(boolean distinct, boolean groupBy) {
        this.handler.setFlags(distinct, groupBy);
    }

    public void setOperands(Node left, Node right) throws Exception {
        this.handler.setOperands(left, right);
    }

    public void addNodes(CloneableList<Node> columns) throws Exception {
        this.handler.addNodes(columns);
    }

    public void setCondition(BoolExpression c) throws Exception {
        this.handler.setCondition(c);
    }

    public void setOrderItems(CloneableList<OrderItem> items) throws Exception {
        this.handler.setOrderItems(items);
    }

    public void addCondition(BoolExpression c) throws Exception {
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

    public void setJoinClauses(CloneableList<JoinClause> refs) throws Exception {
        this.handler.setJoinClauses(refs);
    }

    public void setDatabaseType(IdentifierQuoting type) {
        this.handler.setDatabaseType(type);
    }

    public IdentifierQuoting getDatabaseType() {
        return this.handler.getDatabaseType();
    }



    public String formatEntities(CloneableList<NamedEntity> l)
            throws Exception {

        return this.handler.formatEntities(l);
    }

    public String formatCondition(BoolExpression condition)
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

    public String formatOrderItems(CloneableList<OrderItem> items)
            throws Exception {

        return this.handler.formatOrderItems(items);
    }

    public String formatNodes(CloneableList<Node> l)
            throws Exception {

        return this.handler.formatNodes(l);
    }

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

    public static DialectFactory forTranslator(SqlTranslator config) throws Exception { return forConfig(config); }

    public static DialectFactory forMapper(SqlTranslator config) throws Exception { return forConfig(config); }

    public static DialectFactory create(SqlTranslator config) throws Exception { return forConfig(config); }

    public static DialectFactory create() throws Exception { return forConfig(null); }

    public void setTable(TableRef ref) throws Exception { setTableRef(ref); }

    public String quoteTable(TableRef ref) throws Exception { return formatTableRef(ref); }

    public void setNameSettings(IdentifierQuoting type) { setDatabaseType(type); }

    /**
     * Takes the statement and gives its SQL text, which getSql gives again afterwards.
     */
    public String render(AbstractFieldNode node) throws Exception {
        setStatement(node);
        return getSql();
    }

    public String renderSql(AbstractFieldNode node) throws Exception { return render(node); }

    public String toSql(AbstractFieldNode node) throws Exception { return render(node); }

    public String generate(AbstractFieldNode node) throws Exception { return render(node); }

    public String format(AbstractFieldNode node) throws Exception { return render(node); }
}
