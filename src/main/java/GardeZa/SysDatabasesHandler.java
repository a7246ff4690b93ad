package GardeZa;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes the rows of a statement, answering dbo.sysdatabases from the known database names.
 */
class SysDatabasesHandler extends RowDataWriter
{
	/**
	 * Table and schema names this handler matches against.
	 */
	public static final String SYSDATABASES_NAME = "sysdatabases";
	public static final String SYS_SCHEMA_NAME = "sys";
	public static final String INFORMATION_SCHEMA_NAME = "INFORMATION_SCHEMA";	

	//class variables
	private RecordInfo databaseNames;
	private DatabaseDriver planner;

	/**
	 * Constructor for SysDatabasesHandler
	 * 
	 * @param sqlStatement
	 * @param planner
	 */
	public SysDatabasesHandler(RecordInfo sqlStatement, DatabaseDriver planner)
	{
		this.databaseNames = sqlStatement;
		this.planner = planner;
	}
	
	/**
	 * This method writes the result of the query to the session
	 * 
	 * @param currentSession
	 * @param pq
	 * @param next
	 * @throws CodecException 
	 */
	@Override
	public void write(ClientSession currentSession, ParsedStatement pq, Object[] next)
			throws CodecException 
	{
		AbstractRowSource sqlSelect = pq.getSelect();
		ValueSource resultSetMetaData = null;
		
		// A statement without a select cannot be answered, and fails with code 16.
		if (sqlSelect == null)
		{
			throw new CodecException(16,		
					MessageFormatter2
							.missingSelect(pq.getListener()));
		}
		
		try 
		{	
			// dbo.sysdatabases is built from the known database names
			if ( TableNames.matches(sqlSelect.getTableReference(), null, "dbo",	SysDatabasesHandler.SYSDATABASES_NAME )) 
			{
				resultSetMetaData = buildDatabaseList(sqlSelect);
			}
			else
			{	
				// any other statement runs through the planner
				ResultCursor res = planner.prepareCursor(pq, new ExecutionContext(), 0);

				resultSetMetaData = new RowCursorAdapter(pq.getBuffer(), res, currentSession.getTimestamp()); 
			}
			this.writeRows(currentSession, resultSetMetaData, (short) 0, false);
		}
		catch (Exception e) 
		{
			// Every failure, including one from the planner, is rethrown as a CodecException with
			// code 16.
			throw new CodecException(16, ErrorUtil.toMessage(e));
		} 
	}
	
	/**
	 * This method builds the list of databases that will be returned from the query and places the 
	 * results into a result set.
	 * 
	 * @param sqlStatement
	 * @return
	 * @throws CodecException
	 */
	private ValueSource buildDatabaseList(AbstractRowSource sqlStatement) throws CodecException
	{
		Vector dataDescriptors = null;
		Hashtable columns = null;
		String[] names = null;
		Vector rowData = null;
		Vector row = null;
		String colName = null;
		
		try
		{
			dataDescriptors = ColumnBinder.describe(ColumnBinder.columnDefinitions, sqlStatement );

			columns = new Hashtable();
			names = new String[dataDescriptors.size()];
			
			for ( int i=0; i<dataDescriptors.size(); i++ )
			{
				colName = ((ConnectionSettings4)dataDescriptors.get(i)).getString( 
						"COLUMN_NAME");
				columns.put(colName, i);
				names[i] = colName;
			}

			rowData	= new Vector();

			// No database names gives an empty result, not an error.
			for (int i=0; this.databaseNames.columns != null && i<this.databaseNames.columns.length; i++)
			{
				row = new Vector();
				
				for (String name : names )
				{
					if (name.equals("name"))
					{
						row.add(this.databaseNames.columns[i]);
					}
					else
					{
						throw new CodecException(16,
								MessageFormatter2.unsupportedColumn(name));
					}
				}
				rowData.add(row);
			}
			
			return new ResultSetMetaAdapter(dataDescriptors, rowData);
		}
		catch ( Exception e )
		{			
			throw new CodecException(16, ErrorUtil.toMessage(e));
		}
	}
}
