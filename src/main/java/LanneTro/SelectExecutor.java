package LanneTro;

/**
 * A specialized implementation of an <code>Operator</code> used to wrap a SQL <code>SELECT</code> statement with an external query executor.
 */
public class SelectExecutor extends JoinOperator<QueryResult>
{
	private Connection3		executor;
	private ExecModel	executorFactory;
	
	private boolean rowsPending = false;
	
	/**
	 * Constructs a new instance of <code>SelectExecutor</code>.
	 * @param executor the connection used to execute statements directly.
	 * @param queryExecutor the external executor which is used to execute the statement.
	 * @param table the table reference used as the target of the statement.
	 * @param statement the join kind of this operation.
	 */
	SelectExecutor(Connection3 executor, ExecModel queryExecutor, SqlIdentifier table, JoinType statement)
	{
		super(table, statement);
		
		this.executor = executor;
		this.executorFactory = queryExecutor;
	}

	@Override
	protected ColumnInfo2[] resolveColumns(QueryResult result, MetadataProvider meta) throws Exception
	{
		return result.getColumnInfo();
	}
	
	@Override
	protected void closeCursor(QueryResult result) throws Exception
	{
		if (result != null)
			result.close();
	}
	
	@Override
	protected QueryResult createCursor(DataSourceSession session, SqlIdentifier table, ColumnInfo2[] cols, boolean resolve) throws Exception
	{
		AbstractSelectQuery query = null;

		// see if the table is a linked table and get the original query
		if (table.getParent() != null)
		{
		    // resolve the entry into the query
			SqlStatement queryBase = session.resolveEntry(table, true, executorFactory.getRoot());
			query = queryBase.getSelect();
		}
		else
			query = table.getQuery();
		
		int flags = (resolve ? 16 : 0);
		
		// handle the grouped query case
		if (query != null && (query instanceof GroupedQuery || query instanceof ChainedSource))
			return this.executeWithRows(query, flags, session);
		
		// handle the normal statement case
		return this.executeStatement(table, session, flags);
	}
	
	/**
	 * Handles when a statement is being executed.
	 * @param tableRef the reference for which a statement is being executed.
	 * @param session the current session.
	 * @param flags flags which control the behavior of the execution.
	 */
	private QueryResult executeStatement(SqlIdentifier tableRef, DataSourceSession session, int flags) throws Exception
	{
		Statement3 stmt = executorFactory.getRoot();

		// resolve the statement for the table reference
        SqlStatement sourceStatement = session.resolveEntry(tableRef, false, stmt);
        
        // if the session reports the table, return an empty result carrying only the table's columns
        if (session.containsName(tableRef) )
            return wrapResult(executor.describeTable(tableRef.getCatalog(), tableRef.getSchemaName(), tableRef.getTableName()));
		
        PreparedHandle handle = new PreparedHandle(sourceStatement, 1);
		
		// execute directly against the connection, unless the table name names a cache table
		// ("orders#Cache") and the statement supplies its own connection
		return (stmt != null && TableNameSuffix.isCacheTable(tableRef.getTable()) ? stmt.getConnection(ClassTag.MULTI) : executor).execute(handle, session.getCursorFor(tableRef), flags);
	}
	
	/**
	 * Wraps the specified columns into an empty result object.
	 * @param columns the columns to be used for the result set.
	 * @return the wrapped query result.
	 */
	private QueryResult wrapResult(ColumnInfo2[] columns)
	{
		return this.new EmptyResult(columns);
	}
	
	/**
     * Executes the statement as a grouped query through the external executor.
     * @param query the source query to execute.
     * @param flags any flags which control the query execution.
     * @param session the session associated with the query.
     */
    protected QueryResult executeWithRows(AbstractSelectQuery query, int flags, DataSourceSession session) throws Exception
    {
        // Obtain the query tracker from the session.
    	QueryClauseTracker tracker = session.getStatus().getTracker();

    	// Collect a parameter value for each binding of the query
    	ParameterList rowIds = new ParameterList();
    	for (ResourceBinding ri : query.getBindings())
    	{
    		rowIds.add(new ParamValue(ri.getPrefix(), ri.getCount(), ri.getValue().getValue()));
    	}
    	
        return this.executorFactory.executeQuery(query, rowIds, flags, tracker, session.getOptions());
    }
	
    /**
     * Begins processing a new container. This method is called immediately before the first source object within a
     * container is to be handled.
     * @param result the result set that will be used for reading source objects.
     */
    @Override
    protected void resetCursor(QueryResult result) throws Exception
	{
    	result.moveTo(ExecResultSet.BEFORE_FIRST);
    	
    	rowsPending = true;
	}
	
    /**
     * Allows the derived class to perform its logic and inject any needed pseudo-columns into 
     * the current source instance's pseudo-column Context.
     * @param result the result set one which the next item is to be retrieved.
     * @param context the context to populate with pseudo-column value.
     * @return the population <code>Context</code>, or <code>null</code> if no more object instances are provided.
     */
	@Override
	protected Context2 fetchRow(QueryResult result, Context2 context) throws Exception
	{
		// Attempt to retrieve the next row using the exec result set.
		if (result == null || !rowsPending || !result.next())
		{
			rowsPending = false;
			return null;
		}
		
    	// For each column which is available, stuff each column's value into the pseudo column
    	// context.
    	ColumnInfo2[] columnsMeta = result.getColumnInfo();
    	for (int i = 0; i < columnsMeta.length; i++)
    	{
    		// Obtain the value at this index
    		Object cv = result.getValue(i);
			context.add(new CodedValue(cv, columnsMeta[i].getDataType()));
    	}
    		
    	return context;
	}
	
	/**
	 * Returns the number of rows that were affected by the operation,
	 * or -1 if it was unknown.
	 */
	@Override
	protected int countRows(QueryResult result) throws Exception
	{
		// retrieve a row count, if possible
		if (((BitStream)result).supports(-1))
			return ((BitStream)result).readPosition();
		
		// otherwise the count is unknown
		return -1;
	}
	
	/**
	 * Returns the number of rows returned by the operation,
	 * or -1 if it was unknown.
	 */
	@Override
	protected int remainingRows(QueryResult result) throws Exception
	{
		if (((BitStream)result).isOpen())
		{
			// retrieve a row count, if possible
			if (((BitStream)result).supports(-1))
			{
				rowsPending = true;
				return ((BitStream)result).readPosition();
			}
		}
		
		// otherwise the count is unknown
		return -1;
	}
	
	/**
	 * Applies the specified visitor to all visitable (child) elements of the result.
	 * @param result the operation's result object.
	 * @param visitor the visitor to apply to the result's child elements.
	 */
	@Override
	protected void setListenerOn(QueryResult result, Visitor visitor)
	{
		result.accept(visitor);
	}
	
	/**
	 * A query result implementation that carries only column metadata and contains no rows.
	 */
	private class EmptyResult implements QueryResult
	{
		private ColumnInfo2[] columns;
		
		/**
		 * Constructs a new instance of <code>EmptyResult</code>.
		 * @param columns the columns definition used by the resultset.
		 */
		public EmptyResult(ColumnInfo2[] columns)
		{
			this.columns = columns;
		}
		
	    /**
	     * Returns a flag that indicates whether the streaming result set contains any records. This check should be
	     * used prior to calling the {@link #next()} method for the first time.
	     * @return true if the stream contains one or more rows; false if the stream contains zero rows.
	     */
		@Override
		public boolean hasRows() throws Exception
		{
			return false;
		}
		
	    /**
	     * Moves to the next item in the stream.
	     * @return true if the stream contains an additional item; false if there are no more items.
	     */
		@Override
		public boolean next() throws Exception
		{
			return false;
		}
		
	    /**
	     * Moves to an item in the stream using the specified position.
	     * @param index the index of the record to advance to.
	     * @return true if the stream contains an item at the specified position; false otherwise.
	     */
		@Override
		public boolean moveTo(int index) throws Exception
		{
			return false;
		}
		
	    /**
	     * Closes the stream.
	     */
		@Override
		public void close() throws Exception
		{
		}
		
	    /**
	     * Obtains the column info for the exec result set.
	     * @return the ColumnInfo2 for the contained column stream.
	     */
		@Override
		public ColumnInfo2[] getColumnInfo() throws Exception
		{
			return this.columns;
		}
		
	    /**
	     * Obtains the value associated with the current item.
	     * @param index the index of the item to retrieve.
	     * @return the value associated with the item, or null if no item is available or the value is null.
	     */
		@Override
		public Object getValue(int index) throws Exception
		{
			return null;
		}

	    /**
	     * Obtains the value associated with the current item using the specified type code.
	     * @param index the index of the item to retrieve.
	     * @param typeCode the type code that should be applied to the resulting value.
	     * @return the value associated with the item, or null if no item is available or the value is null.
	     */
		@Override
		public Object getTypedValue(int index, int typeCode) throws Exception
		{
			return null;
		}
		
		/**
		 * Returns the number of columns in this result.
		 * @return the number of columns contained in the resultset.
		 */
		@Override
		public int getColumnCount()
		{
			return this.columns.length;
		}
		
		/**
		 * Returns the position of the result object.
		 * @return always 0, as no data is read from this result.
		 */
		@Override
		public int getPosition()
		{
			return 0;
		}
		
		/**
		 * Applies the specified visitor to all visitable (child) elements of the result.
		 * @param visitor the visitor to apply to the result's child elements.
		 */
		@Override
		public void accept(Visitor visitor)
		{				
		}

		/**
		 * No row reaches a listener.
		 */
		@Override
		public void setListener(Listener listener)
		{
		}

		@Override
		public boolean previous() throws Exception
		{
			return false;
		}

		/**
		 * Returns the number of rows.
		 * @return always 0, as the result has no rows.
		 */
		@Override
		public int getRowCount()
		{
			return 0;
		}
	}
}
