package LanneTro;

/**
 * A SELECT statement: its select list, the tables of its FROM clause with the joins hanging from
 * the first, its WHERE, GROUP BY and HAVING clauses, and the table hints and FOR UPDATE flag. The
 * ORDER BY list, DISTINCT, LIMIT and OFFSET are kept by AbstractSelectQuery.
 */
public class GroupedQuery extends AbstractSelectQuery {
  private ExpressionList<QualifiedObject> selectColumns;
  private Expression having;
  private Expression where;
  private ExpressionList<AbstractValue> groupBy;
  private boolean withRollup;
  private ExpressionList<SqlIdentifier> tables;
  private ExpressionList<ResourceBinding> hints;
  private boolean forUpdate;

  public GroupedQuery(ParentContext parent) {
    super(parent);
    this.selectColumns = new ExpressionList<QualifiedObject>();
    this.groupBy = new ExpressionList<AbstractValue>();
    this.tables = new ExpressionList<SqlIdentifier>();
    this.hints = new ExpressionList<ResourceBinding>();
    this.orderBy = new ExpressionList<ColumnRef>();
  }

  public GroupedQuery(ExpressionList<QualifiedObject> selectColumns, Expression having, Expression where, ExpressionList<ColumnRef> orderBy, ExpressionList<AbstractValue> groupBy, boolean withRollup, ExpressionList<SqlIdentifier> tables, ExpressionList<ResourceBinding> hints, boolean forUpdate, AbstractValue limit, AbstractValue offset, boolean distinct, ParentContext parent) {
    this(parent);
    this.selectColumns = selectColumns;
    this.having = having;
    this.where = where;
    this.orderBy = orderBy;
    this.groupBy = groupBy;
    this.withRollup = withRollup;
    this.hints = hints;
    this.forUpdate = forUpdate;
    this.sourceFilter = limit;
    this.sortFilter = offset;
    this.distinct = distinct;
    setTables(tables);
  }

  public GroupedQuery(ExpressionList<QualifiedObject> selectColumns, Expression having, Expression where, ExpressionList<ColumnRef> orderBy, ExpressionList<AbstractValue> groupBy, boolean withRollup, SqlIdentifier fromTable, ExpressionList<ResourceBinding> hints, boolean forUpdate, AbstractValue limit, AbstractValue offset, boolean distinct, ParentContext parent) {
    this(selectColumns, having, where, orderBy, groupBy, withRollup, new ExpressionList<SqlIdentifier>(), hints, forUpdate, limit, offset, distinct, parent);
    if (fromTable != null) {
      setTable(fromTable);
    }
  }

  /**
   * Hands the query, its select list, its tables and its conditions to the visitor.
   */
  @Override
  public void accept(ElementVisitor visitor) throws Exception {
    visitor.visit(this);
    for (QualifiedObject column : getSelectColumnList()) {
      column.accept(visitor);
    }
    for (SqlIdentifier table : getTables()) {
      table.process(visitor);
    }
    if (where != null) {
      visitor.visit(where);
    }
    if (having != null) {
      visitor.visit(having);
    }
  }

  /** The select list; an empty list when none is set. */
  public ExpressionList<QualifiedObject> getSelectColumnList() {
    return (selectColumns == null) ? new ExpressionList<QualifiedObject>() : selectColumns;
  }

  @Override
  public ExpressionList getColumns() {
    return getSelectColumnList();
  }

  @Override
  public void setColumns(ExpressionList columns) {
    setSelectColumns(columns);
  }

  @Override
  public void setSelectColumns(ExpressionList columns) {
    this.selectColumns = columns;
  }

  public void setColumnList(ExpressionList columns) { setSelectColumns(columns); }

  /**
   * The name a column of the select list stands for under its alias; a name that is no alias
   * comes back as it is.
   */
  public String getOriginalName(String name) {
    for (QualifiedObject column : getSelectColumnList()) {
      if (column.hasAlias() && StringUtil.equalsIgnoreCase(name, column.getAlias())) {
        return column.getName();
      }
    }
    return name;
  }

  @Override
  public Expression getWhere() {
    return where;
  }

  @Override
  public void setWhere(Expression where) {
    this.where = where;
  }

  public void setFilter(Expression where) { setWhere(where); }

  public Expression getHaving() {
    return having;
  }

  public void setHaving(Expression having) {
    this.having = having;
  }

  @Override
  public ExpressionList getGroupBy() {
    return groupBy;
  }

  public ExpressionList getGroupColumns() { return getGroupBy(); }

  @Override
  public boolean isWithRollup() {
    return withRollup;
  }

  public boolean getGroupByOption() { return isWithRollup(); }

  public void setGroupBy(ExpressionList groupBy, boolean withRollup) {
    this.groupBy = groupBy;
    this.withRollup = withRollup;
  }

  /** Sets the GROUP BY list and keeps the WITH ROLLUP flag. */
  public void setGroupBy(ExpressionList groupBy) {
    setGroupBy(groupBy, this.withRollup);
  }

  /** The tables of the FROM clause; the first is the main table. */
  public ExpressionList<SqlIdentifier> getTables() {
    return tables;
  }

  public ExpressionList<SqlIdentifier> getFromItems() { return getTables(); }

  /**
   * The table named or aliased name: the main table, then the other tables of the FROM clause or
   * the tables they nest, then the joined tables, the last match among them winning.
   */
  @Override
  public SqlIdentifier findFromItem(String name) {
    SqlIdentifier found = super.findFromItem(name);
    for (int i = 0; found == null && i < tables.size(); i++) {
      SqlIdentifier table = tables.get(i);
      if (StringUtil.matches(name, table.getColumn()) || StringUtil.matches(name, table.getAlias()))
        found = table;
      else if (table.getParent() != null && (StringUtil.matches(name, table.getParent().getColumn()) || StringUtil.matches(name, table.getParent().getAlias())))
        found = table.getParent();
    }
    if (found == null) {
      for (Constraint join : getJoins()) {
        SqlIdentifier table = join.getTarget();
        if (table != null && (StringUtil.matches(name, table.getColumn()) || StringUtil.matches(name, table.getAlias())))
          found = table;
      }
    }
    return found;
  }

  public void setTables(ExpressionList tables) {
    this.tables = (tables == null) ? new ExpressionList<SqlIdentifier>() : tables;
    this.table = (this.tables.size() > 0) ? this.tables.get(0) : null;
  }

  /**
   * Sets the main table again from the tables, after they may have been resolved; the joins are
   * read from it.
   */
  public void resolveGroups() { setTables(getTables()); }

  /** The main table: the first table of the FROM clause. */
  @Override
  public SqlIdentifier getTable() {
    if (tables != null && tables.size() > 0) {
      return tables.get(0);
    }
    return table;
  }

  /** Replaces the main table; the other tables of the FROM clause are kept. */
  @Override
  public void setTable(SqlIdentifier table) {
    if (tables.size() == 0) {
      tables.add(table);
    } else {
      tables.set(0, table);
    }
    this.table = table;
  }

  public void setFrom(SqlIdentifier table) { setTable(table); }

  /** The joins hanging from the main table, in order. */
  @Override
  public ExpressionList<Constraint> getJoins() {
    ExpressionList<Constraint> joins = new ExpressionList<Constraint>();
    MetadataBinder.collectJoins(joins, getTable());
    return joins;
  }

  @Override
  public ExpressionList<Constraint> getConstraints() {
    return getJoins();
  }

  public ExpressionList<ResourceBinding> getHints() {
    return hints;
  }

  public boolean isForUpdate() {
    return forUpdate;
  }

  public ParentContext getDialect() { return getContext(); }

  @Override
  public void setProjectionColumns(ExpressionList<ColumnRef> projectionColumns) {
    setOrderBy(projectionColumns);
  }

  @Override
  public ExpressionList<ColumnRef> getProjectionColumns() {
    return getOrderBy();
  }

  @Override
  public Object clone() {
    // Made with no context; copyFrom copies every list so the copy shares none.
    GroupedQuery query = new GroupedQuery((ParentContext) null);
    query.copyFrom(this);
    return query;
  }

  @Override
  protected void copyFrom(AbstractStatement statement) {
    super.copyFrom(statement);
    GroupedQuery source = (GroupedQuery) statement;
    this.selectColumns = (source.selectColumns == null) ? null : (ExpressionList<QualifiedObject>) source.selectColumns.clone();
    this.having = (source.having == null) ? null : (Expression) source.having.clone();
    this.where = (source.where == null) ? null : (Expression) source.where.clone();
    this.groupBy = (source.groupBy == null) ? null : (ExpressionList<AbstractValue>) source.groupBy.clone();
    this.withRollup = source.withRollup;
    this.tables = (source.tables == null) ? null : (ExpressionList<SqlIdentifier>) source.tables.clone();
    this.hints = (source.hints == null) ? null : (ExpressionList<ResourceBinding>) source.hints.clone();
    this.forUpdate = source.forUpdate;
  }
}
