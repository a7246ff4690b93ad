package GardeZa;

/**
 * Passes every call to the wrapped delegate; with no delegate each call does nothing or returns a
 * neutral value (null, true, 0 or an empty array).
 */
public abstract class DelegatingConnection implements ConnectionProperties
{
	/**
	 * May be null; every method checks it before use, so a subclass can run without a delegate.
	 */
	protected ConnectionProperties delegate = null;
	/**
	 * Held here only and never passed on to the delegate.
	 */
	protected EventSink2 listener = null;

	public DelegatingConnection(ConnectionProperties delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public ConfigSource2 getConnection()
	{
		if (delegate != null)
			return delegate.getConnection();

		return null;
	}

	@Override
	public void setContext(RemoteFileService context)
	{
		if (delegate != null)
			delegate.setContext(context);
	}

	/**
	 * With no delegate the connection reports itself ready.
	 */
	@Override
	public boolean isReady() throws Exception
	{
		if (delegate != null)
			return delegate.isReady();

		return true;
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception
	{
		if (delegate != null)
			delegate.setAutoCommit(autoCommit);
	}

	@Override
	public void begin() throws Exception
	{
		if (delegate != null)
			delegate.begin();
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

	/**
	 * With no delegate this returns 0, not an error.
	 */
	@Override
	public int getMaxRows() throws Exception
	{
		if (delegate != null)
			return delegate.getMaxRows();

		return 0;
	}

	@Override
	public void setMaxRows(int max) throws Exception
	{
		if (delegate != null)
			delegate.setMaxRows(max);
	}

	/**
	 * Never forwarded to the delegate, even when one is set; a subclass overrides this if buffered
	 * work has to reach it.
	 */
	@Override
	public void flush() throws Exception
	{
	}

	/**
	 * With no delegate these lookups return empty arrays, not null, so callers can iterate without
	 * a null check.
	 */
	@Override
	public String[] getTableNames() throws Exception
	{
		if (delegate != null)
			return delegate.getTableNames();

		return new String[0];
	}

	@Override
	public SchemaInfo[] getColumns(String table) throws Exception
	{
		if (delegate != null)
			return delegate.getColumns(table);

		return new SchemaInfo[0];
	}

	@Override
	public RowSet[] getIndexes(String table, String key, String name)
	  throws Exception
	{
		if (delegate != null)
			return delegate.getIndexes(table, key, name);

		return new RowSet[0];
	}

	@Override
	public RowSet[] getPrimaryKeys(String table, String catalog, String owner)
	  throws Exception
	{
		if (delegate != null)
			return delegate.getPrimaryKeys(table, catalog, owner);

		return new RowSet[0];
	}

	@Override
	public Column[] getProcedures(String id, String val, String randomState)
	  throws Exception
	{
		if (delegate != null)
			return delegate.getProcedures(id, val, randomState);

		return new Column[0];
	}

	@Override
	public ForeignKeyInfo[] getTables(final String id, final String val,
	  final String randomState) throws Exception
	{
		if (delegate != null)
			return delegate.getTables(id, val, randomState);

		return new ForeignKeyInfo[0];
	}

	@Override
	public IndexInfo[] getTypes(final String id, final String val,
	  final String randomState) throws Exception
	{
		if (delegate != null)
			return delegate.getTypes(id, val, randomState);

		return new IndexInfo[0];
	}

	@Override
	public ColumnDescriptor[] getSchemas(final String id, final String val,
	  final String randomState) throws Exception
	{
		if (delegate != null)
			return delegate.getSchemas(id, val, randomState);

		return new ColumnDescriptor[0];
	}

	/**
	 * With no delegate both prepare variants return null, so callers must check the cursor.
	 */
	@Override
	public ResultCursor prepare(Query query) throws Exception
	{
		if (delegate != null)
			return delegate.prepare(query);

		return null;
	}

	@Override
	public ResultCursor prepare(Query query, ExecutionContext context,
	  int autoGenerateKeys) throws Exception
	{
		if (delegate != null)
			return delegate.prepare(query, context, autoGenerateKeys);

		return null;
	}

	@Override
	public void reset() throws Exception
	{
		if (delegate != null)
			delegate.reset();
	}

	@Override
	public void clear() throws Exception
	{
		if (delegate != null)
			delegate.clear();
	}

	@Override
	public void release() throws Exception
	{
		if (delegate != null)
			delegate.release();
	}

	/**
	 * Returns the wrapped object as it stands, which may be null.
	 */
	@Override
	public ConnectionProperties getDelegate() throws Exception
	{
		return delegate;
	}

	@Override
	public void setListener(EventSink2 listener)
	{
		this.listener = listener;
	}

	@Override
	public EventSink2 getListener()
	{
		return listener;
	}
}
