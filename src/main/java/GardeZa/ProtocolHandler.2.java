/*
 * Extends ConnectionProperties with statement execution for a table and join type, cursor creation
 * and table query info.
 */
package GardeZa;

/*
 * Protocol Handler interface
 */
public interface ProtocolHandler extends ConnectionProperties {

		/* methods */
	public abstract PlanNode execute( Statement2 stmt, TableRef tableRef, JoinType joinType ) throws Exception;

	public abstract ResultCursor createCursor( ObjectStatement objectStatement, ExecutionContext execContext, int joinHint, QueryClauses clauses, RowFilter2 rowFilter ) throws Exception;

	public abstract TableQuery getInfo();
}
