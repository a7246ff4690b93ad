/*
 * Abstract base for a named, typed storage back end whose name and type are fixed at construction.
 * Subclasses supply opening, closing and flushing, and listings of names, entries, records,
 * history, indexes, columns and groups. They also supply query execution, counting, fetching,
 * statement resolution and access to the protocol channel.
 */
package LanneTro;

public abstract class StorageDriver
{
	protected final String name;
	protected final String type;
  
  protected StorageDriver(String name, String type)
  {
  	this.name = name;
  	this.type = type;
  }
  
  public String getName()
  {
  	return name;
  }
  
  public String getType()
  {
  	return type;
  }
  
	public abstract void open()
		throws Exception;
	public abstract void close()
		throws Exception;
	
  public abstract void flush()
  	throws Exception;
  
  public abstract String[] listNames()
  	throws Exception;
  
  public abstract TableInfo[] getEntries(String name)
  	throws Exception;
  
  public abstract TableInfo3[] getRecords(String schemaName, String type)
  	throws Exception;
  
  public abstract TableInfo3[] getHistory(String tableName, String type)
  	throws Exception;
  
  public abstract ColumnInfo2[] getIndexes(String schemaName, String table, String specificName)
  	throws Exception;
  
  public abstract ProcedureParamInfo[] getColumns(String schemaName, String table, String specificName)
  	throws Exception;
  
  public abstract ProcedureInfo[] getGroups(String entryName, String type)
  	throws Exception;
  
  public abstract QueryResult execute(SqlStatement query, ParameterList params, int maxRowCount)
  	throws Exception;
  
  public abstract int count(SqlStatement sql, ParameterList params)
  	throws Exception;
  
  public abstract QueryResult fetch(SqlStatement query, ParameterList params)
  	throws Exception;
  
  public abstract SqlStatement resolve(SqlStatement query, ParameterList descriptors)
  	throws Exception;
  
  public abstract ProtocolChannel getConnection()
  	throws Exception;

  // The sys and INFORMATION_SCHEMA tables call the listings above under these names: one line
  // each hands on to the member.

  public TableInfo[] listSchemas(String catalog) throws Exception { return getEntries(catalog); }

  /**
   * Same call as listSchemas, so both return the same listing for the same argument.
   */
  public TableInfo[] getCatalogs(String catalog) throws Exception { return getEntries(catalog); }

  /**
   * catalog and schema fill getRecords' schemaName and type in that order.
   */
  public TableInfo3[] getTables(String catalog, String schema) throws Exception { return getRecords(catalog, schema); }

  /**
   * Views come from getHistory, not getRecords, with the same argument order as getTables.
   */
  public TableInfo3[] getViews(String catalog, String schema) throws Exception { return getHistory(catalog, schema); }
}
