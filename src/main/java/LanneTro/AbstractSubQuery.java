/*
 * Runs a sub-query as a value operator. It sends the wrapped select plan through an executor,
 * checks and converts the result with subclass hooks, and caches the Operator that comes out. The
 * caller first passes a data source to accept, which stores its metadata provider. resolve then
 * asks that provider for a session and evaluates, reusing the cached Operator unless caching is
 * turned off. Subclasses supply the node factory used for duplication, the result check and the
 * result conversion, and toSql renders the plan through the shared SqlBuilder.
 */
package LanneTro;

import java.util.List;

public abstract class AbstractSubQuery
extends BaseOperator {
    private WrapperValue plan;
    private RedisSession metadata;
    private ExecModel executor;
    /**
     * Cached evaluation output. It stays null until the first successful evaluate, and
     * getCardinality reads from it.
     */
    private Operator result;
    private String name;
    /**
     * When false, resolve discards the cached result before each call, so the sub-query runs again
     * every time.
     */
    private boolean cacheResult;
    /**
     * Set by accept and dereferenced by resolve, so accept with a non-null source must come first.
     */
    private MetadataProvider rowSource;

    AbstractSubQuery(WrapperValue query, String logName, TreeNode3 descriptor, ExecModel planRunner, RedisSession clusterInfo, boolean cache) {
        super(query, descriptor, logName, logName);
        this.plan = query;
        this.executor = planRunner;
        this.metadata = clusterInfo;
        this.name = logName;
        this.cacheResult = cache;
    }

    protected abstract AbstractValueNode createNode(WrapperValue plan, String name, TreeNode3 descriptor, ExecModel executor, RedisSession session);

    protected abstract boolean checkResult(QueryResult result) throws Exception;

    protected abstract Operator buildResult(QueryResult result) throws Exception;

    protected String describe(QueryClauseTracker formatter) throws Exception {
        return SqlBuilder.getInstance().toSql(this.plan);
    }

    /**
     * Copies each binding's prefix, count and inner value into the parameter list in binding
     * order. Returning null means the executor gets no writer unless a subclass overrides this
     * method.
     */
    protected BlockWriter collectColumns(AbstractSelectQuery node, ParameterList tuples) {
        for (ResourceBinding binding : node.getBindings()) {
            tuples.add(new ParamValue(binding.getPrefix(), binding.getCount(), binding.getValue().getValue()));
        }

        return null;
    }

    /**
     * Returns the cached Operator if there is one. Otherwise it binds parameters, runs the plan,
     * checks and converts the result, and caches it.
     */
    protected Operator evaluate(QueryClauseTracker formatter) throws Exception {
        if (this.result != null) {
            return this.result;
        } else {
            ParameterList tuples = new ParameterList();
            BlockWriter writer = this.buildTuples(tuples);
            QueryResult queryResult = null;

            Operator value;
            try {
                AbstractSelectQuery node = this.plan.getQuery();
                queryResult = this.executor.executeQuery(node, tuples, 0, formatter, writer);
                // A rejected result aborts with the plan's SQL text in the message, and the
                // finally block still closes the result.
                if (!this.isResultValid(queryResult)) {
                    String sql = SqlBuilder.getInstance().toSql(node);
                    throw new Exception("Sub-query is wrong or not supported: " + sql);
                }

                this.result = this.evaluateResult(queryResult);
                value = this.result;
            } finally {
                // queryResult stays null if executeQuery throws, so only a result that was
                // actually opened gets closed, whether conversion succeeded or failed.
                if (queryResult != null) {
                    queryResult.close();
                }

            }

            return value;
        }
    }

    @Override
    public int getCardinality() {
        // -99 marks a sub-query that has not been evaluated yet.
        return this.result != null ? this.result.getCardinality() : -99;
    }

    @Override
    public void replaceChild(StatusSource oldChild, StatusSource newChild) {
    }

    @Override
    public List<StatusSource> getChildren() {
        return null;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int compareTo(Value value) {
        try {
            // Returns 0 only for another sub-query whose getSettings returns the identical object.
            // Everything else orders as -1, including a lookup that throws.
            return value instanceof AbstractSubQuery && this.getSettings() == ((AbstractSubQuery) value).getSettings() ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public void accept(DataSourceSession dataSource) throws Exception {
        if (dataSource == null) {
            return;
        }
        this.rowSource = dataSource.getStatus();
    }

    @Override
    public Operator resolve(Context2 symbolTable) throws Exception {
        // Clearing the result first forces evaluate past its own cached-result shortcut.
        if (!this.cacheResult) {
            this.result = null;
        }
        if (this.result == null) {
            this.result = this.evaluate(this.rowSource.getSession());
        }
        return this.result;
    }

    @Override
    public Operator resolveAlt(Context2 symbolTable) throws Exception {
        return null;
    }

    @Override
    protected AbstractValueNode duplicate2() throws Exception {
        // The copy shares the same plan, executor and metadata objects and uses the current parent
        // link.
        return this.createNode(this.plan, this.name, this.getParentLink(), this.executor, this.metadata);
    }

    @Override
    public Column getColumn(int index) {
        try {
            // Every index yields the same column, named after the sub-query's log name. The catch
            // falls back to the inherited name and text.
            return new Column(this.name, this.name);
        } catch (Exception e) {
            return new Column(this.getName(), this.getText());
        }
    }

    private BlockWriter buildTuples(ParameterList tuples) throws Exception {
        try {
            AbstractSelectQuery node = this.plan.getQuery();
            return this.collectColumns(node, tuples);
        } catch (Exception e) {
            throw e;
        }
    }

    public String toSql(QueryClauseTracker formatter) throws Exception {
        try {
            return this.describe(formatter);
        } catch (Exception e) {
            throw e;
        }
    }

    private boolean isResultValid(QueryResult result) throws Exception {
        try {
            return this.checkResult(result);
        } catch (Exception e) {
            throw e;
        }
    }

    private Operator evaluateResult(QueryResult result) throws Exception {
        try {
            return this.buildResult(result);
        } catch (Exception e) {
            throw e;
        }
    }
}
