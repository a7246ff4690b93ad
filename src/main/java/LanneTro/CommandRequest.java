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

  /** The name the cache table is renamed to. */
  public String getTargetTableName() {
    return targetTableName;
  }

  public boolean hasTableMapping() {
    return !StringUtil.isNullOrEmpty(targetTableName);
  }

  public boolean isTruncate() {
    return truncate;
  }

  public void setTruncate(boolean truncate) {
    this.truncate = truncate;
  }

  public boolean isDrop() {
    return drop;
  }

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

  public boolean isAutoCache() {
    return autoCache;
  }

  public boolean isContinueOnError() {
    return continueOnError;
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
  }
}
