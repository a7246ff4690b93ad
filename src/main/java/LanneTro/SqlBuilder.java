package LanneTro;

import java.util.HashMap;

/**
 * Writes the SQL text of a parsed statement, or of one of its parts, in the syntax the engine's
 * parser reads: names in the pattern of the quote settings ("[name]" by default), parameters as
 * they were written and literals as SQL literals. A builder holds one statement: it is set with
 * setStatement (or one of the names that hand on to it), its parts are replaced with the setters,
 * and build gives its text. The statement is copied when it is set, so the setters never change
 * the caller's statement.
 *
 * The dialects are registered by name (Sqlite, MySQL, Oracle); forName hands out a copy of the
 * registered one. The dialect's customizations (a ParentContext) may write column definitions
 * and the key clause of CREATE TABLE their own way.
 */
public class SqlBuilder implements Cloneable {

  private static final String SQLITE = "Sqlite";

  // The registered dialects by upper-case name; forName hands out clones, never these.
  private static final HashMap<String, SqlBuilder> REGISTRY = new HashMap<String, SqlBuilder>();

  static {
    register(new SqliteDialect2());
    register(new MySqlDatabaseType());
    register(new OracleDialect());
  }

  /**
   * The dialect's customizations, or null for none.
   */
  protected ParentContext context;

  /**
   * The quote settings the text is written with. The dialects set theirs through one of the
   * three names; all three are the same holder.
   */
  protected final QuoteSettings settings = new QuoteSettings();
  protected final QuoteSettings options = settings;
  protected final QuoteSettings typeRegistry = settings;

  // The statement the builder writes; null until one is set.
  private AbstractStatement statement;

  protected SqlBuilder(ParentContext context) {
    this.context = context;
  }

  /**
   * The holder of a builder's quote settings.
   */
  protected static final class QuoteSettings {
    private DbConnection connection = DbConnection.DEFAULT;

    public void setAll(DbConnection connection) {
      this.connection = connection;
    }

    public void addAll(DbConnection connection) { setAll(connection); }

    public DbConnection get() {
      return connection;
    }
  }

  /**
   * A fresh builder with the same customizations and quote settings, and no statement.
   */
  @Override
  public SqlBuilder clone() {
    SqlBuilder copy = new SqlBuilder(this.context);
    copy.settings.setAll(this.settings.get());
    return copy;
  }

  /**
   * The name of the dialect; this base writes the engine's own SQL, the Sqlite dialect.
   */
  public String getName() {
    return SQLITE;
  }

  /**
   * Registers a dialect under its name, so forName hands out copies of it.
   */
  private static void register(SqlBuilder dialect) {
    synchronized (REGISTRY) {
      REGISTRY.put(dialect.getName().toUpperCase(), dialect);
    }
  }

  /**
   * A copy of the dialect registered under the name, without regard to case; an unknown or null
   * name gives the Sqlite dialect.
   */
  public static SqlBuilder forName(String name) {
    String key = (name != null) ? name.toUpperCase() : "";
    SqlBuilder dialect;
    synchronized (REGISTRY) {
      dialect = REGISTRY.get(key);
      if (dialect == null) {
        dialect = REGISTRY.get(SQLITE.toUpperCase());
      }
    }
    return dialect.clone();
  }

  public static SqlBuilder forDialect(String name) { return forName(name); }

  /**
   * The builder of a dialect given as customizations (a ParentContext) or by its name.
   */
  public static SqlBuilder forDialect(Object dialect) {
    if (dialect instanceof ParentContext) {
      return forContext((ParentContext) dialect);
    }
    return forName(dialect == null ? null : dialect.toString());
  }

  public static SqlBuilder getDefault() { return forName(SQLITE); }

  /**
   * A builder of the engine's own SQL with the given customizations, or none when null.
   */
  public static SqlBuilder forContext(ParentContext context) {
    return new SqlBuilder(context);
  }

  public static SqlBuilder forCatalog(ParentContext context) { return forContext(context); }

  public static SqlBuilder create(ParentContext context) { return forContext(context); }

  /**
   * A builder of the engine's own SQL, without customizations.
   */
  public static SqlBuilder create() { return forContext(null); }

  public static SqlBuilder getInstance() { return create(); }

  public static SqlBuilder newInstance() { return create(); }

  public static SqlBuilder newBuilder() { return create(); }

  public static SqlBuilder current() { return create(); }

  /**
   * The customizations the builder writes with, or null; statements made for the builder take
   * them as their parent.
   */
  public ParentContext getScope() {
    return context;
  }

  // ---- quote settings

  /**
   * Sets the quote settings names and parameters are written with.
   */
  public void setSettings(DbConnection settings) {
    this.settings.setAll(settings);
  }

  public void setOptions(DbConnection settings) { setSettings(settings); }

  public void setMetaSettings(DbConnection settings) { setSettings(settings); }

  public void setConnection(DbConnection settings) { setSettings(settings); }

  public void append(DbConnection settings) { setSettings(settings); }

  /**
   * The quote settings names and parameters are written with.
   */
  public DbConnection getSettings() {
    return settings.get();
  }

  public DbConnection getQuoter() { return getSettings(); }

  // ---- the statement and its parts

  /**
   * Sets the statement to write, as a copy.
   */
  public void setStatement(AbstractStatement statement) {
    this.statement = (statement == null) ? null : (AbstractStatement) statement.clone();
  }

  public void setQuery(AbstractStatement statement) { setStatement(statement); }

  public void setSelect(AbstractStatement statement) { setStatement(statement); }

  public void setUpdate(UpdateStatement statement) { setStatement(statement); }

  public void setClause(AbstractStatement statement) { setStatement(statement); }

  public void withStatement(AbstractStatement statement) { setStatement(statement); }

  public void append(AbstractStatement statement) { setStatement(statement); }

  public void add(AbstractStatement statement) { setStatement(statement); }

  public void appendStatement(SqlStatement statement) { setStatement(statement.getParsed()); }

  /**
   * The statement the builder writes, or null.
   */
  public AbstractStatement getStatement() {
    return statement;
  }

  /**
   * Sets the table of the statement.
   */
  public void setTable(SqlIdentifier table) {
    statement.setTable(table);
  }

  public void add(SqlIdentifier table) { setTable(table); }

  public void withTarget(SqlIdentifier table) { setTable(table); }

  /**
   * Sets the columns of the statement: the select list of a query, the assignments of an UPDATE,
   * the column list of an INSERT, the column definitions of a CREATE TABLE.
   */
  @SuppressWarnings("unchecked")
  public void setColumns(ExpressionList columns) {
    if (statement instanceof CreateTableStatement2) {
      ((CreateTableStatement2) statement).setColumnDefinitions((ExpressionList<ColumnSpec>) columns);
    } else {
      statement.setColumns(columns);
    }
  }

  public void setProjections(ExpressionList columns) { setColumns(columns); }

  public void setFields(ExpressionList columns) { setColumns(columns); }

  public void setColumnDefinitions(ExpressionList columns) { setColumns(columns); }

  /**
   * Sets the values of an INSERT statement.
   */
  @SuppressWarnings("unchecked")
  public void setValues(ExpressionList values) {
    statement.setValues(values);
  }

  /**
   * Sets the WHERE condition of the statement; null removes it.
   */
  public void setWhere(Expression where) {
    statement.setWhere(where);
  }

  public void setCondition(Expression where) { setWhere(where); }

  // ---- writing the statement

  /**
   * The SQL text of the statement the builder holds.
   */
  public String build() throws Exception {
    if (statement == null) {
      throw new Exception("No statement is set to write as SQL.");
    }
    return toSql(statement);
  }

  public String toSql() throws Exception { return build(); }

  public String getSql() throws Exception { return build(); }

  /**
   * Takes the statement (as setStatement does) and gives its SQL text, which build gives again
   * afterwards.
   */
  public String build(AbstractStatement statement) throws Exception {
    setStatement(statement);
    return build();
  }

  public String render(AbstractStatement statement) throws Exception { return build(statement); }

  /**
   * The SQL text of the statement; the statement the builder holds is left as it is.
   */
  public String toSql(AbstractStatement statement) throws Exception {
    StringBuilder sql = new StringBuilder();
    writeStatement(sql, statement);
    return sql.toString();
  }

  public String translate(AbstractStatement statement) throws Exception { return toSql(statement); }

  public String formatStatement(AbstractStatement statement) throws Exception { return toSql(statement); }

  public String formatQuery(AbstractStatement statement) throws Exception { return toSql(statement); }

  /**
   * The statement written back as this dialect's SQL, so that parsing it again gives the statement
   * in its plain form.
   */
  public String normalize(AbstractStatement statement) throws Exception { return toSql(statement); }

  // ---- writing parts

  /**
   * A comma-separated list of select items or columns, each with its alias.
   */
  public String formatColumns(ExpressionList columns) throws Exception {
    StringBuilder sql = new StringBuilder();
    writeSelectList(sql, columns);
    return sql.toString();
  }

  public String renderList(ExpressionList columns) throws Exception { return formatColumns(columns); }

  /**
   * The name of a table, each of its parts quoted, without its alias.
   */
  public String formatIdentifier(SqlIdentifier table) {
    StringBuilder sql = new StringBuilder();
    writeTableName(sql, table);
    return sql.toString();
  }

  public String formatName(SqlIdentifier table) { return formatIdentifier(table); }

  public String formatTableName(SqlIdentifier table) { return formatIdentifier(table); }

  public String formatTable(SqlIdentifier table) { return formatIdentifier(table); }

  public String renderIdentifier(SqlIdentifier table) { return formatIdentifier(table); }

  public String quoteName(SqlIdentifier table) { return formatIdentifier(table); }

  /**
   * A value or condition.
   */
  public String formatExpression(AbstractValue value) throws Exception {
    StringBuilder sql = new StringBuilder();
    writeValue(sql, value);
    return sql.toString();
  }

  public String formatCondition(AbstractValue value) throws Exception { return formatExpression(value); }

  public String formatCriteria(AbstractValue value) throws Exception { return formatExpression(value); }

  public String formatLimit(AbstractValue value) throws Exception { return formatExpression(value); }

  public String format(AbstractValue value) throws Exception { return formatExpression(value); }

  public String toSql(AbstractValue value) throws Exception { return formatExpression(value); }

  /**
   * The items of an ORDER BY clause, each with DESC where it sorts down.
   */
  public String formatOrderBy(ExpressionList<ColumnRef> items) throws Exception {
    StringBuilder sql = new StringBuilder();
    writeOrderBy(sql, items);
    return sql.toString();
  }

  /**
   * The items of a GROUP BY clause.
   */
  public String formatGroupBy(ExpressionList items) throws Exception {
    StringBuilder sql = new StringBuilder();
    writeValues(sql, items);
    return sql.toString();
  }

  // ---- statements

  private void writeStatement(StringBuilder sql, AbstractStatement statement) throws Exception {
    if (statement instanceof CommandRequest) {
      writeCache(sql, (CommandRequest) statement);
    } else if (statement instanceof AbstractSelectQuery) {
      writeSelect(sql, (AbstractSelectQuery) statement);
    } else if (statement instanceof InsertStatement) {
      writeInsert(sql, (InsertStatement) statement);
    } else if (statement instanceof UpdateStatement) {
      writeUpdate(sql, (UpdateStatement) statement);
    } else if (statement instanceof DeleteStatement) {
      writeDelete(sql, (DeleteStatement) statement);
    } else if (statement instanceof CreateTableStatement2) {
      writeCreateTable(sql, (CreateTableStatement2) statement);
    } else {
      throw new Exception("The statement cannot be written as SQL: "
          + (statement == null ? "null" : statement.getClass().getSimpleName()));
    }
  }

  /**
   * CACHE [table] [WITH TRUNCATE] [WITH DROPEXISTING] statement.
   */
  private void writeCache(StringBuilder sql, CommandRequest cache) throws Exception {
    sql.append("CACHE");
    if (cache.getTable() != null) {
      sql.append(' ');
      writeTableName(sql, cache.getTable());
    }
    if (cache.isTruncate()) {
      sql.append(" WITH TRUNCATE");
    }
    if (cache.isDrop()) {
      sql.append(" WITH DROPEXISTING");
    }
    if (cache.getSource() != null) {
      sql.append(' ');
      writeStatement(sql, cache.getSource());
    }
  }

  /**
   * SELECT [DISTINCT] items [FROM tables] [WHERE] [GROUP BY [HAVING]] [ORDER BY] [LIMIT] [OFFSET].
   */
  private void writeSelect(StringBuilder sql, AbstractSelectQuery query) throws Exception {
    sql.append("SELECT ");
    if (query.isDistinct()) {
      sql.append("DISTINCT ");
    }
    ExpressionList columns = query.getColumns();
    if (columns == null || columns.size() == 0) {
      sql.append('*');
    } else {
      writeSelectList(sql, columns);
    }
    ExpressionList<SqlIdentifier> tables = query.getTables();
    if (tables != null && tables.size() > 0) {
      sql.append(" FROM ");
      for (int i = 0; i < tables.size(); i++) {
        if (i > 0) {
          sql.append(", ");
        }
        writeFromItem(sql, tables.get(i));
      }
    }
    if (query.getWhere() != null) {
      sql.append(" WHERE ");
      writeValue(sql, query.getWhere());
    }
    ExpressionList groupBy = query.getGroupBy();
    if (groupBy != null && groupBy.size() > 0) {
      sql.append(" GROUP BY ");
      writeValues(sql, groupBy);
      if (query.isWithRollup()) {
        sql.append(" WITH ROLLUP");
      }
      if (query instanceof GroupedQuery && ((GroupedQuery) query).getHaving() != null) {
        sql.append(" HAVING ");
        writeValue(sql, ((GroupedQuery) query).getHaving());
      }
    }
    ExpressionList<ColumnRef> orderBy = query.getOrderBy();
    if (orderBy != null && orderBy.size() > 0) {
      sql.append(" ORDER BY ");
      writeOrderBy(sql, orderBy);
    }
    if (query.getLimit() != null) {
      sql.append(" LIMIT ");
      writeValue(sql, query.getLimit());
    }
    if (query.getOffset() != null) {
      sql.append(" OFFSET ");
      writeValue(sql, query.getOffset());
    }
  }

  /**
   * INSERT INTO table [(columns)] VALUES (values) | INSERT INTO table [(columns)] SELECT ... |
   * INSERT INTO table DEFAULT VALUES. Each column carries the value that goes into it.
   */
  private void writeInsert(StringBuilder sql, InsertStatement insert) throws Exception {
    sql.append("INSERT INTO ");
    writeTableName(sql, insert.getTable());
    if (insert.isUseDefaults()) {
      sql.append(" DEFAULT VALUES");
      return;
    }
    ExpressionList<QualifiedObject> values = insert.getValues();
    if (values.size() > 0) {
      sql.append(" (");
      for (int i = 0; i < values.size(); i++) {
        if (i > 0) {
          sql.append(", ");
        }
        sql.append(quote(values.get(i).getName()));
      }
      sql.append(')');
    }
    if (insert.getSelect() != null) {
      sql.append(' ');
      writeSelect(sql, insert.getSelect());
      return;
    }
    sql.append(" VALUES (");
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) {
        sql.append(", ");
      }
      writeValue(sql, values.get(i).getParent());
    }
    sql.append(')');
  }

  /**
   * UPDATE table SET column = value, ... [WHERE condition]; the UPDATE-SELECT form is written as
   * UPDATE table (columns) SELECT ....
   */
  private void writeUpdate(StringBuilder sql, UpdateStatement update) throws Exception {
    sql.append("UPDATE ");
    writeTableName(sql, update.getTable());
    ExpressionList<ColumnRef3> columns = update.getColumns();
    if (update.getSelectSource() != null) {
      sql.append(" (");
      for (int i = 0; i < columns.size(); i++) {
        if (i > 0) {
          sql.append(", ");
        }
        sql.append(quote(columns.get(i).getName()));
      }
      sql.append(") ");
      writeSelect(sql, update.getSelectSource());
      return;
    }
    sql.append(" SET ");
    for (int i = 0; i < columns.size(); i++) {
      if (i > 0) {
        sql.append(", ");
      }
      ColumnRef3 column = columns.get(i);
      sql.append(quote(column.getName())).append(" = ");
      writeValue(sql, column.getParent());
    }
    ExpressionList<SqlIdentifier> from = update.getFromTables();
    if (from != null && from.size() > 0) {
      sql.append(" FROM ");
      for (int i = 0; i < from.size(); i++) {
        if (i > 0) {
          sql.append(", ");
        }
        writeFromItem(sql, from.get(i));
      }
    }
    if (update.getWhere() != null) {
      sql.append(" WHERE ");
      writeValue(sql, update.getWhere());
    }
  }

  /**
   * DELETE FROM table [WHERE condition | WHERE EXISTS (query)].
   */
  private void writeDelete(StringBuilder sql, DeleteStatement delete) throws Exception {
    sql.append("DELETE FROM ");
    writeTableName(sql, delete.getTable());
    if (delete.getExistsClause() != null) {
      sql.append(" WHERE EXISTS (");
      writeSelect(sql, delete.getExistsClause());
      sql.append(')');
    } else if (delete.getWhere() != null) {
      sql.append(" WHERE ");
      writeValue(sql, delete.getWhere());
    }
  }

  /**
   * CREATE TABLE [IF NOT EXISTS] table (definitions [, key clause]). The dialect may write a
   * definition, or the clause of the key columns, its own way; without its clause each key column
   * is written PRIMARY KEY, as the engine's parser reads it.
   */
  private void writeCreateTable(StringBuilder sql, CreateTableStatement2 create) throws Exception {
    sql.append("CREATE TABLE ");
    if (create.hasIfNotExists()) {
      sql.append("IF NOT EXISTS ");
    }
    writeTableName(sql, create.getTable());
    sql.append(" (");
    ExpressionList<ColumnSpec> columns = create.getColumnDefinitions();
    ExpressionList<ColumnSpec> keys = new ExpressionList<ColumnSpec>();
    for (int i = 0; i < columns.size(); i++) {
      if (columns.get(i).isKey) {
        keys.add(columns.get(i));
      }
    }
    String keyClause = (context == null || keys.size() == 0) ? null : context.formatPrimaryKey(keys);
    for (int i = 0; i < columns.size(); i++) {
      ColumnSpec column = columns.get(i);
      if (i > 0) {
        sql.append(", ");
      }
      String custom = (context == null) ? null : context.formatColumn(column);
      if (custom != null) {
        sql.append(custom);
      } else {
        writeColumnDefinition(sql, column, keyClause == null && column.isKey);
      }
    }
    if (keyClause != null) {
      sql.append(", ").append(keyClause);
    }
    sql.append(')');
  }

  /**
   * name type[(size[, scale])] [NOT NULL] [PRIMARY KEY] [UNIQUE] [AUTOINCREMENT] [DEFAULT value].
   */
  private void writeColumnDefinition(StringBuilder sql, ColumnSpec column, boolean key) {
    sql.append(quote(column.name)).append(' ').append(column.typeName);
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
    if (column.primaryKey || key) {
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
   * The name of a table with each of its parts quoted: catalog, schema, name.
   */
  private void writeTableName(StringBuilder sql, SqlIdentifier table) {
    String[] parts = { table.getSchema(), table.getTable(), table.getColumn() };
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

  /**
   * One item of a FROM list with the tables joined to it: each join hangs from the table before
   * it, so the chain is followed from the first table.
   */
  private void writeFromItem(StringBuilder sql, SqlIdentifier table) throws Exception {
    writeTableSource(sql, table);
    for (Constraint join = table.getJoin(); join != null && join.getTable() != null; join = join.getTable().getJoin()) {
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
        default:
          sql.append(" INNER JOIN ");
          break;
      }
      writeTableSource(sql, join.getTable());
      if (join.getCondition() != null) {
        sql.append(" ON ");
        writeValue(sql, join.getCondition());
      }
    }
  }

  /**
   * A table, a nested query or a table-valued call, with its alias; without its joins.
   */
  private void writeTableSource(StringBuilder sql, SqlIdentifier table) throws Exception {
    if (table.hasSubquery()) {
      sql.append('(');
      writeSelect(sql, table.getSubquery());
      sql.append(')');
      if (table.getAlias() != null) {
        sql.append(" AS ").append(quote(table.getAlias()));
      }
    } else if (table.hasParent()) {
      writeFromItem(sql, table.getParent());
    } else if (table.getSource() != null) {
      writeFunction(sql, table.getSource());
      if (table.getAlias() != null && !table.getAlias().equals(table.getSource().getName())) {
        sql.append(" AS ").append(quote(table.getAlias()));
      }
    } else {
      writeTableName(sql, table);
      if (table.getAlias() != null && !table.getAlias().equals(table.getColumn())) {
        sql.append(" AS ").append(quote(table.getAlias()));
      }
    }
  }

  // ---- select lists and values

  private void writeSelectList(StringBuilder sql, ExpressionList columns) throws Exception {
    for (int i = 0; i < columns.size(); i++) {
      if (i > 0) {
        sql.append(", ");
      }
      writeSelectItem(sql, (AbstractValue) columns.get(i));
    }
  }

  /**
   * One item of a select list: *, table.*, a column, a call or an expression, with its alias.
   */
  private void writeSelectItem(StringBuilder sql, AbstractValue item) throws Exception {
    if (!(item instanceof QualifiedObject)) {
      writeValue(sql, item);
      return;
    }
    QualifiedObject column = (QualifiedObject) item;
    if ("*".equals(column.getName()) || column instanceof WildcardName) {
      if (column.getSchema() != null) {
        writeQualifier(sql, column.getSchema());
        sql.append('.');
      }
      sql.append('*');
      return;
    }
    String alias = column.getAlias();
    if (column instanceof ColumnRef2 && ((ColumnRef2) column).hasValue() && alias != null) {
      // An expression of the select list, named by its alias; a column that is given a value
      // without an alias is the target of an assignment, written by its name below.
      writeValue(sql, ((ColumnRef2) column).getParent());
    } else if (column instanceof ValueHolder || column instanceof ReferenceNode) {
      writeValue(sql, column.getSourceObject());
    } else {
      writeValue(sql, column);
      if (alias != null && alias.equals(column.getName())) {
        alias = null;
      }
    }
    if (alias != null && alias.length() > 0) {
      sql.append(" AS ").append(quote(alias));
    }
  }

  private void writeValues(StringBuilder sql, ExpressionList values) throws Exception {
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) {
        sql.append(", ");
      }
      writeValue(sql, (AbstractValue) values.get(i));
    }
  }

  private void writeOrderBy(StringBuilder sql, ExpressionList<ColumnRef> items) throws Exception {
    for (int i = 0; i < items.size(); i++) {
      if (i > 0) {
        sql.append(", ");
      }
      ColumnRef item = items.get(i);
      if (item.getExpression() != null) {
        writeValue(sql, item.getExpression());
      } else {
        sql.append(quote(item.getName()));
      }
      if (item.getType() == BoxUser.Desc.intValue()) {
        sql.append(" DESC");
      }
    }
  }

  /**
   * A value or condition. Conditions joined by another operator, and arithmetic inside
   * arithmetic, are put in parentheses.
   */
  private void writeValue(StringBuilder sql, AbstractValue value) throws Exception {
    if (value == null) {
      sql.append("NULL");
    } else if (value instanceof ResourceBinding) {
      writeBinding(sql, (ResourceBinding) value);
    } else if (value instanceof LogicalExpression2) {
      LogicalExpression2 logical = (LogicalExpression2) value;
      writeOperand(sql, logical.getLeft(), logical.getOperator());
      sql.append(logical.getOperator() == LogicalOp.Or ? " OR " : " AND ");
      writeOperand(sql, logical.getRight(), logical.getOperator());
    } else if (value instanceof BinaryExpression2) {
      writeComparison(sql, (BinaryExpression2) value);
    } else if (value instanceof NegatedExpression) {
      sql.append("NOT (");
      writeValue(sql, ((NegatedExpression) value).getOperand());
      sql.append(')');
    } else if (value instanceof BinaryExpr) {
      BinaryExpr arithmetic = (BinaryExpr) value;
      writeArithmeticOperand(sql, arithmetic.getLeft());
      sql.append(' ').append(arithmetic.getOperatorSymbol()).append(' ');
      writeArithmeticOperand(sql, arithmetic.getRight());
    } else if (value instanceof ValueListExpression) {
      AbstractValue[] items = ((ValueListExpression) value).getItems();
      sql.append('(');
      for (int i = 0; i < items.length; i++) {
        if (i > 0) {
          sql.append(", ");
        }
        writeValue(sql, items[i]);
      }
      sql.append(')');
    } else if (value instanceof ValueWrapper) {
      sql.append('(');
      writeSelect(sql, ((ValueWrapper) value).getDelegate());
      sql.append(')');
    } else if (value instanceof FunctionCall2) {
      writeFunction(sql, (FunctionCall2) value);
    } else if (value instanceof ValueHolder || value instanceof ReferenceNode) {
      writeValue(sql, ((QualifiedObject) value).getSourceObject());
    } else if (value instanceof QualifiedObject) {
      QualifiedObject column = (QualifiedObject) value;
      if ("*".equals(column.getName())) {
        writeSelectItem(sql, column);
        return;
      }
      if (column.getSchema() != null) {
        writeQualifier(sql, column.getSchema());
        sql.append('.');
      }
      sql.append(quote(column.getName()));
    } else {
      throw new Exception("The value cannot be written as SQL: " + value.getClass().getSimpleName());
    }
  }

  // A condition inside a logical expression, in parentheses when it joins by another operator.
  private void writeOperand(StringBuilder sql, AbstractValue operand, LogicalOp operator) throws Exception {
    boolean nested = operand instanceof LogicalExpression2 && ((LogicalExpression2) operand).getOperator() != operator;
    if (nested) {
      sql.append('(');
    }
    writeValue(sql, operand);
    if (nested) {
      sql.append(')');
    }
  }

  private void writeArithmeticOperand(StringBuilder sql, AbstractValue operand) throws Exception {
    boolean nested = operand instanceof BinaryExpr;
    if (nested) {
      sql.append('(');
    }
    writeValue(sql, operand);
    if (nested) {
      sql.append(')');
    }
  }

  private void writeComparison(StringBuilder sql, BinaryExpression2 comparison) throws Exception {
    ComparisonOperator operator = comparison.getOperator();
    if (operator == ComparisonOperator.FALSE) {
      // A condition that no row meets.
      sql.append("1 = 0");
      return;
    }
    writeValue(sql, comparison.getLeft());
    switch (operator) {
      case IS:
        sql.append(" IS NULL");
        return;
      case IS_NOT:
        sql.append(" IS NOT NULL");
        return;
      case EQUAL:
        sql.append(" = ");
        break;
      case NOT_EQUAL:
        sql.append(" <> ");
        break;
      case BIGGER:
        sql.append(" > ");
        break;
      case BIGGER_EQUAL:
        sql.append(" >= ");
        break;
      case SMALLER:
        sql.append(" < ");
        break;
      case SMALLER_EQUAL:
        sql.append(" <= ");
        break;
      case LIKE:
        sql.append(" LIKE ");
        break;
      case IN:
        sql.append(" IN ");
        break;
      case NOT_IN:
        sql.append(" NOT IN ");
        break;
      default:
        // CONTAINS and CUSTOM are written with the operator text the statement gave.
        sql.append(' ').append(comparison.getCustomOperator() != null ? comparison.getCustomOperator() : operator.name()).append(' ');
        break;
    }
    AbstractValue right = comparison.getRight();
    boolean list = (operator == ComparisonOperator.IN || operator == ComparisonOperator.NOT_IN)
        && !(right instanceof ValueListExpression) && !(right instanceof ValueWrapper);
    if (list) {
      sql.append('(');
    }
    writeValue(sql, right);
    if (list) {
      sql.append(')');
    }
    if (comparison.getEscape() != null) {
      sql.append(" ESCAPE ");
      writeValue(sql, comparison.getEscape());
    }
  }

  private void writeFunction(StringBuilder sql, FunctionCall2 call) throws Exception {
    ExpressionList arguments = call.getArguments();
    if ("CASE".equalsIgnoreCase(call.getName()) && arguments != null) {
      // CASE [value] WHEN ... THEN ... [ELSE ...] END; its arguments are (value or null, when,
      // then, ..., [else]), as the parser builds them.
      sql.append("CASE");
      for (int i = arguments.get(0) == null ? 1 : 0; i < arguments.size(); i++) {
        sql.append(i == 0 ? " " : i % 2 == 0 ? " THEN " : i == arguments.size() - 1 ? " ELSE " : " WHEN ");
        writeValue(sql, (AbstractValue) arguments.get(i));
      }
      sql.append(" END");
      return;
    }
    sql.append(call.getName()).append('(');
    if (call.getModifier() != null) {
      sql.append(call.getModifier()).append(' ');
    }
    writeValues(sql, call.getArguments());
    sql.append(')');
  }

  /**
   * A parameter as it was written (in the parameter pattern of the settings, where they give one
   * other than the engine's '@'), or a literal: text and dates in single quotes, numbers and
   * booleans as they are, NULL.
   */
  private void writeBinding(StringBuilder sql, ResourceBinding binding) {
    if (binding.getPrefix() != null) {
      String format = settings.get().getParameterFormat();
      if (format == null || format.length() == 0 || "@".equals(format) || !binding.hasPrefix()) {
        sql.append(binding.getPrefix());
      } else {
        sql.append(binding.appendQuery(settings.get()));
      }
      return;
    }
    ColumnValue value = binding.getType();
    String text = binding.getText();
    DataType2 type = value.getType();
    if (text == null || type == DataType2.NULL) {
      sql.append("NULL");
    } else if (type == DataType2.NUMBER || type == DataType2.BOOLEAN) {
      sql.append(text);
    } else {
      sql.append('\'').append(text.replace("'", "''")).append('\'');
    }
  }

  // The qualifier of a column: the table's alias where it has one, else its name.
  private void writeQualifier(StringBuilder sql, SqlIdentifier table) {
    if (table.getAlias() != null && table.getSchema() == null && table.getTable() == null) {
      sql.append(quote(table.getAlias()));
    } else {
      writeTableName(sql, table);
    }
  }

  /**
   * A name in the stored case, written with the identifier pattern of the settings.
   */
  private String quote(String name) {
    return settings.get().quoteIdentifier(name);
  }

  private static boolean hasText(String text) {
    return text != null && text.length() > 0;
  }
}
