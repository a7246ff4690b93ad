/*
 * Computes the value of an expression node by running a subquery taken from the wrapped source.
 * resolve first stores the connection info from the supplied settings. evaluate then runs the
 * inner statement through the planner: the statement's parameters are declared in a fresh
 * execution context, a cursor is created, the subclass checks it and runs it, and the cursor is
 * closed in a finally block. The result is cached. With keepResult false, the cache is dropped on
 * each evaluate so that the query runs again.
 */
package GardeZa;

import java.util.List;

public abstract class DelegatingQuery extends ConstantExpr {
    private RemoteFileService cursor;
    private WrapperNode source;
    private boolean keepResult;
    /**
     * Null until the query has run; getSize and evaluateQuery both test it before doing any work.
     */
    private ValueResult cachedResult;
    private ProtocolHandler planner;
    private DataSource2 resultSource;
    private String name;

    DelegatingQuery(WrapperNode source, String name, JoinKey joinKey, ProtocolHandler planner, RemoteFileService cursor, boolean keepResult) {
        super(source, joinKey, name, name);
        this.source = source;
        this.planner = planner;
        this.cursor = cursor;
        this.name = name;
        this.keepResult = keepResult;
    }

    protected abstract AbstractColumn createQuery(WrapperNode source, String name, JoinKey joinKey, ProtocolHandler planner, RemoteFileService cursor);

    protected abstract boolean isValid(ResultCursor cursor) throws Exception;

    protected abstract ValueResult runQuery(ResultCursor cursor) throws Exception;


    /**
     * Renders the wrapped source as text with the default dialect's formatter.
     */
    protected String describe(QueryClauses settings) throws Exception {
        String original =
            DialectFactory.getDefault().formatSource(source);

        return original;
    }


    /**
     * Adds one declaration per statement parameter to the context, built from the parameter's
     * name, its type code and its raw type value. The method returns no filter, so cursor creation
     * receives a null filter unless a subclass overrides this.
     */
    protected RowFilter2 bindColumns(ObjectStatement statement, ExecutionContext context) {

        List<CellReference> refs = statement.getParameters();
        for (CellReference ref : refs) {
            context.add(new ParameterDeclaration(ref.getName(), ref.getType().getTypeCode(), ref.getType().getRawValue()));
        }

        return null;
    }

    /**
     * A cached result is returned without touching the planner at all.
     */
    protected ValueResult evaluateQuery(QueryClauses settings) throws Exception {
        if (cachedResult != null)
            return cachedResult;

        ExecutionContext context = new ExecutionContext();
        RowFilter2 filter = resolveFilter(context);
        ResultCursor cursor = null;
        try {
            AbstractRowSource statement = source.getInner();
            cursor = planner.createCursor(statement, context, 0, settings, filter);

            // A cursor that the subclass rejects ends the query with an exception containing the
            // formatted statement. The finally block still closes that cursor.
            if (!checkCursor(cursor)) {
                String origQuery =
                    DialectFactory.getDefault().formatStatement(statement);
                throw new Exception("Sub-query is wrong or not supported: " + origQuery);
            }
            cachedResult = runCursor(cursor);
            return cachedResult;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    @Override
    public int getSize() {
        // There is no size before the query has run, so -99 is returned until a result is cached.
        return (cachedResult != null) ? cachedResult.getSize() : -99;
    }

    @Override
    public void replaceArgument(StepCursor from, StepCursor sink) {
    }

    @Override
    public List<StepCursor> getArguments() {
        return null;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public int compareValue(ValueResult o) {
        int diff = -1;
        try {
            // Two queries count as equal only when getFooter returns the same reference. Any other
            // case, or an exception, gives -1.
            if (o instanceof DelegatingQuery)
                diff = (getFooter() == ((DelegatingQuery)o).getFooter()) ? 0 : -1;
        }
        catch (Exception e) {
        }
        return diff;
    }


    @Override
    public void resolve(DataSource3 settings) throws Exception {
        if (settings == null)
            return;
        // This must run before evaluate, which reads resultSource without a null check.
        this.resultSource = settings.getConnectionInfo();
    }



    /**
     * With keepResult true, the first result is reused on every later call. With false, the cache
     * is cleared first, so evaluateQuery runs the query again on each call.
     */
    @Override
    public ValueResult evaluate(NodeList2 context) throws Exception {
        if (!keepResult)
            cachedResult = null;
        if (cachedResult == null)
            cachedResult = evaluateQuery(resultSource.getSettings());
        return cachedResult;
    }


    @Override
    public ValueResult evaluateAll(NodeList2 context) throws Exception {
        return null;
    }

    /**
     * The subclass builds the copy from the same source, name, planner and cursor, and getParent()
     * supplies the join key.
     */
    @Override
    protected AbstractColumn copyInstance() throws Exception {
        return createQuery(source, name, getParent(), planner, cursor);
    }

    /**
     * The column's name and label both come from the query name. The getName/getLabel fallback is
     * used only if building that column throws.
     */
    @Override
    public Column createEntry(int which) {
        try {
            return new Column(name, name);
        } catch (Exception e) {
        }
        return new Column(getName(), getLabel());
    }



    private RowFilter2 resolveFilter(ExecutionContext context) throws Exception {
        try {
            return bindColumns(source.getInner(), context);
        } catch (Exception e) {
            throw e;
        }
    }

    public String getText(QueryClauses settings) throws Exception {
		try {
		    return describe(settings);
		} catch (Exception e) {
		    throw e;
		}
	}

	/**
	 * These wrappers call the abstract hooks and pass any exception through unchanged.
	 */
	private boolean checkCursor(ResultCursor cursor) throws Exception {
		try {
		    return isValid(cursor);
		} catch (Exception e) {
		    throw e;
		}
	}

	private ValueResult runCursor(ResultCursor cursor) throws Exception {
		try {
		    return runQuery(cursor);
		} catch (Exception e) {
		    throw e;
		}
	}
}
