/*
 * Answers queries on a table named DUAL with one row that holds a single string column, DUMMY, set
 * to X. refreshColumns builds the column metadata for that name and hands it, with the parsed
 * query, to a TableResolver2. When a select and a table name are both present, it rewrites the
 * query, then gives the select a resolver over the same metadata. runQuery wraps the one-row list
 * in a QueryResultSet.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DualTableAdapter extends Config2
{
	protected static Object lock  = new Object(); 
	protected TableRef connection4;
	private TableResolver2 session;
	private static List<Column> sharedColumns;

	@Override
	protected void refreshColumns() throws Exception 
	{
		super.refreshColumns();

		connection4 = getColumnSpec();

		// Only the name DUAL, in any letter case, yields metadata; any other name leaves the map
		// empty.
		columnMetadata = buildDualTable("", "", connection4.getName(), null);

		session = new TableResolver2(connection);

		session.loadFromParse( query2, columnMetadata);

		if ( !StringUtil.isEmpty( connection4.getName() ) && query2.getSelect() != null )
		{
			setQuery( QueryOptimizer.rewriteQuery( query2, this ) );
		}

		MetadataColumnResolver metaColumnResolver = new MetadataColumnResolver( connection, session, connection4.getCatalog(), connection4.getSchema(), connection4.getName(), columnMetadata );		

		if ( query2.getSelect() != null )
		{
			query2.getSelect().setColumnResolver( metaColumnResolver );
		}
	}

	@Override
	protected ResultCursor runQuery() throws Exception 
	{
		ObjectStatement select = query2.getSelect();

		connection.connectProvider();

		List<ConnectionSettings4> arrResult = new ArrayList<ConnectionSettings4>();

		ConnectionSettings4  oCon = ContextFactory.newContext();

		oCon.setValue("DUMMY", "X" );

		arrResult.add( oCon );

		return new QueryResultSet( arrResult, select, connection, this );
	}

	protected Hashtable<String, ColumnMetaDataList> buildDualTable(String catalog, String schema, String tablename, ArrayList<JoinRef> arrJoinInfo ) throws Exception
	{
		Hashtable<String, ColumnMetaDataList> htColumnMetadata = new Hashtable<String, ColumnMetaDataList>();

		if ( tablename.equalsIgnoreCase("DUAL") )
		{
			htColumnMetadata.put( tablename.toLowerCase(), dualColumns(catalog, schema, tablename.toLowerCase()) );
		}
			
		return htColumnMetadata;
	}

	private ColumnMetaDataList dualColumns( String catalog, String schema, String tablename) throws ApiException2
	{
		synchronized(lock)
		{
			// The column list is built once and shared by every adapter, and the lock stops two
			// first callers from both building it. Its catalog, schema and table name come from
			// whichever caller builds it first.
			if(sharedColumns == null)
			{
				sharedColumns = new ArrayList<Column>();
				int p = 0;
				sharedColumns.add( NameNormalizer.createColumnMetadata(catalog, schema, tablename, "DUMMY", "255", p++ , "string", false, true, null, "", "", "", false, null, false) );									
			}
		}
		
		// Each call gets its own ColumnMetaDataList over a fresh array of the shared columns.
		return new ColumnMetaDataList( sharedColumns.toArray(new Column[ sharedColumns.size() ]));
	}
}
