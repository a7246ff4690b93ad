package LanneTro;

/**
 * A CACHE statement: the cache table and the statement whose rows fill it.
 */
public class CommandRequest extends AbstractStatement {
  private AbstractStatement source;
  // The options of the statement: the transaction it runs in, the name its table is mapped to and
  // how the rows go into the cache table.
  private String transactionId;
  private boolean beginTransaction;
  private boolean commitTransaction;
  private boolean rollbackTransaction;
  private String targetTableName;
  private boolean truncate;
  private boolean drop;
  private boolean overwrite;
  private boolean replace;
  private boolean noReplace;
  private boolean autoCache;
  private boolean continueOnError;
  private boolean provider;
  // How a replication fills the table: through a temp table, checking deleted or updated rows,
  // with the rows' keys as they are.
  private boolean tempTable;
  private boolean checkDeleted;
  private boolean checkUpdated;
  private boolean noTransform;

  public CommandRequest(ParentContext context) {
    super(context);
  }

  /** The statement whose rows go into the cache, or null for a statement on the table alone. */
  public AbstractStatement getSource() {
    return source;
  }

  public AbstractStatement getClause() { return getSource(); }

  public AbstractStatement getInnerStatement() { return getSource(); }

  public void setSource(AbstractStatement source) {
    this.source = source;
  }

  /** The statement whose rows go into the cache; null when there is none. */
  public AbstractStatement getQuery() { return getSource(); }

  public AbstractStatement getCacheType() { return getSource(); }

  public void setSelect(AbstractStatement source) { setSource(source); }

  public void setQuery(AbstractStatement source) { setSource(source); }

  public String getTransactionId() {
    return transactionId;
  }

  public boolean isBeginTransaction() {
    return beginTransaction;
  }

  public boolean isCommitTransaction() {
    return commitTransaction;
  }

  public boolean isRollbackTransaction() {
    return rollbackTransaction;
  }

  public boolean isBegin() { return isBeginTransaction(); }

  public boolean isCommit() { return isCommitTransaction(); }

  public boolean isRollback() { return isRollbackTransaction(); }

  /** Whether this is a begin, commit or rollback command, which needs no statement. */
  public boolean isTransaction() {
    return beginTransaction || commitTransaction || rollbackTransaction;
  }

  /** The name the cache table is renamed to. */
  public String getTargetTableName() {
    return targetTableName;
  }

  public boolean hasTableMapping() {
    return !StringUtil.isNullOrEmpty(targetTableName);
  }

  public String getNewName() { return getTargetTableName(); }

  public boolean isRename() { return hasTableMapping(); }

  public boolean isTruncate() {
    return truncate;
  }

  public void setTruncate(boolean truncate) {
    this.truncate = truncate;
  }

  public boolean isDrop() {
    return drop;
  }

  public boolean isForceRefresh() { return isDrop(); }

  public void setDropExisting(boolean drop) {
    this.drop = drop;
  }

  public boolean isOverwrite() {
    return overwrite;
  }

  public boolean isReplace() {
    return replace;
  }

  public boolean isNoReplace() {
    return noReplace;
  }

  public boolean isUncacheable() { return isNoReplace(); }

  public boolean isAutoCache() {
    return autoCache;
  }

  public boolean isContinueOnError() {
    return continueOnError;
  }

  public void setTarget(SqlIdentifier table) { setTable(table); }

  public void setTempTable(boolean tempTable) {
    this.tempTable = tempTable;
  }

  public void setCheckDeleted(boolean checkDeleted) {
    this.checkDeleted = checkDeleted;
  }

  /** Whether the replication checks the source for deleted rows. */
  public boolean getDeleted() {
    return checkDeleted;
  }

  public void setCheckUpdated(boolean checkUpdated) {
    this.checkUpdated = checkUpdated;
  }

  public void setNoTransform(boolean noTransform) {
    this.noTransform = noTransform;
  }

  /** Whether the rows go into the cache through the cache connection's provider. */
  public boolean useProvider() {
    return provider;
  }

  @Override
  public void accept(ElementVisitor visitor) throws Exception {
    visitor.visit(this);
    if (source != null) {
      source.accept(visitor);
    }
  }

  @Override
  public Object clone() {
    CommandRequest copy = new CommandRequest(null);
    copy.copyFrom(this);
    return copy;
  }

  @Override
  protected void copyFrom(AbstractStatement other) {
    super.copyFrom(other);
    AbstractStatement from = ((CommandRequest) other).source;
    source = from == null ? null : (AbstractStatement) from.clone();
    CommandRequest o = (CommandRequest) other;
    transactionId = o.transactionId;
    beginTransaction = o.beginTransaction;
    commitTransaction = o.commitTransaction;
    rollbackTransaction = o.rollbackTransaction;
    targetTableName = o.targetTableName;
    truncate = o.truncate;
    drop = o.drop;
    overwrite = o.overwrite;
    replace = o.replace;
    noReplace = o.noReplace;
    autoCache = o.autoCache;
    continueOnError = o.continueOnError;
    provider = o.provider;
    tempTable = o.tempTable;
    checkDeleted = o.checkDeleted;
    checkUpdated = o.checkUpdated;
    noTransform = o.noTransform;
  }
}
