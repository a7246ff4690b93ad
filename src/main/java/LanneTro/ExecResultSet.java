/*
 * Runs a select plan and exposes its rows as a forward-only cursor. execute optionally rewrites
 * the plan, picks an executor by plan shape, lets it visit a fresh StateHandler, attaches the
 * parameters to what that visit produced, then lets it visit a row source whose RowSetCursor
 * becomes result. next walks rowIndex over the items in that cursor's metadata, and getValue and
 * convertValue read the column at rowIndex. execute must run first: getColumns, getColumnCount,
 * getFlags and the listener methods dereference result without a null check, and close sets it
 * back to null.
 */
package LanneTro;

import java.util.Date;

/**
 * This class implements a stored procedure result set.
 */
public class ExecResultSet implements QueryResult {
    // the stored procedure operation
    private RowSetCursor result;

    // the current connection instance
    private RedisSession connection;

    // the query executor instance
    private ExecModel session;

    // the row index
    private int rowIndex = 0;

    // the parameter values
    private ParameterList params;

    // true, when first fetch is being performed
    private boolean firstFetch = true;

    // the row index before the first row
    public static int BEFORE_FIRST = -1;

    /**
     * Constructor.
     *
     * @param connection    connection instance
     * @param session       query executor reference
     * @param params        the parameter values
     * @throws Exception    on any kind of error
     */
    ExecResultSet(RedisSession connection, ExecModel session, ParameterList params) throws Exception {
        // Only stores the collaborators; no query runs here, so result stays null until execute is
        // called.
        this.connection = connection;
        this.session = session;
        this.params = params;
    }

    /**
     * Each execution gets its own StateHandler bound to this connection, so a second execute
     * starts from a clean state.
     */
    private StateHandler newContext() {
        return (new StateHandler(connection));
    }

    /**
     * nested is true exactly when the plan is a ChainedSource (see executeWith); IndexedSource can
     * be returned here because it is assignable to CachedPlanBuilder.
     */
    private CachedPlanBuilder createRowSource(DataSourceSession emptyRow, boolean nested) throws Exception {
        if (nested) {
            return new IndexedSource(connection, session, emptyRow);
        } else {
            return new CachedPlanBuilder(connection, session, emptyRow);
        }
    }

    /**
     * createExecutor calls this only for plans that are not ChainedSource; such a plan must still
     * be a GroupedQuery, or the cast throws ClassCastException.
     */
    private SelectBuilder createPlainFactory(AbstractSelectQuery node) {
        return new SelectBuilder(connection, session, (GroupedQuery) node, null);
    }

    private UnionQuery createBatchFactory(AbstractSelectQuery node) {
        return new UnionQuery(connection, session, (ChainedSource) node, null);
    }

    /**
     * Reads from the metadata item at rowIndex, so a caller must first move onto a row with next;
     * with no result the value is null.
     */
    private Object getColumnValue(int index) throws Exception {
        if (result == null) {
            return null;
        }

        return result.getMetadata().getItems().get(rowIndex).getColumn(index).getValue();
    }

    private void reset() throws Exception {
    }

    /**
     * After this, getRowCount reports 0 and next returns false until execute runs again.
     */
    private void releaseResult() throws Exception {
        if (result != null) {
            result.setStreaming(true);
        }

        result = null;
    }

    /**
     * Rewinding right after execution places the cursor before the first row. If executeWith
     * throws, result keeps its previous value and the exception reaches the caller unchanged.
     */
    void execute(AbstractSelectQuery plan, QueryClauseTracker source, BlockWriter context) throws Exception {
        try {
            result = executeWith(plan, params, source, context);
            rewind();
        } catch (Exception e) {
            // Behalte aktuelle Exception bei
            throw e;
        }
    }

    /**
     * The same factory is visited twice, in order: first into the StateHandler, whose result then
     * receives the parameters, tracker and writer, and only after that into a row source built on
     * that result. Attaching later would leave the row source without the parameter values.
     */
    protected RowSetCursor executeWith(AbstractSelectQuery plan, ParameterList params, QueryClauseTracker expr, BlockWriter processor) throws Exception {
        ElementNode factory;
        StateHandler context;
        CachedPlanBuilder source;

        reset();
        // DISTINCT is first rewritten, as the normalizer does, into grouping on every selected
        // column.
        if (plan.isDistinct()) {
            NormalizationOptionsBuilder distinct = new NormalizationOptionsBuilder();
            distinct.set(NormalizationRule.Distinct, true);
            plan = (AbstractSelectQuery) SqlStatement.rewriteWith(plan, distinct.build());
        }
        context = newContext();
        factory = createExecutor(plan);
        factory.accept(context);

        context.getResult().attach(params, expr, processor);
        // ChainedSource plans get an IndexedSource, all others a CachedPlanBuilder.
        source = createRowSource(context.getResult(), plan instanceof ChainedSource);
        factory.accept(source);

        return source.getResult();
    }

    /**
     * ChainedSource plans are handled by UnionQuery, every other plan by SelectBuilder.
     */
    private ElementNode<RedisSession> createExecutor(AbstractSelectQuery plan) {
        if (plan instanceof ChainedSource) {
            return createBatchFactory(plan);
        } else {
            return createPlainFactory(plan);
        }
    }

    /**
     * Resetting firstFetch makes the next fetchNext pass true to navigateFirst.
     */
    private boolean rewind() {
        if (result == null) {
            return false;
        }

        rowIndex = BEFORE_FIRST;
        firstFetch = true;
        return true;
    }

    @Override
    public int getRowCount() {
        // Missing result or missing metadata both count as 0 rows.
        ItemSource metadata = (result == null)? null: result.getMetadata();

        return (metadata == null)? 0: metadata.getItems().size();
    }

    /**
     * rowIndex becomes 0, so reading restarts at the first item of whatever the cursor holds after
     * navigating; the first flag is true only on the first call after a rewind.
     */
    private boolean fetchNext() throws Exception {
        rowIndex = BEFORE_FIRST + 1;

        boolean first = firstFetch;
        firstFetch = false;

        return result.navigateFirst(first);
    }

    /**
     * With 3 items after execute: rowIndex goes -1 to 0, 1, 2 and each call returns true; the
     * fourth call gets 3, which is not below 3, so fetchNext sets rowIndex to 0 and its
     * navigateFirst outcome becomes the answer.
     */
    @Override
    public boolean next() throws Exception {
        int count;

        // getRowCount tolerates a null result, so logging runs before the null check; the logged
        // position is the index before it is incremented.
        if (DriverConfig.isLoggingEnabled()) {
            count = getRowCount();
            DriverConfig.logMessage("ExecRS.Cursor: " + (rowIndex + 1) + " of " + count);
        }

        if (result == null) {
            return false;
        }

        count = result.getMetadata().getItems().size();

        rowIndex++;

        return (rowIndex < count)? true: fetchNext();
    }

    @Override
    public boolean isEmpty() throws Exception {
        return false;
    }

    /**
     * The result is read forward only, so there is no row to move back to.
     */
    @Override
    public boolean previous() throws Exception {
        return false;
    }

    @Override
    public int getRowIndex() {
        return rowIndex;
    }

    @Override
    public ColumnInfo2[] getColumns() throws Exception {
        return result.getColumns();
    }

    @Override
    public void close() throws Exception {
        releaseResult();
    }

    @Override
    public int getColumnCount() {
        return result.getColumnCount();
    }

    /**
     * Only BEFORE_FIRST is supported, by rewinding; any other row number returns false without
     * moving.
     */
    @Override
    public boolean moveTo(int rowNum) throws Exception {
        if (rowNum == BEFORE_FIRST) {
            return rewind();
        }

        return false;
    }

    @Override
    public int getFlags() {
        return result.getFlags();
    }

    /**
     * Asking for the column's own type takes the equal-type branch of convertValue, so the value
     * comes back unchanged apart from Date wrapping.
     */
    @Override
    public Object getValue(int index) throws Exception {
        return convertValue(index, getColumns()[index].getType());
    }

    @Override
    public Object convertValue(int index, int type) throws Exception {
        // A null value is returned before any type lookup, whatever type is requested.
        Object __value = getColumnValue(index);

        if (__value == null) {
            return __value;
        }

        ColumnInfo2[] columns = getColumns();
        int columnType = columns[index].getType();

        if (type == columnType) {
            // A Date is wrapped in Context3 both here and before string formatting, so callers get
            // Context3 rather than Date.
            if (__value instanceof Date) {
                __value = new Context3((Date) __value);
            }

            return __value;
        }

        // -99 requests the unconverted value
        if (type == -99) {
            return __value;
        }

        // Convert to a string
        if (type == 12) {
            if (__value instanceof Date) {
                __value = new Context3((Date) __value);
            }

            // For column type 92 the mask includes the fractional part only when the value has
            // nonzero milliseconds.
            if (columnType == 92) {
                String mask = ((Context3) __value).getMillis() > 0 ? "HH:mm:ss.fff" : "HH:mm:ss";
                return DriverConfig.getFormat(true).format(__value, mask);
            }

            return DriverConfig.getFormat(true).format(__value);
        }

        // Convert to specified type
        int scale = columns[index].getScale();
        String text = String.valueOf(__value);

        return DriverConfig.getFormat(true).convert(text, type, scale);
    }

    // Setze den Listener
    @Override
    public void setListener(Visitor __listener) {
        // Both setListener and accept hand the visitor to the underlying cursor, so both require
        // an executed result.
        result.setListener(__listener);
    }

    @Override
    public void accept(Visitor visitor) {
        result.setListener(visitor);
    }
}
