package LanneTro;

import java.util.List;

/**
 * Implements plan construction and caching.
 */
public class CachedPlanBuilder extends DispatchingVisitor
{
	private static int DEFAULT_MIN_ITEMS = 10;
	private static int DEFAULT_CACHE_SIZE = 150;
	private DataSourceSession planner;
	private RowSetCursor root;
	private ExecModel factory;
	
	/**
	 * @see LanneTro.DispatchingVisitor#getResult()
	 */
	public RowSetCursor getResult()
	{
		return root;
	}
	
	/**
	 * Creates plan builder.
	 */
	CachedPlanBuilder(RedisSession input, ExecModel engine, DataSourceSession planner)
	{
		super(input);
		this.factory = engine;
		this.planner = planner;
	}
	
	/**
	 * Creates plan to process the input and binds its columns.
	 * @param input Object representing input data.
	 * @param context Build context.
	 * @return Root of the plan.
	 * */
	private RowSetCursor initRoot(ElementNode<RedisSession> input, RedisSession context) throws Exception
	{
		// Exceptions are rethrown unchanged, leaving root as whatever was assigned before the
		// failure.
		try
		{
			root = buildPlan(input, context);
			// Columns are bound only after the whole chain is built.
			root.bindColumns(planner, 0, null);
			return root;
		}
		catch(Exception x)
		{
			throw x;
		}
	}
	
	/**
	 * Sets cache and buffer parameters for the given collection.
	 * @param manager Collection.
	 * @param input Visiting context.
	 * @param context Build context.
	 */
	private void configure(RowSetCursor manager, ElementNode<RedisSession> input, RedisSession context)
	{
		int min = getMinItems(input);
		int max = getMaxItems(input);
		int bufferLimit = DEFAULT_MIN_ITEMS;
		int globalCacheSize = DEFAULT_CACHE_SIZE;
		// The cache size is read from the connection property; a non-numeric value is logged and
		// the default 150 kept.
		String cacheSize = context.quoteIdentifier("SQLEngineCacheSize");
		if (cacheSize != null)
		{
			try
			{
				globalCacheSize = new Integer(cacheSize).intValue();
			}
			catch(Exception x)
            {
                if (DriverConfig.isLoggingEnabled())
                    DriverConfig.log("Wrong connection property value: " + cacheSize + "[" + x.getMessage() + "]", 2);
            }
		}
		// Values below 1 are raised to 1 so the pool threshold stays positive.
		if (globalCacheSize < 1)
			globalCacheSize = 1;
		// The cache size is scaled by 1000, e.g. the default 150 gives 150000.
		int poolThreshold = globalCacheSize*1000;
		manager.setBounds(min, max, bufferLimit, poolThreshold);
	}
	
	
	/**
	 * Creates plan to process input.
	 * @param input Object representing input data.
	 * @param context Build context.
	 * @return Root of the plan.
	 */
	protected RowSetCursor buildPlan(ElementNode<RedisSession> input, RedisSession context) throws Exception
	{
		// Assumes at least one function at level 0; an empty list throws.
		List functions = planner.getNamesAt(0);
		SqlIdentifier descr = (SqlIdentifier)functions.get(0);
		Constraint branch = descr.getFunction();
		RowSetCursor first = createNode(input.getContext(), descr, JoinType.NONE);
		RowSetCursor last = first;
		for(int i = 1; i < functions.size(); i++)
		{
			descr = (SqlIdentifier)functions.get(i);
			// Each node gets the node option of the previous function, so the first node always
			// uses NONE.
			RowSetCursor curr = createNode(input.getContext(), descr, branch.getJoinType());
			// Nodes are linked in list order, each delegating to the next; the first node is the
			// root.
			last.setDelegate(curr);
			last = curr;
			branch = descr.getFunction();
		}
		// Only the root receives cache and buffer bounds.
		configure(first, input, context);
		return first;
	}

	/**
	 * Returns min number of items.
	 */
	protected int getMinItems(ElementNode<RedisSession> input)
	{
		// The visited context must be a GroupedQuery, otherwise the cast throws.
		GroupedQuery source = (GroupedQuery)input.getContext();
		return source.getSourceFilterValue();
	}
	
	/**
	 * Returns max number of items.
	 */
	protected int getMaxItems(ElementNode<RedisSession> input)
	{
		GroupedQuery source = (GroupedQuery)input.getContext();
		return source.getSortFilterValue();
	}
	
	/**
	 * Creates node to process the function.
	 */
	private RowSetCursor createNode(AbstractStatement context, SqlIdentifier descr, JoinType branch) throws Exception
	{
		return factory.execute(context, descr, branch);
	}
	
	/**
	 * Creates plan to process input.
	 * @param input Object representing input data.
	 * @param context Build context.
	 * @return Root of the plan.
	 */
	protected RowSetCursor buildRootPlan(ElementNode<RedisSession> input, RedisSession context) throws Exception
	{
		return initRoot(input, context);
	}

	/**
	 * Creates plan for a chainable visitor; not supported here.
	 * @param visitor Visitor.
	 * @param context Build context.
	 * @return Always <code>null</code>.
	 */
	protected RowSetCursor buildFromVisitor(ChainableVisitor<RedisSession> visitor, RedisSession context) throws Exception
	{
		return null;
	}
	
	/**
	 * Prepares to use the context.
	 */
	protected void prepare(RedisSession context)
	{
	}
	
	/**
	 * Delegate.
	 */
	protected void setup(Object context)
	{
		prepare((RedisSession)context);
	}
	
	/**
	 * Delegate.
	 */
	protected Object visitElement(ElementNode input, Object context) throws Exception
	{
		return buildRootPlan(input, (RedisSession)context);
	}
	
	/**
	 * Delegate.
	 */
	protected Object visitChainable(ChainableVisitor visitor, Object context) throws Exception
	{
		return buildFromVisitor(visitor, (RedisSession)context);
	}
}
