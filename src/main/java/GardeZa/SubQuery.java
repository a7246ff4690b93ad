package GardeZa;

/**
 * A CACHE statement: the cache table and the statement whose rows fill it.
 */
public class SubQuery extends AbstractFieldNode {
    private Statement2 statement;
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
    // How a replication fills the table: through a temp table, which rows and columns, with keys.
    private boolean useTempTable;
    private boolean selectDeleted;
    private boolean selectAll;
    private boolean withKeys;
    private boolean allColumns;
    private boolean skipDeleted;

    public SubQuery(SqlTranslator owner) {
        super(owner);
    }

    public void setTable(TableRef table) { setFieldSpec(table); }

    /** The statement whose rows go into the cache, or null for a statement on the table alone. */
    public Statement2 getStatement() {
        return statement;
    }

    public Statement2 getSource() { return getStatement(); }

    /** A CACHE of the table alone, with no statement whose rows fill it. */
    public boolean isPlain() { return getStatement() == null; }

    public void setFromClause(Statement2 statement) {
        this.statement = statement;
    }

    public void setQuery(Statement2 statement) { setFromClause(statement); }

    public void setSelect(Statement2 statement) { setFromClause(statement); }

    /** The statement whose rows go into the cache; null when there is none. */
    public Statement2 getQuery() { return getStatement(); }

    /** The cache table. */
    public TableRef getTargetTable() { return getFieldSpec(); }

    public String getTransactionId() {
        return transactionId;
    }

    public boolean isBeginTransaction() {
        return beginTransaction;
    }

    public boolean isBegin() { return isBeginTransaction(); }

    public boolean isCommitTransaction() {
        return commitTransaction;
    }

    public boolean isCommit() { return isCommitTransaction(); }

    public boolean isRollbackTransaction() {
        return rollbackTransaction;
    }

    public boolean isRollback() { return isRollbackTransaction(); }

    /** Whether this is a transaction statement (begin, commit or rollback), which has no query of its own. */
    public boolean isRawStatement() { return isBeginTransaction() || isCommitTransaction() || isRollbackTransaction(); }

    /** The name the cache table is renamed to. */
    public String getNewName() {
        return targetTableName;
    }

    public String getTableAlias() { return getNewName(); }

    public boolean isRename() {
        return !StringUtil.isNullOrEmpty(targetTableName);
    }

    public boolean requiresTableLock() { return isRename(); }

    /** Whether the cache table is emptied in a transaction before the rows go in. */
    public boolean isWithTransaction() {
        return truncate;
    }

    public boolean isTruncating() { return isWithTransaction(); }

    /** Whether the existing cache table is dropped. */
    public boolean isForced() {
        return drop;
    }

    public boolean isWithTruncate() { return isForced(); }

    public void setDropExisting(boolean drop) {
        this.drop = drop;
    }

    public boolean isAutoCommit() {
        return overwrite;
    }

    public boolean isAlterAllowed() {
        return replace;
    }

    public boolean isAlterDisabled() {
        return noReplace;
    }

    public boolean isLocal() { return isAlterDisabled(); }

    /** Whether the query is run with the limit pushed down to the source. */
    public boolean isPushDownLimit() {
        return autoCache;
    }

    public boolean isContinueOnError() {
        return continueOnError;
    }

    /** Whether the rows go into the cache through the cache connection's batch provider. */
    public boolean isBatchApi() {
        return provider;
    }

    /** Whether the statement asks that rows deleted at the source are not looked for. */
    public boolean isSkipDeleted() {
        return skipDeleted;
    }

    public boolean hasDeletedFlag() { return isSkipDeleted(); }

    public void setUseTempTable(boolean useTempTable) {
        this.useTempTable = useTempTable;
    }

    public void setSelectDeleted(boolean selectDeleted) {
        this.selectDeleted = selectDeleted;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    public void setWithKeys(boolean withKeys) {
        this.withKeys = withKeys;
    }

    public void setAllColumns(boolean allColumns) {
        this.allColumns = allColumns;
    }

    @Override
    public void visit(ExpressionVisitor visitor) throws Exception {
        visitor.visit(this);
        if (statement != null) {
            statement.visit(visitor);
        }
    }

    @Override
    public Object clone() {
        SubQuery copy = new SubQuery(null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(AbstractFieldNode other) {
        super.copyFrom(other);
        Statement2 from = ((SubQuery) other).statement;
        statement = from == null ? null : (Statement2) from.clone();
        SubQuery o = (SubQuery) other;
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
        useTempTable = o.useTempTable;
        selectDeleted = o.selectDeleted;
        selectAll = o.selectAll;
        withKeys = o.withKeys;
        allColumns = o.allColumns;
        skipDeleted = o.skipDeleted;
    }
}
