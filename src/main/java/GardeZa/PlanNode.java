/*
 * Declares the contract for one node of a row-producing plan. It covers window and limit settings,
 * opening against a DataSource3 with a column range, stepping with advance or skipRows,
 * transforming or fetching NodeList2 rows, listeners, a parent link and closing.
 */
package GardeZa;

import java.util.List;

public interface PlanNode
{
	void setWindow( int first, int max, int columnStart, int columnMax );
	void setLimits( int maxRows, int rowOffset, int limit, int fetchSize );
	ItemSource getSchema();
	int getPosition();
	void open( DataSource3 source, int columnStart, Column[] columns ) throws Exception;
	void setReadOnly( boolean value ) throws Exception;
	void setParent( PlanNode node );
	boolean advance( boolean expectList ) throws Exception;
	List<NodeList2> transformRows( List<NodeList2> rows ) throws Exception;
	List<NodeList2> fetchAll() throws Exception;
	int size2();
	Column[] getFields();
	boolean skipRows( boolean requireLoad ) throws Exception;
	boolean hasMore();
	void addListener( Action2 action );
	NodeList2 applyRow( NodeList2 row ) throws Exception;
	void close( boolean readOnly ) throws Exception;
}
