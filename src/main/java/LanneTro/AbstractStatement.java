package LanneTro;

/**
 * Base class for a SQL statement, or a segment of one, as the parser builds it: the parser
 * context it belongs to, the table it works on and its columns. Statements with a WHERE clause or
 * a column list override the members that give them.
 */
public abstract class AbstractStatement implements Copyable
{
  protected ParentContext context;
  protected String tableName;
  protected SqlIdentifier table;
  protected ExpressionList<QualifiedObject> parameters = new ExpressionList<QualifiedObject>();
  protected ExpressionList<ResourceBinding> bindings = new ExpressionList<ResourceBinding>();
  protected ElementVisitor columnResolver;
  private String keyword;

  protected AbstractStatement(ParentContext context)
  {
    this.context = context;
  }

  /**
   * Hands the statement to the visitor.
   */
  public void accept(ElementVisitor visitor) throws Exception
  {
    visitor.visit(this);
  }

  public void execute(ElementVisitor visitor) throws Exception { accept(visitor); }

  public void process(ElementVisitor visitor) throws Exception { accept(visitor); }

  public void loadFrom(ElementVisitor visitor) throws Exception { accept(visitor); }

  public void resolve(ElementVisitor visitor) throws Exception { accept(visitor); }

  /**
   * The keyword the statement began with, as the parser read it; null for a statement built in
   * code.
   */
  public String getKeyword()
  {
    return keyword;
  }

  void setKeyword(String keyword)
  {
    this.keyword = keyword;
  }

  /**
   * True when the statement reads from a nested query, its table being a subquery.
   */
  public boolean isNested()
  {
    return getTable() != null && getTable().isSubQuery();
  }

  public ParentContext getContext()
  {
    return context;
  }

  /**
   * The table the statement works on, or null.
   */
  public SqlIdentifier getTable()
  {
    return table;
  }

  public SqlIdentifier getMainTable() { return getTable(); }

  public SqlIdentifier getFromItem() { return getTable(); }

  public SqlIdentifier getFromTable() { return getTable(); }

  public SqlIdentifier getTarget() { return getTable(); }

  public SqlIdentifier getFrom() { return getTable(); }

  public SqlIdentifier getIdentifier() { return getTable(); }

  /**
   * The alias of the statement's table (its name when it has no alias of its own), or null when
   * the statement has no table.
   */
  public String getAlias()
  {
    return table != null ? table.getAlias() : null;
  }

  public void setTable(SqlIdentifier table)
  {
    this.table = table;
  }

  /**
   * The tables the statement reads: its table, or none.
   */
  public ExpressionList<SqlIdentifier> getTables()
  {
    ExpressionList<SqlIdentifier> tables = new ExpressionList<SqlIdentifier>();
    if (table != null)
      tables.add(table);
    return tables;
  }

  public ExpressionList<SqlIdentifier> getFromItems() { return getTables(); }

  /**
   * True when the statement reads more than one table, so its column names are qualified with
   * their tables.
   */
  public boolean isMultiTable()
  {
    return getTables().size() > 1;
  }

  public boolean usesQualifiedNames() { return isMultiTable(); }

  public boolean usesQualifiedReferences() { return isMultiTable(); }

  /**
   * The dialect customizations the statement was parsed with.
   */
  public ParentContext getDialect() { return getContext(); }

  public void setMainTable(SqlIdentifier table) { setTable(table); }

  public void setFromTable(SqlIdentifier table) { setTable(table); }

  /**
   * The name of the table as the statement gives it; without one, the name of its table, or "".
   */
  public String getTableName()
  {
    if (tableName != null && tableName.length() > 0)
      return tableName;
    // The table as the statement gives it: a set operation's is its left query's.
    SqlIdentifier table = getTable();
    if (table != null && table.getColumn() != null)
      return table.getColumn();
    return "";
  }

  public String getName() { return getTableName(); }

  public String getKeyName() { return getTableName(); }

  public String getTargetName() { return getTableName(); }

  public String getTableNames() { return getTableName(); }

  /**
   * The table that unqualified columns of the statement belong to, by name.
   */
  public String getDefaultSchema() { return getTableName(); }

  /**
   * Finds the table of the statement by name or alias; without a name, or when the statement
   * has no table, its table is returned as it is.
   */
  public SqlIdentifier findFromItem(String name)
  {
    if (table == null || name == null)
      return table;
    if (name.equalsIgnoreCase(table.getColumn()) || name.equalsIgnoreCase(table.getAlias()))
      return table;
    return null;
  }

  public SqlIdentifier resolveTable(String name) { return findFromItem(name); }

  public SqlIdentifier resolveAlias(String alias) { return findFromItem(alias); }

  public SqlIdentifier findTable(String name) { return findFromItem(name); }

  public SqlIdentifier findReference(String name) { return findFromItem(name); }

  /**
   * The columns of the statement; statements without a column list have none.
   */
  public ExpressionList<ColumnRef3> getColumns()
  {
    return new ExpressionList<ColumnRef3>();
  }

  /**
   * The columns of the statement as the plan builder resolves them: a list of QualifiedObject.
   */
  @SuppressWarnings("unchecked")
  public ExpressionList<QualifiedObject> getColumnRefs() { return (ExpressionList) getColumns(); }

  public ExpressionList<ColumnRef3> getExpressions() { return getColumns(); }

  public ExpressionList<ColumnRef3> getSelectColumns() { return getColumns(); }

  public ExpressionList<ColumnRef3> getSelectItems() { return getColumns(); }

  public ExpressionList<ColumnRef3> getSelectList() { return getColumns(); }

  /**
   * The select list that ORDER BY and GROUP BY items are resolved against.
   */
  public ExpressionList getScope() { return getSelectColumns(); }

  /**
   * Statements without a column list keep none.
   */
  public void setColumns(ExpressionList<ColumnRef3> columns)
  {
  }

  public void setExpressions(ExpressionList<ColumnRef3> columns) { setColumns(columns); }

  /**
   * Statements without a select list keep none.
   */
  public void setColumnList(ExpressionList<QualifiedObject> columns)
  {
  }

  /**
   * Finds a column of the statement by name or alias; with a table name, only a column
   * qualified with that table, or with none, is taken. Returns a copy, or null.
   */
  public QualifiedObject findColumn(String tableName, String name)
  {
    if (name == null)
      return null;
    ExpressionList<ColumnRef3> columns = getColumns();
    for (int i = 0; i < columns.size(); i++)
    {
      ColumnRef3 column = columns.get(i);
      String owner = column.getTableName();
      if (tableName != null && tableName.length() > 0 && owner != null && !tableName.equalsIgnoreCase(owner))
        continue;
      if (name.equalsIgnoreCase(column.getName()) || name.equalsIgnoreCase(column.getAlias()))
        return (QualifiedObject) column.clone();
    }
    return null;
  }

  public ColumnRef3 resolveColumn(String tableName, String name) { return (ColumnRef3) findColumn(tableName, name); }

  /**
   * The parameters of the statement, in the order they appear.
   */
  public ExpressionList<QualifiedObject> getParameters()
  {
    return parameters;
  }

  /**
   * The column resolver, which gives the statement's tables and columns their metadata: at once,
   * since each caller builds a result over the statement next, and again when it is resolved.
   */
  public void setColumnResolver(ElementVisitor resolver) throws Exception
  {
    this.columnResolver = resolver;
    accept(resolver);
  }

  public void setSchemaProvider(ElementVisitor resolver) throws Exception { setColumnResolver(resolver); }

  /**
   * The parameter bindings registered with the statement ("@1", "@2" ...), in the order they
   * were registered; a subquery hands them on to the query it runs.
   */
  public ExpressionList<ResourceBinding> getBindings()
  {
    return bindings;
  }

  /**
   * The values of the statement; statements without a VALUES list have none.
   */
  public ExpressionList<QualifiedObject> getValues()
  {
    return new ExpressionList<QualifiedObject>();
  }

  /**
   * Statements without a VALUES list keep none.
   */
  public void setValues(ExpressionList<QualifiedObject> values)
  {
  }

  /**
   * The WHERE condition of the statement; statements without one have none.
   */
  public Expression getWhere()
  {
    return null;
  }

  public Expression getCondition() { return getWhere(); }

  public Expression getCriteria() { return getWhere(); }

  public Expression getWhereExpr() { return getWhere(); }

  public Expression getWhereClause() { return getWhere(); }

  /**
   * Statements without a WHERE clause have no condition to set.
   */
  public void setWhere(Expression where)
  {
  }

  public void setCriteria(Expression where) { setWhere(where); }

  public void setWhereExpr(Expression where) { setWhere(where); }

  public void setWhereClause(Expression where) { setWhere(where); }

  /**
   * Adds a condition to the WHERE clause with AND; without a WHERE clause it becomes the clause.
   */
  public void addWhere(Expression condition)
  {
    Expression where = getWhere();
    setWhere(where == null ? condition : new LogicalExpression2(where, LogicalOp.And, condition));
  }

  public void andWhere(Expression condition) { addWhere(condition); }

  public void addWhereCondition(Expression condition) { addWhere(condition); }

  public void addCondition(Expression condition) { addWhere(condition); }

  @Override
  public abstract Object clone();

  protected void copyFrom(AbstractStatement other)
  {
    this.context = other.context;
    this.tableName = other.tableName;
    this.table = other.table;
    this.parameters = other.parameters;
    this.bindings = other.bindings;
    this.columnResolver = other.columnResolver;
    this.keyword = other.keyword;
  }
}
