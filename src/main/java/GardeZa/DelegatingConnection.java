/*
 * Abstract wrapper that forwards each ConnectionProperties call to an optional inner delegate.
 * When the delegate is null, calls that return nothing do nothing. Calls that return something
 * give a fixed fallback: null, 0, true or an empty array. It also stores a parent EventSink2 that
 * setParent and getParent read and write, and nothing else here uses it.
 */
package GardeZa;

public abstract class DelegatingConnection implements ConnectionProperties, EventSink2
{
	/**
	 * May be null. Each forwarding method checks it on every call, so a subclass may set or
	 * replace it after construction.
	 */
	protected ConnectionProperties delegate = null;
	protected EventSink2 listener = null;

	public DelegatingConnection(ConnectionProperties delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public ConfigSource2 getSourceInfo()
	{
		if (delegate != null)
			return delegate.getSourceInfo();

		return null;
	}

	@Override
	public void setContext(RemoteFileService context)
	{
		if (delegate != null)
			delegate.setContext(context);
	}

	@Override
	public boolean hasMoreRows() throws Exception
	{
		if (delegate != null)
			return delegate.hasMoreRows();

		// With no delegate this reports that more rows exist, while getRowCount in the same case
		// reports 0.
		return true;
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception
	{
		if (delegate != null)
			delegate.setAutoCommit(autoCommit);
	}

	@Override
	public void beginTransaction() throws Exception
	{
		if (delegate != null)
			delegate.beginTransaction();
	}

	@Override
	public void commit() throws Exception
	{
		if (delegate != null)
			delegate.commit();
	}

	@Override
	public void rollback() throws Exception
	{
		if (delegate != null)
			delegate.rollback();
	}

	@Override
	public int getRowCount() throws Exception
	{
		if (delegate != null)
			return delegate.getRowCount();

		return 0;
	}

	@Override
	public void setFetchSize(int max) throws Exception
	{
		if (delegate != null)
			delegate.setFetchSize(max);
	}

	/**
	 * Does not forward to the delegate. Closing the wrapper leaves the delegate open unless a
	 * subclass closes it.
	 */
	@Override
	public void close() throws Exception
	{
	}

	@Override
	public String[] getCatalogs() throws Exception
	{
		if (delegate != null)
			return delegate.getCatalogs();

		// Metadata lookups without a delegate return a new empty array rather than null, so
		// callers can iterate the result without a null check.
		return new String[0];
	}

	@Override
	public ParameterSet[] getSchemas(String table) throws Exception
	{
		if (delegate != null)
			return delegate.getSchemas(table);

		return new ParameterSet[0];
	}

	@Override
	public RowSet[] getTables(String table, String key, String name)
	  throws Exception
	{
		if (delegate != null)
			return delegate.getTables(table, key, name);

		return new RowSet[0];
	}

	@Override
	public RowSet[] getViews(String table, String catalog, String owner)
	  throws Exception
	{
		if (delegate != null)
			return delegate.getViews(table, catalog, owner);

		return new RowSet[0];
	}

	@Override
	public Column[] getColumns(String id, String val, String randomState)
	  throws Exception
	{
		if (delegate != null)
			return delegate.getColumns(id, val, randomState);

		return new Column[0];
	}

	@Override
	public ForeignKeyInfo[] getIndexes(final String id, final String val,
	  final String randomState) throws Exception
	{
		if (delegate != null)
			return delegate.getIndexes(id, val, randomState);

		return new ForeignKeyInfo[0];
	}

	@Override
	public IndexInfo[] getProcedures(final String id, final String val,
	  final String randomState) throws Exception
	{
		if (delegate != null)
			return delegate.getProcedures(id, val, randomState);

		return new IndexInfo[0];
	}

	@Override
	public ProcedureColumnInfo[] getProcedureColumns(final String id, final String val,
	  final String randomState) throws Exception
	{
		if (delegate != null)
			return delegate.getProcedureColumns(id, val, randomState);

		return new ProcedureColumnInfo[0];
	}

	/**
	 * With no delegate both execute variants return null, so callers must check the cursor.
	 */
	@Override
	public ResultCursor execute(Query query) throws Exception
	{
		if (delegate != null)
			return delegate.execute(query);

		return null;
	}

	@Override
	public ResultCursor execute(Query query, ExecutionContext context,
	  int autoGenerateKeys) throws Exception
	{
		if (delegate != null)
			return delegate.execute(query, context, autoGenerateKeys);

		return null;
	}

	@Override
	public void reset() throws Exception
	{
		if (delegate != null)
			delegate.reset();
	}

	@Override
	public void open() throws Exception
	{
		if (delegate != null)
			delegate.open();
	}

	@Override
	public void cancel() throws Exception
	{
		if (delegate != null)
			delegate.cancel();
	}

	/**
	 * Returns the wrapped delegate as it is, possibly null. This lets callers unwrap nested
	 * wrappers one level at a time.
	 */
	@Override
	public ConnectionProperties getInner() throws Exception
	{
		return delegate;
	}

	/**
	 * Only stored here. No method in this class sends events to it.
	 */
	@Override
	public void setParent(EventSink2 listener)
	{
		this.listener = listener;
	}

	@Override
	public EventSink2 getParent()
	{
		return listener;
	}
}
