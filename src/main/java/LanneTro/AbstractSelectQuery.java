package LanneTro;

/**
 * Base class for select queries.
 */
public abstract class AbstractSelectQuery extends AbstractStatement {
  protected AbstractValue sourceFilter;
  protected AbstractValue sortFilter;
  protected AbstractValue groupFilter;
  protected boolean distinct = false;
  protected ExpressionList<ColumnRef> orderBy;
  protected AbstractValue havingFilter;
  /**
   * Set when the select is to be answered from the rows of its connection's metadata
   * (TableSelectCommand); cleared when it is rewritten to run against the source.
   */
  private boolean modified;

  protected AbstractSelectQuery(ParentContext parent) {
    super(parent);
  }

  public abstract void setProjectionColumns(ExpressionList<ColumnRef> projectionColumns);

  public abstract ExpressionList<ColumnRef> getProjectionColumns();

  /**
   * @return Always false here.
   */
  public boolean hasAggregateOption() {
    return false;
  }

  public void setAggregateOption(boolean value) {
  }

  /**
   * @return An empty constraint list here.
   */
  public ExpressionList<Constraint> getConstraints() {
    // A new list is returned on each call, so changes to it are not kept.
    return new ExpressionList<Constraint>();
  }

  public ExpressionList<Constraint> getJoins() { return getConstraints(); }

  /**
   * @return An empty GROUP BY list here.
   */
  public ExpressionList getGroupBy() {
    return new ExpressionList<AbstractValue>();
  }

  /**
   * @return Always false here.
   */
  public boolean isWithRollup() {
    return false;
  }

  /**
   * True when the select list holds a *, alone or qualified with a table.
   */
  public boolean hasWildcard() {
    for (Object column : this.getColumns()) {
      if (column instanceof QualifiedObject && "*".equals(((QualifiedObject) column).getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when the select list holds an unqualified *, which is expanded into one qualified * per
   * table; a table-qualified * already names its table.
   */
  public boolean isExpandWildcard() {
    for (Object column : this.getColumns()) {
      if (column instanceof QualifiedObject && "*".equals(((QualifiedObject) column).getName()) && ((QualifiedObject) column).getTable() == null) {
        return true;
      }
    }
    return false;
  }

  public boolean hasStar() { return hasWildcard(); }

  public boolean hasExpansion() { return hasWildcard(); }

  public boolean isEncrypted() { return hasWildcard(); }

  public boolean hasJoins() { return getJoins().size() > 0; }

  /**
   * The tables this query reads, joined and nested ones included, that are named name and, when
   * schema is not null, lie in schema; an empty list when there is none.
   */
  public ExpressionList<SqlIdentifier> findSources(String name, String schema) throws FunctionException {
    ExpressionList<SqlIdentifier> tables = new ExpressionList<SqlIdentifier>();
    TableCollector collector = new TableCollector(tables, new DefaultTableFilter());
    for (SqlIdentifier table : getTables()) {
      table.accept(collector);
    }
    ExpressionList<SqlIdentifier> found = new ExpressionList<SqlIdentifier>();
    for (SqlIdentifier table : tables) {
      if (StringUtil.matches(name, table.getTableName())
          && (schema == null || StringUtil.matches(schema, table.getSchemaName()))) {
        found.add(table);
      }
    }
    return found;
  }

  /**
   * True when the query reads more than one table or joins others.
   */
  @Override
  public boolean isMultiTable() {
    return getTables().size() > 1 || hasJoins();
  }

  public boolean returnsRows() { return modified; }

  public void setModified(boolean value) { modified = value; }

  /**
   * True when the select is answered from the rows of its connection's metadata (the modified flag).
   */
  public boolean isSingleTable() { return modified; }

  /**
   * @return An empty list here.
   */
  public ExpressionList<AbstractValue> getCorrelatedProjection() {
    // A new empty list is returned on each call.
    return new ExpressionList<AbstractValue>();
  }

  /**
   * @return Always false here.
   */
  public boolean hasParentConstraint() {
    return false;
  }

  /**
   * Sets a value indicating distinct row set.
   *
   * @param isDistinct
   */
  public void setDistinct(boolean isDistinct) {
    this.distinct = isDistinct;
  }

  /**
   * Get a value indicating if result set is distinct.
   *
   * @return
   */
  public boolean isDistinct() {
    return distinct;
  }

  /**
   * Sets the sort filter.
   *
   * @param orderBy
   */
  public void setSortFilter(AbstractValue orderBy) {
    this.sortFilter = orderBy;
  }

  /**
   * Get the sort filter.
   *
   * @return
   */
  public AbstractValue getSortFilter() {
    return sortFilter;
  }

  /**
   * Sets the source filter.
   *
   * @param where
   */
  public void setSourceFilter(AbstractValue where) {
    this.sourceFilter = where;
  }

  /**
   * Get the source filter.
   *
   * @return
   */
  public AbstractValue getSourceFilter() {
    return sourceFilter;
  }

  /**
   * Sets the Having condition.
   *
   * @param having
   */
  public void setHavingFilter(AbstractValue having) {
    this.havingFilter = having;
  }

  /**
   * Get the Having condition.
   *
   * @return
   */
  public AbstractValue getHavingFilter() {
    return havingFilter;
  }

  /**
   * Sets the group filter.
   *
   * @param having
   */
  public void setGroupFilter(AbstractValue having) {
    this.groupFilter = having;
  }

  /**
   * Gets the sort filter as an integer.
   *
   * @return The value, or -1 if not set or not readable.
   */
  public int getSortFilterValue() {
    // A missing filter, a non-integer value and a read error all fall back to -1.
    try {
      if (sortFilter == null) return -1;
      return sortFilter.getValue().toInt(-1);
    }
    catch (Exception ex) {
      return -1;
    }
  }

  /**
   * Gets the source filter as an integer.
   *
   * @return The value, or -1 if not set or not readable.
   */
  public int getSourceFilterValue() {
    // Same -1 fallback as getSortFilterValue.
    try {
      if (sourceFilter == null) return -1;
      return sourceFilter.getValue().toInt(-1);
    }
    catch (Exception ex) {
      return -1;
    }
  }

  public int getSortIndex() { return getSortFilterValue(); }

  public int getSourceIndex() { return getSourceFilterValue(); }

  /**
   * The LIMIT value, or null.
   */
  public AbstractValue getLimit() { return getSourceFilter(); }

  /**
   * The OFFSET value, or null.
   */
  public AbstractValue getOffset() { return getSortFilter(); }

  public void setLimit(AbstractValue limit) { setSourceFilter(limit); }

  public void setOffset(AbstractValue offset) { setSortFilter(offset); }

  public Expression getFilter() { return getWhere(); }

  /**
   * The table the query reads, as the cache names it.
   */
  public SqlIdentifier getSource() { return getTable(); }

  /**
   * The name the query cache keeps the query's rows under: the name of the table it reads.
   */
  public String getKey() { return getTableName(); }

  /**
   * The select list, as the rewriters take it: a list of QualifiedObject.
   */
  @Override
  public ExpressionList getSelectColumns() { return getColumns(); }

  public void setSelectColumns(ExpressionList columns) { setColumns(columns); }

  @Override
  public ExpressionList getSelectItems() { return getColumns(); }

  public ExpressionList<ColumnRef3> getSelectedColumns() { return getColumns(); }

  /**
   * Gets the order-by.
   *
   * @return Order by list.
   */
  public ExpressionList<ColumnRef> getOrderBy() {
    return orderBy;
  }

  /**
   * Sets the order-by.
   *
   * @param value Order-by list.
   */
  public void setOrderBy(ExpressionList<ColumnRef> value) {
    this.orderBy = value;
  }

  /**
   * Gets a value indicating that the query contains aggregated data.
   *
   * @return True if aggregated; otherwise, false.
   */
  public boolean isAggregated() {
    // Looks at the projection list only, not at GROUP BY or HAVING.
    return MetadataBinder.containsAggregate(this.getColumns());
  }

  /**
   * True when a selected column is a function call.
   */
  public boolean hasFunctions() {
    for (Object column : this.getColumns()) {
      if (column instanceof FunctionCall2) {
        return true;
      }
    }
    return false;
  }

  /**
   * Hands the query to its column resolver, when one is set, so that its tables and columns get
   * their metadata; then resolves the references in the WHERE condition.
   */
  public void resolve() throws Exception {
    if (this.columnResolver != null) {
      accept(this.columnResolver);
    }
    if (this.getWhere() != null) {
      this.getWhere().resolve();
    }
  }

  @Override
  protected void copyFrom(AbstractStatement statement) {
    // The filters are deep-copied so that edits to the copy do not reach the source query. orderBy
    // and distinct are shared or copied as they are.
    super.copyFrom(statement);

    AbstractSelectQuery source = (AbstractSelectQuery) statement;
    this.sourceFilter = (source.sourceFilter == null) ? null : (AbstractValue) source.sourceFilter.clone();
    this.sortFilter = (source.sortFilter == null) ? null : (AbstractValue) source.sortFilter.clone();
    this.groupFilter = (source.groupFilter == null) ? null : (AbstractValue) source.groupFilter.clone();
    this.havingFilter = (source.havingFilter == null) ? null : (AbstractValue) source.havingFilter.clone();
    this.distinct = source.distinct;
    this.orderBy = source.orderBy;
    this.modified = source.modified;
  }
}
