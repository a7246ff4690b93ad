/*
 * Connection adapter that runs statements through a CacheConnection and answers metadata and
 * transaction calls with fixed values. It holds two pieces of state: the cache connection, which
 * translates and runs SQL, and the RedisConnection2 database, which supplies driver info and
 * decides how a statement is routed. setSession and setConnection can replace the database. The
 * three-argument execute is the path that runs statements: it opens the connection, translates the
 * statement, then runs it either as a result-set query or as an update, and releases the
 * connection in a finally block.
 */
package LanneTro;

import java.sql.ResultSet;

    public class RemoteConnection implements Connection3 {
		private CacheConnection connection;
	    private RedisConnection2 database;
	    public RemoteConnection(RedisConnection2 database, CacheConnection connection) {
	        this.database = database;
	        this.connection = connection;
	    }
	    @Override
	    public ConfigContext getConfigContext() {
	        // Driver info comes from the current database, so it changes when setSession or
	        // setConnection replaces it.
	        return this.database.getDriverInfo();
	    }
	    @Override
	    public void setParent(ConnectionProperties2 properties) {
        }
	    @Override
	    public ConnectionProperties2 getParent() {
	        // setParent does not store its argument, so the parent is always reported as null.
	        return null;
        }
	    @Override
	    public void setSession(RedisSession session)  {
        	// The new session is used by getConfigContext and by the routing decision in
        	// requiresRemoteQuery.
        	this.database = (RedisConnection2)session;

        }
	    @Override
	    public boolean getAutoCommit() throws Exception {
	        // Autocommit is always reported as on; setAutoCommit ignores its value, and commit and
	        // rollback do nothing.
	        return true;
        }
	    @Override
	    public void setAutoCommit(boolean value) throws Exception {
        }
	    @Override
	    public void commit() throws Exception {
        	
        }
	    @Override
	    public void rollback() throws Exception { 
        }
	    @Override
	    public void open() throws Exception { 
        }
	    @Override
	    public int getTransactionIsolation() throws Exception {
	        // The isolation level is always reported as 0, and the setter below ignores its
	        // argument.
	        return 0;
        }
	    @Override
	    public void setTransactionIsolation(int isolationLevel) throws Exception { 
        }
	    @Override
	    public String[] getCatalogs() throws Exception {
	        // Catalog, schema, table, view, index and procedure lookups return empty arrays rather
	        // than null, so callers can loop over the result without a null check.
	        return new String[0];
        }
	    @Override
	    public TableInfo[] getSchemas(String catalogName) throws Exception {
	        return new TableInfo[0];
        }
	    @Override
	    public TableInfo3[] getTables(String catalogName, String schemaName, String tableName)throws Exception {
				return new TableInfo3[0];
        }

    
	    @Override
	    public TableInfo3[] getViews(String catalogName, String schemaName, String tableName) throws Exception {
	        return new TableInfo3[0];
        }
	    @Override
	    public ColumnInfo2[] getColumns(String catalogName, String schemaName, String tableName) throws Exception {
	        // Column info is read from the result of a SELECT * on the table. The table name is
	        // bracket-quoted with each ] doubled, so a]b becomes [a]]b].
	        SqlStatement statement = SqlStatement.parse("SELECT * FROM [" + tableName.replace("]", "]]") + "]");	        
	        QueryResult ret = executeQuery(new CallContext(statement, 1), null, 2);

	        try {
	            return ret.getColumns();
	        } finally {
	            // The result is closed in the finally block, so the query is released even when
	            // getColumns throws.
	            ret.close();
	        }
        }
	    @Override
	    public IndexInfo[] getIndexes(String catalogName, String schemaName, String tableName) throws Exception {
	        return new IndexInfo[0];
        }
	    @Override
	    public ProcedureInfo[] getProcedures(String catalogName, String schemaName, String procedureName) throws Exception {
	        return new ProcedureInfo[0];
        }
	    @Override
	    public ProcedureParamInfo[] getProcedureParameters(String catalogName, String schemaName, String procedureName) throws Exception {
	        return new ProcedureParamInfo[0];
        }
		@Override
		public QueryResult execute(CallContext call) throws Exception {
			// This overload returns no result; only the three-argument execute runs statements.
			return null;
		}
		/**
		 * Statements are translated and run on each execute, so none is prepared: null, as
		 * Connection3 defines for a provider that does not prepare statements.
		 */
		@Override
		public QueryResult prepare(CallContext call) throws Exception {
			return null;
		}
		@Override
		public QueryResult execute(CallContext call, ParameterList parameters, int serverCursor) throws Exception {
			// disable primary key enforcement for this query
			CacheOptions options = connection.getSettings();
			options.enforcePrimaryKeys = false;
			// The changed settings are applied before the connection opens, so they are in effect
			// for the translation and execution below.
			connection.applySettings(options);
			connection.openConnection();

			try {
				SqlStatement statement = call.getNode();
	            String sqlText = connection.translateQuery(statement);
	            if (RemoteConnection.requiresRemoteQuery(statement, database)) {
	                // executeRemoteQuery opens the connection again and releases it itself only
	                // when the query throws.
	                return RemoteConnection.executeRemoteQuery(connection, database, sqlText, statement.getText(), parameters, serverCursor);
	            } else {
	                int numberOfRecordsAffected = connection.executeUpdate(sqlText, parameters);
					// For updates the caller gets a cursor that holds only the count of affected
					// records.
					return new ListCursor(numberOfRecordsAffected);
	            }
			} finally {
				// The connection is released on both the success path and the failure path.
				connection.releaseConnection();
			}
		}
		@Override
		public void flush() throws Exception 
		{ 
		}
		@Override
		public void beginTransaction() throws Exception 
		{ 
			// beginTransaction only opens the connection; release below is its counterpart.
			connection.openConnection();
		}
		@Override
		public void release() throws Exception 
		{ 
			connection.releaseConnection();
		}
		
		@Override
		public void close() throws Exception 
		{ 
		}
		/**
		 * Each statement runs to its end within execute, so there is no running work to cancel.
		 */
		@Override
		public void cancel() throws Exception
		{
		}
		/**
		 * The adapter keeps no warnings, so there is nothing to clear.
		 */
		@Override
		public void clearWarnings() throws Exception
		{
		}
		@Override
		public void setConnection(Connection6 session)
		{
			// Throws ClassCastException unless the session is a RedisConnection2, as setSession.
			this.database = (RedisConnection2)session;
		}
		@Override
		public Connection3 getDelegate() throws Exception {
			return null;
		}
  
		/**
		 * Without a driver, names are bracket-quoted with ] doubled.
		 */
		public String quoteName(String name) 
		{
	        if (this.connection == null || this.connection.getDriver() == null) {
	            return "[" + name.replace("]", "]]") + "]";
	        }

			// With a driver present, that driver's own quoting rules apply.
			return connection.getDriver().quote(name);
		}
		public String formatText(boolean forInsert, int columnCounter, int offset, int sliceLength, int length) 
		{
	        if (this.connection == null || this.connection.getDriver() == null) {
	            // Without a driver, every text column type is named "Text".
	            return "Text";
	        }

	        return connection.getDriver().getSqlTypeName(forInsert, columnCounter, offset, sliceLength, length);
		}
	
	
	    private static QueryResult executeRemoteQuery(CacheConnection connection, RedisConnection2 database, String sqlText, String tag, ParameterList parameters, int serverCursor) throws Exception {
	        try {
	            connection.openConnection();
	            ResultSet ret = connection.query(sqlText, serverCursor, parameters);           
	            // On success the ResultSet stays open inside the returned ResultSetResult, so the
	            // caller reads the rows through it.
	            return new ResultSetResult(null, ret, -1, null);
	        }
	        catch(Exception e)  {
	            connection.releaseConnection();
	            throw e;
	        }
	    }
	    private static boolean requiresRemoteQuery(SqlStatement statement, RedisConnection2 database) {
	        
	        // When the database parses SQL, every statement takes the query path.
	        if (database.isParseSql())
	            return true;
	                
	        // Otherwise only select, delete, memory and unknown statements take the query path;
	        // every other statement runs through executeUpdate.
	        return statement.getSelect() != null || statement.getDeleted() != null || statement.getMemoryQuery() != null || statement.getUnknownQuery() != null;
	    }
	}
