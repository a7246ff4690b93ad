package GardeZa;

import java.util.HashMap;

/**
 * Writes the SQL text of a parsed statement, or of one of its parts, for a dialect: names in the
 * identifier pattern of the database type ("[name]" by default), parameters as they were written
 * (or in the database's parameter pattern) and literals as SQL literals. A dialect hands every
 * call on to its quoter; the quoter holds one statement, set with setStatement (or one of the
 * setters of a statement kind), whose parts the other setters replace, and getSql gives its text.
 * The statement is copied when it is set, so the setters never change the caller's statement.
 *
 * The dialect's translator may write a statement, a value, a table name or a column definition
 * its own way; where it gives no text, the quoter writes the engine's own SQL.
 *
 * The dialects are registered by upper-case name (Sqlite, MySQL, Oracle); DialectFactory.forName
 * hands out a copy of the registered one.
 */
public class IdentifierQuoter {

    public static final HashMap<String, DialectFactory> REGISTRY = new HashMap<String, DialectFactory>();

    static {
        register(new ConfiguredDialect(null));
        register(new MySqlDialect2());
        register(new OracleProvider());
    }

    private final DialectFactory dialect;

    private IdentifierQuoting databaseType = IdentifierQuoting.DEFAULT.clone();

    // The statement the quoter writes; null until one is set.
    private AbstractFieldNode statement;

    public IdentifierQuoter(DialectFactory dialect) {
        this.dialect = dialect;
    }

    private static void register(DialectFactory dialect) {
        synchronized (REGISTRY) {
            REGISTRY.put(dialect.getDialectName().toUpperCase(), dialect);
        }
    }

    /**
     * The name with the closing mark of the identifier pattern doubled in it, so that the pattern
     * can enclose it: "a]b" is written [a]]b] with the default pattern.
     */
    public static String escape(String name, IdentifierQuoting type) {
        if (name == null) {
            return name;
        }
        String format = type.getIdentifierFormat();
        int at = format.indexOf("%s");
        String close = (at < 0) ? "" : format.substring(at + 2);
        if (close.length() == 0) {
            return name;
        }
        return name.replace(close, close + close);
    }

    // ---- database type

    public void setDatabaseType(IdentifierQuoting type) {
        this.databaseType = type;
    }

    public IdentifierQuoting getDatabaseType() {
        return databaseType;
    }

    // ---- the statement and its parts

    /**
     * Sets the statement to write, as a copy.
     */
    public void setStatement(AbstractFieldNode node) {
        this.statement = (node == null) ? null : (AbstractFieldNode) node.clone();
    }

    public void addStatement(AbstractFieldNode node) { setStatement(node); }

    public void setTableSpec(TableSpec node) { setStatement(node); }

    public void setAlterStatement(ExpressionBlock node) { setStatement(node); }

    public void setNamedEntry(NamedEntry node) { setStatement(node); }

    public void setProcedureStatement(SqlProcedureStatement node) { setStatement(node); }

    public void setProcedureCall(ProcedureCall node) { setStatement(node); }

    public void setSelectFromClause(SelectFromClause node) { setStatement(node); }

    public void setSubQuery(SubQuery node) { setStatement(node); }

    public void setParseOption(ParseOption node) { setStatement(node); }

    public void setCreateTable(CreateTableStatement node) { setStatement(node); }

    public void setUpdate(UpdateQuery node) { setStatement(node); }

    public void setDelete(DeleteStatement node) { setStatement(node); }

    public void setInsert(InsertQuery node) { setStatement(node); }

    public void setObjectStatement(ObjectStatement node) { setStatement(node); }

    /**
     * Sets the tables of the statement: the FROM list of a query, the other tables of a
     * statement on one table.
     */
    public void setTableRefs(CloneableList<TableRef> refs) {
        if (statement instanceof SelectQuery) {
            ((SelectQuery) statement).setReferences(refs);
        } else {
            statement.setFieldSpecs(refs);
        }
    }

    public void setTables(CloneableList<TableRef> tables) { setTableRefs(tables); }

    /**
     * Sets the table of the statement; of a query, its first table.
     */
    public void setTableRef(TableRef ref) {
        statement.setFieldSpec(ref);
    }

    /**
     * Sets the columns of the statement: the select list of a query, the assignments of an UPDATE,
     * the columns of an INSERT; the column definitions of a CREATE or ALTER TABLE.
     */
    @SuppressWarnings("unchecked")
    public void setColumns(CloneableList columns) {
        if (statement instanceof CreateTableStatement || statement instanceof ExpressionBlock) {
            setQueryNodes((CloneableList<QueryNode>) columns);
        } else {
            setNamedEntities((CloneableList<NamedEntity>) columns);
        }
    }

    public void setNamedEntities(CloneableList<NamedEntity> entities) {
        statement.setFields(entities);
    }

    public void replaceNamedEntities(CloneableList<NamedEntity> entities) { setNamedEntities(entities); }

    /**
     * Adds the columns after the statement's own.
     */
    public void addNamedEntities(CloneableList<NamedEntity> entities) {
        CloneableList<NamedEntity> fields = new CloneableList<NamedEntity>();
        fields.addAll(statement.getFieldList());
        fields.addAll(entities);
        setNamedEntities(fields);
    }

    /**
     * Sets the column definitions of a CREATE TABLE or of the change of an ALTER TABLE.
     */
    public void setQueryNodes(CloneableList<QueryNode> queryNodes) {
        if (statement instanceof ExpressionBlock) {
            ((ExpressionBlock) statement).getAlterSpec().setColumns(queryNodes);
        } else {
            ((CreateTableStatement) statement).setColumns(queryNodes);
        }
    }

    /**
     * Sets the WHERE condition of the statement; null removes it.
     */
    public void setWhere(BaseExpression where) {
        statement.setFilter(where);
    }

    public void setCondition(BaseExpression condition) {
        statement.setFilter(condition);
    }

    /**
     * Adds a condition to the WHERE condition of the statement with AND.
     */
    public void addCondition(BaseExpression condition) {
        statement.addFilter(condition);
    }

    /**
     * Sets the items of the ORDER BY clause of a query.
     */
    public void setOrderItems(CloneableList<SourceSpec> items) {
        ((ObjectStatement) statement).setResultRows(items);
    }

    /**
     * Adds items to the GROUP BY clause of a query.
     */
    public void addNodes(CloneableList<Node> columns) {
        SelectQuery query = (SelectQuery) statement;
        CloneableList<AbstractItem> groupBy = new CloneableList<AbstractItem>();
        if (query.getSortKeys() != null) {
            groupBy.addAll(query.getSortKeys());
        }
        for (Node column : columns) {
            groupBy.add((AbstractItem) column);
        }
        query.setAttributes(groupBy, query.isStreaming());
    }

    /**
     * Sets whether a query gives distinct rows, and the flag its GROUP BY clause is kept with.
     */
    public void setFlags(boolean distinct, boolean groupBy) {
        ObjectStatement query = (ObjectStatement) statement;
        query.setDistinct(distinct);
        if (query instanceof SelectQuery) {
            ((SelectQuery) query).setAttributes(query.getSortKeys(), groupBy);
        }
    }

    /**
     * Sets the LIMIT and OFFSET of a query; null removes either.
     */
    public void setOperands(Node limit, Node offset) {
        ObjectStatement query = (ObjectStatement) statement;
        query.setLimitExpr((AbstractItem) limit);
        query.setOffsetExpr((AbstractItem) offset);
    }

    /**
     * Sets the joins of a query's first table. A table is joined to the one before it, so the
     * chain is built again from the last join: each joined table carries the join after it.
     */
    public void setJoinClauses(CloneableList<JoinRef> refs) {
        JoinRef link = null;
        for (int i = refs.size() - 1; i >= 0; i--) {
            JoinRef join = refs.get(i);
            link = new JoinRef(join.getJoinType(), linkTable(join.getTable(), link), join.getCondition(),
                    join.getJoinOption(), join.getFlags());
        }
        statement.setFieldSpec(linkTable(statement.getFieldSpec(), link));
    }

    // The table with the join that follows it.
    private static TableRef linkTable(TableRef table, JoinRef join) {
        return new TableRef(table.getCatalog(), table.getSchema(), table.getName(), table.getAlias(), join,
                table.getParent(), table.getNestedRef(), table.getOwner());
    }

    // ---- writing

    /**
     * The SQL text of the statement the quoter holds.
     */
    public String getSql() throws Exception {
        if (statement == null) {
            throw new Exception("No statement is set to write as SQL.");
        }
        return formatStatement(statement);
    }

    /**
     * The SQL text of the statement; the statement the quoter holds is left as it is.
     */
    public String formatStatement(AbstractFieldNode node) throws Exception {
        StringBuilder sql = new StringBuilder();
        writeStatement(sql, node);
        return sql.toString();
    }

    /**
     * A comma-separated list of select items or columns, each with its alias.
     */
    public String formatEntities(CloneableList<NamedEntity> entities) throws Exception {
        StringBuilder sql = new StringBuilder();
        writeSelectList(sql, entities);
        return sql.toString();
    }

    /**
     * A comma-separated list of values.
     */
    public String formatNodes(CloneableList<Node> nodes) throws Exception {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < nodes.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            writeNode(sql, nodes.get(i));
        }
        return sql.toString();
    }

    /**
     * A value or condition.
     */
    public String formatNode(Node node) throws Exception {
        StringBuilder sql = new StringBuilder();
        writeNode(sql, node);
        return sql.toString();
    }

    public String formatCondition(BaseExpression condition) throws Exception { return formatNode(condition); }

    /**
     * The name of a table, each of its parts quoted, without its alias.
     */
    public String formatTableRef(TableRef ref) throws Exception {
        StringBuilder sql = new StringBuilder();
        writeTableName(sql, ref);
        return sql.toString();
    }

    /**
     * The items of an ORDER BY clause, each with DESC where it sorts down.
     */
    public String formatOrderItems(CloneableList<SourceSpec> items) throws Exception {
        StringBuilder sql = new StringBuilder();
        writeOrderBy(sql, items);
        return sql.toString();
    }

    // ---- statements

    private void writeStatement(StringBuilder sql, Statement2 node) throws Exception {
        SqlTranslator config = dialect.getConfig();
        if (config != null && node instanceof AbstractFieldNode) {
            String custom = config.formatStatement((AbstractFieldNode) node);
            if (custom != null) {
                sql.append(custom);
                return;
            }
        }
        if (node instanceof ChainedFilter) {
            writeSetOperation(sql, (ChainedFilter) node);
        } else if (node instanceof SelectQuery) {
            writeSelect(sql, (SelectQuery) node);
        } else if (node instanceof SelectFromClause) {
            writeSelectFrom(sql, (SelectFromClause) node);
        } else if (node instanceof InsertQuery) {
            writeInsert(sql, (InsertQuery) node);
        } else if (node instanceof UpdateQuery) {
            writeUpdate(sql, (UpdateQuery) node);
        } else if (node instanceof DeleteStatement) {
            writeDelete(sql, (DeleteStatement) node);
        } else if (node instanceof CreateTableStatement) {
            writeCreateTable(sql, (CreateTableStatement) node);
        } else if (node instanceof ExpressionBlock) {
            writeAlterTable(sql, (ExpressionBlock) node);
        } else if (node instanceof ParseOption) {
            writeDropTable(sql, (ParseOption) node);
        } else if (node instanceof SubQuery) {
            writeCache(sql, (SubQuery) node);
        } else if (node instanceof SqlProcedureStatement) {
            writeExec(sql, (SqlProcedureStatement) node);
        } else if (node instanceof ProcedureCall) {
            writeCall(sql, (ProcedureCall) node);
        } else if (node instanceof NamedEntry) {
            // The statement is the text of a query, kept as it was given.
            sql.append(((NamedEntry) node).getSql());
        } else {
            throw new Exception("The statement cannot be written as SQL: "
                    + (node == null ? "null" : node.getClass().getSimpleName()));
        }
    }

    /**
     * SELECT [DISTINCT] [TOP n] items [INTO table] [FROM tables] [WHERE] [GROUP BY [HAVING]] [ORDER BY] [LIMIT]
     * [OFFSET].
     */
    private void writeSelect(StringBuilder sql, SelectQuery query) throws Exception {
        sql.append("SELECT ");
        if (query.isDistinct()) {
            sql.append("DISTINCT ");
        }
        if (query.getTopExpr() != null) {
            sql.append("TOP ");
            writeNode(sql, query.getTopExpr());
            sql.append(' ');
        }
        CloneableList<NamedEntity> columns = query.getFieldList();
        if (columns.size() == 0) {
            sql.append('*');
        } else {
            writeSelectList(sql, columns);
        }
        if (query instanceof SelectIntoStatement) {
            sql.append(" INTO ");
            writeTableName(sql, ((SelectIntoStatement) query).getTarget());
        }
        writeFrom(sql, query.getReferences());
        if (query.getFilter() != null) {
            sql.append(" WHERE ");
            writeNode(sql, query.getFilter());
        }
        CloneableList<AbstractItem> groupBy = query.getSortKeys();
        if (groupBy != null && groupBy.size() > 0) {
            sql.append(" GROUP BY ");
            for (int i = 0; i < groupBy.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                writeNode(sql, groupBy.get(i));
            }
            if (query.getKeyInfo() != null) {
                sql.append(" HAVING ");
                writeNode(sql, query.getKeyInfo());
            }
        }
        writeLimits(sql, query);
    }

    // ORDER BY, LIMIT and OFFSET of a query.
    private void writeLimits(StringBuilder sql, ObjectStatement query) throws Exception {
        CloneableList<SourceSpec> orderBy = query.fetchRows();
        if (orderBy != null && orderBy.size() > 0) {
            sql.append(" ORDER BY ");
            writeOrderBy(sql, orderBy);
        }
        if (query.getLimitExpr() != null) {
            sql.append(" LIMIT ");
            writeNode(sql, query.getLimitExpr());
        }
        if (query.getOffsetExpr() != null) {
            sql.append(" OFFSET ");
            writeNode(sql, query.getOffsetExpr());
        }
    }

    /**
     * first UNION [ALL] | EXCEPT | INTERSECT second [ORDER BY] [LIMIT] [OFFSET].
     */
    private void writeSetOperation(StringBuilder sql, ChainedFilter query) throws Exception {
        writeStatement(sql, query.getFirst());
        if (query.getSecond() != null) {
            sql.append(' ').append(query.getContext() == SetOperation.UNION_ALL ? "UNION ALL" : query.getContext().name()).append(' ');
            writeStatement(sql, query.getSecond());
        }
        writeLimits(sql, query);
    }

    /**
     * SELECT * FROM table [WHERE condition].
     */
    private void writeSelectFrom(StringBuilder sql, SelectFromClause from) throws Exception {
        sql.append("SELECT * FROM ");
        writeTableSource(sql, from.getFieldSpec());
        if (from.getFilter() != null) {
            sql.append(" WHERE ");
            writeNode(sql, from.getFilter());
        }
    }

    /**
     * INSERT INTO table [(columns)] VALUES (values) | INSERT INTO table [(columns)] SELECT ... |
     * INSERT INTO table DEFAULT VALUES, or the same with UPSERT. Each column carries the value
     * that goes into it.
     */
    private void writeInsert(StringBuilder sql, InsertQuery insert) throws Exception {
        sql.append(insert.getKeyword()).append(" INTO ");
        writeTableName(sql, insert.getFieldSpec());
        if (insert.isDefaultValues()) {
            sql.append(" DEFAULT VALUES");
            return;
        }
        CloneableList<NamedEntity> values = insert.getFieldList();
        if (values.size() > 0) {
            sql.append(" (");
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(quote(values.get(i).getPrimaryName()));
            }
            sql.append(')');
        }
        if (insert.getSelect() != null) {
            sql.append(' ');
            writeStatement(sql, insert.getSelect());
            return;
        }
        sql.append(" VALUES (");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            writeNode(sql, values.get(i).getOuter());
        }
        sql.append(')');
    }

    /**
     * UPDATE table SET column = value, ... [FROM tables] [WHERE condition].
     */
    private void writeUpdate(StringBuilder sql, UpdateQuery update) throws Exception {
        sql.append("UPDATE ");
        writeTableName(sql, update.getFieldSpec());
        sql.append(" SET ");
        CloneableList<NamedEntity> columns = update.getFieldList();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            NamedEntity column = columns.get(i);
            sql.append(quote(column.getPrimaryName())).append(" = ");
            writeNode(sql, column.getOuter());
        }
        CloneableList<TableRef> from = update.getJoins();
        if (from != null && from.size() > 0) {
            sql.append(" FROM ");
            for (int i = 0; i < from.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                writeFromItem(sql, from.get(i));
            }
        }
        if (update.getFilter() != null) {
            sql.append(" WHERE ");
            writeNode(sql, update.getFilter());
        }
    }

    /**
     * DELETE FROM table [WHERE condition | WHERE EXISTS (query)].
     */
    private void writeDelete(StringBuilder sql, DeleteStatement delete) throws Exception {
        sql.append("DELETE FROM ");
        writeTableName(sql, delete.getFieldSpec());
        if (delete.getWhereSubquery() != null) {
            sql.append(" WHERE EXISTS (");
            writeStatement(sql, delete.getWhereSubquery());
            sql.append(')');
        } else if (delete.getFilter() != null) {
            sql.append(" WHERE ");
            writeNode(sql, delete.getFilter());
        }
    }

    /**
     * CREATE TABLE [IF NOT EXISTS] table (definitions).
     */
    private void writeCreateTable(StringBuilder sql, CreateTableStatement create) throws Exception {
        sql.append("CREATE TABLE ");
        if (create.isIfNotExists()) {
            sql.append("IF NOT EXISTS ");
        }
        writeTableName(sql, create.getFieldSpec());
        sql.append(" (");
        CloneableList<QueryNode> columns = create.getColumnDefinitions();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            writeColumnDefinition(sql, columns.get(i));
        }
        sql.append(')');
    }

    /**
     * ALTER TABLE [IF EXISTS] table ADD|ALTER|DROP [COLUMN] columns | RENAME COLUMN old TO new |
     * RENAME TO table.
     */
    private void writeAlterTable(StringBuilder sql, ExpressionBlock alter) throws Exception {
        sql.append("ALTER TABLE ");
        if (alter.isIfExists()) {
            sql.append("IF EXISTS ");
        }
        writeTableName(sql, alter.getFieldSpec());
        AlterSpec change = alter.getAlterSpec();
        String column = change.explicit ? " COLUMN " : " ";
        switch (change.getOption()) {
            case RENAME_COLUMN:
                RenameColumnOperation rename = (RenameColumnOperation) change;
                sql.append(" RENAME COLUMN ").append(quote(rename.getOldColumn().getPrimaryName()))
                        .append(" TO ").append(quote(rename.getNewColumn().getPrimaryName()));
                return;
            case RENAME_TABLE:
                sql.append(" RENAME TO ");
                writeTableName(sql, ((RenameTableStatement) change).getTableName());
                return;
            case DROP_COLUMN:
                sql.append(" DROP").append(column);
                break;
            case ALTER_COLUMN:
                sql.append(" ALTER").append(column);
                break;
            default:
                sql.append(" ADD").append(column);
                break;
        }
        CloneableList<QueryNode> columns = change.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            if (change.getOption() == AlterTableOperation.DROP_COLUMN) {
                sql.append(quote(columns.get(i).name));
            } else {
                writeColumnDefinition(sql, columns.get(i));
            }
        }
    }

    /**
     * DROP TABLE [IF EXISTS] table.
     */
    private void writeDropTable(StringBuilder sql, ParseOption drop) throws Exception {
        sql.append("DROP TABLE ");
        if (drop.isIfExists()) {
            sql.append("IF EXISTS ");
        }
        writeTableName(sql, drop.getFieldSpec());
    }

    /**
     * CACHE [table] [statement].
     */
    private void writeCache(StringBuilder sql, SubQuery cache) throws Exception {
        sql.append("CACHE");
        if (cache.getFieldSpec() != null) {
            sql.append(' ');
            writeTableName(sql, cache.getFieldSpec());
        }
        if (cache.getStatement() != null) {
            sql.append(' ');
            writeStatement(sql, cache.getStatement());
        }
    }

    /**
     * EXEC procedure [name = value, ...].
     */
    private void writeExec(StringBuilder sql, SqlProcedureStatement exec) throws Exception {
        sql.append("EXEC ");
        writeTableName(sql, exec.getFieldSpec());
        CloneableList<NamedEntity> options = exec.getFieldList();
        for (int i = 0; i < options.size(); i++) {
            sql.append(i > 0 ? ", " : " ");
            sql.append(options.get(i).getPrimaryName()).append(" = ");
            writeNode(sql, options.get(i).getOuter());
        }
    }

    /**
     * CALL procedure(parameters).
     */
    private void writeCall(StringBuilder sql, ProcedureCall call) throws Exception {
        sql.append("CALL ");
        writeTableName(sql, call.getFieldSpec());
        sql.append('(');
        CloneableList<CellReference> parameters = call.getTypes();
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            writeNode(sql, parameters.get(i));
        }
        sql.append(')');
    }

    /**
     * name type[(size[, scale])] [NOT NULL] [PRIMARY KEY] [UNIQUE] [AUTOINCREMENT] [DEFAULT value];
     * the dialect's translator may write it its own way.
     */
    private void writeColumnDefinition(StringBuilder sql, QueryNode column) throws Exception {
        SqlTranslator config = dialect.getConfig();
        String custom = (config == null) ? null : config.formatColumnDef(column);
        if (custom != null) {
            sql.append(custom);
            return;
        }
        sql.append(quote(column.name));
        String type = (column.typeName != null) ? column.typeName : column.dataType;
        if (type != null) {
            sql.append(' ').append(type);
        }
        if (hasText(column.size)) {
            sql.append('(').append(column.size);
            if (hasText(column.scale)) {
                sql.append(", ").append(column.scale);
            }
            sql.append(')');
        }
        if (!column.nullable) {
            sql.append(" NOT NULL");
        }
        if (column.primaryKey) {
            sql.append(" PRIMARY KEY");
        }
        if (column.unique) {
            sql.append(" UNIQUE");
        }
        if (column.autoIncrement) {
            sql.append(" AUTOINCREMENT");
        }
        if (column.defaultValue != null) {
            sql.append(" DEFAULT ").append(column.defaultValue);
        }
    }

    // ---- tables

    /**
     * The name of a table with each of its parts quoted: catalog, schema, name; the dialect's
     * translator may write it its own way.
     */
    private void writeTableName(StringBuilder sql, TableRef table) throws Exception {
        SqlTranslator config = dialect.getConfig();
        String custom = (config == null) ? null : config.formatName(table);
        if (custom != null) {
            sql.append(custom);
            return;
        }
        String[] parts = { table.getCatalog(), table.getSchema(), table.getName() };
        boolean first = true;
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            if (!first) {
                sql.append('.');
            }
            sql.append(quote(part));
            first = false;
        }
    }

    // FROM and the tables of a query; a query without tables holds one of an empty name.
    private void writeFrom(StringBuilder sql, CloneableList<TableRef> tables) throws Exception {
        if (tables == null || tables.size() == 0) {
            return;
        }
        if (tables.size() == 1 && isNoTable(tables.get(0))) {
            return;
        }
        sql.append(" FROM ");
        for (int i = 0; i < tables.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            writeFromItem(sql, tables.get(i));
        }
    }

    private static boolean isNoTable(TableRef table) {
        return table == null || (!hasText(table.getName()) && !table.hasNestedRef() && !table.hasParent() && !table.hasOwner());
    }

    /**
     * One item of a FROM list with the tables joined to it: each join hangs from the table before
     * it, so the chain is followed from the first table.
     */
    private void writeFromItem(StringBuilder sql, TableRef table) throws Exception {
        writeTableSource(sql, table);
        for (JoinRef join = table.getRowSource(); join != null && join.getTable() != null; join = join.getTable().getRowSource()) {
            switch (join.getJoinType()) {
                case COMMA:
                    sql.append(", ");
                    break;
                case LEFT:
                    sql.append(" LEFT OUTER JOIN ");
                    break;
                case RIGHT:
                    sql.append(" RIGHT OUTER JOIN ");
                    break;
                case FULL:
                    sql.append(" FULL OUTER JOIN ");
                    break;
                case CROSS:
                    sql.append(" CROSS JOIN ");
                    break;
                case NATURAL:
                    sql.append(" NATURAL JOIN ");
                    break;
                case LEFT_SEMI:
                    sql.append(" LEFT SEMI JOIN ");
                    break;
                case LEFT_ANTI:
                    sql.append(" LEFT ANTI JOIN ");
                    break;
                default:
                    sql.append(" INNER JOIN ");
                    break;
            }
            writeTableSource(sql, join.getTable());
            if (join.getCondition() != null) {
                sql.append(" ON ");
                writeNode(sql, join.getCondition());
            }
        }
    }

    /**
     * A table, a nested query, a nested table or a table-valued call, with its alias; without its
     * joins.
     */
    private void writeTableSource(StringBuilder sql, TableRef table) throws Exception {
        if (table.hasNestedRef()) {
            sql.append('(');
            writeStatement(sql, table.getNestedRef());
            sql.append(')');
            if (table.getAlias() != null) {
                sql.append(" AS ").append(quote(table.getAlias()));
            }
        } else if (table.hasParent()) {
            writeFromItem(sql, table.getParent());
        } else if (table.hasOwner()) {
            writeFunction(sql, table.getOwner());
            if (table.getAlias() != null && !table.getAlias().equals(table.getOwner().getPrimaryName())) {
                sql.append(" AS ").append(quote(table.getAlias()));
            }
        } else {
            writeTableName(sql, table);
            if (table.getAlias() != null && !table.getAlias().equals(table.getName())) {
                sql.append(" AS ").append(quote(table.getAlias()));
            }
        }
    }

    // ---- select lists and values

    private void writeSelectList(StringBuilder sql, CloneableList<NamedEntity> columns) throws Exception {
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            writeSelectItem(sql, columns.get(i));
        }
    }

    /**
     * One item of a select list: *, table.*, a column, a call or an expression, with its alias.
     */
    private void writeSelectItem(StringBuilder sql, NamedEntity item) throws Exception {
        if (item instanceof StarColumn) {
            writeNode(sql, item);
            return;
        }
        writeNode(sql, item);
        String alias = item.getAlternateName();
        if (item instanceof TypedFunctionItem && item.getOuter() == null && !item.hasDistinctNames()) {
            // A column under its own name.
            alias = null;
        }
        if (item instanceof FunctionSymbol && !item.hasDistinctNames()) {
            // The call's own text stands for its name.
            alias = null;
        }
        if (alias != null && alias.length() > 0) {
            sql.append(" AS ").append(quote(alias));
        }
    }

    private void writeOrderBy(StringBuilder sql, CloneableList<SourceSpec> items) throws Exception {
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            SourceSpec item = items.get(i);
            writeNode(sql, item.getSource());
            if (item.getType() == SortOrder.Desc) {
                sql.append(" DESC");
            }
        }
    }

    /**
     * A value or condition, without an alias. Conditions joined by another operator, and
     * arithmetic inside arithmetic, are put in parentheses. The dialect's translator may write a
     * value its own way.
     */
    private void writeNode(StringBuilder sql, Node node) throws Exception {
        SqlTranslator config = dialect.getConfig();
        if (config != null && node instanceof AbstractItem) {
            String custom = config.formatValue((AbstractItem) node);
            if (custom != null) {
                sql.append(custom);
                return;
            }
        }
        if (node == null) {
            sql.append("NULL");
        } else if (node instanceof CellReference) {
            writeCell(sql, (CellReference) node);
        } else if (node instanceof LogicalExpression) {
            LogicalExpression logical = (LogicalExpression) node;
            writeOperand(sql, logical.getLeft(), logical.getOperator());
            sql.append(logical.getOperator() == LogicalOperator.Or ? " OR " : " AND ");
            writeOperand(sql, logical.getRight(), logical.getOperator());
        } else if (node instanceof ComparisonExpression) {
            writeComparison(sql, (ComparisonExpression) node);
        } else if (node instanceof NegatedCriteria) {
            sql.append("NOT (");
            writeNode(sql, ((NegatedCriteria) node).getInner());
            sql.append(')');
        } else if (node instanceof NegatedCondition) {
            sql.append("NOT (");
            writeNode(sql, ((NegatedCondition) node).getInner());
            sql.append(')');
        } else if (node instanceof WrapperNode) {
            sql.append('(');
            writeStatement(sql, ((WrapperNode) node).getInner());
            sql.append(')');
        } else if (node instanceof BinaryExpression2) {
            BinaryExpression2 arithmetic = (BinaryExpression2) node;
            writeArithmeticOperand(sql, arithmetic.getLeft());
            sql.append(' ').append(arithmetic.getSymbol()).append(' ');
            writeArithmeticOperand(sql, arithmetic.getRight());
        } else if (node instanceof ArrayExpression) {
            AbstractItem[] items = ((ArrayExpression) node).getItems();
            sql.append('(');
            for (int i = 0; i < items.length; i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                writeNode(sql, items[i]);
            }
            sql.append(')');
        } else if (node instanceof FunctionSymbol) {
            writeFunction(sql, (FunctionSymbol) node);
        } else if (node instanceof StarColumn) {
            TableRef table = ((StarColumn) node).getParent();
            if (table != null) {
                writeQualifier(sql, table);
                sql.append('.');
            }
            sql.append('*');
        } else if (node instanceof TypedFunctionItem && ((TypedFunctionItem) node).getOuter() != null) {
            // An expression of the select list named by its alias.
            writeNode(sql, ((TypedFunctionItem) node).getOuter());
        } else if (node instanceof ColumnIdentifier || node instanceof IdentityItem) {
            writeNode(sql, ((NamedEntity) node).getSuperType());
        } else if (node instanceof NamedSymbolExpression) {
            writeNode(sql, ((NamedSymbolExpression) node).getExpression());
        } else if (node instanceof NamedEntity) {
            NamedEntity column = (NamedEntity) node;
            if (column.getParent() != null && hasText(column.getParent().getName())) {
                writeQualifier(sql, column.getParent());
                sql.append('.');
            }
            sql.append(quote(column.getPrimaryName()));
        } else {
            throw new Exception("The value cannot be written as SQL: " + node.getClass().getSimpleName());
        }
    }

    // A condition inside a logical expression, in parentheses when it joins by another operator.
    private void writeOperand(StringBuilder sql, AbstractItem operand, LogicalOperator operator) throws Exception {
        boolean nested = operand instanceof LogicalExpression && ((LogicalExpression) operand).getOperator() != operator;
        if (nested) {
            sql.append('(');
        }
        writeNode(sql, operand);
        if (nested) {
            sql.append(')');
        }
    }

    private void writeArithmeticOperand(StringBuilder sql, AbstractItem operand) throws Exception {
        boolean nested = operand instanceof BinaryExpression2;
        if (nested) {
            sql.append('(');
        }
        writeNode(sql, operand);
        if (nested) {
            sql.append(')');
        }
    }

    private void writeComparison(StringBuilder sql, ComparisonExpression comparison) throws Exception {
        CompareOperator operator = comparison.getOperator();
        if (operator == CompareOperator.FALSE) {
            // A condition that no row meets.
            sql.append("1 = 0");
            return;
        }
        writeNode(sql, comparison.getLeft());
        if (operator == CompareOperator.NONE || comparison.getRight() == null && operator != CompareOperator.IS && operator != CompareOperator.IS_NOT) {
            // A value that stands as a condition by itself.
            return;
        }
        String name = comparison.getOperatorName();
        if (name.length() == 0) {
            // The statement keeps no text of its own for the operator.
            throw new Exception("The comparison cannot be written as SQL: " + operator.name());
        }
        sql.append(' ').append(name).append(' ');
        AbstractItem right = comparison.getRight();
        boolean list = (operator == CompareOperator.IN || operator == CompareOperator.NOT_IN)
                && !(right instanceof ArrayExpression) && !(right instanceof WrapperNode);
        if (list) {
            sql.append('(');
        }
        writeNode(sql, right);
        if (list) {
            sql.append(')');
        }
        if (comparison.getEscape() != null) {
            sql.append(" ESCAPE ");
            writeNode(sql, comparison.getEscape());
        }
    }

    private void writeFunction(StringBuilder sql, FunctionSymbol call) throws Exception {
        CloneableList<AbstractItem> arguments = call.getArguments();
        if ("CASE".equalsIgnoreCase(call.getPrimaryName()) && arguments != null) {
            // CASE [value] WHEN ... THEN ... [ELSE ...] END; its arguments are (value or null,
            // when, then, ..., [else]), as the parser builds them.
            sql.append("CASE");
            for (int i = arguments.get(0) == null ? 1 : 0; i < arguments.size(); i++) {
                sql.append(i == 0 ? " " : i % 2 == 0 ? " THEN " : i == arguments.size() - 1 ? " ELSE " : " WHEN ");
                writeNode(sql, arguments.get(i));
            }
            sql.append(" END");
            return;
        }
        sql.append(call.getPrimaryName()).append('(');
        if (arguments != null) {
            for (int i = 0; i < arguments.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                writeNode(sql, arguments.get(i));
            }
        }
        sql.append(')');
    }

    /**
     * A literal: text and dates in single quotes, numbers and booleans as they are, NULL; or a
     * parameter that was given no value, as it was written (in the parameter pattern of the
     * database type, where it gives one other than the engine's '@').
     */
    private void writeCell(StringBuilder sql, CellReference cell) {
        if (cell.getValue() == null && cell.hasName()) {
            String marker = databaseType.getParameterMarker();
            if (marker == null || marker.length() == 0 || "@".equals(marker)) {
                sql.append(cell.getName());
            } else {
                sql.append(cell.toLabel(databaseType));
            }
            return;
        }
        TypedValue value = cell.getValue();
        String text = (value == null) ? null : value.toText((String) null);
        DataType type = (value == null) ? DataType.NULL : value.getDataType();
        if (text == null || type == DataType.NULL) {
            sql.append("NULL");
        } else if (type == DataType.NUMBER || type == DataType.BOOLEAN) {
            sql.append(text);
        } else {
            sql.append('\'').append(text.replace("'", "''")).append('\'');
        }
    }

    // The qualifier of a column: the table's alias where it has one, else its name.
    private void writeQualifier(StringBuilder sql, TableRef table) throws Exception {
        if (table.getAlias() != null && !table.getAlias().equals(table.getName())) {
            sql.append(quote(table.getAlias()));
        } else {
            writeTableName(sql, table);
        }
    }

    /**
     * A name in the stored case of the database type, escaped and written with its identifier
     * pattern.
     */
    private String quote(String name) {
        return databaseType.quote(escape(databaseType.formatIdentifier(name), databaseType));
    }

    private static boolean hasText(String text) {
        return text != null && text.length() > 0;
    }
}
