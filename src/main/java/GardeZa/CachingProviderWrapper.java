/*
 * Wraps a ConnectionProperties provider so that lookups of tables, views, columns, procedures and
 * procedure parameters are first answered from cache tables reached through the session's metadata
 * cache. On a miss they are fetched from the wrapped provider and written back. Each lookup opens
 * its own cache connection and builds a lower-cased WHERE filter with appendFilter. It probes the
 * cache with hasCachedRows, reads the rows with a read helper, and on a miss calls the delegate
 * and saveCache; the connection is closed in finally. Transaction, execution and row calls pass
 * straight to the delegate when one is set. A session must be supplied, through the two-argument
 * constructor or setContext, before any cache lookup or getSourceInfo.
 */
package GardeZa;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
* Represents a metadata caching wrapper for a database provider. Table, view, column and procedure metadata is persisted in cache tables.
* The wrapper first tries to fill data using the cache table, otherwise the call goes to the wrapped provider.
*/

public class CachingProviderWrapper implements ConnectionProperties 
{
	/**
	 * The cast requires the context to be an AbstractCsvConnection; it supplies the metadata
	 * cache, its connection options and the identifier-case flags.
	 */
	private AbstractCsvConnection session;
	/**
	 * Pass-through methods test this for null, but the cache lookups call it without a test on a
	 * miss.
	 */
	private ConnectionProperties delegate;
	/**
	 * Only stored and handed back by getParent.
	 */
	private EventSink2 resultHandler;
	
	public CachingProviderWrapper(RemoteFileService context, ConnectionProperties inner)
	{
		this.session = (AbstractCsvConnection)context;
		this.delegate = inner;
	}
	
	/**
	 * This constructor leaves session unset, so setContext must be called before any cache lookup.
	 */
	public CachingProviderWrapper(ConnectionProperties inner)
	{
		this.delegate = inner;
	}
	
	@Override
	public void setParent(EventSink2 caller)
	{
		this.resultHandler = caller;
	}
	
	@Override
	public EventSink2 getParent()
	{
		return this.resultHandler;
	}
	
	@Override
	public ConfigSource2 getSourceInfo()
	{
		return session.getConfig();
	}
	
	//  Sets the connection context. 
	@Override
	public void setContext(RemoteFileService context)
	{
		this.session = (AbstractCsvConnection) context;
	}
	
	@Override
	public boolean hasMoreRows() throws Exception
	{
		// With no delegate, pass-through calls fall back to fixed answers: true here, 0 rows,
		// empty arrays, null cursors, or doing nothing.
		if(this.delegate != null)
		{
			return delegate.hasMoreRows();
		}
		else
		{
			return true;
		}

	}
	
	//  Sets the Provider connection autocommit flag. 
	@Override
	public void setAutoCommit(boolean flag) throws Exception
	{
		if(this.delegate != null)
		{
			delegate.setAutoCommit(flag);
		}
	}
	
	//  Begins a transaction. 
	@Override
	public void beginTransaction() throws Exception
	{
		if(this.delegate != null)
		{
			delegate.beginTransaction();
		}
	}
	
	//  Commits a transaction. 
	@Override
	public void commit() throws Exception
	{
		if(this.delegate != null)
		{
			delegate.commit();
		}
	}
	
	//  Rollback a transaction. 
	@Override
	public void rollback() throws Exception
	{
		if(this.delegate != null)
		{
			delegate.rollback();
		}
	}
	
	@Override
	public int getRowCount() throws Exception
	{
		if(this.delegate != null)
		{
			return delegate.getRowCount();
		}
		else
		{
			return 0;
		}
	}
	
	//  Sets the number of rows that should be fetched from the database when more rows are needed. 
	@Override
	public void setFetchSize(int rows) throws Exception
	{
		if(this.delegate != null)
		{
			delegate.setFetchSize(rows);
		}
	}
	
	//  Does nothing; the wrapped provider is not closed here. 
	@Override
	public void close() throws Exception
	{

	}
	
	@Override
	public String[] getCatalogs() throws Exception
	{
		if(this.delegate != null)
		{
			return delegate.getCatalogs();
		}
		else
		{
			return new String[0];
		}
	}
	
	@Override
	public ParameterSet[] getSchemas(String catalogName) throws Exception
	{
		if(this.delegate != null)
		{
			return delegate.getSchemas(catalogName);
		}
		else
		{
			return new ParameterSet[0];
		}
	}
	
	/**
	 * Looks up the cache table first and asks the wrapped provider only when the cache yields no
	 * rows; fresh results are then written to the cache. A table name filter bypasses the cache.
	 */
	@Override
	public RowSet[] getTables(String catalogName, String schemaName, String tableName) throws Exception
	{
		CacheManager cManager = this.session.getMetadataCache();
		// The connection is null when the cache cannot be opened; hasCachedRows then returns false
		// and saveCache returns at once, so the delegate alone answers.
		DbSession cSess = openSystemConnection(cManager.getCacheDriver(), cManager.getCacheConnectionString());
		RowSet[] result = null;

		try
		{ 		
			//  Check for cached result 			
			ConfigParser schema = new TableMetadataSchema();

			String cacheTable = "sys_tables";
			ExecutionContext cTokens = new ExecutionContext();

			StringBuilder filterTxt = new StringBuilder();
			// E.g. catalog "Main" with schema null gives "LOWER(catalogname) = ?" and token p1 =
			// "main"; with both null the filter is empty.
			appendFilter(filterTxt, cTokens, "catalogname", catalogName);
			appendFilter(filterTxt, cTokens, "schemaname", schemaName);

			// A table name bypasses the cache for reading and for writing, since the cache is only
			// ever filled from unfiltered calls.
			if(tableName == null && hasCachedRows(cSess, cacheTable, filterTxt.toString(), cTokens))
			{
				// hasCachedRows has already executed the query on cSess, so readTables only walks
				// its rows; a null result (no rows or a parse error) falls through to the
				// delegate.
				result = readTables(cSess, schema);
			}

			//  Read from remote and cache it 			
			if(result == null)
			{
				result = delegate.getTables(catalogName, schemaName, tableName);
				// Saving only unfiltered results keeps a one-table answer from later being read
				// back as the full list.
				if(tableName == null)
					saveCache(cSess, cacheTable, schema, result);
			}
			return result;
		}
		finally
		{
			// Closing in finally releases the cache connection even when the delegate or saveCache
			// throws.
			if(cSess != null)
				cSess.close();
		}

		
	}
	
	
	@Override
	public RowSet[] getViews(String catalogName, String schemaName, String viewName) throws Exception
	{
		CacheManager cManager = this.session.getMetadataCache();
		DbSession cSess = openSystemConnection(cManager.getCacheDriver(), cManager.getCacheConnectionString());
		RowSet[] result = null;

		try
		{
			//  Check for cached result 			
			ConfigParser schema = new TableMetadataSchema();
			String cacheTable = "sys_views";
			ExecutionContext cTokens = new ExecutionContext();
			StringBuilder filterTxt = new StringBuilder();

			appendFilter(filterTxt, cTokens, "catalogname", catalogName);
			appendFilter(filterTxt, cTokens, "schemaname", schemaName);

			// Same scheme as getTables against sys_views; a view name bypasses the cache.
			if(viewName == null && hasCachedRows(cSess, cacheTable, filterTxt.toString(), cTokens))
			{
				result = readTables(cSess, schema);
			}

			//  Read from remote and cache it 			
			if(result == null)
			{
				result = delegate.getViews(catalogName, schemaName, viewName);
				if(viewName == null)
					saveCache(cSess, cacheTable, schema, result);
			}
		}
			finally
			{
				if(cSess != null)
					cSess.close();
			}
		return result;
	}
	
	
	@Override
	public Column[] getColumns(String catalogName, String schemaName, String tableName) throws Exception
	{
		CacheManager cManager = this.session.getMetadataCache();
		DbSession cSess = openSystemConnection(cManager.getCacheDriver(), cManager.getCacheConnectionString());
		Column[] result = null;

		try
		{
			//  Check for cached result 			
			ConfigParser schema = new ColumnMetadataType();
			String cacheTable = "sys_tablecolumns";
			ExecutionContext cTokens = new ExecutionContext();
			StringBuilder filterTxt = new StringBuilder();

			appendFilter(filterTxt, cTokens, "catalogname", catalogName);
			appendFilter(filterTxt, cTokens, "schemaname", schemaName);
			appendFilter(filterTxt, cTokens, "tablename", tableName);

			// Here the table name joins the filter, so columns are cached and read per table; with
			// all three names null every cached column row matches.
			if(hasCachedRows(cSess, cacheTable, filterTxt.toString(), cTokens))
			{
				result = readColumns(cSess, schema);
			}

			//  Read from remote and cache it 			
			if(result == null)
			{
				result = delegate.getColumns(catalogName, schemaName, tableName);
				// Every delegate result is offered to the cache, but saveCache skips null or empty
				// arrays.
				saveCache(cSess, cacheTable, schema, result);
			}
		}
		finally
		{
			if(cSess != null)
				cSess.close();
		}
		return result;
	}
	
	
	@Override
	public ForeignKeyInfo[] getIndexes(String catalogName, String schemaName, String tableName) throws Exception
	{
		// Always empty, without asking the cache or the delegate.
		return new ForeignKeyInfo[0];
	}
	
	
	@Override
	public IndexInfo[] getProcedures(String catalogName, String schemaName, String procedureName) throws Exception
	{
		CacheManager cManager = this.session.getMetadataCache();
		DbSession cSess = openSystemConnection(cManager.getCacheDriver(), cManager.getCacheConnectionString());
		IndexInfo[] result = null;

		try
		{
			//  Check for cached result 			
			ConfigParser schema = new ProcedureResultMetadata();

			String cacheTable = "sys_sps";
			ExecutionContext cTokens = new ExecutionContext();
			StringBuilder filterTxt = new StringBuilder();

			appendFilter(filterTxt, cTokens, "catalogname", catalogName);
			appendFilter(filterTxt, cTokens, "schemaname", schemaName);

			// Same scheme as getTables against sys_sps; a procedure name bypasses the cache.
			if(procedureName == null && hasCachedRows(cSess, cacheTable, filterTxt.toString(), cTokens))
			{
				result = readProcedures(cSess, schema);
			}

			//  Read from remote and cache it 			
			if(result == null)
			{
				result = delegate.getProcedures(catalogName, schemaName, procedureName);
				if(procedureName == null)
					saveCache(cSess, cacheTable, schema, result);
			}
		}
		finally
		{
			if(cSess != null)
				cSess.close();
		}
		return result;
	}
	
	
	/**
	 * Catalog, schema and procedure name all filter the cache.
	 */
	@Override
	public ProcedureColumnInfo[] getProcedureColumns(String catalogName, String schemaName, String procedureName) throws Exception
	{
		CacheManager cManager = this.session.getMetadataCache();
		DbSession cSess = openSystemConnection(cManager.getCacheDriver(), cManager.getCacheConnectionString());
		ProcedureColumnInfo[] result = null;

		try
		{
			//  Check for cached result 			
			ConfigParser schema = new ProcedureColumnsTable();

			String cacheTable = "sys_spparams";
			ExecutionContext cTokens = new ExecutionContext();
			StringBuilder filterTxt = new StringBuilder();

			// A null name adds no filter, so every cached parameter row matches.
			appendFilter(filterTxt, cTokens, "catalogname", catalogName);
			appendFilter(filterTxt, cTokens, "schemaname", schemaName);
			appendFilter(filterTxt, cTokens, "procedurename", procedureName);

			if(hasCachedRows(cSess, cacheTable, filterTxt.toString(), cTokens))
			{
				result = readProcedureParams(cSess, schema);
			}

			//  Read from remote and cache it 			
			if(result == null)
			{
				result = delegate.getProcedureColumns(catalogName, schemaName, procedureName);
				saveCache(cSess, cacheTable, schema, result);
			}
		}
		finally
		{
			if(cSess != null)
				cSess.close();
		}
		return result;
	}
	
	
	@Override
	public ResultCursor execute(Query obj) throws Exception
	{
		if(this.delegate != null)
		{
			return delegate.execute(obj);
		}
		else
		{
			return null;
		}
	}
	
	
	@Override
	public ResultCursor execute(Query obj, ExecutionContext table, int rows) throws Exception
	{
		if(this.delegate != null)
		{
			return delegate.execute(obj, table, rows);
		}
		else
		{
			return null;
		}
	}
	
	//  Connects to the database.
	@Override
	public void open() throws Exception
	{
		if(this.delegate != null)
			this.delegate.open();
	}
	
	//  Resets the wrapped provider. 
	@Override
	public void reset() throws Exception
	{
		if(this.delegate != null)
		{
			delegate.reset();
		}
	}
	
	//  Cancels the current execution. 	 
	@Override
	public void cancel() throws Exception
	{
		if(this.delegate != null)
		{
			delegate.cancel();
		}
	}
	
	@Override
	public ConnectionProperties getInner() throws Exception
	{
		return this.delegate;
	}
	
	/**
	 * Any failure while opening the cache connection is swallowed and reported as null, which
	 * callers treat as having no cache.
	 */
	private DbSession openSystemConnection(String cacheDriver, String cacheString)
	{
		DbSession s1 = null;
		try
		{
			s1 = SchemaLookup.openConnection(cacheDriver, cacheString, session.getMetadataCache().getOptions());
			return s1;
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	/**
	 * Returns true once a SELECT on the cache table has been prepared, bound and executed on
	 * cSess, leaving its rows for the read helpers. True means only that the table exists; an
	 * empty result is detected later when a helper returns null.
	 */
	private boolean hasCachedRows(DbSession cSess, String tblName, String filterTxt, ExecutionContext tokens)
	{
		if(tblName == null || tblName.length() == 0 || cSess == null)
		{
			return false;
		}

		if(filterTxt == null)
		{
			filterTxt = "";
		}

		// The case flags fold both the table name and the filter text but not the token values;
		// e.g. with storesuppercaseidentifiers "sys_tables" becomes "SYS_TABLES" and
		// "LOWER(catalogname)" becomes "LOWER(CATALOGNAME)".
		if(session.getBooleanProperty("storesuppercaseidentifiers", false))
		{
			tblName = tblName.toUpperCase();
			filterTxt = filterTxt.toUpperCase();
		}
		else if(session.getBooleanProperty("storeslowercaseidentifiers", false))
		{
			tblName = tblName.toLowerCase();
			filterTxt = filterTxt.toLowerCase();
		}

		TableRef tblRef = new TableRef( tblName);
		try
		{
			if(SchemaLookup.tableExists(cSess, tblRef))
			{

				ColumnValue param;
				cSess.prepare(SchemaLookup.buildSelect(cSess, tblRef, filterTxt), false);

				// Tokens are bound in the order appendFilter added them, matching the order of the
				// markers in filterTxt.
				for(ParameterDeclaration t1 : tokens)
				{
					param = new ColumnValue(t1.getName(), EnvironmentUtils.mapSqlType(t1.getType()), t1.getValue());
					cSess.addParameter(param);
				}

				cSess.executeQuery();

				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception ex)
		{
			// The table is dropped only when its name does not start with "sys_" in any case;
			// every cache table named in this class starts with sys_, so a failed probe keeps it
			// and just reports a miss.
			try
			{
				if(!tblName.toLowerCase().startsWith("sys_"))
				{
					SchemaLookup.dropTable(cSess, tblRef);
				}
			}
			catch(Exception e)
			{
			}
			return false;
		}

	}
	
	/**
	 * Parses each row left by the executed query through schema; no rows or any exception yield
	 * null, which the callers treat as a miss.
	 */
	private RowSet[] readTables(DbSession cSess, ConfigParser schema)
			{
				try
				{
					RowSet current = null;
					List<RowSet> lst = new ArrayList<RowSet>();

					while(cSess.next())
					{
						current = (RowSet)schema.parse(cSess);
						lst.add(current);
					}

					if(lst.size() > 0)
					{
						return lst.toArray(new RowSet[lst.size()]);
					}
					else
					{
						return null;
					}
				}
				catch(Exception ex)
				{
					return null;
				}
			}
	
	/**
	 * Same row walk as readTables, producing Column entries.
	 */
	private Column[] readColumns(DbSession cSess, ConfigParser schema)
				{
					try
					{
						Column current = null;
						List<Column> lst = new ArrayList<Column>();

						while(cSess.next())
						{
							current = (Column)schema.parse(cSess);
							lst.add(current);
						}

						if(lst.size() > 0)
						{
							return lst.toArray(new Column[lst.size()]);
						}
						else
						{
						return null;
						}
					}
					catch(Exception ex)
					{
						return null;
					}
				}
		
		private IndexInfo[] readProcedures(DbSession cSess, ConfigParser schema)
					{
						try
						{
							IndexInfo current = null;
							List<IndexInfo> lst = new ArrayList<IndexInfo>();

							while(cSess.next())
							{
								current = (IndexInfo)schema.parse(cSess);
								lst.add(current);
							}

							if(lst.size() > 0)
							{
								return lst.toArray(new IndexInfo[lst.size()]);
							}
							else
							{
								return null;
							}
						}
						catch(Exception ex)
						{
							return null;
						}
					}
					/**
					 * Same row walk as readTables, producing procedure parameter entries.
					 */
					private ProcedureColumnInfo[] readProcedureParams(DbSession cSess, ConfigParser schema)
					{
						try
						{
							ProcedureColumnInfo current = null;
							List<ProcedureColumnInfo> lst = new ArrayList<ProcedureColumnInfo>();

							while(cSess.next())
							{
								current = (ProcedureColumnInfo)schema.parse(cSess);
								lst.add(current);
							}

							if(lst.size() > 0)
							{
								return lst.toArray(new ProcedureColumnInfo[lst.size()]);
							}
							else
							{
								return null;
							}
						}
						catch(Exception ex)
						{
							return null;
						}
					}

					/**
					 * Adds one case-insensitive condition and a matching VARCHAR token per
					 * non-null value; e.g. "A" and "B" for catalog and schema give
					 * "LOWER(catalogname) = ? AND LOWER(schemaname) = ?" with p1 = "a", p2 = "b".
					 * A null value adds nothing, which widens the match.
					 */
					private void appendFilter(StringBuilder whereClause, ExecutionContext tokens, String columnName, String value)
					{

						if(value != null)
						{
							if(whereClause.length() > 0)
							{
								whereClause.append(" AND ");
							}
							// Counting from the current token total numbers the tokens p1, p2 and
							// so on in the same order as their conditions.
							int pos = tokens.size() + 1;

							//  filtering all variables to lower. 							
							whereClause.append("LOWER(" + columnName + ')').append(" = " + this.placeholder(pos));
							tokens.add(new ParameterDeclaration("p" + pos, Types.VARCHAR, value.toLowerCase()));
						}
					}

					/**
					 * The position is not used; every condition gets the cache syntax's parameter
					 * marker, or "?" when there is no cache connection.
					 */
					private String placeholder(int position)
					{
						CacheManager cm = session.getMetadataCache();
						String name;

						if(cm != null && cm.cacheConnection != null)
						{
							name = cm.cacheConnection.getSyntax().getParameterMarker();
						}
						else
						{
							name = "?";
						}


						return name;
					}

					/**
					 * Creates the cache table from schema's column descriptors when it is missing,
					 * then inserts one row per data element. A null connection, empty or null
					 * data, or an empty table name skips saving.
					 */
					private void saveCache(DbSession cSess, String tblName, ConfigParser schema, Object[] data) throws SQLException
					{
						// Applies the same case folding as hasCachedRows so that both refer to the
						// same table.
						if(session.getBooleanProperty("storesuppercaseidentifiers", false))
						{
							tblName = tblName.toUpperCase();
						}
						else if(session.getBooleanProperty("storeslowercaseidentifiers", false))
						{
							tblName = tblName.toLowerCase();
						}

						if(cSess != null)
						{
							cSess.getIdentifierPrefix();
						}
						
						if(cSess == null || data == null || data.length == 0 || tblName == null || tblName.equals("")) 
						{
							return;
						}
						TableRef tblRef = new TableRef(tblName);

						try
						{						
							StringBuilder tblDef = new StringBuilder();
							StringBuilder cols = new StringBuilder();
							StringBuilder binds = new StringBuilder();
							Vector<String> colList = new Vector<String>();
						
							 // E.g. descriptors a and b build "CREATE TABLE t (a T1,b T2)" and
							 // "INSERT INTO t (a,b) VALUES (?,?)" with names quoted by cSess.
							 for(ColumnDescriptor2 column : schema.getOptions())
							 {
							 	// cols stands in for all three builders, which always grow
							 	// together, so a comma goes before every column after the first.
							 	if(cols.length() > 0)
							 	{
							 		tblDef.append(",");
							 		cols.append(",");
							 		binds.append(",");
							 	}

								colList.add(column.name);
								tblDef.append(cSess.quote(column.name)).append(" ").append(cSess.typeDeclaration(column.dataType, column.size));
								cols.append(cSess.quote(column.name));
							 	binds.append("?");
							 }
						
							String insStmt = "INSERT INTO " + cSess.renderQualified(tblRef) + " (" + cols.toString() + ") VALUES (" + binds.toString() + ")";
							String tblDefinition = "CREATE TABLE " + cSess.renderQualified(tblRef) + " (" + tblDef.toString() + ")";
							
							if(!SchemaLookup.tableExists(cSess, tblRef))
							{								
								SchemaLookup.executeSql(cSess, tblDefinition);
							}

							for(Object param : data)
							{
								SchemaLookup.executeWithParameters(cSess, insStmt, schema.toNodes(param));
							}

						}
						catch(Exception ex)
						{
							// Any failure while creating or filling drops the whole cache table,
							// so the rows inserted before the error are not read back as a
							// complete list later; an error from the drop itself propagates as
							// SQLException.
							if(cSess != null)
							SchemaLookup.dropTable(cSess, tblRef);
						}
					}
}
