package LanneTro;

/**
 * A REPLICATE statement: copies the rows of a source table, or of a query, into the cache.
 */
public class ReplicateQuery extends AbstractStatement {

  private ExpressionList<ColumnRef3> columns = new ExpressionList<ColumnRef3>();
  private ExpressionList<SqlIdentifier> tables = new ExpressionList<SqlIdentifier>();
  private ExpressionList<SqlIdentifier> excludedTables = new ExpressionList<SqlIdentifier>();
  private ExpressionList<QualifiedObject> excludeColumns = new ExpressionList<QualifiedObject>();
  private AbstractStatement select;
  private boolean replicateAll;
  private boolean preferCache;
  private boolean forceCache;

  public ReplicateQuery(ParentContext context) {
    super(context);
  }

  /** The columns to copy; none copies every column. */
  @Override
  public ExpressionList<ColumnRef3> getColumns() {
    return columns;
  }

  /** A null list copies every column. */
  @Override
  public void setColumns(ExpressionList<ColumnRef3> columns) {
    this.columns = columns == null ? new ExpressionList<ColumnRef3>() : columns;
  }

  /** The tables the statement names, or none when it names one source table or a query. */
  @Override
  public ExpressionList<SqlIdentifier> getTables() {
    return tables;
  }

  /** A null list leaves no table named. */
  public void setTables(ExpressionList<SqlIdentifier> tables) {
    this.tables = tables == null ? new ExpressionList<SqlIdentifier>() : tables;
  }

  public ExpressionList<SqlIdentifier> getExcludedTables() {
    return excludedTables;
  }

  /** A null list leaves no table excluded. */
  public void setExcludedTables(ExpressionList<SqlIdentifier> tables) {
    excludedTables = tables == null ? new ExpressionList<SqlIdentifier>() : tables;
  }

  public ExpressionList<QualifiedObject> getExcludeColumns() {
    return excludeColumns;
  }

  /** The columns to copy: the statement's column list. */
  public ExpressionList<ColumnRef3> getSelectedColumns() {
    return getColumns();
  }

  public ExpressionList<QualifiedObject> getIncludeColumns() { return getColumnRefs(); }

  /** The query whose rows are replicated, or null when the statement names its tables. */
  public AbstractStatement getSelectStatement() {
    return select;
  }

  public AbstractStatement getQuery() { return getSelectStatement(); }

  public void setSelectStatement(AbstractStatement select) {
    this.select = select;
  }

  /** Names the cache table the rows are copied into. */
  public void setTargetName(String name) { tableName = name; }

  public void setSourceTable(SqlIdentifier table) { setTable(table); }

  /** The name of the source table; without one, the statement's table name. */
  public String getSourceName() {
    if (table != null && table.getColumn() != null)
      return table.getColumn();
    return getTableName();
  }

  public boolean isReplicateAll() {
    return replicateAll;
  }

  public boolean isAllTables() { return isReplicateAll(); }

  public void setReplicateAll(boolean all) {
    replicateAll = all;
  }

  /** Whether the cached rows are kept as they are rather than checked for deleted rows. */
  public boolean isPreferCache() {
    return preferCache;
  }

  /** Whether the cache table is checked for deleted rows and its schema brought up to date. */
  public boolean isForceCache() {
    return forceCache;
  }

  @Override
  public Object clone() {
    ReplicateQuery copy = new ReplicateQuery(null);
    copy.copyFrom(this);
    return copy;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void copyFrom(AbstractStatement other) {
    super.copyFrom(other);
    if (other instanceof ReplicateQuery) {
      ReplicateQuery from = (ReplicateQuery) other;
      columns = (ExpressionList<ColumnRef3>) from.columns.clone();
      tables = (ExpressionList<SqlIdentifier>) from.tables.clone();
      excludedTables = (ExpressionList<SqlIdentifier>) from.excludedTables.clone();
      excludeColumns = (ExpressionList<QualifiedObject>) from.excludeColumns.clone();
      select = from.select == null ? null : (AbstractStatement) from.select.clone();
      replicateAll = from.replicateAll;
      preferCache = from.preferCache;
      forceCache = from.forceCache;
    }
  }
}
